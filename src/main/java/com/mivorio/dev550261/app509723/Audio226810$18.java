/*
 * Runnable bound to one AudioItem. It fills the owning Audio226810's fields from the item alone,
 * with every track field blank, then shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

	// Shows the item without track info.
	final class Audio226810$18 implements Runnable {
		final Audio226810 outer;
		final AudioItem item;

		Audio226810$18(Audio226810 audio226810, AudioItem item) {
			outer=audio226810;
			this.item=item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.checkForContextMenuShowing();
			// Checked before the fields are set, the reverse of the order in the track info
			// listener.
			outer.checkForDialogShowing();
			outer.itemTitle=item.title;
			outer.trackArtist="";
			outer.trackTitle="";
			outer.trackAlbum="";
			outer.trackComment="";
			outer.itemDescription=item.description;
			outer.refreshTrackInfo();
			outer.trackInfoReady=true;
			outer.showDialog(2);
		}
	}

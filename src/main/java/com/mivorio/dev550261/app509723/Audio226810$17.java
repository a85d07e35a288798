/*
 * Listener bound to one AudioItem. Once track info arrives, it removes dialog 3 and copies the
 * item and track fields into the owning Audio226810. It then refreshes them and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

	// Called with the fetched track info, which may be null.
	final class Audio226810$17 implements TrackInfoListener {
		final Audio226810 outer;
		final AudioItem item;

		Audio226810$17(Audio226810 audio226810, AudioItem item) {
			outer=audio226810;
			this.item=item;
		}

		@Override
		public final void onInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.checkForContextMenuShowing();
			outer.itemTitle=item.title;
			if (info != null) {
				outer.trackArtist=info.artist;
				outer.trackTitle=info.title;
				outer.trackAlbum=info.album;
			} else {
				// Missing info leaves blank strings rather than null in the track fields.
				outer.trackArtist="";
				outer.trackTitle="";
				outer.trackAlbum="";
			}
			outer.trackComment="";
			outer.itemDescription=item.description;
			outer.refreshTrackInfo();
			outer.trackInfoReady=true;
			outer.checkForDialogShowing();
			outer.showDialog(2);
		}
	}

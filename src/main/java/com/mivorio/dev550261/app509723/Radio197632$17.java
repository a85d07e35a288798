package com.mivorio.dev550261.app509723;

/**
 * Runnable that shows dialog 2 with only the bound item's title and description, blanking the
 * artist, album, year and Shoutcast fields after removing dialog 3.
 */
final class Radio197632$17 implements Runnable
{
	final AudioItem val$item;
	final Radio197632 this$0;
	
	Radio197632$17(final Radio197632 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio197632.access$5200(this.this$0);
		Radio197632.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio197632.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

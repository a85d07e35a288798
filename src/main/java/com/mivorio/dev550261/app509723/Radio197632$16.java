package com.mivorio.dev550261.app509723;

/**
 * Callback that fills the outer activity's track-info fields from its bound item and the fetched
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
final class Radio197632$16 implements TrackInfoListener
{
	final AudioItem val$item;
	final Radio197632 this$0;
	
	Radio197632$16(final Radio197632 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio197632.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result blanks artist, album and year, so values left from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared in both cases, since this path fetches no Shoutcast data.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio197632.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio197632.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}

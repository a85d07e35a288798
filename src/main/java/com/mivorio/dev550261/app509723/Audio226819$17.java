/*
 * Fills the outer activity's track-info fields for one item once a lookup returns, then shows
 * dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Audio226819$17 implements TrackInfoCallback
{
	final Audio226819 this$0;
	final AudioItem val$item;

	Audio226819$17(Audio226819 audio226819, AudioItem audioitem)
	{
		this$0 = audio226819;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio226819.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Title and description always come from the item; only artist, album and year come from
		// the lookup, and a null result leaves those three blank.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio226819.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio226819.access$5500(this$0);
		this$0.showDialog(2);
	}
}

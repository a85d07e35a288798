/*
 * When track info arrives, it closes dialog 3, clears the pending request, fills the outer
 * object's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Audio617315$17
	implements TrackInfoListener
{
	final Audio617315 outer;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings rather than null, so the
		// dialog still opens.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio617315$17(Audio617315 audio, AudioItem audioitem)
	{
		this.outer = audio;
		this.audioItem = audioitem;
	}
}

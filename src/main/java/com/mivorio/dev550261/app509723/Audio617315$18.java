/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast fields, the same fields Audio617315$17 sets for a
 * null result.
 */
package com.mivorio.dev550261.app509723;

final class Audio617315$18
	implements Runnable
{
	final Audio617315 outer;
	final AudioItem audioItem;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio617315$18(Audio617315 audio, AudioItem audioitem)
	{
		this.outer = audio;
		this.audioItem = audioitem;
	}
}

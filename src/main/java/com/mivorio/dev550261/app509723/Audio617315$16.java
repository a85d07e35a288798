/*
 * Receives the outcome of a remote info download for one audio item; a successful download goes to
 * the outer object's track-info callback.
 */
package com.mivorio.dev550261.app509723;

final class Audio617315$16
	implements RemoteInfoTask.DownloadListener
{
	final Audio617315 outer;
	final AudioItem audioItem;

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo)
	{
		outer.onTrackInfoLoaded(audioItem, shoutcastinfo);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		switch (i)
		{
		default:
			break;

		// Only codes -1 and -3 record the URL in lastFailedUrl; any other code is ignored.
		case -1: 
		case -3: 
			outer.lastFailedUrl = s;
			break;
		}
	}

	Audio617315$16(Audio617315 audio, AudioItem audioitem)
	{
		this.outer = audio;
		this.audioItem = audioitem;
	}
}

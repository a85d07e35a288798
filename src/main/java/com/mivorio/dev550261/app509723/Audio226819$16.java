/*
 * Handles the download result for one item: success passes the item and its data to the outer
 * Audio226819, and only error codes -1 and -3 keep the error text in lastBadHtml.
 */
package com.mivorio.dev550261.app509723;

final class Audio226819$16 implements ItemCallbacks.DownloadListener
{
	final Audio226819 this$0;
	final AudioItem val$item;

	Audio226819$16(Audio226819 audio226819, AudioItem audioitem)
	{
		this$0 = audio226819;
		val$item = audioitem;
	}

	@Override
	public void onDownloaded(AudioData audiodata)
	{
		Audio226819.access$3300(this$0, val$item, audiodata);
	}

	@Override
	public void onError(String s, int i)
	{
		switch (i)
		{
		case -2:
		default:
			return;

		case -1:
		case -3:
			this$0.lastBadHtml = s;
			return;
		}
	}
}

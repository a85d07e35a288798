/*
 * Shows track info for one item without any lookup result: it closes dialog 3, fills title and
 * description from the item, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Audio226819$18
	implements Runnable
{

	final Audio226819 this$0;
	final AudioItem val$item;

	Audio226819$18(Audio226819 audio226819, AudioItem audioitem)
	{
		this$0 = audio226819;
		val$item = audioitem;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Audio226819.access$5300(this$0);
		// Unlike Audio226819$17, access$5500 runs here before the fields are set, not after
		// access$5100.
		Audio226819.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio226819.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

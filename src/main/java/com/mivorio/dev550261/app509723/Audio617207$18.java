/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and Shoutcast cleared. Unlike Audio617207$17, it calls access$5500 before
 * setting the fields.
 */
package com.mivorio.dev550261.app509723;

final class Audio617207$18
  implements Runnable
{
  final Audio617207 this$0;
  final AudioItem val$a;

  Audio617207$18(Audio617207 paramAudio617207, AudioItem paramAudioItem)
  {
    this$0 = paramAudio617207;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio617207.access$5300(this$0);
    Audio617207.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio617207.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

/*
 * Track-info callback for one AudioItem. It removes dialog 3, fills the trackInfo fields of the
 * Audio617207 from the item's title and description and from trackInfo, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class Audio617207$17
  implements TrackInfoListener
{
  final Audio617207 this$0;
  final AudioItem val$a;

  Audio617207$17(Audio617207 paramAudio617207, AudioItem paramAudioItem)
  {
    this$0 = paramAudio617207;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio617207.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null trackInfo sets artist, album and year to empty strings rather than keeping earlier
    // values. trackInfoShoutcast is cleared in both cases.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio617207.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio617207.access$5500(this$0);
    this$0.showDialog(2);
  }
}

/*
 * Fills the track-info fields of Audio229661 from the AudioItem's own title and description,
 * blanks the other fields, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio229661 audio;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio229661 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.updateTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The views are refreshed only after all six fields have been assigned.
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

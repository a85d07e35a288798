/*
 * Fills the track-info fields of Audio229661 from a TrackInfo result and the AudioItem, refreshes
 * the fields and the dialog, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev550261.app509723;

final class TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio229661 audio;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio229661 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public void onTrackInfoLoaded(TrackInfo info) {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    
    // A null result still opens the dialog, with artist, album and year blank and only the item's
    // title and description filled in.
    if(info != null) {
	    audio.trackInfoArtist = info.artist;
	    audio.trackInfoAlbum = info.album;
	    audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoDialog();
    audio.showDialog(2);
  }
}

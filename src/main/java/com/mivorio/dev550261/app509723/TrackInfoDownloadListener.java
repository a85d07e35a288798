/*
 * Passes RemoteInfoTask results to Audio229661: loaded info goes to showTrackInfo for the item,
 * and a failure's text is kept only for status -3 or -1.
 */
package com.mivorio.dev550261.app509723;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener
{
  final Audio229661 audio;
  final AudioItem item;
  
  TrackInfoDownloadListener(Audio229661 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public void onInfoLoaded(ShoutcastInfo info) {
      audio.showTrackInfo(item, info);
  }
  
  @Override
  public void onFailure(String bad, int status) {
    if((status == -3) || (status == -1))
      audio.lastBadHtml = bad;
  }  
}

/*
 * Removes dialog 3 from Audio229661 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio229661 audio;
  
  TrackInfoErrorRunnable(Audio229661 audio) {
    this.audio = audio;
  }
  
  @Override
  public void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

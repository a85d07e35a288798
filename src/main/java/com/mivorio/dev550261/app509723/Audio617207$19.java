/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message in a Toast on the
 * Audio617207.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Audio617207$19
  implements Runnable
{
  final Audio617207 this$0;

  Audio617207$19(Audio617207 paramAudio617207)
  {
    this$0 = paramAudio617207;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

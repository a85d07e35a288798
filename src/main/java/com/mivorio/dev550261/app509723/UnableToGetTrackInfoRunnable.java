/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; Toast needs a
 * thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio236451 owner;

    UnableToGetTrackInfoRunnable(Radio236451 radio236451) {
        owner = radio236451;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio252761 radio;

    TrackInfoErrorTask(Radio252761 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

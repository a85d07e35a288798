/*
 * Removes dialog 3 from the owner and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio127751 radio;

    TrackInfoErrorTask(Radio127751 owner) {
        super();
        radio = owner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

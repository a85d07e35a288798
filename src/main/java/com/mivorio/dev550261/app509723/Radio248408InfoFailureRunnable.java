/*
 * Closes radio's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Radio248408InfoFailureRunnable implements Runnable {
    final Radio248408 radio;

    Radio248408InfoFailureRunnable(Radio248408 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Radio248407$18 implements Runnable {

    final Radio248407 this$0;

    Radio248407$18(Radio248407 radio248407) {
        this.this$0 = radio248407;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

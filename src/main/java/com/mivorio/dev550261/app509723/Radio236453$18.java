/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Radio236453$18 implements Runnable
{
    final Radio236453 radio;

    @Override
    public void run()
    {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio236453$18(Radio236453 radio)
    {
        this.radio = radio;
    }
}

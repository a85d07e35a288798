/*
 * Removes dialog 3 and shows a toast that track info is unavailable; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev550261.app509723;

import android.widget.Toast;

final class Radio248409$18
    implements Runnable
{
    final Radio248409 outer;

    Radio248409$18(Radio248409 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

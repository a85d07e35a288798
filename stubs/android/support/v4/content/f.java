// Stand-in for the support library's LocalBroadcastManager under its shortened name in a shrunk
// build, which can't be had here; it hands on to the real android.support.v4.content.LocalBroadcastManager.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class f {
    private final LocalBroadcastManager manager;

    private f(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance */
    public static f a(Context context) {
        return new f(LocalBroadcastManager.getInstance(context));
    }

    /** sendBroadcast */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}

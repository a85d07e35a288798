// Stand-in for the support library's ContextCompat under its shortened name in a shrunk build,
// which can't be had here; it hands on to the real android.support.v4.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class c {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}

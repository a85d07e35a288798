// Stand-in for the support library's MenuItemCompat under its shortened name in a shrunk build,
// which can't be had here; it hands on to the real android.support.v4.view.MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** collapseActionView: stops the refresh spinner */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** expandActionView: shows the refresh spinner */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}

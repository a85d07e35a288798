// Stand-in for the ad service the screens load their content ad from, which can't be had here:
// no network and no ad SDK; the ad space stays empty.
package com.mivorio.dev550261.app509723;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Leaves the screen's ad container empty and out of the way. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without an ad service. */
    public static void refresh() {
    }
}

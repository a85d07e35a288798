package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.content.res.Resources;

/**
 * The name a screen shares when the track gives no text of its own.
 */
public final class AccentColors {

    private AccentColors() {
    }

    /** The default name's string resource: the app's label. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the string resource id, or the app's label when id names no string. */
    public static String getName(Context context, int id) {
        if (id != 0 && id != -1) {
            try {
                return context.getString(id);
            } catch (Resources.NotFoundException notAString) {
                // Falls through to the label.
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

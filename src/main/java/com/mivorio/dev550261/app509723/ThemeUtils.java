package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, which the screens use to tint their controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (such as a theme overlay style), or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context: the tint of the controls that are on. */
    public static int getTextColor(Context themed) {
        return getThemedTextColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The secondary text colour of a themed context (the inactive tint), or textColor. */
    public static int getAccentColor(Context themed, int textColor) {
        return getThemedTextColor(themed, android.R.attr.textColorSecondary, textColor);
    }

    /** The colour value of a colour theme attribute, inline or a reference; 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    private static int getThemedTextColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try {
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            array.recycle();
        }
    }
}

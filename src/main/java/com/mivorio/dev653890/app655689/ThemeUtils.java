package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours from theme attributes, for the music controls drawn on the toolbar colour. */
public final class ThemeUtils {

    private static final int[] CONTROL_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The control colours of a theme or style (read once by getControlColor or getInactiveControlColor). */
    public static TypedArray obtainThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, CONTROL_ATTRS);
    }

    /** The style's primary text colour, white when it sets none. */
    public static int getControlColor(TypedArray attrs) {
        int color = attrs.getColor(0, 0xFFFFFFFF);
        attrs.recycle();
        return color;
    }

    /** The style's secondary text colour, or activeColor at half opacity when it sets none. */
    public static int getInactiveControlColor(TypedArray attrs, int activeColor) {
        int color = attrs.getColor(1, (activeColor & 0x00FFFFFF) | 0x80000000);
        attrs.recycle();
        return color;
    }

    /** The colour an attribute of the context's theme gives. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}

package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.content.res.TypedArray;

/** The app's theme colour and name. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme's colorPrimary. */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The app's name; all theme colours share the one name. */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}

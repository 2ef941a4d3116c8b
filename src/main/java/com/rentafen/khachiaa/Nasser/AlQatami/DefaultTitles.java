package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;

/**
 * The title used when there is nothing better to name in a share text: the app's label.
 */
public final class DefaultTitles {

    private DefaultTitles() {
    }

    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of titleId, or the app's label when the id is 0 or -1.
     */
    public static String getTitle(Context context, int titleId) {
        if (titleId > 0) {
            return context.getString(titleId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

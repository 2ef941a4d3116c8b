package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ads and keeps the ad
 * container empty and hidden, so that the screens' calls run.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}

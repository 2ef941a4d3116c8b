package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether downloads may start: the device has a network connection now. It uses the
 * application context that AudioCacheService keeps, so it runs once that service is created.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) AudioCacheService.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

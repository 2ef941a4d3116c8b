package com.rentafen.khachiaa.Nasser.AlQatami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's in-process services. It holds the service weakly, so a bound client does
 * not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}

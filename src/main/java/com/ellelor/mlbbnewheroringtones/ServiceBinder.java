package com.ellelor.mlbbnewheroringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service back to the client in this process.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

/*
 * Wraps a service in a Binder that holds it through a WeakReference; clients call
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.lanrimex.kpopmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

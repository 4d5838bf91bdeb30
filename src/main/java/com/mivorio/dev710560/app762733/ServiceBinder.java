package com.mivorio.dev710560.app762733;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. Clients cast it and take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}

package com.mivorio.dev662530.app834156;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by onBind of the app's local services; the screens take the service from
 * serviceReference. Weak, so a binder kept by a connection does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

package com.mivorio.dev842139.app1073056;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to the screen that binds it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

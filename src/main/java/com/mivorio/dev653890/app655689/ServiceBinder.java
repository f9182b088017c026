/*
 * Gives a bound client its service through a weak reference, whose get() can return null.
 */
package com.mivorio.dev653890.app655689;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

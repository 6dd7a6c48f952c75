/*
 * Lets a client of a bound service reach the service object in the same process through the
 * binder.
 */
package com.ixlerel.dev16586.app793254;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service. The reference is weak so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so check the result before use.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

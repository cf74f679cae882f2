/*
 * Binder that holds one service reference fixed at construction; getService hands back that same
 * object, so the bound client calls the service directly.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.os.Binder;

/**
 * Hands a bound client the service itself, which runs in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

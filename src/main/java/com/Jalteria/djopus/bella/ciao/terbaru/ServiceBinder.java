package com.Jalteria.djopus.bella.ciao.terbaru;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The object itself is handed over, so this works only for clients in the same process.
     */
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

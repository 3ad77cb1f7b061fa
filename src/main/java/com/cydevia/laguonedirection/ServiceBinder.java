package com.cydevia.laguonedirection;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; a bound client in the app gets the service from it
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(final T service) {
        this.service = service;
    }

    T getService() {
        return this.service;
    }
}

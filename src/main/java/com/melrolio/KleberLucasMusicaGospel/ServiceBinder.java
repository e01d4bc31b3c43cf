package com.melrolio.KleberLucasMusicaGospel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so the binder does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null, since the service may already be collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) { this.service = new WeakReference<>(service); }
}

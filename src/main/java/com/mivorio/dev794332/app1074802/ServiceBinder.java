package com.mivorio.dev794332.app1074802;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder a bound service hands out; it holds a reference to the service rather than the service itself
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}

}

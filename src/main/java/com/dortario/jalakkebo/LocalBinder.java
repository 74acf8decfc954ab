package com.dortario.jalakkebo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's own services, bound in the same process: it hands the service itself to
 * the client. The reference is weak so that a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}

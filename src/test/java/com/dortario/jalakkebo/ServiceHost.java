package com.dortario.jalakkebo;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the app's services, which Robolectric leaves to its caller: creates each
 * service of the manifest once (its real onCreate), registers its onBind binder for bindService
 * (by component, and by component and action),
 * and hands each started intent to the matching service's onStartCommand.
 */
public final class ServiceHost
{
	private final Application app;
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	public ServiceHost(Application app) throws PackageManager.NameNotFoundException
	{
		this.app = app;
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services)
		{
			Class<? extends Service> type;
			try
			{
				type = Class.forName(info.name).asSubclass(Service.class);
			}
			catch (ClassNotFoundException e)
			{
				continue;
			}
			ComponentName component = new ComponentName(app, info.name);
			Service service = Robolectric.buildService(type, new Intent().setComponent(component)).create().get();
			services.put(info.name, service);
			Intent bound = new Intent().setComponent(component);
			IBinder binder = service.onBind(bound);
			if (binder == null)
			{
				continue;
			}
			// Robolectric finds a binder by the whole bind intent: the component alone, or with an
			// action of the service's intent filters.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, component, binder);
			bindIntents.add(bound);
			for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component))
			{
				for (int i = 0; i < filter.countActions(); i++)
				{
					Intent action = new Intent(filter.getAction(i)).setComponent(component);
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, component, binder);
					bindIntents.add(action);
				}
			}
		}
	}

	public <T extends Service> T get(Class<T> type)
	{
		return type.cast(services.get(type.getName()));
	}

	/**
	 * Hands every intent started so far to its service, then lets the main looper run.
	 */
	public void deliverStartedIntents()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Service service = services.get(intent.getComponent().getClassName());
			// Robolectric records a bindService intent as started too: one that is a bind intent of
			// a service with a binder only bound it.
			if (service != null && !isBindIntent(intent))
			{
				service.onStartCommand(intent, 0, ++startId);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private boolean isBindIntent(Intent intent)
	{
		for (Intent bound : bindIntents)
		{
			if (bound.filterEquals(intent))
			{
				return true;
			}
		}
		return false;
	}
}

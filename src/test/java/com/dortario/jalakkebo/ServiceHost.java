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

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the app's services, which Robolectric leaves to its caller: creates each
 * service of the manifest once (its real onCreate), registers its onBind binder for bindService,
 * and hands each started intent to the matching service's onStartCommand.
 */
public final class ServiceHost
{
	private final Application app;
	private final Map<String, Service> services = new HashMap<>();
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
			IBinder binder = service.onBind(new Intent().setComponent(component));
			// bindService looks a binder up by the whole intent (action, component...): register
			// the component alone and with each action of its manifest filters
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
					component, binder);
			for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component))
			{
				for (int i = 0; i < filter.countActions(); i++)
				{
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
							new Intent(filter.getAction(i)).setComponent(component), component, binder);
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
			if (service != null)
			{
				service.onStartCommand(intent, 0, ++startId);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}

/*
 * Application subclass that installs MultiDex as soon as the base context is attached. onCreate
 * then stores the resources and application context in static fields before reaching AppSettings,
 * Bootstrap.init and Analytics, so getAppContext is already non-null by then. Reading each
 * Holder.INSTANCE forces that singleton to be created here.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
	private static Resources resources;
	private static Context appContext;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private a sharedLibrary;

	static Context getAppContext()
	{
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

        // Initialize static classes
        sharedLibrary = a.a;

        // Initialize objects requiring access to application context
		resources = getResources();
		appContext = getApplicationContext();
        AppSettings appSettings = AppSettings.Holder.INSTANCE;
        Bootstrap.init();
        Analytics analytics = Analytics.Holder.INSTANCE;
	}
}

/*
 * Reports connectivity by asking the system service, through the app context, for the active
 * network.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
public final class ConnectivityChecker
{
	public static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network counts as not connected.
		return info != null && info.isConnected();
	}
}

package com.dortario.jalakkebo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound and started playback service. (Skeleton: the playback core issue fills it in.)
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}
}

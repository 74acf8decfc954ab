package com.dortario.jalakkebo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The owner posts runnable
 * to start it and clears running (and removes the callback) to stop it.
 */
class BlinkTimer
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long interval = 500;
	boolean running;

	BlinkTimer(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}

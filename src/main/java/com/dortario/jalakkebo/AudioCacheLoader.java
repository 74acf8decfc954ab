package com.dortario.jalakkebo;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache map from the app's private file FILENAME, then broadcasts LOADED with the
 * map in AUDIO_CACHE, or ERROR, with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
		Intent broadcast = new Intent("com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName)))
		{
			broadcast.putExtra("com.dortario.jalakkebo.extra.AUDIO_CACHE",
					new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		}
		catch (IOException | ClassNotFoundException e)
		{
			broadcast.setAction("com.dortario.jalakkebo.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}

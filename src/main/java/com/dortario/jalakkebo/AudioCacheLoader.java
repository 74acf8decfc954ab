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
		Intent s_intent = new Intent("com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName)))
		{
			s_intent.putExtra("com.dortario.jalakkebo.extra.AUDIO_CACHE",
					new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		}
		catch (IOException | ClassNotFoundException e)
		{
			s_intent.setAction("com.dortario.jalakkebo.AudioCacheLoader.broadcast.ERROR");
		}
		s_intent.addCategory(Intent.CATEGORY_DEFAULT);
		s_intent.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
		sendBroadcast(s_intent);
	}
}

/*
 * Serializes only the cache's items map, with Java object serialization, into the app-private file
 * named by the intent, so AudioCacheLoader can rebuild an AudioCacheMap from it.
 */
package com.dortario.jalakkebo;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map it is given to the app's private file FILENAME, then broadcasts
 * SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.dortario.jalakkebo.extra.AUDIO_CACHE");
		String result = "SAVED";
		// The try-with-resources closes the stream on both paths, and a failed write turns the
		// outcome into ERROR.
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE)))
		{
			out.writeObject(cache.items);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// The action ends in SAVED or ERROR and always carries FILENAME, so a listener can tell
		// which save finished.
		Intent broadcast = new Intent("com.dortario.jalakkebo.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}

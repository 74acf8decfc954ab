/*
 * Tests the ringtone-setting service end to end under Robolectric. Each test goes through
 * setSound, which builds an audio item and starts the service with that item, a null folder and a
 * ringtone type. ServiceHost then hands the start intent to the service, and setSound waits for
 * exactly one broadcast, caught by the receiver registered in setUp. The first test checks that
 * each type's default points to a media store row holding the asset's bytes, its folder, the ogg
 * type and only its own flag. The second checks that a missing asset brings an error broadcast and
 * leaves the alarm default unset.
 */
package com.dortario.jalakkebo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.dortario.jalakkebo.SetRingtoneService.";

	private final List<Intent> received = new ArrayList<>();
	private Application app;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// One filter takes both result actions, so a success and a failure both land in received.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		app.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		host = new ServiceHost(app);
	}

	@Test
	public void registersEachTypeThroughTheMediaStoreFromTheAppsSounds() throws Exception
	{
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		String[] sounds = {"chime.ogg", "bell.ogg", "buzz.ogg"};
		// The arrays line up by index: for i = 1, bell.ogg is set as TYPE_NOTIFICATION and must
		// end up in the notifications folder.
		for (int i = 0; i < 3; i++)
		{
			assertEquals(PREFIX + "RINGTONE_SET", setSound(sounds[i], types[i]).getAction());

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The default must point into the media store provider, not at a file path.
			assertTrue(uri.toString().startsWith("content://media/"));
			try (InputStream asset = app.getAssets().open(sounds[i]);
			     InputStream stored = app.getContentResolver().openInputStream(uri))
			{
				// Comparing against the asset of the same name proves the service copied the app's
				// own sound.
				assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
			}
			try (Cursor row = app.getContentResolver().query(uri, null, null, null, null))
			{
				assertTrue(row.moveToFirst());
				assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
				assertEquals("audio/ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
				for (int f = 0; f < 3; f++)
				{
					// For i = 1, IS_NOTIFICATION must be non-zero while IS_RINGTONE and IS_ALARM
					// read 0; the flag name is the failure message.
					assertEquals(flags[f], f == i, row.getInt(row.getColumnIndexOrThrow(flags[f])) != 0);
				}
			}
		}
	}

	@Test
	public void missingAssetBroadcastsErrorAndKeepsTheDefault() throws Exception
	{
		Intent error = setSound("missing.ogg", RingtoneManager.TYPE_ALARM);

		assertEquals(PREFIX + "ERROR", error.getAction());
		assertFalse(error.getStringExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE").isEmpty());
		// A null alarm default shows the failed run wrote no setting.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Starts the service as Audio169832 does, for a track of the app's own sounds (folder null),
	 * and waits for its broadcast.
	 */
	private Intent setSound(String address, int type) throws InterruptedException
	{
		AudioItem item = new AudioItem();
		item.title = address;
		item.address = address;
		// Clearing keeps a broadcast from an earlier call in the same test from being counted.
		received.clear();
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
				.putExtra(PREFIX + "RINGTONE_TYPE", type));
		host.deliverStartedIntents();
		// The service may answer from another thread, so this polls up to 500 times at 10 ms,
		// about five seconds, idling the main looper so queued broadcasts reach the receiver.
		for (int wait = 0; received.isEmpty() && wait < 500; wait++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Exactly one is required, so a run that sent both a success and an error fails.
		assertEquals(1, received.size());
		return received.get(0);
	}
}

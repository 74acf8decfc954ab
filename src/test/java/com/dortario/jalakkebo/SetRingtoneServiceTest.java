package com.dortario.jalakkebo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
	private MediaStoreProvider mediaStore;

	/**
	 * The device's media store: keeps each inserted row. Robolectric's own one refuses the DATA
	 * column, as a scoped-storage device does for a non-legacy app.
	 */
	public static class MediaStoreProvider extends ContentProvider
	{
		final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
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
	public void copiesRegistersAndSetsEachTypeFromTheAppsSounds() throws Exception
	{
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		String[] sounds = {"chime.ogg", "bell.ogg", "buzz.ogg"};
		for (int i = 0; i < 3; i++)
		{
			assertEquals(PREFIX + "RINGTONE_SET", setSound(sounds[i], types[i]).getAction());

			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), sounds[i]);
			try (InputStream in = app.getAssets().open(sounds[i]))
			{
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
			ContentValues row = mediaStore.rows.get(i);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			for (int f = 0; f < 3; f++)
			{
				assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
			}
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
					RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void missingAssetBroadcastsErrorAndKeepsTheDefault() throws Exception
	{
		Intent error = setSound("missing.ogg", RingtoneManager.TYPE_ALARM);

		assertEquals(PREFIX + "ERROR", error.getAction());
		assertFalse(error.getStringExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE").isEmpty());
		assertTrue(mediaStore.rows.isEmpty());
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
		received.clear();
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
				.putExtra(PREFIX + "RINGTONE_TYPE", type));
		host.deliverStartedIntents();
		for (int wait = 0; received.isEmpty() && wait < 500; wait++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, received.size());
		return received.get(0);
	}
}

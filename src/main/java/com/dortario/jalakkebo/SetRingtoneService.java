/*
 * Runs one ringtone request per intent on the IntentService worker thread: onHandleIntent reads
 * the item, folder and type extras, fills the media store columns, then either has the store
 * create the entry and streams the asset into it (Android 10 on) or writes the file to the public
 * folder itself and registers its path. getDirectoryType, insert and copy are its helpers. Any
 * exception from the extras, the assets, the helpers or RingtoneManager ends in the ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.dortario.jalakkebo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's sound from the assets to the device's public folder for a RingtoneManager type,
 * registered with the media store as that kind of sound (from Android 10 through the store itself),
 * and makes it the default for the type.
 * Broadcasts RINGTONE_SET when done, or ERROR with the message in extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.dortario.jalakkebo.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.dortario.jalakkebo.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means a ringtone; a missing item makes the path line below throw,
		// which the catch reports as an ERROR broadcast.
		int type = intent.getIntExtra("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_TYPE",
				                      RingtoneManager.TYPE_RINGTONE);
		try
		{
			// A null or empty folder uses the address alone.
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.address : item.address;
			// The last segment of the address is both the display name and the source of the
			// extension, so "sounds/bell.ogg" gives "bell.ogg" and the MIME type for "ogg".
			String name = new File(item.address).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(name)));
			// For the three known types exactly one flag is true; any other type fails later in
			// getDirectoryType.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			// The asset is opened before anything touches the store, so a missing asset fails with
			// no entry added.
			try (InputStream in = getAssets().open(path))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// Scoped storage: the media store makes the file in the type's folder and takes its bytes.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
					// Here the entry is inserted first and its bytes written after, through the
					// content URI the store returns.
					uri = insert(values, name);
					try (OutputStream out = getContentResolver().openOutputStream(uri))
					{
						copy(in, out);
					}
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
					// If the folder can't be made, the FileOutputStream below throws and the error
					// broadcast follows.
					dir.mkdirs();
					File file = new File(dir, name);
					try (OutputStream out = new FileOutputStream(file))
					{
						copy(in, out);
					}
					// Before Android 10 the file is written first and the store is pointed at it
					// through its absolute path.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = insert(values, file.toString());
				}
			}

			// Sets the system default for the type, which needs the app to hold the write-settings
			// grant; without it this throws into the catch.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_SET"));
		}
		catch (Exception e)
		{
			Intent error = new Intent("com.dortario.jalakkebo.SetRingtoneService.ERROR");
			// The user-facing text is the string resource formatted with the exception's message,
			// which may be null.
			error.putExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
			sendBroadcast(error);
		}
	}

	/**
	 * Maps a RingtoneManager type to the public folder name; any other value throws, which
	 * onHandleIntent turns into an ERROR broadcast.
	 */
	private static String getDirectoryType(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;

		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;

		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A null URI from the store becomes an IOException so the caller's single catch handles it;
	 * name only appears in that message.
	 */
	private Uri insert(ContentValues values, String name) throws IOException
	{
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
		{
			throw new IOException("The media store did not add " + name);
		}
		return uri;
	}

	/**
	 * Copies in 8 KiB chunks until read signals the end of the stream; it closes neither stream,
	 * which the caller's try-with-resources does.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
	}
}

package com.dortario.jalakkebo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, asking for ACCEPT_HEADER and refusing an answer of one
 * of the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the answer is accepted, then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each carries FROM_URI, TO_PATH and
 * AUTOPLAY. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.dortario.jalakkebo.FileDownloader.action.CANCEL";

	private volatile String cancelUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Seen here, on arrival: queued, a cancel would only be handled after the download it
		// is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.dortario.jalakkebo.extra.TO_PATH");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.dortario.jalakkebo.extra.TO_PATH", toPath);
		broadcast.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY",
				intent.getBooleanExtra("com.dortario.jalakkebo.extra.AUTOPLAY", false));
		String result = "DOWNLOADED";
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.dortario.jalakkebo.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			String type = String.valueOf(connection.getContentType()).toLowerCase();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.dortario.jalakkebo.extra.UNACCEPTABLE_MIME_TYPES");
			for (String mimeType : (refused != null ? refused : new ArrayList<String>()))
			{
				if (type.startsWith(mimeType))
				{
					throw new IOException(type);
				}
			}
			sendBroadcast(new Intent(broadcast).setAction("com.dortario.jalakkebo.FileDownloader.broadcast.DOWNLOADING"));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !fromUri.equals(cancelUri))
				{
					out.write(buffer, 0, count);
				}
			}
			if (fromUri.equals(cancelUri))
			{
				cancelUri = null;
				result = "CANCELLED";
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
			broadcast.putExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE",
					getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		sendBroadcast(broadcast.setAction("com.dortario.jalakkebo.FileDownloader.broadcast." + result));
	}
}

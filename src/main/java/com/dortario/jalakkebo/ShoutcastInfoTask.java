package com.dortario.jalakkebo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the 7.html page of the SHOUTcast-style server that plays a live stream address, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may hold commas). A server that can't be reached, an HTTP error or a page of
 * another form gives TrackResult.none().
 */
class ShoutcastInfoTask extends TrackInfoTask<String>
{
	private static final Pattern FIGURES = Pattern.compile(
			"<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	ShoutcastInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackResult doInBackground(String... addresses)
	{
		try
		{
			// For example, "http://host:8000/stream" gives "http://host:8000/7.html".
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(addresses[0]), "/7.html").openConnection();
			// SHOUTcast v1 servers give their pages only to clients that call themselves Mozilla.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream())
			{
				Matcher page = FIGURES.matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				if (!page.find())
				{
					listener.onLookupError(addresses[0], -3);
					return TrackResult.none();
				}
				TrackResult result = new TrackResult(page.group(7));
				result.currentListeners = Integer.parseInt(page.group(1));
				result.streamStatus = Integer.parseInt(page.group(2));
				result.peakListeners = Integer.parseInt(page.group(3));
				result.maxListeners = Integer.parseInt(page.group(4));
				result.uniqueListeners = Integer.parseInt(page.group(5));
				result.bitrate = Integer.parseInt(page.group(6));
				return result;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			listener.onLookupError(addresses[0], isCancelled() ? -2 : -1);
			return TrackResult.none();
		}
	}
}

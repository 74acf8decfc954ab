package com.dortario.jalakkebo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title (as the stream title), artist, album and year that a file holds; a file that holds
 * none of them, or can't be read, gives TrackResult.none().
 */
abstract class MetadataTrackInfoTask<Source> extends TrackInfoTask<Source>
{
	MetadataTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

	@Override
	protected TrackResult doInBackground(Source... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, sources[0]);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (title == null && artist == null && album == null && year == null)
			{
				return TrackResult.none();
			}
			TrackResult result = new TrackResult(title != null ? title : "");
			result.artist = artist != null ? artist : "";
			result.album = album != null ? album : "";
			result.year = year != null ? year : "";
			return result;
		}
		catch (IOException | RuntimeException e)
		{
			return TrackResult.none();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
	}
}

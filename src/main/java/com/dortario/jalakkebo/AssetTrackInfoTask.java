package com.dortario.jalakkebo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of one of the app's assets, then closes its descriptor.
 */
class AssetTrackInfoTask extends MetadataTrackInfoTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException
	{
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		finally
		{
			file.close();
		}
	}
}

package com.dortario.jalakkebo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at an address (http, https, a file path).
 */
class RemoteTrackInfoTask extends MetadataTrackInfoTask<String>
{
	RemoteTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String address)
	{
		retriever.setDataSource(address, new HashMap<String, String>());
	}
}

package com.dortario.jalakkebo;

/**
 * The audio cache: for each remote address, the cached file's path, whether it is downloaded, its
 * status and its playback position.
 */
public interface AudioCacheStore
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	CacheItem getItem(String file);

	String getCachePath();

	void setListener(StatusListener listener);

	void setItemPosition(String file, int pos);

	void setItemStatusAt(String file, int pos, CacheItem.Status status);

	void setItemStatus(String file, CacheItem.Status status);

	void setItemPath(String file, String path);

	void setItemFlag(String file, boolean flag);

	boolean containsItem(String fromUri);

	boolean isCached(String fromUri);

	CacheItem.Status getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String makeFilePath(String fileName);
}

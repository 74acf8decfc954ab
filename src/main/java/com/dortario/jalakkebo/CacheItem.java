/*
 * Holds one serializable cache entry: whether it is downloaded, its status, file path and
 * position.
 */
package com.dortario.jalakkebo;

import java.io.Serializable;

/**
 * One entry of the audio cache.
 */
public class CacheItem implements Serializable
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public Status status = Status.NONE;
	public String path = "";
	public int position;

	/**
	 * Gives status NONE, an empty path, position 0 and downloaded false.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}

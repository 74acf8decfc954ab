package com.dortario.jalakkebo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache kept in memory: remote addresses to their CacheItem. Its files go to the app's
 * cache folder. Parcelable, so that it travels to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items;
	private StatusListener listener;

	public AudioCacheMap()
	{
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items)
	{
		this.items = items;
	}

	private CacheItem item(String file)
	{
		CacheItem item = items.get(file);
		if (item == null)
		{
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String file)
	{
		CacheItem item = items.get(file);
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public String getCachePath()
	{
		return AndromoApplication.getAppContext().getCacheDir().getPath();
	}

	@Override
	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemPosition(String file, int pos)
	{
		item(file).position = pos;
	}

	@Override
	public void setItemStatusAt(String file, int pos, CacheItem.Status status)
	{
		setItemPosition(file, pos);
		setItemStatus(file, status);
	}

	/**
	 * Tells the listener when the status changes.
	 */
	@Override
	public void setItemStatus(String file, CacheItem.Status status)
	{
		CacheItem item = item(file);
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
			{
				listener.onStatusChanged(file, status);
			}
		}
	}

	@Override
	public void setItemPath(String file, String path)
	{
		item(file).path = path;
	}

	@Override
	public void setItemFlag(String file, boolean flag)
	{
		item(file).downloaded = flag;
	}

	@Override
	public boolean containsItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri)
	{
		return new File(getFilePath(fromUri)).getName();
	}

	/**
	 * The path in the cache folder for an address: its last path segment, after a hash of the
	 * whole address that keeps two addresses with the same last segment apart.
	 */
	@Override
	public String makeFilePath(String fileName)
	{
		String name = Uri.parse(fileName).getLastPathSegment();
		return new File(getCachePath(), Integer.toHexString(fileName.hashCode()) + "_" + name).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in)
		{
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}

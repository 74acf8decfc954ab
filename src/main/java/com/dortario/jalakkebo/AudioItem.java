package com.dortario.jalakkebo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: its tags, its description and its address, which is either a file name in the
 * playlist's asset folder or a remote http(s) address.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		FILE, LIVE_STREAM, M3U, PLS;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String album;
	public String artist;
	public String year;
	public String address;
	public String description;
	public Type type = Type.FILE;

	public AudioItem()
	{
	}

	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isRemote()
	{
		String normalized = normalizeAddress(address).toLowerCase();
		return normalized.startsWith("http://") || normalized.startsWith("https://");
	}

	public boolean isAsset()
	{
		return !isRemote() && normalizeAddress(address).length() > 0;
	}

	/**
	 * A remote file can be saved to the audio cache.
	 */
	public boolean isDownloadable()
	{
		return isRemote();
	}

	/**
	 * The address trimmed, without a trailing slash; an empty string for null.
	 */
	public static String normalizeAddress(String address)
	{
		String normalized = address == null ? "" : address.trim();
		return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	/**
	 * Whether both stand for the same track: both null, or the same address.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return a.type == b.type && normalizeAddress(a.address).equalsIgnoreCase(normalizeAddress(b.address));
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& ObjectUtils.equal(address, other.address) && ObjectUtils.equal(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		return normalizeAddress(address).toLowerCase().hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(address);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.address = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

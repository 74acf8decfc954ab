package com.dortario.jalakkebo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its current track, its shuffle order and its shuffle and repeat modes.
 * Indices are positions in items; in SHUFFLE mode next and previous follow shuffleIndices.
 */
public class Playlist
{
	public enum Type
	{
		AUTOMATIC
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the playlist moves on: a user's skip, or the end of the current track.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	public String identifier;
	public String title;
	public Type type;
	public String ownerClassName;
	public String folder;
	public PlaylistBuilder.SourceType sourceType;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleIndices;
	public AudioService.PlaybackState playState = AudioService.PlaybackState.Stopped;

	private int currentIndex;

	Playlist()
	{
	}

	/**
	 * The play states that only last while the player gets ready.
	 */
	public static EnumSet<AudioService.PlaybackState> getTransientStates()
	{
		return EnumSet.of(AudioService.PlaybackState.Preparing);
	}

	/**
	 * Makes a new random order of all the tracks.
	 */
	public void shuffle()
	{
		shuffleIndices = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			shuffleIndices.add(i);
		}
		Collections.shuffle(shuffleIndices);
	}

	public int size()
	{
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getAddress(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.address : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * The same playlist: same identifier and owner, with the same tracks.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && ObjectUtils.equal(identifier, other.identifier)
				&& ObjectUtils.equal(ownerClassName, other.ownerClassName)
				&& ObjectUtils.equal(items, other.items);
	}

	/**
	 * Moves to the track before the current one in play order, from the first to the last.
	 */
	public void moveToPrevious()
	{
		List<Integer> order = playOrder();
		if (!order.isEmpty())
		{
			int position = order.indexOf(currentIndex);
			currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		}
	}

	/**
	 * Moves to the track after the current one in play order. At the end of a track ONE_TRACK stays
	 * on it, and past the last track only ALL_TRACKS or a manual skip starts again from the first.
	 *
	 * @return false when there is no track to move to
	 */
	public boolean moveToNext(AdvanceReason reason)
	{
		List<Integer> order = playOrder();
		if (order.isEmpty())
		{
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (shuffleIndices == null || shuffleIndices.size() != size())
			{
				shuffle();
			}
			return shuffleIndices;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	/**
	 * Builds a playlist from the app's track arrays.
	 */
	public static class PlaylistBuilder
	{
		public enum SourceType
		{
			RESOURCES
		}

		public String identifier;
		public String title;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public SourceType sourceType;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context)
		{
			this.context = context;
		}

		public PlaylistBuilder(String identifier, String title)
		{
			this.context = null;
			this.identifier = identifier;
			this.title = title;
		}

		/**
		 * One track for each file, with the title, description and type at the same index.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items.clear();
			for (int i = 0; i < files.length; i++)
			{
				AudioItem item = new AudioItem();
				item.address = files[i];
				item.title = i < titles.length ? titles[i] : null;
				item.description = i < descriptions.length ? descriptions[i] : null;
				if (i < types.length && types[i].trim().length() > 0)
				{
					item.type = AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US));
				}
				items.add(item);
			}
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.identifier = identifier;
			playlist.title = title;
			playlist.type = type;
			playlist.ownerClassName = ownerClassName;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}
	}
}

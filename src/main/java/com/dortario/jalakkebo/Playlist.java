package com.dortario.jalakkebo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	public String description;
	public String author;
	public String artworkUrl;
	public String link;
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
	 * The playlist that the store has loaded.
	 */
	Playlist(PlaylistStore store, Context context)
	{
		Playlist saved = store.playlist;
		identifier = saved.identifier;
		title = saved.title;
		description = saved.description;
		author = saved.author;
		artworkUrl = saved.artworkUrl;
		link = saved.link;
		type = saved.type;
		ownerClassName = saved.ownerClassName;
		folder = saved.folder;
		sourceType = saved.sourceType;
		shuffleMode = saved.shuffleMode;
		repeatMode = saved.repeatMode;
		items = saved.items;
		shuffleIndices = saved.shuffleIndices;
		playState = saved.playState;
		currentIndex = saved.currentIndex;
	}

	/**
	 * Whether the app's tracks name a remote playlist file (M3U or PLS), which the playlist
	 * manager expands into the tracks it lists.
	 */
	public static boolean isExpandable(Context context)
	{
		for (String type : context.getResources().getStringArray(R.array.Audio169832_track_types))
		{
			String name = type.trim().toUpperCase(Locale.US);
			if (name.equals(AudioItem.Type.M3U.name()) || name.equals(AudioItem.Type.PLS.name()))
			{
				return true;
			}
		}
		return false;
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

		public enum PlaylistBuilderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String identifier;
		public String title;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public SourceType sourceType;
		public String description;
		public String author;
		public String artworkUrl;
		public String link;
		public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;

		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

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

		/**
		 * Adds one track for each file, as setTracks makes them, but an M3U or PLS entry is read
		 * from its address and replaced by the tracks it lists. A cancel stops it between
		 * entries; an entry that can't be read leaves the builder FAILED, and build then gives
		 * null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = PlaylistBuilderState.RUNNING;
			PlaylistBuilder entries = new PlaylistBuilder(context);
			entries.setTracks(files, titles, descriptions, types);
			try
			{
				for (AudioItem entry : entries.items)
				{
					if (cancelled)
					{
						break;
					}
					if (entry.type == AudioItem.Type.M3U || entry.type == AudioItem.Type.PLS)
					{
						items.addAll(readPlaylistFile(entry));
					}
					else
					{
						items.add(entry);
					}
				}
				state = cancelled ? PlaylistBuilderState.CANCELLED : PlaylistBuilderState.DONE;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				state = PlaylistBuilderState.FAILED;
			}
			return this;
		}

		public void cancel()
		{
			cancelled = true;
			state = PlaylistBuilderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * The live streams that the remote M3U or PLS file lists, titled by its #EXTINF or TitleN
		 * lines, else by the entry's title.
		 */
		private static List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException
		{
			URL url = new URL(entry.address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<AudioItem> tracks = new ArrayList<>();
			Map<String, AudioItem> numbered = new HashMap<>();
			String title = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					Matcher pls = PLS_ENTRY.matcher(line);
					if (entry.type == AudioItem.Type.PLS && pls.matches())
					{
						AudioItem track = numbered.get(pls.group(2));
						if (track == null)
						{
							track = listedTrack(entry, null);
							numbered.put(pls.group(2), track);
							tracks.add(track);
						}
						if (pls.group(1).equalsIgnoreCase("File"))
						{
							track.address = new URL(url, pls.group(3).trim()).toString();
						}
						else
						{
							track.title = pls.group(3).trim();
						}
					}
					else if (entry.type == AudioItem.Type.M3U && line.startsWith("#EXTINF:"))
					{
						title = line.substring(line.indexOf(',') + 1).trim();
					}
					else if (entry.type == AudioItem.Type.M3U && line.length() > 0 && !line.startsWith("#"))
					{
						AudioItem track = listedTrack(entry, title);
						track.address = new URL(url, line).toString();
						tracks.add(track);
						title = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return tracks;
		}

		private static AudioItem listedTrack(AudioItem entry, String title)
		{
			AudioItem track = new AudioItem();
			track.title = title != null ? title : entry.title;
			track.description = entry.description;
			track.type = AudioItem.Type.LIVE_STREAM;
			return track;
		}

		/**
		 * The playlist, or null when an entry could not be expanded.
		 */
		public Playlist build()
		{
			if (state == PlaylistBuilderState.FAILED)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.identifier = identifier;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.link = link;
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

	/**
	 * Saves a playlist, every field with its tracks and the time of saving, to a data stream, and
	 * loads it back from the app's private file.
	 */
	public static class PlaylistStore
	{
		public enum PlaylistStoreState
		{
			LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		private static final String FORMAT = "Playlist 1";

		public volatile PlaylistStoreState state;
		public long savedAt;

		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStoreState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException
		{
			savedAt = System.currentTimeMillis();
			out.writeUTF(FORMAT);
			out.writeLong(savedAt);
			for (String text : new String[] { playlist.identifier, playlist.title, playlist.description,
					playlist.author, playlist.artworkUrl, playlist.link, playlist.ownerClassName, playlist.folder })
			{
				writeText(out, text);
			}
			for (Enum<?> value : new Enum<?>[] { playlist.type, playlist.sourceType, playlist.shuffleMode,
					playlist.repeatMode, playlist.playState })
			{
				writeText(out, value != null ? value.name() : null);
			}
			out.writeInt(playlist.currentIndex);
			out.writeInt(playlist.shuffleIndices != null ? playlist.shuffleIndices.size() : -1);
			for (int i = 0; playlist.shuffleIndices != null && i < playlist.shuffleIndices.size(); i++)
			{
				out.writeInt(playlist.shuffleIndices.get(i));
			}
			out.writeInt(playlist.size());
			for (int i = 0; i < playlist.size(); i++)
			{
				AudioItem item = playlist.items.get(i);
				for (String text : new String[] { item.title, item.album, item.artist, item.year, item.address,
						item.description, item.type.name() })
				{
					writeText(out, text);
				}
			}
		}

		/**
		 * Reads the file that write made, stopping early when cancelled.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when the file is damaged
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = PlaylistStoreState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
			{
				if (!FORMAT.equals(in.readUTF()))
				{
					throw new IOException("Not a playlist file: " + fileName);
				}
				Playlist loaded = new Playlist();
				savedAt = in.readLong();
				loaded.identifier = readText(in);
				loaded.title = readText(in);
				loaded.description = readText(in);
				loaded.author = readText(in);
				loaded.artworkUrl = readText(in);
				loaded.link = readText(in);
				loaded.ownerClassName = readText(in);
				loaded.folder = readText(in);
				loaded.type = readEnum(in, Type.class);
				loaded.sourceType = readEnum(in, PlaylistBuilder.SourceType.class);
				loaded.shuffleMode = readEnum(in, ShuffleMode.class);
				loaded.repeatMode = readEnum(in, RepeatMode.class);
				loaded.playState = readEnum(in, AudioService.PlaybackState.class);
				loaded.currentIndex = in.readInt();
				int count = in.readInt();
				loaded.shuffleIndices = count < 0 ? null : new ArrayList<Integer>();
				for (int i = 0; i < count; i++)
				{
					loaded.shuffleIndices.add(in.readInt());
				}
				count = in.readInt();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = new AudioItem();
					item.title = readText(in);
					item.album = readText(in);
					item.artist = readText(in);
					item.year = readText(in);
					item.address = readText(in);
					item.description = readText(in);
					item.type = readEnum(in, AudioItem.Type.class);
					loaded.items.add(item);
				}
				playlist = loaded;
				if (!isCancelled())
				{
					state = PlaylistStoreState.DONE;
				}
			}
			catch (IOException e)
			{
				state = PlaylistStoreState.FAILED;
				throw e;
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException
		{
			out.writeBoolean(text != null);
			if (text != null)
			{
				out.writeUTF(text);
			}
		}

		private static String readText(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException
		{
			String name = readText(in);
			try
			{
				return name != null ? Enum.valueOf(type, name) : null;
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Damaged playlist file: no " + type.getSimpleName() + " " + name, e);
			}
		}
	}
}

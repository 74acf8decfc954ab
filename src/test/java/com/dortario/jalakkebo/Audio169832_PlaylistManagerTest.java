/*
 * Robolectric tests that drive the playlist manager service through action intents and check the
 * broadcasts each job sends back. Before each test, setUp registers a receiver that appends
 * matching broadcasts to a list, and it clears the manager's static playlist. run starts a job and
 * then polls with await. await idles the main looper, removes the oldest broadcast and requires it
 * to be the one named. ListingManager swaps in static track file and type arrays so that a test
 * can point expansion at a local HttpServer. Latches let a test hold that server's response until
 * a cancel has been sent.
 */
package com.dortario.jalakkebo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The manager's LOAD, EXPAND, SAVE and CANCEL jobs, each through its own intents, waiting for the
 * broadcast that ends the job on its worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169832_PlaylistManagerTest
{
	/**
	 * Prefixes that action, broadcast and extra names are appended to. The extra prefix has no
	 * Audio169832 segment, unlike the other two.
	 */
	private static final String ACTION = "com.dortario.jalakkebo.Audio169832.PlaylistManager.action.";
	private static final String BROADCAST = "com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.dortario.jalakkebo.PlaylistManager.extra.";
	/**
	 * The file name the tests expect in FILENAME extras and in the app's private file storage.
	 */
	private static final String FILE = "Audio169832_playlist.json";
	/**
	 * The identifier checked against the PLAYLIST_ID extra and against the identifier of a loaded
	 * playlist.
	 */
	private static final String ID = "Audio169832/playlist_643158_643747_169832";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver when the main looper is idled. await consumes it from the front, so
	 * broadcasts must arrive in the order the tests name them.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;

	/**
	 * The manager as in an app whose track files and types name remote playlist files.
	 */
	public static class ListingManager extends Audio169832_PlaylistManager
	{
		/**
		 * These are static because Robolectric.buildService creates the instance itself. A test
		 * must set them before building the service.
		 */
		static String[] files;
		static String[] types;

		@Override
		public Resources getResources()
		{
			final Resources shipped = super.getResources();
			// Rebuilds Resources from the shipped assets, display metrics and configuration, so
			// only getStringArray behaves differently.
			return new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					// Only the track files and track types ids are redirected. Titles,
					// descriptions and every other array still come from the shipped resources.
					return id == R.array.Audio169832_track_files ? files
							: id == R.array.Audio169832_track_types ? types : shipped.getStringArray(id);
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost(app);
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts reach the list. Any other action the manager sends is never
		// seen by await.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
		{
			filter.addAction(BROADCAST + name);
		}
		// An IntentFilter matches only if every category of the intent is in the filter, so this
		// lets broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The playlist is held statically by the manager, so it is cleared here to keep one test's
		// playlist out of the next test.
		Audio169832_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void expandFillsThePlaylistWithTheAppTracksAndSavesIt() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.identifier = ID;
		Audio169832_PlaylistManager.setPlaylist(builder.build());

		// The app's tracks have nothing remote to expand, so the expanded items equal appTracks().
		// SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED the next broadcast after PLAYLIST_EXPANDED.
		assertEquals(ID, run(expand(), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(appTracks().items, Audio169832_PlaylistManager.getPlaylist().items);
		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio169832_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void loadGivesTheSavedPlaylistBackWhileFresh() throws Exception
	{
		Playlist saved = appTracks();
		Audio169832_PlaylistManager.setPlaylist(saved);
		// Saving first gives LOAD a file to read, and clearing the playlist afterwards means any
		// playlist found later must have come from that file.
		run(job("SAVE", FILE), "PLAYLIST_SAVED");
		Audio169832_PlaylistManager.setPlaylist(null);

		assertEquals(FILE, run(job("LOAD", FILE), "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = Audio169832_PlaylistManager.getPlaylist();
		assertEquals(PlaylistStatus.FRESH, Audio169832_PlaylistManager.readStatus(app));
		// Identifier, items, shuffle order and both modes are compared in one list, so a mismatch
		// in any of them fails the test.
		assertEquals(Arrays.asList(ID, saved.items, saved.shuffleIndices, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
				Arrays.asList(loaded.identifier, loaded.items, loaded.shuffleIndices, loaded.shuffleMode, loaded.repeatMode));

		// After 5 ms the file is older than the 1 ms MAX_AGE_MILLISECS given below, so that load
		// reports STALE.
		Thread.sleep(5);
		assertEquals("STALE", run(job("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A missing or unreadable file ends in PLAYLIST_NOT_LOADED, but an empty file name ends in
		// the general ERROR broadcast instead.
		assertEquals("NOT_FOUND", run(job("LOAD", "missing"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		try (FileOutputStream out = app.openFileOutput("damaged", Context.MODE_PRIVATE))
		{
			out.write("damaged".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", run(job("LOAD", "damaged"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", run(job("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrFails() throws Exception
	{
		Audio169832_PlaylistManager.setPlaylist(appTracks());
		assertEquals(FILE, run(job("SAVE", FILE), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);

		// This intent carries no FILENAME extra, so the save fails even though a playlist is set.
		assertEquals("ERROR_SAVING", run(new Intent(ACTION + "SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		Audio169832_PlaylistManager.setPlaylist(null);
		// With no playlist the save fails, the status is kept as ERROR_SAVING and no file named
		// "other" is created.
		assertEquals("ERROR_SAVING", run(job("SAVE", "other"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio169832_PlaylistManager.readStatus(app));
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void cancelWhileExpandingEndsCancelled() throws Exception
	{
		// asked opens when the server gets the request. answer holds the response back until the
		// test has sent CANCEL, so the cancel arrives while expansion is running.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = serve(asked, answer, "/list.m3u", "one.mp3\n");
		// The first entry is a remote M3U list and the second a plain file, so expansion has to
		// fetch the list.
		ListingManager.files = new String[] { address(server, "/list.m3u"), "bell.ogg" };
		ListingManager.types = new String[] { "M3U", "FILE" };
		Audio169832_PlaylistManager.setPlaylist(appTracks());
		// The test builds the service directly and calls onStartCommand itself, so the
		// ListingManager subclass and its resource override are the ones used.
		Audio169832_PlaylistManager manager = Robolectric.buildService(ListingManager.class).create().get();

		manager.onStartCommand(expand(), 0, 1);
		assertTrue(asked.await(5, TimeUnit.SECONDS));
		// All three state queries report true while the expand job waits on the server.
		assertTrue(Audio169832_PlaylistManager.isExpanding(app) && Audio169832_PlaylistManager.isLoadingOrExpanding(app)
				&& Audio169832_PlaylistManager.isSavingOrExpanding(app));
		// CANCEL is sent before the response is released, so the job sees the cancel once its
		// fetch returns.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
		answer.countDown();

		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		server.stop(0);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio169832_PlaylistManager.readStatus(app));
		// After cancelling, neither combined flag is still set.
		assertFalse(Audio169832_PlaylistManager.isLoadingOrExpanding(app) || Audio169832_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void expansionReplacesPlaylistFilesByTheirTracks() throws Exception
	{
		// A zero-count latch is already open: await returns at once and countDown does nothing, so
		// this server answers immediately.
		CountDownLatch open = new CountDownLatch(0);
		// The M3U text has a header, an EXTINF title, an absolute URL and a relative entry. The
		// PLS text gives Title1 and File1 for a single entry.
		HttpServer server = serve(open, open, "/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n\ntwo.mp3\n",
				"/list.pls", "[playlist]\nTitle1=Three\nFile1=http://127.0.0.1/three\nNumberOfEntries=1\n");
		String m3u = address(server, "/list.m3u");
		// The lists are expanded while the playlist is built: the server is stopped only after
		// build(), yet the items below hold the fetched entries.
		Playlist playlist = new Playlist.PlaylistBuilder(ID, "Radio")
				.addTracks(new String[] { "chime.ogg", m3u, address(server, "/list.pls") }, new String[] { "Chime", "Two", "Radio" },
						new String[] { "", "", "" }, new String[] { "FILE", "M3U", "PLS" }).build();
		server.stop(0);
		List<String> tracks = new ArrayList<>();
		for (AudioItem item : playlist.items)
		{
			tracks.add(item.type + " " + item.address + " " + item.title);
		}
		// chime.ogg stays a FILE. The M3U gives "Radio One" from its EXTINF line, plus two.mp3
		// resolved against the list's URL with the supplied title "Two". The PLS gives "Three"
		// from Title1.
		assertEquals(Arrays.asList("FILE chime.ogg Chime", "LIVE_STREAM http://127.0.0.1/one Radio One",
				"LIVE_STREAM " + m3u.replace("list.m3u", "two.mp3") + " Two", "LIVE_STREAM http://127.0.0.1/three Three"), tracks);

		// The server was stopped above, so fetching this list now fails and the job ends with
		// ERROR_EXPANDING.
		ListingManager.files = new String[] { m3u };
		ListingManager.types = new String[] { "M3U" };
		Audio169832_PlaylistManager.setPlaylist(appTracks());
		Robolectric.buildService(ListingManager.class).create().get().onStartCommand(expand(), 0, 1);
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * The app's tracks, built as Audio169832 builds them when there is nothing to expand.
	 */
	private Playlist appTracks()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.identifier = ID;
		// Shuffle and repeat modes are set because the load test expects them back from the saved
		// file.
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Resources res = app.getResources();
		builder.setTracks(res.getStringArray(R.array.Audio169832_track_files), res.getStringArray(R.array.Audio169832_track_titles),
				res.getStringArray(R.array.Audio169832_track_descriptions), res.getStringArray(R.array.Audio169832_track_types));
		return builder.build();
	}

	private Intent job(String action, String fileName)
	{
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expand()
	{
		// The resource ids let the manager read the track arrays itself. With ListingManager, two
		// of those arrays come from the static fields.
		return job("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio169832_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio169832_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio169832_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio169832_track_types);
	}

	private Intent run(Intent job, String broadcast) throws InterruptedException
	{
		// setClass routes the intent to the manager. The started intent is then passed on through
		// host before polling for the broadcast.
		app.startService(job.setClass(app, Audio169832_PlaylistManager.class));
		host.deliverStartedIntents();
		return await(broadcast);
	}

	/**
	 * The next broadcast, which must be the one named, within five seconds.
	 */
	private Intent await(String broadcast) throws InterruptedException
	{
		// 500 rounds of 10 ms give the five-second limit.
		for (int i = 0; i < 500; i++)
		{
			// Receivers run only when the main looper is idled, so without this the list would
			// stay empty.
			ShadowLooper.idleMainLooper();
			if (!broadcasts.isEmpty())
			{
				Intent received = broadcasts.remove(0);
				// Only the oldest broadcast is checked, so an unexpected broadcast arriving first
				// fails here instead of being skipped.
				assertEquals(BROADCAST + broadcast, received.getAction());
				return received;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No " + broadcast + " broadcast");
	}

	/**
	 * An HTTP server on 127.0.0.1 answering each path with its text once answer opens.
	 */
	private static HttpServer serve(CountDownLatch asked, CountDownLatch answer, String... pathsAndTexts) throws IOException
	{
		// Port 0 lets the system choose a free port. address() reads the chosen port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The varargs alternate path and text. For example, ("/a", "x", "/b", "y") registers two
		// contexts.
		for (int i = 0; i < pathsAndTexts.length; i += 2)
		{
			byte[] text = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathsAndTexts[i], exchange ->
			{
				// Counted down on each request. The response waits at most five seconds for answer
				// and is sent even if that wait times out.
				asked.countDown();
				try
				{
					answer.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				// The exact byte length is sent, so the client sees a fixed-length body.
				exchange.sendResponseHeaders(200, text.length);
				exchange.getResponseBody().write(text);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	private static String address(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}

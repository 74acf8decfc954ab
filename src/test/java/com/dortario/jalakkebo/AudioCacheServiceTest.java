/*
 * Robolectric tests of the audio cache. They call AudioCacheService directly through the instance
 * obtained from its LocalBinder, and also start it with action intents. setUp serves SOUND from a
 * local HttpServer on a cached thread pool, records cache broadcasts in received and records
 * statuses reported to the listener in listened. await repeatedly delivers started intents and
 * idles the main looper until a broadcast with the wanted action appears. It removes only that one
 * broadcast. statuses() reads STATUS_CHANGE broadcasts without removing them, so a test clears
 * received when it wants a fresh count.
 */
package com.dortario.jalakkebo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import static com.dortario.jalakkebo.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's jobs through AudioCacheService's intents and binder, with downloads from an
 * HTTP server on 127.0.0.1: "/slow..." streams until the client goes, "....html" answers text/html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String CACHE = "com.dortario.jalakkebo.AudioCache.broadcast.";
	private static final String EXTRA = "com.dortario.jalakkebo.extra.";
	private static final String DEFAULT_FILE = "com.dortario.jalakkebo_cache.dat";
	/**
	 * 2000 copies of an 11-character string, so each body is 22000 bytes.
	 */
	private static final byte[] SOUND = "OggS sound ".repeat(2000).getBytes();

	/**
	 * A cached pool lets a slow stream keep one thread busy while other requests are still
	 * answered. tearDown shuts it down.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Statuses handed to the service's listener. Tests require them to match the STATUS_CHANGE
	 * broadcasts one for one.
	 */
	private final List<CacheItem.Status> listened = new ArrayList<>();
	private HttpServer server;
	private Application app;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
			// A length of 0 makes the body chunked with no declared size, which a slow stream
			// needs. Other paths send exactly SOUND.length bytes.
			exchange.sendResponseHeaders(200, slow ? 0 : SOUND.length);
			long end = System.currentTimeMillis() + 10000;
			try (OutputStream out = exchange.getResponseBody())
			{
				// Non-slow paths write once, because the loop condition fails at once. Slow paths
				// write every 20 ms for up to ten seconds or until a write fails after the client
				// has closed.
				do
				{
					out.write(SOUND);
					out.flush();
					LockSupport.parkNanos(slow ? 20_000_000 : 0);
				}
				while (slow && System.currentTimeMillis() < end);
			}
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"ERROR", "DELETED", "SAVED", "LOADED"})
		{
			filter.addAction(CACHE + action);
		}
		// Broadcasts sent by the downloader, saver and loader services rather than by the cache
		// itself.
		filter.addAction("com.dortario.jalakkebo.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.dortario.jalakkebo.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED");
		// Broadcasts carrying CATEGORY_DEFAULT match only if the filter also lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);

		host = new ServiceHost(app);
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder's serviceRef gives the same instance the intents reach, so direct
				// calls and intent jobs share one cache map.
				service = (AudioCacheService) ((LocalBinder<?>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected runs only when the looper idles, so service is still null before this
		// line.
		ShadowLooper.idleMainLooper();
		service.setListener((fromUri, status) -> listened.add(status));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	@Test
	public void downloadCachesTheFileThroughEachStatus() throws Exception
	{
		String address = url("/a.ogg");
		// The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast.
		assertTrue(service.download(address, false, true));
		Intent downloaded = await(CACHE + "DOWNLOADED");
		String path = service.getFilePath(address);
		assertTrue(path.startsWith(service.getCachePath()));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertEquals(address, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// A download moves through QUEUED, DOWNLOADING and DOWNLOADED in that order, with one
		// broadcast for each.
		assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses());
		assertEquals(statuses(), listened);

		// A DOWNLOAD intent for an address already cached answers ALREADY_IN_CACHE with the
		// existing path.
		app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", address));
		assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

		String page = url("/page.html");
		// download returns false for an empty address and for no active connection, and true once
		// it queues a job.
		assertFalse(service.download("", false, false));
		connect(false);
		assertFalse(service.download(page, false, false));
		connect(true);
		assertTrue(service.download(page, false, false));
		// The file is fetched, but its text/html type makes the job fail. The type is named in the
		// ERROR broadcast's FILE extra and the item ends as ERROR.
		assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(ERROR, service.getStatus(page));
	}

	@Test
	public void deleteRemovesTheCachedFile()
	{
		String address = url("/a.ogg");
		service.download(address, false, false);
		await(CACHE + "DOWNLOADED");
		String path = service.getFilePath(address);

		app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", address));
		assertEquals(path, await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		// After deleting the file, the item is READY again and no longer counted as cached.
		assertEquals(READY, service.getStatus(address));
		assertFalse(service.isCached(address));
	}

	@Test
	public void saveThenLoadRoundTripsTheMap()
	{
		String address = url("/a.ogg");
		// The item is filled in directly, with no download behind it, so the round trip covers
		// path, flag and status.
		service.setItemPath(address, "/cache/a.ogg");
		service.setItemFlag(address, true);
		service.setItemStatus(address, DOWNLOADED);
		app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test.dat"));
		assertEquals("test.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// With no FILENAME extra, the default cache file is written.
		app.startService(cacheIntent("SAVE_CACHE"));
		assertEquals(DEFAULT_FILE, await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Changed after saving, so the load below has to restore the flag and status from the
		// file.
		service.setItemFlag(address, false);
		service.setItemStatus(address, PAUSED);
		app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test.dat"));
		await(CACHE + "LOADED");
		assertTrue(service.isCached(address));
		assertEquals(DOWNLOADED, service.getStatus(address));
		assertEquals("/cache/a.ogg", service.getFilePath(address));
		received.clear();
		listened.clear();
		// With both lists cleared, a single status change gives exactly one broadcast and one
		// listener call.
		service.setItemStatus(address, PLAYING);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(PLAYING), statuses());
		assertEquals(statuses(), listened);

		// A load asked for while a save runs starts only when that save has ended.
		service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test.dat"), 0, 0);
		service.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test.dat"), 0, 0);
		// Only the saver has been started, which shows the load is held back.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
		await(CACHE + "SAVED");
		// The held load starts once the save has ended, and it keeps its own file name.
		assertEquals("test.dat", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		received.clear();

		// The default file exists from the save without FILENAME earlier in this test.
		app.startService(cacheIntent("LOAD_CACHE"));
		assertEquals(DEFAULT_FILE, await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
		await(CACHE + "ERROR");

		service.setItemStatus(address, STOPPED);
		// onDestroy writes the map to the default file, which is why the saver's own SAVED
		// broadcast is awaited.
		service.onDestroy();
		assertEquals(DEFAULT_FILE, await("com.dortario.jalakkebo.AudioCacheSaver.broadcast.SAVED")
				.getStringExtra(EXTRA + "FILENAME"));
		// The loader is started directly to read that file, and its LOADED broadcast carries the
		// map as a parcelable, which holds the STOPPED status set just before destroy.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", DEFAULT_FILE));
		AudioCacheMap saved = await("com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED")
				.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		assertEquals(STOPPED, saved.getStatus(address));
	}

	@Test
	public void cancelStopsTheRunningDownload()
	{
		// A /slow path keeps the download running, so the cancel arrives mid-transfer.
		String address = url("/slow.ogg");
		service.download(address, false, false);
		await(CACHE + "DOWNLOADING");

		app.startService(new Intent("com.dortario.jalakkebo.FileDownloader.action.CANCEL", null, app,
				FileDownloader.class).putExtra(EXTRA + "FROM_URI", address));
		assertEquals(address, await("com.dortario.jalakkebo.FileDownloader.broadcast.CANCELLED")
				.getStringExtra(EXTRA + "FROM_URI"));
		// After the downloader reports the cancel, the cache item holds CANCELLED.
		assertEquals(CANCELLED, service.getStatus(address));
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action)
	{
		return new Intent("com.dortario.jalakkebo.AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	private void connect(boolean connected)
	{
		// The network info is always available on Wi-Fi, and only its connected flag and detailed
		// state follow the argument.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	private List<CacheItem.Status> statuses()
	{
		List<CacheItem.Status> statuses = new ArrayList<>();
		for (Intent intent : received)
		{
			if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()))
			{
				// Broadcast statuses are parsed back into the enum, in the order they were
				// received.
				statuses.add(CacheItem.Status.valueOf(intent.getStringExtra(EXTRA + "STATUS")));
			}
		}
		return statuses;
	}

	/**
	 * Runs the started services and the main looper until a broadcast of the action comes (taken
	 * from the received ones), for at most 5 s.
	 */
	private Intent await(String action)
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			// Started intents are delivered each round because the cache service starts the saver,
			// loader and downloader while a job runs.
			host.deliverStartedIntents();
			ShadowLooper.idleMainLooper();
			for (Intent intent : received)
			{
				if (action.equals(intent.getAction()))
				{
					// Removes only the first matching broadcast and returns at once, so the list
					// is never changed while it is being iterated. Broadcasts of other actions
					// stay for later checks.
					received.remove(intent);
					return intent;
				}
			}
			LockSupport.parkNanos(10_000_000);
		}
		throw new AssertionError("no " + action + " broadcast");
	}
}

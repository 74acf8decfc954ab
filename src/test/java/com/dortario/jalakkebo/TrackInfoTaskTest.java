/*
 * Tests the track-info tasks against a local HTTP server and Robolectric's media metadata shadow.
 * The server answers /7.html with whatever status and page a test sets, after counting down
 * requested and waiting on answer. lookup runs a task, waits for its background work and idles the
 * main looper, then expects exactly one result from the listener. The Shoutcast tests read figures
 * from the page or expect TrackResult.none() for an error, a garbled page or a down server. The
 * metadata tests supply values through ShadowMediaMetadataRetriever, and the last test cancels a
 * task mid-request and checks that no result arrives.
 */
package com.dortario.jalakkebo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private final List<TrackResult> results = new ArrayList<>();
	private final TrackInfoTask.Listener listener = results::add;
	private HttpServer server;
	private String stream;
	/**
	 * Both are set on the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile int status;
	private volatile String page;
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * A zero-count latch lets the handler answer at once; only the cancel test swaps in a
	 * count-one latch to hold the reply, which is why the field is volatile.
	 */
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which stream reads back once the server is
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			requested.countDown();
			try
			{
				// The five-second timeout keeps the handler from hanging forever if the latch is
				// never opened.
				answer.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored, and the handler still sends its page.
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The tasks get this /stream address, but the server only serves /7.html, so a result
		// shows that the task fetched that page on the same host and port.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	@SafeVarargs
	private <S> TrackResult lookup(TrackInfoTask<S> task, S... source) throws Exception
	{
		results.clear();
		task.execute(source);
		// get only waits for the background work; idling the main looper then runs what the task
		// posted to the main thread, where AsyncTask delivers its outcome.
		task.get(5, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void shoutcastInfoTaskReadsTheServersFigures() throws Exception
	{
		status = 200;
		// The figures read in order: 12 current listeners, status 1, 30 peak, 100 max, 9 unique,
		// bitrate 128. The title keeps its own comma, so only the first six commas split fields.
		page = "<html><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>";
		TrackResult result = lookup(new ShoutcastInfoTask(listener), stream);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.streamStatus);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band - Song, Part 2", result.getStreamTitle());
	}

	@Test
	public void shoutcastInfoTaskGivesNoneForAnErrorAGarbledPageOrADownServer() throws Exception
	{
		status = 404;
		page = "<html><body>1,1,1,1,1,128,Song</body></html>";
		// none() is compared by identity as a shared instance. A 404 gives none even with a
		// well-formed page.
		assertSame(TrackResult.none(), lookup(new ShoutcastInfoTask(listener), stream));
		status = 200;
		page = "<html><body>Server is busy</body></html>";
		assertSame(TrackResult.none(), lookup(new ShoutcastInfoTask(listener), stream));
		// Once the server is stopped, the request cannot connect.
		server.stop(0);
		assertSame(TrackResult.none(), lookup(new ShoutcastInfoTask(listener), stream));
	}

	@Test
	public void metadataTasksGiveWhatTheFileHolds() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("chime.ogg");
		// The registered source must match how the task opens the asset: the same descriptor,
		// offset and length.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Chime");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Sounds");
		TrackResult asset = lookup(new AssetTrackInfoTask(listener), file);
		assertEquals("Chime", asset.getStreamTitle());
		assertEquals("Band", asset.artist);
		assertEquals("Sounds", asset.album);

		// This is keyed by the URL string and registers only an artist, so the album comes back as
		// an empty string.
		ShadowMediaMetadataRetriever.addMetadata("http://example.com/song.ogg", METADATA_KEY_ARTIST, "Other");
		TrackResult remote = lookup(new RemoteTrackInfoTask(listener), "http://example.com/song.ogg");
		assertEquals("Other", remote.artist);
		assertEquals("", remote.album);
	}

	@Test
	public void metadataTasksGiveNoneForAFileWithoutMetadataOrUnreadable() throws Exception
	{
		assertSame(TrackResult.none(), lookup(new RemoteTrackInfoTask(listener), "http://example.com/bare.ogg"));
		// addException makes reading this source throw, which the task must turn into none.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://example.com/bad.ogg"),
				new IllegalArgumentException());
		assertSame(TrackResult.none(), lookup(new RemoteTrackInfoTask(listener), "http://example.com/bad.ogg"));
	}

	@Test
	public void cancelledTaskCallsNoListener() throws Exception
	{
		status = 200;
		page = "<html><body>12,1,30,100,9,128,Song</body></html>";
		answer = new CountDownLatch(1);
		ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
		task.execute(stream);
		// Waiting until the request reaches the server ensures the cancel lands while the
		// background work is still blocked.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// cancel(true) interrupts the background thread; opening the latch afterwards lets the
		// handler reply and end the exchange.
		task.cancel(true);
		answer.countDown();
		long deadline = System.currentTimeMillis() + 5000;
		// The main looper is idled for up to five seconds, because the task reaches FINISHED only
		// after its main-thread completion step runs.
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertSame(AsyncTask.Status.FINISHED, task.getStatus());
		assertTrue(results.isEmpty());
	}
}

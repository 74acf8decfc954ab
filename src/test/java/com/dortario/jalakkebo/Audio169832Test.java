/*
 * Drives the launcher screen, Audio169832, under Robolectric with the app's services run by
 * ServiceHost: launch builds it before every test with each media item reported as 2000 ms long,
 * and tests click rows, controls and menus, hand the started intents to the services and idle the
 * main looper before checking the service, the views and toasts. Background work such as playlist
 * loading, track info lookups and ringtone copies is waited for by loops that sleep and idle the
 * looper in turn. The shown playlist comes from Audio169832_PlaylistManager's static getter and
 * setter, which loadPlaylist sets directly; a local HttpServer answers the stream info page.
 */
package com.dortario.jalakkebo;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen from the app's launcher, with the app's services hosted by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169832Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	/**
	 * Kept so tests can tear the screen down, recreate it or build a replacement.
	 */
	private ActivityController<? extends Audio169832> controller;
	private Audio169832 screen;

	@Before
	public void launch() throws Exception
	{
		// Every data source reads as 2000 ms long with no preparation delay, which gives the
		// "0:02" total and the seek bar's maximum of 2000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		host = new ServiceHost(app);
		controller = Robolectric.buildActivity(Audio169832.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		screen = controller.get();
		// Intents the screen started while being created reach the services only now.
		host.deliverStartedIntents();
	}

	/**
	 * Lays the list out at 320×400 so the layout manager binds rows; a position not laid out gives
	 * null, which await conditions rely on.
	 */
	private TextView row(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 320, 400);
		return (TextView) list.getLayoutManager().findViewByPosition(position);
	}

	@Test
	public void opensWithTheAppsSoundsAndControls()
	{
		assertEquals("Sounds", screen.toolbar.getTitle().toString());
		assertEquals("Chime", row(0).getText().toString());
		assertEquals("Bell", row(1).getText().toString());
		assertEquals("Buzz", row(2).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappingARowPlaysIt()
	{
		// The click sends an intent to the audio service; delivering it and idling the looper lets
		// the service's callbacks update the screen.
		row(1).performClick();
		host.deliverStartedIntents();
		ShadowLooper.idleMainLooper();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 2000 ms is 2 whole seconds and 0 minutes, so the total reads "0:02".
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertTrue(row(1).isActivated());
	}

	/**
	 * A launch whose track types name an M3U list while it is created, so the screen takes the
	 * manager's path (the manager itself expands the shipped arrays).
	 */
	public static class ExpandableScreen extends Audio169832
	{
		/**
		 * The replaced resources, built once on first use and kept for the rest of creation.
		 */
		private Resources resources;
		private boolean created;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			created = true;
		}

		@Override
		public Resources getResources()
		{
			final Resources shipped = super.getResources();
			// After onCreate the shipped resources come back, so only creation sees the M3U entry.
			if (created)
			{
				return shipped;
			}
			if (resources == null)
			{
				resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration())
				{
					@Override
					public String[] getStringArray(int id)
					{
						// Only the track types array changes, with a third entry of "M3U"; every
						// other id goes to the shipped resources.
						return id == R.array.Audio169832_track_types ? new String[]{"FILE", "FILE", "M3U"} : shipped.getStringArray(id);
					}
				};
			}
			return resources;
		}
	}

	/** Hands started intents to the services and lets the main looper run until done holds. */
	private void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 250 rounds of 20 ms, about five seconds, before the final check fails the test.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
		{
			host.deliverStartedIntents();
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void expandablePlaylistGoesThroughTheManager() throws Exception
	{
		// The screen from launch is torn down before the expandable one is built.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExpandableScreen.class).setup();
		screen = controller.get();
		// No saved file yet: the load fails, so the screen expands the arrays and the manager saves them.
		await(() -> row(1) != null && Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals("Bell", row(1).getText().toString());

		MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// While the refresh runs, the item shows an action view; it goes away when the refresh
		// ends.
		assertNotNull(refresh.getActionView());
		await(() -> refresh.getActionView() == null);
		// After the refresh the list shows the very playlist object the manager holds.
		assertSame(Audio169832_PlaylistManager.getPlaylist(), shownPlaylist());

		screen.onOptionsItemSelected(refresh);
		app.sendBroadcast(new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.ERROR")
				.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		ShadowLooper.idleMainLooper();
		assertNull(refresh.getActionView());
		await(() -> Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		// onStop saves the playlist, onRestart loads it back
		Playlist saved = shownPlaylist();
		controller.stop();
		await(() -> Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// Clearing the manager's playlist makes the restart load it back from the saved file, so
		// the list shows a new object with the same rows.
		Audio169832_PlaylistManager.setPlaylist(null);
		controller.restart().start().resume();
		await(() -> Audio169832_PlaylistManager.getPlaylist() != null && Audio169832_PlaylistManager.getPlaylist() == shownPlaylist());
		assertNotSame(saved, shownPlaylist());
		assertEquals("Buzz", row(2).getText().toString());
	}

	private Playlist shownPlaylist()
	{
		// Reads the adapter's package-visible playlist field, which is what the rows are drawn
		// from.
		return ((AudioPlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	@Test
	public void cacheServiceIsBoundAndCacheStatusFollowsPlayback() throws Exception
	{
		AudioCacheService cache = host.get(AudioCacheService.class);
		// Waits until the cache service has loaded its file or has no load pending.
		await(() -> "Audio169832_cache.dat".equals(cache.loadedFile) || cache.pendingLoadFile.isEmpty());
		cache.setItemStatus("chime.ogg", CacheItem.Status.PLAYING);
		row(1).performClick();
		await(() -> cache.getStatus("bell.ogg") == CacheItem.Status.PLAYING);
		// Playing the bell moves the chime's PLAYING status to STOPPED, so one item at a time
		// shows as playing.
		assertEquals(CacheItem.Status.STOPPED, cache.getStatus("chime.ogg"));
	}

	/** Clicks the screen's control and hands what it started to the services. */
	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.deliverStartedIntents();
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		host.deliverStartedIntents();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void transportButtonsDriveThePlaylist()
	{
		AudioService service = host.get(AudioService.class);
		click(R.id.next);
		// With nothing playing, next only moves the selection from row 0 to row 1.
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		// Two steps back from row 1 go to row 0 and then wrap to the last row, and the service
		// stays stopped.
		assertTrue(row(2).isActivated());
		assertTrue(service.isStopped());

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Buzz", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		// Next from the last track wraps to the first, "Chime", and keeps playing.
		assertEquals("Chime", service.getCurrentItem().title);
		assertTrue(service.isPlaying() && row(0).isActivated());
		click(R.id.prev);
		assertEquals("Buzz", service.getCurrentItem().title);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stop clears the shown title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatModesCycleAndPersist()
	{
		AudioService service = host.get(AudioService.class);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		// Each tap on the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
		// with a matching toast.
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		// The menu items set the modes directly rather than stepping through them.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio169832.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Menu options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		// A new screen built after the old one is destroyed shows the same modes checked.
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
		click(R.id.indicator_repeat);
		// The indicator goes on from the kept ONE_TRACK mode to ALL_TRACKS.
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		row(0).performClick();
		host.deliverStartedIntents();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		// The bar's track is 400 pixels wide once its padding is added around it.
		bar.measure(View.MeasureSpec.makeMeasureSpec(400 + bar.getPaddingLeft() + bar.getPaddingRight(),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, bar.getMeasuredWidth(), 40);
		// A touch 300 pixels along the 400 pixel track maps to 300 / 400 × 2000 = 1500 ms.
		float x = bar.getPaddingLeft() + 300;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
		{
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1500, bar.getProgress());
		// The player goes on from the new position while the seek is told.
		assertEquals(1.5, host.get(AudioService.class).getCurrentPosition() / 1000.0, 0.1);
		// 1500 ms is one whole second, so the current time reads "0:01".
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shareSendsTheCurrentOrChosenTrack()
	{
		row(1).performClick();
		host.deliverStartedIntents();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// With a track playing, the menu's share sends that track.
		assertEquals("Listening to Bell", sent.getStringExtra(Intent.EXTRA_TEXT));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(2).createContextMenu(menu);
		assertEquals("Buzz", menu.getHeaderTitle().toString());
		for (int i = 0; i < menu.size(); i++)
		{
			if ("Share".equals(menu.getItem(i).getTitle().toString()))
			{
				// The context menu's share sends the long-pressed row, not the playing track.
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Buzz", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsGoesToCurrentAndOpensAbout()
	{
		row(0).performClick();
		host.deliverStartedIntents();
		menu(R.id.stop);
		assertTrue(host.get(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		menu(R.id.goto_current_track);
		// After stop there is no current track to go to.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.about);
		assertEquals(AndromoAboutActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Hands the screen a playlist as the playlist manager does: the app's chime and a live stream.
	 */
	private void loadPlaylist(String stream)
	{
		// The playlist is given the id "Audio169832/test"; its second track is a live stream at
		// the given address.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio169832/test", "Test");
		builder.setTracks(new String[]{"chime.ogg", stream}, new String[]{"Chime", "Radio"},
				new String[]{"A short high chime.", "Live radio"}, new String[]{"FILE", "LIVE_STREAM"});
		Audio169832_PlaylistManager.setPlaylist(builder.build());
		// The broadcast makes the screen show the manager's playlist; idling the looper delivers
		// it.
		app.sendBroadcast(new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The item of the given group in the context menu that a long press on the row builds (groups:
	 * 1 ringtone, 2 notification sound, 3 alarm sound, 6 track info).
	 */
	private MenuItem menuItem(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		// Null when the row's menu has no item in that group, which tests use to check an item is
		// hidden.
		return null;
	}

	/**
	 * Picks Track info for the row: the progress dialog shows, then the info dialog replaces it.
	 */
	private Dialog trackInfo(int position) throws InterruptedException
	{
		// Robolectric's showDialog prepares a dialog only when it creates it: an earlier one goes.
		screen.removeDialog(2);
		// Group 6 is Track info.
		screen.onContextItemSelected(menuItem(position, 6));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Up to 500 rounds of 10 ms while the progress dialog is still the latest one.
		for (int wait = 0; ShadowDialog.getLatestDialog() instanceof ProgressDialog && wait < 500; wait++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A hidden view gives null, so assertNull means the dialog hides that line.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoFromARowsContextMenu() throws Exception
	{
		// Asset descriptors become keys built from their offset, so metadata added for the chime's
		// asset is found whenever a retriever is given that same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		AssetFileDescriptor chime = app.getAssets().openFd("chime.ogg");
		DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
		Dialog file = trackInfo(0);
		assertEquals("Chime", text(file, R.id.title_text));
		assertEquals("Band", text(file, R.id.artist_text));
		assertEquals("Sounds", text(file, R.id.album_text));
		assertNull(text(file, R.id.shoutcast_text));

		// Robolectric's activity keeps no managed dialogs over a recreate: the framework's restore of
		// dialog 2 is done here, from what the new screen restored.
		controller.recreate();
		screen = controller.get();
		// The restored screen still knows the info dialog was open.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != file && restored.isShowing());
		assertEquals("Band", text(restored, R.id.artist_text));
		assertEquals("A short high chime.", text(restored, R.id.description_text));

		// Port 0 picks a free port; the handler answers every request for the page with the same
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// By position this reads 12 current listeners, status 1, peak 30, max 100, 9 unique,
			// bitrate 128 and the song "Band - Song".
			byte[] body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		loadPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		Dialog stream = trackInfo(1);
		String newLine = System.getProperty("line.separator");
		// The title line is the item's title, a blank line, then the song the server reports,
		// joined by the system's line separator.
		assertEquals("Radio" + newLine + newLine + "Band - Song", text(stream, R.id.title_text));
		assertTrue(text(stream, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertTrue(text(stream, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		assertEquals("Live radio", text(stream, R.id.description_text));
		assertNull(text(stream, R.id.artist_text));

		server.stop(0);
		// With the server gone the lookup can't connect, finds nothing, and the screen shows the
		// error toast.
		trackInfo(1);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmFromARowsContextMenu() throws Exception
	{
		// Storage is reported as mounted so the public sound folders can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Intent> received = new ArrayList<>();
		// Counts RINGTONE_SET broadcasts so the loop below can wait for each one.
		app.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, new IntentFilter("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_SET"));
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		int uid = android.os.Process.myUid();
		// The write-settings app-op is refused, so the app does not hold that grant at first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);

		// Without either permission: the settings prompt, then the storage request; a refusal
		// leaves nothing pending for a late settings result.
		screen.onContextItemSelected(menuItem(2, 3));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// Once write settings is allowed, coming back from the settings screen asks for storage
		// access.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(screen).receiveResult(settings, 0, null);
		// After the refusal a late settings result makes no new request, so the last request is
		// the same object.
		assertSame(request, shadowOf(screen).getLastRequestedPermission());

		// Granted: each type is set from its row.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] sounds = app.getResources().getStringArray(R.array.Audio169832_track_files);
		for (int i = 0; i < 3; i++)
		{
			// Row i is set with group i + 1: row 0 as ringtone, row 1 as notification sound, row 2
			// as alarm sound.
			screen.onContextItemSelected(menuItem(i, i + 1));
			host.deliverStartedIntents();
			for (int wait = 0; received.size() == i && wait < 500; wait++)
			{
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(i + 1, received.size());
			try (InputStream sound = app.getAssets().open(sounds[i]);
			     InputStream set = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])))
			{
				// The sound now at the type's default URI has exactly the asset's bytes.
				assertArrayEquals(sound.readAllBytes(), set.readAllBytes());
			}
		}

		loadPlaylist("http://127.0.0.1:1/stream");
		screen.onContextItemSelected(menuItem(1, 2));
		// Row 1 is now the live stream, which can't be set as a sound.
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNotNull(menuItem(0, 1));
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// On a device with no phone the ringtone item, group 1, leaves the menu.
		assertNull(menuItem(0, 1));
	}
}

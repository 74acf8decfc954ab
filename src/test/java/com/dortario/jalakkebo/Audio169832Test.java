package com.dortario.jalakkebo;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
	private ActivityController<? extends Audio169832> controller;
	private Audio169832 screen;

	@Before
	public void launch() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		host = new ServiceHost(app);
		controller = Robolectric.buildActivity(Audio169832.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		screen = controller.get();
		host.deliverStartedIntents();
	}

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
		row(1).performClick();
		host.deliverStartedIntents();
		ShadowLooper.idleMainLooper();
		AudioService service = host.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertTrue(row(1).isActivated());
	}

	/**
	 * A launch whose track types name an M3U list while it is created, so the screen takes the
	 * manager's path (the manager itself expands the shipped arrays).
	 */
	public static class ExpandableScreen extends Audio169832
	{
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
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExpandableScreen.class).setup();
		screen = controller.get();
		// No saved file yet: the load fails, so the screen expands the arrays and the manager saves them.
		await(() -> row(1) != null && Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals("Bell", row(1).getText().toString());

		MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		await(() -> refresh.getActionView() == null);
		assertSame(Audio169832_PlaylistManager.getPlaylist(), shownPlaylist());

		screen.onOptionsItemSelected(refresh);
		app.sendBroadcast(new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.ERROR")
				.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		ShadowLooper.idleMainLooper();
		assertNull(refresh.getActionView());
		await(() -> Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		// onStop saves the playlist, onRestart loads it back
		controller.stop();
		await(() -> Audio169832_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		Audio169832_PlaylistManager.setPlaylist(null);
		controller.restart().start().resume();
		await(() -> Audio169832_PlaylistManager.getPlaylist() != null && Audio169832_PlaylistManager.getPlaylist() == shownPlaylist());
		assertEquals(PlaylistStatus.FRESH, Audio169832_PlaylistManager.readStatus(screen));
		assertEquals("Buzz", row(2).getText().toString());
	}

	private Playlist shownPlaylist()
	{
		return ((AudioPlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	@Test
	public void cacheServiceIsBoundAndCacheStatusFollowsPlayback() throws Exception
	{
		AudioCacheService cache = host.get(AudioCacheService.class);
		await(() -> "Audio169832_cache.dat".equals(cache.loadedFile) || cache.pendingLoadFile.isEmpty());
		cache.setItemStatus("chime.ogg", CacheItem.Status.PLAYING);
		row(1).performClick();
		await(() -> cache.getStatus("bell.ogg") == CacheItem.Status.PLAYING);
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
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(row(2).isActivated());
		assertTrue(service.isStopped());

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Buzz", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Chime", service.getCurrentItem().title);
		assertTrue(service.isPlaying() && row(0).isActivated());
		click(R.id.prev);
		assertEquals("Buzz", service.getCurrentItem().title);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio169832.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Menu options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		row(0).performClick();
		host.deliverStartedIntents();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		bar.measure(View.MeasureSpec.makeMeasureSpec(400 + bar.getPaddingLeft() + bar.getPaddingRight(),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, bar.getMeasuredWidth(), 40);
		float x = bar.getPaddingLeft() + 300;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
		{
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1500, bar.getProgress());
		// The player goes on from the new position while the seek is told.
		assertEquals(1.5, host.get(AudioService.class).getCurrentPosition() / 1000.0, 0.1);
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
		assertEquals("Listening to Bell", sent.getStringExtra(Intent.EXTRA_TEXT));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(2).createContextMenu(menu);
		assertEquals("Buzz", menu.getHeaderTitle().toString());
		for (int i = 0; i < menu.size(); i++)
		{
			if ("Share".equals(menu.getItem(i).getTitle().toString()))
			{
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
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.about);
		assertEquals(AndromoAboutActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Robolectric tests of playback in AudioService and SoundboardService. ShadowMediaPlayer gives
 * every source a 2000 ms length and no preparation delay, and playFor advances the main looper
 * clock so tracks complete on schedule. bind connects to the service, hands it a playlist built
 * from the app's track arrays and turns off retries and paused starts. send starts transport
 * intents through host. states() and lastExtra read the captured broadcasts, and states() clears
 * them, so each check sees only what followed the last call. Notifications are read by id: 1 for
 * AudioService and 2 for the soundboard.
 */
package com.dortario.jalakkebo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "com.dortario.jalakkebo.extra.";
	/**
	 * Put into a track in the error test and sent as the data of the soundboard's URL intent.
	 */
	private static final String REMOTE = "http://example.com/horn.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;

	@Before
	public void setUp() throws Exception
	{
		// MediaInfo takes the duration and then the preparation delay, so each track prepares at
		// once and completes at 2000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		host = new ServiceHost(app);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR"})
		{
			filter.addAction("com.dortario.jalakkebo.broadcast." + action);
		}
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Binds the service as Audio169832.onStart does and hands it the app's sounds. */
	private AudioService bind(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode)
	{
		// An array lets the anonymous connection hand the instance back out.
		final AudioService[] bound = new AudioService[1];
		app.bindService(new Intent("com.dortario.jalakkebo.audio.action.START", null, app, AudioService.class)
				.putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				bound[0] = (AudioService) ((LocalBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected runs only when the looper idles, so bound[0] is null before this.
		ShadowLooper.idleMainLooper();
		bound[0].setPlaylist(appSounds(shuffleMode, repeatMode));
		// The error test reads retryCount afterwards and expects 2, so it starts each binding at
		// zero.
		bound[0].retryCount = 0;
		bound[0].setStartPaused(false);
		return bound[0];
	}

	private Playlist appSounds(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode)
	{
		Resources res = app.getResources();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.setTracks(res.getStringArray(R.array.Audio169832_track_files),
				res.getStringArray(R.array.Audio169832_track_titles),
				res.getStringArray(R.array.Audio169832_track_descriptions),
				res.getStringArray(R.array.Audio169832_track_types));
		return builder.build();
	}

	private void send(AudioService service, String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra, which transport actions use to act on the
		// current track.
		app.startService(trackIndex < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
		host.deliverStartedIntents();
	}

	/** The states told since the last call; forgets the broadcasts so far. */
	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().endsWith("STATE_CHANGED"))
			{
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		broadcasts.clear();
		return states;
	}

	/** The extra of the last such broadcast since states() last ran. */
	private String lastExtra(String action, String extra)
	{
		String value = null;
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().endsWith(action))
			{
				// String.valueOf turns int extras into text such as "0" or "1500", and a missing
				// extra into "null".
				value = String.valueOf(intent.getExtras().get(EXTRA + extra));
			}
		}
		return value;
	}

	private String notificationText(int id)
	{
		Notification notification = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Null once the service has removed its notification, as after a stop.
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	/** Lets the player play on for the given time. */
	private static void playFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsTheTrackAtTrackIndex()
	{
		AudioService service = bind(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// The resource track order is chime.ogg, bell.ogg, buzz.ogg, so index 1 gives "Bell".
		send(service, service.getPlayAction(), 1);
		assertEquals("Bell", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("0", lastExtra("STATE_CHANGED", "PLAYER_TYPE"));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Bell", service.getNowPlayingText());
		assertTrue(service.isPlaying() && service.isPlayerReady());
		assertEquals(2000, service.getDuration());
		assertEquals("Bell", notificationText(1));
	}

	@Test
	public void transportMovesThroughThePlaylist()
	{
		AudioService service = bind(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 0);
		send(service, service.getPauseAction(), -1);
		send(service, service.getPlayAction(), 0);
		// Playing after a pause resumes the track without another Preparing state.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		playFor(500);
		service.seekTo(1500);
		ShadowLooper.idleMainLooper();
		assertEquals("1500", lastExtra("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(1500, service.getCurrentPosition());
		// Previous and next wrap even with RepeatMode.OFF. From chime.ogg at index 0, previous
		// gives buzz.ogg at index 2, and next from there gives chime.ogg again.
		send(service, service.getNextAction(), -1);
		assertEquals("bell.ogg", service.getCurrentItem().address);
		send(service, service.getPreviousAction(), -1);
		assertEquals("chime.ogg", service.getCurrentItem().address);
		send(service, service.getPreviousAction(), -1);
		assertEquals("buzz.ogg", service.getCurrentItem().address);
		send(service, service.getNextAction(), -1);
		assertEquals("chime.ogg", service.getCurrentItem().address);
		assertTrue(service.isPlaying());
		send(service, service.getStopAction(), -1);
		assertTrue(service.isStopped() && !service.isPlayerReady());
		assertEquals(null, notificationText(1));

		// In shuffle mode, next and previous follow shuffleIndices. Starting at order[1], next
		// reaches order[2], and two previous steps reach order[0].
		service.setPlaylist(appSounds(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF));
		List<Integer> order = service.getPlaylist().shuffleIndices;
		send(service, service.getPlayAction(), order.get(1));
		send(service, service.getNextAction(), -1);
		assertEquals(order.get(2).intValue(), service.getPlaylist().getCurrentIndex());
		send(service, service.getPreviousAction(), -1);
		send(service, service.getPreviousAction(), -1);
		assertEquals(order.get(0).intValue(), service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completedTrackAdvancesPerRepeatMode()
	{
		AudioService service = bind(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 1);
		// 2100 ms passes the 2000 ms length, so Bell completes and buzz.ogg starts. When buzz.ogg,
		// the last track, completes with RepeatMode.OFF, playback stops.
		playFor(2100);
		assertEquals("buzz.ogg", service.getCurrentItem().address);
		playFor(2100);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, buzz.ogg at index 2 completing wraps to chime.ogg at index 0.
		send(service, service.getPlayAction(), 2);
		playFor(2100);
		assertEquals("chime.ogg", service.getCurrentItem().address);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Called only to clear earlier broadcasts, so the next states() covers just the restart.
		states();
		// With ONE_TRACK, the completed track is prepared and played again instead of advancing.
		playFor(2100);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("chime.ogg", service.getCurrentItem().address);
		assertTrue(service.isPlaying());
	}

	@Test
	public void unplayableTrackEndsInError()
	{
		AudioService service = bind(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A folder that does not exist leaves the local file unplayable, so the player goes from
		// Preparing straight to Stopped and reports the track's title.
		service.getPlaylist().folder = "missing";
		send(service, service.getPlayAction(), 0);
		assertEquals("Could not play Chime", lastExtra("ERROR", "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Preparing", "Stopped"), states());

		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
		// An error 10 ms into playback, after the track has reached Playing.
		failing.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		service.getPlaylist().items.get(1).address = REMOTE;
		// For the remote address the service prepares again after each error. Three Preparing and
		// Playing rounds, with retryCount at 2, come before it stops.
		send(service, service.getPlayAction(), 1);
		playFor(100);
		assertEquals(2, service.retryCount);
		assertEquals("Could not play Bell", lastExtra("ERROR", "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
				states());
		assertTrue(service.isStopped());
	}

	@Test
	public void soundboardActsOnItsIntents()
	{
		SoundboardService service = host.get(SoundboardService.class);
		service.setPlaylist(appSounds(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
		// Focus is refused for this request. Playback still starts, but loadState stays Pending.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		String action = "com.dortario.jalakkebo.soundboard.action.";
		send(service, action + "PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.LoadState.Pending, service.loadState);
		// The soundboard's notification text adds the state to the title.
		assertEquals("Chime (Playing)", notificationText(2));

		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		playFor(500);
		// Once focus is granted, PLAY again sets loadState to Granted and starts the track from
		// position 0.
		send(service, action + "PLAY", 0);
		assertEquals(AudioService.LoadState.Granted, service.loadState);
		assertEquals(0, service.getCurrentPosition());
		send(service, action + "PAUSE", -1);
		assertTrue(service.isPaused());
		send(service, action + "PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		send(service, action + "PAUSE_IF_PLAYING", -1);
		// The second call finds the player already paused and changes nothing.
		send(service, action + "PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		send(service, action + "SKIP", -1);
		assertEquals("bell.ogg", service.getCurrentItem().address);
		playFor(500);
		// After 500 ms of play, REWIND returns the position to 0.
		send(service, action + "REWIND", -1);
		assertEquals(0, service.getCurrentPosition());
		send(service, action + "STOP", -1);
		assertTrue(service.isStopped());

		// The URL action plays the address given as the intent's data.
		app.startService(new Intent(action + "URL", Uri.parse(REMOTE), app, SoundboardService.class));
		host.deliverStartedIntents();
		assertEquals(REMOTE, service.getCurrentItem().address);
		assertTrue(service.isPlaying());
	}
}

package com.dortario.jalakkebo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The bound and started playback service. It plays the tracks of its playlist one at a time,
 * asks for audio focus before a track plays, keeps a notification while a track is loaded and
 * tells every change by a broadcast. On completion it moves on as the playlist's repeat mode says.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Whether the audio focus is granted; a refused request stays pending.
	 */
	public enum LoadState
	{
		Pending, Granted
	}

	private static final String BROADCAST = "com.dortario.jalakkebo.broadcast.";
	private static final String EXTRA = "com.dortario.jalakkebo.extra.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/** A remote track that fails is tried this many times more before the error is told. */
	private static final int MAX_RETRIES = 2;

	protected PlaybackState playbackState = PlaybackState.Stopped;
	protected PlaybackEngine player;
	protected LoadState loadState = LoadState.Pending;
	protected AudioFocusController controller;
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean startPaused;
	private String nowPlayingText = "";
	private String notificationText = "";

	@Override
	public void onCreate()
	{
		super.onCreate();
		controller = new AudioFocusController((AudioManager) getSystemService(AUDIO_SERVICE));
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	/**
	 * The PLAYER_TYPE that the state broadcasts carry; it also tells the notifications apart.
	 */
	int getServiceType()
	{
		return 0;
	}

	/**
	 * What onStartCommand answers: whether the system recreates the service after killing it.
	 */
	int getServiceMode()
	{
		return START_STICKY;
	}

	public String getPlayAction()
	{
		return "com.dortario.jalakkebo.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.dortario.jalakkebo.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.dortario.jalakkebo.audio.action.STOP";
	}

	public String getSkipAction()
	{
		return "com.dortario.jalakkebo.audio.action.SKIP";
	}

	public String getRewindAction()
	{
		return "com.dortario.jalakkebo.audio.action.REWIND";
	}

	public String getPreviousAction()
	{
		return "com.dortario.jalakkebo.audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return "com.dortario.jalakkebo.audio.action.NEXT";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (getPlayAction().equals(action))
			{
				play(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getSkipAction().equals(action) || getNextAction().equals(action))
			{
				skip();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
			else if (getPreviousAction().equals(action) && playlist != null)
			{
				playlist.moveToPrevious();
				playTrack(playlist.getCurrentIndex());
			}
		}
		return getServiceMode();
	}

	/*
	 * Hooks for subclasses, called when playback starts, stops, completes or pauses, when a
	 * track starts or resumes (its address and the time) and with each error message.
	 */

	protected void onPlaybackStart()
	{
	}

	protected void onPlaybackStop()
	{
	}

	protected void onPlaybackComplete()
	{
	}

	protected void onPlaybackPause()
	{
	}

	protected void onTrackTime(String trackUUID, long timestamp)
	{
	}

	protected void onMessage(String message)
	{
	}

	/**
	 * Plays the track at TRACK_INDEX (the current one without it). The track already loaded
	 * resumes if paused and goes on if playing; another one is loaded from the start.
	 */
	void play(Intent intent)
	{
		if (playlist == null)
		{
			return;
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index))
		{
			return;
		}
		applyPendingState();
		if (player != null && playbackState != PlaybackState.Stopped && playlist.isCurrentIndex(index)
				&& AudioItem.isSame(currentItem, playlist.getItem(index)))
		{
			if (playbackState == PlaybackState.Paused && loadState == LoadState.Granted)
			{
				setPlaybackState(PlaybackState.Playing);
			}
		}
		else
		{
			playTrack(index);
		}
	}

	/**
	 * Asks for audio focus again before each play.
	 */
	void applyPendingState()
	{
		loadState = controller.request(AudioManager.STREAM_MUSIC) ? LoadState.Granted : LoadState.Pending;
	}

	/**
	 * A prepared track plays, or waits paused when asked to start paused or without audio focus.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(startPaused || loadState != LoadState.Granted ? PlaybackState.Paused : PlaybackState.Playing);
		setNotificationText(getTrackTitle());
		updateNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		onPlaybackComplete();
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED))
		{
			playTrack(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void playTrack(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		playlist.setCurrentIndex(index);
		retryCount = 0;
		load();
	}

	/**
	 * Loads the playlist's current track: from the playlist's folder of the app's assets, or
	 * from its remote address.
	 */
	private void load()
	{
		if (player != null)
		{
			player.release();
		}
		currentItem = playlist.getCurrentItem();
		nowPlayingText = getTrackTitle();
		sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				nowPlayingText));
		sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		player = new PlaybackEngine(this, currentItem.type.isLiveStream());
		setPlaybackState(PlaybackState.Preparing);
		try
		{
			if (currentItem.isRemote())
			{
				player.open(currentItem.address);
			}
			else
			{
				String folder = playlist.folder;
				player.open(getAssets().openFd(folder != null && !"".equals(folder)
						? folder + "/" + currentItem.address : currentItem.address));
			}
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	/**
	 * A remote track is tried again up to MAX_RETRIES times; then, or at once for an asset, the
	 * service stops and tells the error.
	 */
	private void fail()
	{
		if (currentItem.isRemote() && retryCount < MAX_RETRIES)
		{
			retryCount++;
			load();
			return;
		}
		String message = getString(R.string.error_playing_track, getTrackTitle());
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		onMessage(message);
	}

	/**
	 * Sets the state, applies it to the player, calls its hook and tells it by STATE_CHANGED.
	 */
	protected void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
		{
			playlist.playState = state;
		}
		if (state == PlaybackState.Playing)
		{
			player.start();
			onPlaybackStart();
			onTrackTime(currentItem.address, System.currentTimeMillis());
		}
		else if (state == PlaybackState.Paused)
		{
			player.pause();
			onPlaybackPause();
		}
		else if (state == PlaybackState.Stopped)
		{
			if (player != null)
			{
				player.release();
				player = null;
			}
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID + getServiceType());
			onPlaybackStop();
		}
		sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", getServiceType()));
	}

	protected void setNotificationText(String text)
	{
		notificationText = text;
	}

	/**
	 * Shows the notification with the text last set.
	 */
	protected void updateNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		}
		manager.notify(NOTIFICATION_ID + getServiceType(), new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.control_play).setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText).setOngoing(true).build());
	}

	/**
	 * The current track's title, or its address when it has none.
	 */
	protected String getTrackTitle()
	{
		if (currentItem == null)
		{
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.address;
	}

	/**
	 * Pauses a playing track; with toggle, resumes a paused one.
	 */
	void pause(boolean toggle)
	{
		if (playbackState == PlaybackState.Playing)
		{
			setPlaybackState(PlaybackState.Paused);
		}
		else if (toggle && playbackState == PlaybackState.Paused)
		{
			applyPendingState();
			if (loadState == LoadState.Granted)
			{
				setPlaybackState(PlaybackState.Playing);
			}
		}
	}

	void pauseIfPlaying()
	{
		pause(false);
	}

	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused)
		{
			play(intent);
		}
	}

	/**
	 * Moves on to the next track in play order and plays it.
	 */
	void skip()
	{
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
		{
			playTrack(playlist.getCurrentIndex());
		}
	}

	/**
	 * Goes back to the start of the current track.
	 */
	void rewind()
	{
		seekTo(0);
	}

	void stop()
	{
		setPlaybackState(PlaybackState.Stopped);
	}

	/**
	 * Plays the address that the intent's data gives, as a playlist of its own.
	 */
	void loadUrl(Intent intent)
	{
		AudioItem item = new AudioItem();
		item.address = intent.getDataString();
		Playlist single = new Playlist();
		single.items.add(item);
		setPlaylist(single);
		playTrack(0);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setStartPaused(boolean startPaused)
	{
		this.startPaused = startPaused;
	}

	public PlaybackState getState()
	{
		return playbackState;
	}

	/**
	 * The track last loaded, which may no longer be the playlist's current one.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	/**
	 * Playing from a remote address.
	 */
	public boolean isStreaming()
	{
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	public boolean isPlayerReady()
	{
		return player != null && player.isPrepared();
	}

	/**
	 * @return the track's length in ms, or -1 before it is prepared
	 */
	public int getDuration()
	{
		return player != null ? player.getDuration() : -1;
	}

	/**
	 * @return the position in ms, or -1 before the track is prepared
	 */
	public int getCurrentPosition()
	{
		return player != null ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/**
	 * Seeks a track that can seek and tells the new position by POSITION_CHANGED.
	 */
	public void seekTo(int position)
	{
		if (player != null && player.supports(PlaybackEngine.PlayerCommand.SEEK_TO))
		{
			player.seek(position);
			sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}
}

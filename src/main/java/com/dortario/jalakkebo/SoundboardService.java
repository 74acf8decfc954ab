/*
 * A soundboard variant of AudioService that fixes its service type to 1 and START_NOT_STICKY mode,
 * supplies its own action strings and leaves every playback callback empty. Start commands are
 * routed by action to the inherited play, pause, skip, stop, rewind, URL-loading and conditional
 * methods, while unknown actions and null intents do nothing. A play request made while already
 * playing first seeks the current player back to 0, and the pending state is granted only once the
 * controller accepts a request for the music stream.
 */
package com.dortario.jalakkebo;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getServiceMode() {
		// The system does not recreate this service after killing it unless start intents are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return "com.dortario.jalakkebo.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.dortario.jalakkebo.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.dortario.jalakkebo.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.dortario.jalakkebo.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.dortario.jalakkebo.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackStart() {
		// Nothing to do
	}

	@Override
	protected final void onPlaybackStop() {
		// Nothing to do
	}

	@Override
	protected final void onPlaybackComplete() {
		// Nothing to do
	}

	@Override
	protected final void onPlaybackPause() {
		// Nothing to do
	}

	@Override
	protected final void onTrackTime(String trackUUID, long timestamp) {
		// Nothing to do
	}

	@Override
	protected final void onMessage(String message) {
		// Nothing to do
	}

	@Override
	final void play(Intent intent) {
		// If a sound is already playing, a new play request restarts the current player from 0
		// when it can seek, and then the base play handles the intent as usual.
		if (this.playbackState == PlaybackState.Playing) {
			if (player != null && player.supports(PlaybackEngine.PlayerCommand.SEEK_TO)) {
				player.seek(0);
			}
		}
		super.play(intent);
	}

	@Override
	final void applyPendingState() {
		// The checks short-circuit left to right, so the controller is asked only while the state
		// is not Granted and the controller exists; a refused request leaves loadState unchanged,
		// so a later call asks again.
		if (loadState != AudioService.LoadState.Granted && controller != null && controller.request(AudioManager.STREAM_MUSIC)) {
			loadState = AudioService.LoadState.Granted;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new LocalBinder wrapping this same service instance.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// With a title of "X", the text becomes "X (" plus the playing string plus ")".
		setNotificationText(getTrackTitle() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are compared with the constant on the left, so a null action matches no branch
		// and the intent is ignored.
		if (intent != null) {
			String action = intent.getAction();

			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.dortario.jalakkebo.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.dortario.jalakkebo.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.dortario.jalakkebo.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// Every command returns START_NOT_STICKY, whichever branch ran.
		return START_NOT_STICKY;
	}
}

package com.dortario.jalakkebo;

import android.media.AudioManager;

/**
 * Asks the device for audio focus before a track plays.
 */
public class AudioFocusController
{
	private final AudioManager audioManager;

	AudioFocusController(AudioManager audioManager)
	{
		this.audioManager = audioManager;
	}

	/**
	 * @return whether the focus is granted for the stream
	 */
	public boolean request(int streamType)
	{
		return audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
}

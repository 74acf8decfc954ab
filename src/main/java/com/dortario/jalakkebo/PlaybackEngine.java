/*
 * Wraps one MediaPlayer for one track: open sets the source and begins async preparation, the
 * prepared listener raises the prepared flag and forwards to the service, and completion and
 * errors go straight to the service. Control calls check that flag, so before preparation they do
 * nothing or return false or -1.
 */
package com.dortario.jalakkebo;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The device's media player for one track: opens an asset or a remote address, prepares it
 * asynchronously and tells the service when it is prepared, completed or failed. A live stream
 * can't seek.
 */
public class PlaybackEngine
{
	public enum PlayerCommand
	{
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean liveStream;
	private boolean prepared;

	PlaybackEngine(final AudioService service, boolean liveStream)
	{
		this.liveStream = liveStream;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Set before notifying the service, so its callback already finds start, seek and
				// duration enabled.
				prepared = true;
				service.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	void open(AssetFileDescriptor fd) throws IOException
	{
		try
		{
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally
		{
			// The descriptor is closed even if setDataSource throws; preparation begins only after
			// the source was set.
			fd.close();
		}
		mediaPlayer.prepareAsync();
	}

	void open(String url) throws IOException
	{
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	public boolean supports(PlayerCommand command)
	{
		return command == PlayerCommand.SEEK_TO && prepared && !liveStream;
	}

	public void seek(int position)
	{
		if (prepared)
		{
			mediaPlayer.seekTo(position);
		}
	}

	boolean isPrepared()
	{
		return prepared;
	}

	boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	void start()
	{
		if (prepared)
		{
			mediaPlayer.start();
		}
	}

	void pause()
	{
		if (isPlaying())
		{
			mediaPlayer.pause();
		}
	}

	int getDuration()
	{
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	int getCurrentPosition()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	void release()
	{
		// Cleared first, so later calls on this engine skip the released player.
		prepared = false;
		mediaPlayer.release();
	}
}

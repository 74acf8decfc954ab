package com.dortario.jalakkebo;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its listener on the main
 * thread, once a run, TrackResult.none() when nothing was found. A cancelled task calls no one.
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackResult>
{
	interface Listener
	{
		void onTrackInfoReady(TrackResult result);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		listener.onTrackInfoReady(result);
	}
}

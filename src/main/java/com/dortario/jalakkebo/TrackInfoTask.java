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

		/**
		 * Told from the background thread, before the result, of a lookup that failed: code -1 when
		 * the address can't be read, -2 when the task was cancelled, -3 for a page of another form.
		 */
		default void onLookupError(String message, int code)
		{
		}
	}

	final Listener listener;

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

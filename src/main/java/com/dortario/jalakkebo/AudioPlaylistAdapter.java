/*
 * Binds a Playlist to a RecyclerView: each row is a TextView inflated from audio_playlist_row and
 * filled from the playlist's item at its position. Taps and long presses are passed up to the two
 * listeners as adapter positions. setPlaylist may swap the playlist at any time, and a null
 * playlist shows no rows.
 */
package com.dortario.jalakkebo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of the playlist, showing its title; the current track is shown bold and
 * activated. A tap plays the track, a long press opens the track's context menu.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.TrackHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public AudioPlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, because the new playlist can differ in size,
		// items and current index.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so onBindViewHolder never reads it.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder((TextView) inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A track whose title is null or empty shows its address instead; for example, title ""
		// with address "song.mp3" shows "song.mp3".
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.address);
		// Bold and activated are set on every bind, because a recycled holder keeps the look of
		// the row it showed before.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setActivated(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		TrackHolder(TextView title)
		{
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition gives the row's position at the time of the tap, not at bind
			// time, and is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

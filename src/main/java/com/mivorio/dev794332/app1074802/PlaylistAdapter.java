package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// The rows of a playlist screen: one per track with its title and description, the current track marked with the
// playlist's player state. A tap plays a track, a long press opens the track's context menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	// Fills the context menu of the track at position.
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	// The playlist may be null until one is loaded.
	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// Null for a position outside the playlist, or without one.
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// A listener makes the row long-clickable; its menu goes to the screen's onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		if (playlist.isCurrent(position)) {
			holder.marker.setImageResource(getStateMarker(playlist.state));
		} else {
			holder.marker.setImageDrawable(null);
		}
	}

	private static int getStateMarker(AudioService.PlayerState state) {
		switch (state) {
			case Preparing:
				return R.drawable.ic_row_preparing_24dp;
			case Playing:
				return R.drawable.ic_play_24dp;
			case Paused:
				return R.drawable.ic_pause_24dp;
			default:
				return R.drawable.ic_row_stopped_24dp;
		}
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final ImageView marker;
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			marker = row.findViewById(R.id.row_marker);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

}

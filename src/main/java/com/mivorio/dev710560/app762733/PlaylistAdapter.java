/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the given layout and forwards row
 * clicks and context-menu requests to the two listeners by adapter position. The playlist is read
 * live on each bind, so a null playlist shows no rows and replacing it through setPlaylist redraws
 * everything; the current track's row is the activated one.
 */
package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description of each track, the current one activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener click, OnItemContextMenuListener menu,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = click;
		this.contextMenuListener = menu;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		// The whole set is redrawn because row count, content and the current track may all change
		// at once.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is looked up at click time, so it follows rows that moved since
				// binding; it is RecyclerView.NO_POSITION (-1) while no adapter position is known.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final AudioItem item = getItem(position);
		// Tracks without a title show their url with the path stripped.
		holder.title.setText(item.title != null ? item.title : item.stripPathFromUrl());
		// Row layouts may omit android.R.id.text2.
		if (holder.description != null) {
			holder.description.setText(item.description);
		}
		// Activation is only set on bind, so a change of current track shows once the rows are
		// notified.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(android.R.id.text1);
			description = (TextView) itemView.findViewById(android.R.id.text2);
		}
	}
}

/*
 * A RecyclerView adapter that inflates one row layout per track, fills each row from the
 * playlist's AudioItem, and marks the playlist's current index by activating that row. Taps and
 * context-menu requests reach the screen through the two listener interfaces, carrying the
 * holder's position at that moment, so the screen looks up the track itself, for example with
 * getItem. setPlaylist swaps the list and redraws every row, and while the playlist is null the
 * list is empty.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each row with its title and description, the current track marked.
 * A tap and a long press (the context menu) go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the title_text and description_text
     * TextViews that Holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new list may differ in size and in which index is
        // current.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist, otherwise whatever Playlist.getItem gives for the
     * position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the tap happens, not when the holder is made, because a
        // recycled holder is later bound to other positions.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, info) -> menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Binding only happens for positions below getItemCount, which is 0 without a playlist, so
        // the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so the row collapses to its title instead of
        // leaving a blank line.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Both true and false are set on every bind, because a recycled row may still carry the
        // mark from the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Keeps the row's two text views so that binding does not search the row again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Holder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
        }
    }
}

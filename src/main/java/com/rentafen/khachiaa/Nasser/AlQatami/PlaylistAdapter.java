/*
 * Shows a Playlist in a RecyclerView. Each row is inflated from audio_list_row and bound to the
 * title of the track at its position, with a mark and the selected state on the playlist's current
 * index. Each RowHolder registers itself for taps and context menus on its row, and passes the
 * adapter position to the two listeners given at construction. setPlaylist swaps the data and
 * redraws the rows.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, and the current track is marked. A tap goes
 * to the {@link ItemClickListener}; a long press opens the row's context menu, which the
 * {@link ContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItem, getItemCount and onBindViewHolder then act as on an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ anywhere, so every row is invalidated rather than a range.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets a null title, so a reused holder does not keep the previous row's text.
        holder.title.setText(item == null ? null : item.title);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // INVISIBLE keeps the mark's space, so the row's layout is the same whether or not it is
        // current.
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final View currentMark;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            currentMark = itemView.findViewById(R.id.row_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not kept from binding, so a row that has
            // moved since binding reports where it is now.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

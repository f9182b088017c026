/*
 * Shows the tracks of the Playlist it holds, which may be null and then counts as empty. Each row
 * is filled in onBindViewHolder from getItem, and the row whose index equals the playlist's
 * current index is drawn bold. RowHolder turns a tap or long press into the row's adapter position
 * and hands it to the matching listener. Rows pick up a new current track only when they are bound
 * again, for example after setPlaylist.
 */
package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a Playlist, one row per track, in the row layout each screen passes.
 * Row views it fills (both optional): R.id.row_title (the track's title, bold for the current
 * track) and R.id.row_description (the track's description).
 * A tap calls ItemClickListener.onItemClick(index); a long press opens the context menu that
 * ContextMenuListener.populateContextMenu(menu, index) fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist swaps it, and null gives a list of zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is bound again, which also redraws the bold
        // current track.
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // Checks null and range here as well so that a null playlist gives null rather than a
        // NullPointerException.
        if (playlist == null || index < 0 || index >= playlist.size()) {
            return null;
        }
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // getCurrentIndex is -1 when there is no current track, so then no row matches and none is
        // bold.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        if (holder.title != null) {
            holder.title.setText(item == null ? null : item.title);
            // The typeface is set on every bind because rows are recycled, and a row that was bold
            // for another track would otherwise stay bold.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(item == null ? null : item.description);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Either view may be missing from the row layout, giving null, which onBindViewHolder
            // checks.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes while the row is being removed or a layout is pending; the tap is
            // then dropped.
            int index = getAdapterPosition();
            if (clickListener != null && index != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same rule as onClick: no menu items are added for a row without a position.
            int index = getAdapterPosition();
            if (menuListener != null && index != RecyclerView.NO_POSITION) {
                menuListener.populateContextMenu(menu, index);
            }
        }
    }
}

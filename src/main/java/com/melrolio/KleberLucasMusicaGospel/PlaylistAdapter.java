/*
 * Rows are read straight from the Playlist held here, so changes to its items or current index
 * show only after a notify call; setPlaylist swaps the list and redraws every row. Clicks and
 * context-menu requests go to the two optional listeners with the row's adapter position.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Shows a playlist's tracks in a RecyclerView, one row layout per screen, the current row marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextListener {
        void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since nothing is known about what changed between the two lists.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The list is not null here, since with none getItemCount is 0 and no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state marks the current track's row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            // Each row layout passed in must contain row_title and row_description, or binding
            // fails on a null view.
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is removed or
            // rebound; it is passed on unchanged.
            if (itemListener != null) itemListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) contextListener.onCreatePlaylistItemContextMenu(menu, getAdapterPosition());
        }
    }
}

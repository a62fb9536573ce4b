/*
 * Binds a Playlist's tracks to recycled rows. getItemCount and getItem read the playlist the
 * adapter holds, which setPlaylist replaces, and onBindViewHolder styles each row from that
 * playlist's current index and playbackState. Each TrackViewHolder finds its two TextViews once
 * and registers itself as its row's click and context-menu listener, passing its adapter position
 * on. The adapter keeps no copy of the tracks, so changes made to the playlist show only after a
 * notify call such as the one in setPlaylist.
 */
package com.mivorio.dev662530.app834156;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist in the screen's row layout (@id/row_title, @id/row_description).
 * The current track's row is highlighted and marked with the playlist's playback state. A tap goes to the TrackClickListener and a long press
 * builds the context menu through the ContextMenuListener, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /** The track at the position, or null outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist cannot be null here, because rows are bound only while getItemCount is above
        // zero.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The current row carries a play or pause mark while its playlist is playing or paused.
        int mark = 0;
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            mark = android.R.drawable.ic_media_play;
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            mark = android.R.drawable.ic_media_pause;
        }
        // Passing 0 clears the mark, so a recycled row that was current does not keep it.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so an empty or missing description takes no space in the
        // row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // The activated state is what a state list in the row's background can use to highlight
        // the current track.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (trackClickListener != null) {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the list is being
                // changed, and Playlist.getItem gives null for it.
                trackClickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Same position rule as onClick; the listener may receive -1.
                contextMenuListener.onCreateTrackContextMenu(contextMenu, getAdapterPosition());
            }
        }
    }
}

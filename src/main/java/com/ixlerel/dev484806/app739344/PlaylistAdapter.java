/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Rows read the playlist
 * directly: the bold title and state line come from its current index and playbackState. The
 * adapter does not watch those, so changes show only after a notify such as setPlaylist. RowHolder
 * forwards clicks and long presses with the adapter position. The menu gets the screen's entries
 * first, then those from addItemEntries, which looks up the cache state in AudioCacheService.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist. The current row has a bold title, and while it plays,
 * is paused or is being prepared its description line shows that state. A long press opens a
 * context menu: the screen fills in its entries, then the adapter adds the download and playback
 * entries (group id = action, item id = position), which reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the item list and the current row may both differ.
        notifyDataSetChanged();
    }

    /** @return the AudioItem at the position, or null for a bad position */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // Non-current rows count as Stopped, so only the current row can show a state line; a
        // current row in any state but Playing, Paused or Preparing shows its description.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (state == AudioService.PlaybackState.Playing) {
            holder.description.setText(R.string.playlist_row_playing);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.description.setText(R.string.playlist_row_paused);
        } else if (state == AudioService.PlaybackState.Preparing) {
            holder.description.setText(R.string.playlist_row_preparing);
        } else {
            holder.description.setText(item.description);
        }
    }

    /**
     * The entries by the item's cache state: a queued or running download can be cancelled (13),
     * a downloaded file deleted (19), and a file that can be cached downloaded, with or without
     * playing it afterwards (11, 12). Then by its playback state: the current track can be paused
     * while it plays (16) or resumed while paused (15), and stopped or rewound (17, 18) in both
     * cases; any other track can be played (14). The cache state is read from the index that the
     * screens' bound AudioCacheService keeps as its current file, "audio_cache.dat".
     */
    void addItemEntries(ContextMenu menu, int position) {
        // A position of -1 (RecyclerView.NO_POSITION) or past the end gives null, and then no
        // entries are added.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
        // Without a map of that name an empty CacheItem is used: state NONE and not pinned, so
        // only the cacheable check can add entries.
        CacheItem cacheItem = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
        // A queued or running download is checked first, so a pinned file being fetched again
        // offers cancel, not delete.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.pinned) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (item.isCacheable() && !item.source.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            // Every state but Playing and Paused gets only Play, and the return keeps Stop and
            // Reset off the row; e.g. the current track while Preparing gets only 14.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            return;
        }
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be NO_POSITION while the adapter is updating; the listener
            // receives it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so they come before the adapter's in the menu.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addItemEntries(menu, position);
        }
    }
}

/*
 * Binds a playlist's tracks to the rows of a RecyclerView. The screen passes in the playlist, and
 * later the bound audio cache, through setPlaylist and setAudioCache; each of these rebinds every
 * row. onBindViewHolder takes a row's text and weight from the item, and its state icon from the
 * playlist's current index and player state and from the cache. The row's click and context-menu
 * listeners read the holder's adapter position when they fire. The context menu first gets the
 * screen's own items from its listener, then addRowItems adds playback and download items by group
 * id, with the row as the item id.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title and description, with the current row marked by its
 * player state and the others by their state in the audio cache. A tap plays the row; a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the row's adapter position at the moment of the tap. This is RecyclerView.NO_POSITION
     * when the row is no longer in the adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's three views once, so binding a recycled row does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then has no rows and getItem returns null.
     */
    private Playlist playlist;
    /**
     * The bound audio cache; without it the rows offer no download items.
     */
    private AudioCacheApi audioCache;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
                    OnCreateItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * Returns the item as an Object, or null when no playlist is set; callers cast it, as the
     * tests do to AudioItem.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind because holders are reused: a row that was once
        // current must lose its bold again.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        AudioService.PlayerState state = playlist.playerState;
        CacheItem cacheItem = audioCache != null ? audioCache.getItem(item.uri) : CacheItem.empty();
        // Reset on every bind, since the last branch below may have hidden the icon of a recycled
        // holder.
        holder.stateIcon.setVisibility(View.VISIBLE);
        // The icon is chosen in priority order. The current row, while not stopped, shows pause
        // when paused and play otherwise; after that comes a downloaded file, then a download that
        // is running or queued, else no icon. INVISIBLE keeps the icon's space.
        if (current && state != AudioService.PlayerState.Stopped) {
            holder.stateIcon.setImageResource(state == AudioService.PlayerState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        } else if (cacheItem.downloaded) {
            holder.stateIcon.setImageResource(R.drawable.ic_file_download_done_black_24dp);
        } else if (isDownloading(cacheItem)) {
            holder.stateIcon.setImageResource(R.drawable.ic_file_download_black_24dp);
        } else {
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
        // The position is read at click time, not captured at bind time, so a row that has moved
        // since its last bind still reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The screen's items are added before the row's own, so they come first in the
                // menu.
                int row = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, row);
                addRowItems(menu, row);
            }
        });
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.state == CacheItem.CacheState.DOWNLOADING || cacheItem.state == CacheItem.CacheState.QUEUED;
    }

    /**
     * Adds the row's playback items, and the download items that its cache state allows. Their
     * group ids are the actions the screen's onContextItemSelected takes, and their item id is
     * the row.
     */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Only the current row carries the player's state; every other row counts as Stopped.
        // Example: a paused current row gets resume (14), stop (17) and rewind (18), while any
        // other row gets just play (15).
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState
                : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Without a bound cache, or for an item that is not downloadable, the menu ends with the
        // playback items.
        if (audioCache == null || !item.isDownloadable()) {
            return;
        }
        CacheItem cacheItem = audioCache.getItem(item.uri);
        // Exactly one set of download choices is added: delete when the file is there, cancel
        // while the download runs or waits, else download-and-play plus download.
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else if (isDownloading(cacheItem)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }
}

/*
 * Binds a Playlist to recycled rows inflated from a layout the caller supplies. Each holder gets
 * its tap and context-menu handlers once, when it is created, and onBindViewHolder refills it for
 * whatever position it shows next. Row count and items are read from the playlist on every call,
 * so a null playlist shows no rows, and setPlaylist swaps the playlist and redraws everything. The
 * marker on rows other than the current track is looked up in a cache map, found by file name, on
 * each bind, so download progress shows only when rows are rebound.
 */
package com.mivorio.dev842139.app1073056;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows (title, description, and a marker: play/pause on the current track,
 * else the track's state in the shared download cache); a tap and a row's context menu go to the
 * screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, read at the moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Inflated for each row, so it must contain row_title, row_description and row_marker for
     * RowHolder to find.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws all rows, since nothing here tells which rows differ between the old and the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of the row, null if there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The position is read from the holder when the tap happens, not captured here, because
        // the same holder is later rebound to other positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The screen's listener fills the menu itself; the row only supplies which track it
        // belongs to.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Set on every bind, so a recycled row never keeps the highlight of the track it showed
        // before.
        holder.itemView.setActivated(current);
        if (current) {
            // Pause icon only when the player is Paused, play icon for any other state.
            holder.marker.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // A null item gets 0, which means no marker.
            int icon = item != null ? getCacheIcon(item.uri) : 0;
            if (icon != 0) {
                holder.marker.setImageResource(icon);
            }
            // INVISIBLE rather than GONE keeps the marker's space, so text lines up on rows with
            // and without an icon.
            holder.marker.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The icon of a track's state in the cache the screens share, 0 for none. */
    private static int getCacheIcon(String uri) {
        // Looked up on each call, so a null result means no map is known under that name yet and
        // no marker shows.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cache == null || uri == null) {
            return 0;
        }
        // Downloaded takes precedence over any status; queued and downloading share one icon, and
        // any other status shows nothing.
        if (cache.isDownloaded(uri)) {
            return android.R.drawable.stat_sys_download_done;
        }
        switch (cache.getStatus(uri)) {
            case QUEUED:
            case DOWNLOADING:
                return android.R.drawable.stat_sys_download;
            case ERROR:
                return android.R.drawable.stat_notify_error;
            default:
                return 0;
        }
    }

    /** The views of one row. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            // Views are found once per holder, so binding does not search the row again.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = (ImageView) row.findViewById(R.id.row_marker);
        }
    }
}

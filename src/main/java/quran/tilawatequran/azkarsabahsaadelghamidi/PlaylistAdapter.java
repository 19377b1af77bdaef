package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a list screen, one per playlist item: title, description, download state and
 * saved position from the cache (when the screen has one), and the player state on the current
 * row. A click goes to the screen's RowClickListener; a long press opens the row's context menu,
 * which the screen's RowContextListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowContextListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final RowClickListener clickListener;
    private final RowContextListener contextListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * A list without a cache, in the audio list's rows.
     */
    public PlaylistAdapter(Context context, RowClickListener clickListener,
            RowContextListener contextListener, Playlist playlist) {
        this(context, clickListener, contextListener, playlist, null, R.layout.audio_list_row);
    }

    /**
     * cacheApi may be null until the cache service is bound.
     */
    public PlaylistAdapter(Context context, RowClickListener clickListener,
            RowContextListener contextListener, Playlist playlist, AudioCacheApi cacheApi,
            int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null detaches the cache; the rows then show no download state.
     */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.description);
        if (playlist.isCurrentIndex(position)) {
            holder.state.setText(stateTextId(playlist.state));
        } else {
            holder.state.setText("");
        }

        if (holder.status != null) {
            CharSequence status = "";
            if (cacheApi != null) {
                status = cacheApi.getItemStatus(item.uri).getDisplayText(context);
                int progress = cacheApi.getProgress(item.uri);
                if (progress > 0) {
                    status = status + (status.length() > 0 ? " · " : "")
                            + DateUtils.formatElapsedTime(progress / 1000);
                }
            }
            holder.status.setText(status);
            holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static int stateTextId(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.buffering;
            case Playing:
                return R.string.status_playing;
            case Paused:
                return R.string.status_paused;
            default:
                return R.string.status_stopped;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder {
        final TextView state;
        final TextView title;
        final TextView subtitle;
        // Only the podcast rows have it.
        final TextView status;
        int position;

        RowHolder(View row) {
            super(row);
            state = (TextView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onRowClick(position);
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextListener.onRowContextMenu(menu, position);
                }
            });
        }
    }
}

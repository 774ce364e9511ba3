/*
 * Lists VideoEntry records as numbered title and duration rows, tinting the row whose YouTube id
 * equals selectedId in red. setVideos and setSelectedId each trigger a redraw, indexOfId maps an
 * id back to a position, and moveVideo reorders the in-memory list.
 */
package com.weldania.music.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistAdapter extends ListBaseAdapter {

    private Context context;
    /**
     * Compared with each row's id in bind; setSelectedId changes it and redraws.
     */
    private String selectedId = "";
    private ArrayList<VideoEntry> videos;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        return getVideos().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.items_dialog_videos;
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new PlaylistViewHolder();
    }

    private class PlaylistViewHolder implements ViewHolder {
        public TextView titleView, durationView;

        @Override
        public void initViews(View rowView) {
            titleView = (TextView) rowView.findViewById(R.id.tvName);
            durationView = (TextView) rowView.findViewById(R.id.tvDuration);
        }

        @Override
        public void bind(int position) {
            VideoEntry video = getVideos().get(position);
            // Numbering is one-based: position 0 shows as "1. " before its title.
            titleView.setText((position + 1) + ". " + video.getTitle());
            durationView.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
            // Both branches set both colors because rows are reused; without the else branch a
            // reused row would keep the red of an earlier selected item.
            if (selectedId.equals(video.getYoutubeId())) {
                titleView.setTextColor(context.getResources().getColor(R.color.red));
                durationView.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.white));
                durationView.setTextColor(context.getResources().getColor(R.color.dim_gray));
            }
        }

    }

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoEntry> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Matches on the YouTube id. Returns 0 when no entry matches.
     */
    public int indexOfId(String id) {
        for (int i = 0; i < getVideos().size(); i++) {
            // equals is called on each entry's id, so every entry needs a non-null id.
            if (getVideos().get(i).getYoutubeId().equals(id)) {
                return i;
            }
        }
        return 0;
    }

    public void moveVideo(int fromPosition, int toPosition) {
        // Does nothing for a null or empty list; otherwise both positions must be in range.
        if (videos != null && videos.size() > 0) {
            VideoEntry movedVideo = videos.get(fromPosition);
            // After removal, toPosition counts in the shortened list: moving 0 to 2 in [A, B, C]
            // gives [B, C] and then [B, C, A]. Only memory changes; nothing is saved here.
            videos.remove(movedVideo);
            videos.add(toPosition, movedVideo);
            notifyDataSetChanged();
        }
    }
}

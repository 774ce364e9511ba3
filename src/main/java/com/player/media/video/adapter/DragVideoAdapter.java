/*
 * Shows MusicEntry videos in R.layout.row_video_drag as numbered titles with durations, drawing
 * the entry that matches the playing song id in red and all others in white. setItems, removeItem
 * and moveItem all work on the one items list and refresh after each change.
 */
package com.player.media.video.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

import java.util.ArrayList;

public class DragVideoAdapter extends BaseEntryAdapter {

    /**
     * Serves as the Context for the settings and for getContext.
     */
    private Context context;

    private ArrayList<MusicEntry> items;

    private PlayerSettings settings;
    private int selectedPosition = -1;

    public DragVideoAdapter(Context context) {
        this.context = context;
        settings = new PlayerSettings(context);
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return (getItems() == null) ? 0 : getItems().size();
    }

    public MusicEntry getEntry(int position) {
        return getItems().get(position);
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
        return R.layout.row_video_drag;
    }

    @Override
    protected ViewHolder createHolder() {
        return new DragViewHolder();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ArrayList<MusicEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<MusicEntry> myItems) {
        // Stores the caller's list by reference; later moves and removals change that list.
        this.items = myItems;
        notifyDataSetChanged();
    }

    private class DragViewHolder implements BaseEntryAdapter.ViewHolder {

        TextView titleView;

        TextView durationView;

        @Override
        public void initViews(View view) {
            titleView = (TextView) view.findViewById(R.id.txt_name);
            durationView = (TextView) view.findViewById(R.id.txt_duration);
        }

        @Override
        public void bind(int position) {
            MusicEntry entry = items.get(position);
            // Numbers are 1-based from the row position: position 0 titled "Intro" shows "1.
            // Intro". They follow position, so rows are renumbered after every move.
            titleView.setText((position + 1) + ". " + entry.getTitle() + "");
            durationView.setText(PlayerActions
                    .formatDuration(Integer.parseInt(entry.getDuration())) + "");
            // Colours are set in both branches so a recycled row loses the previous row's red.
            if (entry.getId() == settings.getPlayingSongId()) {
                titleView.setTextColor(Color.RED);
                durationView.setTextColor(Color.RED);
            } else {
                titleView.setTextColor(Color.WHITE);
                durationView.setTextColor(Color.WHITE);
            }
        }

    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void removeItem(MusicEntry item) {
        // Removes the first entry equal to item and refreshes even when nothing matched.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Only a null or empty list is skipped; indices must still be inside the list.
        if (items != null && items.size() > 0) {
            MusicEntry item = items.get(fromPosition);
            // Removing first shifts later entries down, so toPosition counts in the shortened
            // list: moving 0 to 2 in [A,B,C] gives [B,C,A].
            items.remove(item);
            items.add(toPosition, item);
            notifyDataSetChanged();
        }
    }

}

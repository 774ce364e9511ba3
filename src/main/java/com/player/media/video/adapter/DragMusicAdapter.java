/*
 * Shows MusicEntry rows with title, artist and formatted duration in R.layout.row_drag_drop,
 * highlighting the entry whose id matches the playing song id held in PlayerSettings. The list
 * passed to setItems is shared by bind, indexOfId, removeItem and moveItem, and every method that
 * changes it refreshes the view afterwards. moveItem reorders that list in place.
 */
package com.player.media.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;
import pl.droidsonroids.gif.GifImageView;

import java.util.ArrayList;

public class DragMusicAdapter extends BaseEntryAdapter {

    /**
     * Serves as the Context both for the settings and for getContext.
     */
    private Activity activity;

    private ArrayList<MusicEntry> items;

    private PlayerSettings settings;
    private int selectedPosition = -1;

    public DragMusicAdapter(Activity activity) {
        this.activity = activity;
        settings = new PlayerSettings(activity);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before setItems is called.
        return (getItems() == null) ? 0 : getItems().size();
    }

    public MusicEntry getEntry(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever rows are moved or removed.
        return position;
    }

    @Override
    protected Context getContext() {
        return activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.row_drag_drop;
    }

    @Override
    protected ViewHolder createHolder() {
        return new MusicViewHolder();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ArrayList<MusicEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<MusicEntry> myItems) {
        // Keeps a reference to the caller's list, so removeItem and moveItem edit that same list.
        this.items = myItems;
        notifyDataSetChanged();
    }

    private class MusicViewHolder implements BaseEntryAdapter.ViewHolder {

        TextView titleView;

        TextView artistView;

        TextView durationView;

        ImageView backgroundView;
        public GifImageView gifView;

        @Override
        public void initViews(View view) {
            titleView = (TextView) view.findViewById(R.id.txt_name);
            artistView = (TextView) view.findViewById(R.id.txt_artist);
            durationView = (TextView) view.findViewById(R.id.txt_duration);
            backgroundView = (ImageView) view
                    .findViewById(R.id.img_thumb_background);
            gifView = (GifImageView) view.findViewById(R.id.imgGif);
        }

        @Override
        public void bind(int position) {
            MusicEntry entry = items.get(position);
            titleView.setText(entry.getTitle() + "");
            artistView.setText(entry.getArtist() + "");
            // The duration is held as text and parsed here; text that is not a number throws
            // NumberFormatException during bind.
            durationView.setText(PlayerActions.formatDuration(Long
                    .parseLong(entry.getDuration())));
            backgroundView.setBackgroundColor(settings.getThemeColor());

            // Both branches set every colour and the icon's visibility, because a recycled row
            // otherwise keeps the highlight of the row it showed before.
            if (entry.getId() == settings.getPlayingSongId()) {
                titleView.setTextColor(settings.getThemeColor());
                artistView.setTextColor(settings.getThemeColor());
                durationView.setTextColor(settings.getThemeColor());
                gifView.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(settings.getTextColor());
                artistView.setTextColor(settings.getTextColor());
                durationView.setTextColor(settings.getTextColor());
                gifView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * finds the item position in the adapter, given it's id
     *
     * @param id
     * @return int the index, 0 if not found
     */
    public int indexOfId(long id) {
        // Linear scan; when ids repeat, the first match wins.
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void removeItem(MusicEntry item) {
        // Removes the first entry equal to item; if none matches, the list is unchanged but the
        // view still refreshes.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Skips a null or empty list; an index outside the list still throws.
        if (items != null && items.size() > 0) {
            // Example: moving from 1 to 3 in [A,B,C,D] removes B to give [A,C,D] and then inserts
            // at index 3, giving [A,C,D,B]; toPosition indexes the shortened list.
            MusicEntry item = items.get(fromPosition);
            items.remove(item);
            items.add(toPosition, item);
            notifyDataSetChanged();
        }
    }


}

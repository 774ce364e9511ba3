/*
 * Shows MusicEntry videos with a thumbnail, duration, size with resolution, and date in
 * R.layout.row_video, and offers a title search through a Filter. It keeps two lists: allItems is
 * the full set from setItems, and displayedItems is what getCount, getItem and bind read, replaced
 * by each filter result. The row menu either starts VideoPlayerActivity with the displayed list
 * and the tapped position, or deletes the entry through PlayerActions and drops it from both
 * lists.
 */
package com.player.media.video.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.VideoPlayerActivity;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

import java.util.ArrayList;

/**
 * Video list adapter
 */
public class VideoAdapter extends BaseEntryAdapter implements Filterable {

    private Context context;

    /**
     * The unfiltered list that searches run against; only setItems and the delete action change
     * it.
     */
    private ArrayList<MusicEntry> allItems;

    /**
     * Built once by getFilter and reused for every query.
     */
    private VideoFilter filter;

    /**
     * The list rows are drawn from; it is the same object as allItems after setItems or an empty
     * query, and a new list after a non-empty query.
     */
    private ArrayList<MusicEntry> displayedItems;

    private PlayerSettings settings;

    public VideoAdapter(Context context) {
        this.context = context;
        settings = new PlayerSettings(context);
        // Creates the filter up front; later getFilter calls return the same instance.
        getFilter();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return getItems() == null ? 0 : getItems().size();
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
        return R.layout.row_video;
    }

    @Override
    protected ViewHolder createHolder() {
        return new VideoViewHolder();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ArrayList<MusicEntry> getItems() {
        return displayedItems;
    }

    public void setItems(ArrayList<MusicEntry> myItems) {
        // Both fields point at the one list, so new data shows unfiltered until the filter runs
        // again.
        this.displayedItems = myItems;
        allItems = myItems;
        notifyDataSetChanged();
    }


    protected void showOptionsDialog(final MusicEntry entry,
                                     final int position) {
        CharSequence[] items = {"Play", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(entry.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: {
                        // The ACTION_OPEN_VIDEO broadcast goes out before the player activity is
                        // started.
                        context.sendBroadcast(new Intent(
                                PlayerActions.ACTION_OPEN_VIDEO));
                        Intent videoPlayIntent = new Intent(context,
                                VideoPlayerActivity.class);
                        // Passes the displayed, possibly filtered, list, so position indexes the
                        // same list the row came from; putParcelableArrayListExtra requires
                        // MusicEntry to be Parcelable.
                        videoPlayIntent.putParcelableArrayListExtra(
                                "listVideo", getItems());
                        videoPlayIntent.putExtra("position", position);
                        context.startActivity(videoPlayIntent);
                    }
                    break;
                    case 1:
                        // The entry is deleted through PlayerActions before the in-memory lists
                        // change.
                        PlayerActions.deleteEntry(context, entry);
                        // Removes by index from the displayed list. While a filter is active this
                        // is a separate list, so the entry is removed from allItems too.
                        getItems().remove(position);
                        allItems.remove(entry);
                        notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel",
                null);
        builder.show();
    }

    private class VideoViewHolder implements BaseEntryAdapter.ViewHolder {

        ImageView thumbView;

        TextView nameView;

        TextView durationView;

        TextView sizeView;

        TextView dateView;

        ImageView menuView;

        @Override
        public void initViews(View view) {
            thumbView = (ImageView) view.findViewById(R.id.img_thumb);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            durationView = (TextView) view.findViewById(R.id.txt_duration);
            sizeView = (TextView) view.findViewById(R.id.txt_size);
            dateView = (TextView) view.findViewById(R.id.txt_date);
            menuView = (ImageView) view.findViewById(R.id.img_menu);
        }

        @Override
        public void bind(final int position) {
            // The final position is captured by the listener below, so the menu acts on this row's
            // index; the listener is replaced on every bind.
            final MusicEntry entry = displayedItems.get(position);
            nameView.setText(entry.getTitle());
            // Duration, size and date arrive as numeric text and are parsed here; non-numeric text
            // throws NumberFormatException during bind.
            durationView.setText(PlayerActions
                    .formatDuration(Integer.parseInt(entry.getDuration())));
            // The size text is the formatted byte count followed by the resolution in parentheses.
            sizeView.setText(PlayerActions
                    .formatSize(Long.parseLong(entry.getSize()))
                    + " (" + entry.getResolution() + ")");
            dateView.setText(PlayerActions.formatDate(Long
                    .parseLong(entry.getDate())));
            // Only the duration label takes the theme colour in this layout.
            durationView.setBackgroundColor(settings.getThemeColor());
            // Set on every bind so a recycled row never keeps the previous video's thumbnail.
            thumbView.setImageBitmap(entry.getThumbnail());

            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog(entry, position);
                }
            });
        }
    }

    private class VideoFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lowercased once and each title per check, so matching is
            // case-insensitive by substring: "cat" matches "My CAT clip".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // An empty query returns allItems itself, which restores the full list.
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<MusicEntry> filteredItems = new ArrayList<>();
                // The size is read once before the loop; only titles containing the query are
                // copied, in their original order.
                for (int i = 0, l = allItems.size(); i < l; i++) {
                    MusicEntry video = allItems.get(i);
                    if (video.getTitle().toLowerCase().contains(constraint))
                        filteredItems.add(video);
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                synchronized (this) {
                    result.values = allItems;
                    result.count = allItems.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Swaps in the result list and redraws; allItems is left untouched, so clearing the
            // query brings everything back.
            displayedItems = (ArrayList<MusicEntry>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        // Built on first call; the constructor's call means it already exists once construction
        // has finished.
        if (filter == null) {
            filter = new VideoFilter();
        }
        return filter;
    }
}

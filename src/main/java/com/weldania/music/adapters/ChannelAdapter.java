/*
 * Shows a list of VideoInfo records as channel rows, each with an image, two text labels, a video
 * count, a subscription figure and an options button. ListBaseAdapter inflates each row and uses
 * ChannelViewHolder to find its views once and bind data on every reuse. setChannels and
 * addChannels replace or extend the backing list and trigger a redraw. The options button opens a
 * dialog whose first choice replays a tap on the row in the enclosing list and whose second hands
 * the record to PlaylistDialogs.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.VideoInfo;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.PlaylistDialogs;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class ChannelAdapter extends ListBaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Backing list; it stays null until setChannels is called, and getCount reports 0 while it is
     * null.
     */
    private ArrayList<VideoInfo> channels;

    public ChannelAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return getChannels() == null ? 0 : getChannels().size();
    }

    @Override
    public Object getItem(int position) {
        return getChannels().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, and showOptionsDialog passes that same number as both
        // position and id when it replays a tap.
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.i_listview_channel;
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new ChannelViewHolder();
    }

    private class ChannelViewHolder implements ViewHolder {
        public TextView nameView, authorView, viewsView, countView;
        public ImageView thumbView, optionView;

        @Override
        public void initViews(View rowView) {
            optionView = (ImageView) rowView.findViewById(R.id.imgOption);
            thumbView = (ImageView) rowView.findViewById(R.id.imgThumb);
            // Text
            nameView = (TextView) rowView.findViewById(R.id.tvName);
            authorView = (TextView) rowView.findViewById(R.id.tvAuthor);
            countView = (TextView) rowView.findViewById(R.id.tvNumberVideo);
            viewsView = (TextView) rowView.findViewById(R.id.tvViews);
        }

        @Override
        public void bind(int position) {
            final int pos = position;
            final VideoInfo channel = getChannels().get(pos);
            imageLoader.displayImage(channel.getChannel(), thumbView);
            nameView.setText(channel.getId());
            // TextUtils.isEmpty covers both null and empty, so a missing title falls back to the
            // id instead of leaving the line blank.
            if (TextUtils.isEmpty(channel.getTitle())) {
                authorView.setText(channel.getId());
            } else {
                authorView.setText(channel.getTitle());
            }
            // Only counts above one take the plural: 2 gives "2 videos", while 1 and 0 give "1
            // video" and "0 video".
            if (channel.getCount() > 1) {
                countView.setText(TimeUtils.formatNumber(channel.getCount()) + " videos");
            } else {
                countView.setText(TimeUtils.formatNumber(channel.getCount())
                        + " video");
            }
            // The number from getDuration is formatted like the count and shown with the word
            // "subscribed".
            viewsView.setText(TimeUtils.formatNumber(channel.getDuration()) + " subscribed");
            // A new listener is set on every bind, replacing the one from the row's previous
            // position, so the dialog always gets the record the row now shows.
            optionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOptionsDialog(channel, pos, v);
                }
            });
        }
    }

    public ArrayList<VideoInfo> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<VideoInfo> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place, so setChannels must have supplied a non-null list
     * first; one notifyDataSetChanged follows the whole batch.
     */
    public void addChannels(ArrayList<VideoInfo> channels) {
        for (VideoInfo channel : channels) {
            this.channels.add(channel);
        }
        notifyDataSetChanged();
    }

    public void showOptionsDialog(final VideoInfo channel, final int position, final View anchor) {
        // Indexes here match the switch below: 0 views details, 1 adds as playlist, and 2 only
        // closes.
        final CharSequence[] items = {"View Details", "Add as Playlist", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(channel.getId());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Opens the row as a tap on it does, in the list that shows it.
                        View row = anchor;
                        // Climbs from the options button through its ancestors until the next
                        // parent is the AdapterView, so row ends as that list's direct child, the
                        // view performItemClick expects.
                        while (!(row.getParent() instanceof AdapterView))
                            row = (View) row.getParent();
                        ((AdapterView<?>) row.getParent()).performItemClick(row, position, position);
                        break;

                    case 1:
                        PlaylistDialogs.addPlaylistItem(context, channel);
                        break;

                    case 2:
                        break;
                    default:
                        break;

                }

                dialog.dismiss();
            }
        });
        builder.show();

    }
}

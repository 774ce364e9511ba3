/*
 * Backs a list of playlists in which each row shows a thumbnail, two text lines, a count and an
 * option button that opens a menu. setPlaylists replaces the data and addPlaylists appends to it.
 * Each then calls notifyDataSetChanged so the list redraws, and getCount reads the same list,
 * returning 0 while none is set. Row views are looked up once per holder in initViews and filled
 * in bind. Menu choices are not acted on here; they go out as broadcasts that carry the row
 * position.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.MediaItem;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistAdapter4 extends ListBaseAdapter {
    /**
     * Used for the image loader, for building the menu dialog and for sending broadcasts, so it
     * must be a context that can show a dialog.
     */
    private Context context;

    private ArrayList<MediaItem> playlists;
    private ImageLoader imageLoader;

    public PlaylistAdapter4(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context);
    }


    @Override
    public int getCount() {
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylists().get(position);
    }
    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not stay attached to an item when the list
        // changes.
        return position;
    }
    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.items_listview_playlist;
    }

    @Override
    protected ViewHolder createViewHolder() {
        // A fresh holder is returned on each call, so no two rows share view references.
        return new PlaylistViewHolder();
    }

    public ArrayList<MediaItem> getPlaylists() {
        return playlists;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list appear on the next
     * redraw.
     */
    public void setPlaylists(ArrayList<MediaItem> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }
    /**
     * Appends into the list last passed to setPlaylists, so that caller's list grows as well.
     * setPlaylists must have been called first. A single notifyDataSetChanged covers the whole
     * batch.
     */
    public void addPlaylists(ArrayList<MediaItem> playlists) {
        for (MediaItem playlist : playlists) {
            this.playlists.add(playlist);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows a four-entry dialog titled with the playlist's id. The chosen index selects the case:
     * 0, 1 and 2 each broadcast a different action whose only extra is the row position, and 3
     * (Cancel) falls to default. The dialog is dismissed after every choice.
     */
    public void showPlaylistMenu(final MediaItem playlist, final int position) {
        CharSequence items[] = new CharSequence[]{
                "View Details",
                "Edit",
                "Delete",
                "Cancel"

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(playlist.getId());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent("ase.intent.load.details");
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        Intent editIntent = new Intent("ase.intent.edit.youtube.playlist");
                        editIntent.putExtra("this.Position", position);
                        context.sendBroadcast(editIntent);
                        break;
                    case 2:
                        Intent deleteIntent = new Intent("ase.intent.delete.youtube.playlist");
                        deleteIntent.putExtra("this.Position", position);
                        context.sendBroadcast(deleteIntent);
                        break;
                    default:
                        break;

                }
                dialog.dismiss();
            }
        });
        builder.show();

    }


    private class PlaylistViewHolder implements ViewHolder {
        public ImageView optionView, thumbView;
        public TextView titleView, authorView, countView;


        @Override
        public void initViews(View v) {
            optionView = (ImageView) v.findViewById(R.id.imgOption);
            thumbView = (ImageView) v.findViewById(R.id.imgThumb);
            titleView = (TextView) v.findViewById(R.id.tvName);
            authorView = (TextView) v.findViewById(R.id.tvAuthor);
            countView = (TextView) v.findViewById(R.id.tvNumberVideo);
        }

        @Override
        public void bind(int position) {
            final MediaItem item = getPlaylists().get(position);
            imageLoader.displayImage(item.getUrl(), thumbView);
            // The title line shows the item's id and the author line shows its title.
            titleView.setText(item.getId());
            authorView.setText(item.getTitle());

            // The count text comes from the duration field, and anything above 1 reads as plural.
            // For example, 5 gives "5 videos", while 0 or 1 gives the singular "video".
            if (item.getDuration() > 1) {
                countView.setText(new StringBuilder().append(TimeUtils.formatNumber(item.getDuration())).append(" videos").toString());
            } else {
                countView.setText(new StringBuilder().append(TimeUtils.formatNumber(item.getDuration())).append(" video").toString());
            }
            // The listener is attached again on every bind, so a recycled row always opens the
            // menu for its current item and position.
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlaylistMenu(item, position);
                }
            });
        }
    }
}

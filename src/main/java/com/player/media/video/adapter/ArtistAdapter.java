/*
 * Supplies a list of ArtistEntry2 entries to BaseEntryAdapter through the overridden context,
 * layout id and holder factory, and binds each row's name and theme-coloured background. setItems
 * replaces the list and refreshes, and the holder reads that same list on every bind. Tapping a
 * row's menu icon calls showOptions, whose dialog passes the entry's id to the PlayerActions call
 * chosen by the tapped index.
 */
package com.player.media.video.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.ArtistEntry2;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

import java.util.ArrayList;

/**
 * Lists genres in a single-line row with a menu button; each menu action is applied to the
 * row's id with TYPE_GENRE.
 */
public class ArtistAdapter extends BaseEntryAdapter {

    /**
     * Used to build the settings, to answer getContext, and as the context that bind hands to
     * showOptions.
     */
    private Context context;

    /**
     * Stays null until setItems is called; getCount reports zero rows while it is null.
     */
    private ArrayList<ArtistEntry2> items;

    /**
     * The theme colour is read from here on each bind, so a changed colour appears once rows are
     * bound again.
     */
    private PlayerSettings settings;

    public ArtistAdapter(Context context) {
        this.context = context;
        settings = new PlayerSettings(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can be attached before any data arrives.
        return (getItems() == null) ? 0 : getItems().size();
    }

    public ArtistEntry2 getEntry(int position) {
        // No bounds check here, so position must be below getCount.
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.row_item_string;
    }

    @Override
    protected ViewHolder createHolder() {
        return new ArtistViewHolder();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ArrayList<ArtistEntry2> getItems() {
        return items;
    }

    public void setItems(ArrayList<ArtistEntry2> myItems) {
        // Keeps the caller's list object itself rather than a copy; later edits to it show only
        // after another notifyDataSetChanged.
        this.items = myItems;
        notifyDataSetChanged();
    }

    public void showOptions(final Context context, final ArtistEntry2 genre) {
        // The switch in the click listener maps indices 0 to 3 onto these labels in this order, so
        // reordering the labels changes which action runs.
        CharSequence[] items = {"Shuffle", "Play Next", "Add to Queue",
                "Add to Playlist"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(genre.getName());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        PlayerActions.shuffle(context, genre.getId(),
                                PlayerActions.TYPE_GENRE);
                        break;
                    case 1:
                        PlayerActions.playNext(context, genre.getId(),
                                PlayerActions.TYPE_GENRE);
                        break;
                    case 2:
                        PlayerActions.addToQueue(context, genre.getId(),
                                PlayerActions.TYPE_GENRE);
                        break;
                    case 3:
                        PlayerActions.addToPlaylist(context, genre.getId(),
                                PlayerActions.TYPE_GENRE);
                        break;

                    default:
                        // Any other index runs no action, but the dialog is still dismissed below.
                        break;
                }
                dialog.dismiss();
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton("Cancel",
                null);
        builder.show();
    }

    private class ArtistViewHolder implements BaseEntryAdapter.ViewHolder {

        ImageView thumbView;

        TextView nameView;

        ImageView backgroundView;

        ImageView menuView;

        @Override
        public void initViews(View view) {
            thumbView = (ImageView) view.findViewById(R.id.img_thumb);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            backgroundView = (ImageView) view
                    .findViewById(R.id.img_thumb_background);
            menuView = (ImageView) view.findViewById(R.id.img_menu);
        }

        @Override
        public void bind(int position) {
            // Reads the adapter's current list, so a row always reflects the latest setItems.
            final ArtistEntry2 genre = items.get(position);
            // Appending "" turns a null name into the text "null" instead of passing null to
            // setText.
            nameView.setText(genre.getName() + "");
            // Applied on every bind so recycled rows also pick up the current theme colour.
            backgroundView.setBackgroundColor(settings.getThemeColor());
            // A new listener on every bind, so a recycled row's menu opens for the genre shown
            // now, not the one first bound to it.
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions(context, genre);
                }
            });
        }
    }

}

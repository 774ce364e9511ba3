/*
 * Binds PlaylistEntry rows by name and theme colour, with a menu icon that opens showOptions for
 * that row's playlist. Queue actions go to PlayerActions with TYPE_PLAYLIST. Rename goes through
 * showRenameDialog, which rejects an empty name or one that playlistExists finds before
 * renamePlaylist updates the MediaStore row. Delete removes the row through the content resolver.
 * Neither write touches the adapter's list, which changes only through setItems.
 */
package com.player.media.video.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.MediaColumns;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.player.media.video.R;
import com.player.media.video.entities.PlaylistEntry;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

import java.util.ArrayList;

/**
 * Lists MediaStore playlists; the menu offers queue actions plus rename and delete, which write to
 * the content provider and broadcast ACTION_RELOAD_PLAYLISTS.
 */
public class PlaylistAdapter2 extends BaseEntryAdapter {

    /**
     * Used for the dialogs, the content resolver, toasts and broadcasts, and returned from
     * getContext.
     */
    private Context context;

    /**
     * Null until setItems runs; getCount treats null as empty.
     */
    private ArrayList<PlaylistEntry> items;

    /**
     * Provides the theme colour applied to each row's background on bind.
     */
    private PlayerSettings settings;

    public PlaylistAdapter2(Context context) {
        this.context = context;
        settings = new PlayerSettings(context);
    }

    @Override
    public int getCount() {
        return (getItems() == null) ? 0 : getItems().size();
    }

    public PlaylistEntry getEntry(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so it is not the MediaStore playlist id.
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
        return new PlaylistViewHolder();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ArrayList<PlaylistEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<PlaylistEntry> myItems) {
        // Stores the caller's list as is and redraws.
        this.items = myItems;
        notifyDataSetChanged();
    }

    public void showOptions(final Context context,
                            final PlaylistEntry playlist) {
        // Indices 0 to 4 match the switch cases below; 3 and 4 lead to rename and delete instead
        // of a queue action.
        CharSequence[] items = {"Shuffle", "Play Next", "Add to Queue",
                "Rename", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(playlist.getName());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        PlayerActions.shuffle(context, playlist.getId(),
                                PlayerActions.TYPE_PLAYLIST);
                        break;
                    case 1:
                        PlayerActions.playNext(context, playlist.getId(),
                                PlayerActions.TYPE_PLAYLIST);
                        break;
                    case 2:
                        PlayerActions.addToQueue(context, playlist.getId(),
                                PlayerActions.TYPE_PLAYLIST);
                        break;
                    case 3:
                        // The rename dialog is shown first; this menu dialog is then dismissed
                        // below.
                        showRenameDialog(playlist);
                        break;
                    case 4:
                        deletePlaylist(playlist);
                        break;
                    // Any other index runs nothing but still dismisses the dialog.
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

    private void deletePlaylist(PlaylistEntry playlist) {
        ContentResolver resolver = context.getContentResolver();
        // Appends the playlist id to the playlists URI, so id 12 addresses ".../12"; the delete
        // with no selection then targets only that row.
        Uri uri = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI, playlist.getId());
        resolver.delete(uri, null, null);
        // The count returned by delete is ignored, so this toast appears whatever was removed.
        Toast.makeText(context, playlist.getName() + " Deleted", Toast.LENGTH_SHORT)
                .show();
        // The Playlist tab reloads on this broadcast; this adapter's own items are left unchanged here.
        context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLISTS));
    }

    private void showRenameDialog(final PlaylistEntry playlist) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename playlist");
        // The input box is built in code and prefilled with the current name.
        final EditText editText = new EditText(context);
        editText.setTextColor(Color.BLACK);
        editText.setText(playlist.getName());
        // Puts the cursor after the last character, so "Road" places it at index 4.
        editText.setSelection(playlist.getName().length());
        builder.setView(editText);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        // Only a completely empty string is rejected; a name made of spaces passes
                        // this check.
                        if (input.equals("")) {
                            Toast.makeText(context,
                                    "Rename Fail. Name playlist is null!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The check covers every playlist, including this one, so submitting
                            // the unchanged name reports that it already exists.
                            if (playlistExists(input)) {
                                Toast.makeText(
                                        context,
                                        "Rename Fail. Playlist name is existed!",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // The toast below uses playlist.getName(), which is still the old
                                // name because the entry object is not updated.
                                renamePlaylist(context, input, playlist.getId());
                                Toast.makeText(
                                        context,
                                        "Rename " + playlist.getName() + " to "
                                                + input + " success",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        builder.setNegativeButton("Cancel",
                null);
        builder.show();
    }

    /**
     * Updates the NAME column of the row whose _ID matches playlistId; the id is passed as a
     * selection argument, not spliced into the where text. The returned row count is ignored.
     */
    public void renamePlaylist(Context context, String newName, long playlistId) {
        final Uri playlistUri = Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver res = context.getContentResolver();
        ContentValues values = new ContentValues();
        final String[] conditionArgs = new String[]{Long
                .toString(playlistId)};
        values.put(Playlists.NAME, newName);
        res.update(playlistUri, values, MediaColumns._ID + " =? ",
                conditionArgs);
        // Unlike deletePlaylist, this method is public and takes its own context, which it uses
        // for both the update and the broadcast.
        context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLISTS));
    }

    /**
     * Queries MediaStore afresh on each call instead of reading items, so it also sees playlists
     * not listed here. Matching is exact and case-sensitive: "Rock" and "rock" count as different.
     */
    public boolean playlistExists(String name) {
        ArrayList<PlaylistEntry> playlists = MediaQuery.getPlaylists(context);
        for (PlaylistEntry entry : playlists) {
            if (entry.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private class PlaylistViewHolder implements BaseEntryAdapter.ViewHolder {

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
            // Captured as final so the click listener below opens the menu for this row's
            // playlist.
            final PlaylistEntry playlist = items.get(position);
            nameView.setText(playlist.getName() + "");
            backgroundView.setBackgroundColor(settings.getThemeColor());
            // A new listener is set on every bind, so a recycled row's menu follows the playlist
            // it now shows.
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions(context, playlist);
                }
            });
        }
    }

}

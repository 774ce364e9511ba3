/*
 * Looks up the tracks of an album, artist, playlist or genre through MediaQuery, and edits
 * MediaStore audio playlists through dialogs. Adding runs addToPlaylist, which either calls
 * addTracks for a chosen playlist or opens showNameDialog for a new one; showNameDialog checks the
 * name, calls createPlaylist and then addTracks when tracks were passed. addTracks reads the
 * playlist's current members first, so it can skip tracks already there and append after the
 * highest play order. It then bulk-inserts the rows and broadcasts reload actions so the lists
 * re-query. The dialog methods need an activity context.
 */
package com.player.media.video.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.player.media.video.entities.MusicEntry;
import com.player.media.video.entities.PlaylistEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MainActivity's media helpers: the tracks of a category and MediaStore playlist editing
 * (create a playlist, add tracks to one).
 */
public class MediaUtils {

    private static final String TAG = "MediaUtils";

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private MediaUtils() {
    }

    /**
     * The tracks of a category.
     *
     * @param type one of PlayerActions.TYPE_ALBUM, TYPE_ARTIST, TYPE_PLAYLIST, TYPE_GENRE
     * @param id   the category's id as a decimal string
     * @return the tracks, empty for an unknown type or an id that is not a number
     */
    public static ArrayList<MusicEntry> getTracksByCategory(Context context, int type, String id) {
        long categoryId;
        try {
            // Trimming accepts input like " 12 ", which becomes 12. A null, blank or non-numeric
            // id ends in NumberFormatException and therefore an empty list.
            categoryId = Long.parseLong(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            return new ArrayList<MusicEntry>();
        }
        // Any type outside the four constants, including 0, falls to the default and returns an
        // empty list.
        switch (type) {
            case PlayerActions.TYPE_ALBUM:
                return MediaQuery.getAlbumTracks(context, categoryId);
            case PlayerActions.TYPE_ARTIST:
                return MediaQuery.getArtistTracks(context, categoryId);
            case PlayerActions.TYPE_PLAYLIST:
                return MediaQuery.getPlaylistTracks(context, categoryId);
            case PlayerActions.TYPE_GENRE:
                return MediaQuery.getGenreTracks(context, categoryId);
            default:
                return new ArrayList<MusicEntry>();
        }
    }

    /**
     * Lets the user pick an existing playlist, or create a new one, and adds the tracks to it.
     * context must be an activity (dialogs are shown).
     */
    public static void addToPlaylist(final Context context, final ArrayList<MusicEntry> tracks) {
        final ArrayList<PlaylistEntry> playlists = MediaQuery.getPlaylists(context);
        // The array is one longer than the playlist list. Slot 0 holds the create entry and
        // playlist i sits at i + 1, so with two playlists the items are [new, P0, P1].
        CharSequence[] items = new CharSequence[playlists.size() + 1];
        items[0] = "New playlist...";
        for (int i = 0; i < playlists.size(); i++) {
            items[i + 1] = playlists.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add to playlist");
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker is dismissed before the next dialog or the insert, so the two dialogs
                // never stack.
                dialog.dismiss();
                if (which == 0) {
                    showNameDialog(context, tracks);
                } else {
                    // This maps the row back with which - 1 into the playlists snapshot taken when
                    // the dialog was built. For example, tapping item 2 selects playlists.get(1).
                    PlaylistEntry playlist = playlists.get(which - 1);
                    addTracks(context, playlist.getId(), playlist.getName(), tracks);
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Asks for a name and creates an empty playlist. context must be an activity.
     */
    public static void showCreatePlaylistDialog(Context context) {
        showNameDialog(context, null);
    }

    /**
     * Name dialog for a new playlist; when tracks is not null they are added to it once created.
     */
    private static void showNameDialog(final Context context, final ArrayList<MusicEntry> tracks) {
        final EditText editText = new EditText(context);
        editText.setHint("Playlist name");
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Create playlist");
        builder.setView(editText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed first, so a name made only of spaces counts as empty and is
                // rejected below.
                String name = editText.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(context, "Create fail. Playlist name is empty!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // This re-queries MediaStore and compares names exactly and case-sensitively, so
                // "Rock" and "rock" can both exist.
                if (findPlaylist(context, name) != null) {
                    Toast.makeText(context, "Create fail. Playlist " + name + " already exists!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                long playlistId = createPlaylist(context, name);
                // createPlaylist returns -1 for both a failed insert and an unreadable row id.
                if (playlistId < 0) {
                    Toast.makeText(context, "Create fail!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, "Playlist " + name + " created", Toast.LENGTH_SHORT).show();
                // When there are tracks, addTracks sends the playlist reload broadcasts itself.
                // Otherwise only the playlist list needs to re-query.
                if (tracks != null) {
                    addTracks(context, playlistId, name, tracks);
                } else {
                    context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLISTS));
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Scans the playlists linearly and returns the first one whose name equals the given name, or
     * null when none matches.
     */
    private static PlaylistEntry findPlaylist(Context context, String name) {
        for (PlaylistEntry playlist : MediaQuery.getPlaylists(context)) {
            if (playlist.getName().equals(name)) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Inserts a playlist row and returns its id, or -1 on failure.
     */
    private static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        // The MediaStore date columns hold seconds, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        try {
            Uri uri = context.getContentResolver().insert(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // The returned row URI ends in the new id, for example .../playlists/57 gives 57.
                // A non-numeric segment throws NumberFormatException, which the catch turns into
                // -1.
                return Long.parseLong(uri.getLastPathSegment());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "could not create playlist " + name, e);
        }
        return -1;
    }

    /**
     * Appends the tracks the playlist does not hold yet (tracks without a media store id are
     * skipped), reports the count and broadcasts the playlist reloads.
     */
    private static void addTracks(Context context, long playlistId, String name,
                                  List<MusicEntry> tracks) {
        ContentResolver resolver = context.getContentResolver();
        // The members table of one playlist on the "external" volume; both the query and the
        // insert use it.
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Set<Long> present = new HashSet<Long>();
        // This ends one past the highest existing play order. Members with orders 0, 1 and 4 give
        // 5, and an empty playlist gives 0.
        int nextOrder = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(membersUri,
                    new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    present.add(cursor.getLong(0));
                    nextOrder = Math.max(nextOrder, cursor.getInt(1) + 1);
                }
            }
        } catch (RuntimeException e) {
            // A failed read is only logged. Adding then goes on with whatever ids and order were
            // collected before the failure.
            Log.w(TAG, "could not read playlist " + playlistId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (MusicEntry track : tracks) {
            // Ids of 0 or below have no MediaStore row and are skipped. Because accepted ids are
            // added to present, a track repeated within the input is inserted only once.
            if (track.getId() <= 0 || present.contains(track.getId())) {
                continue;
            }
            present.add(track.getId());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getId());
            // New rows take consecutive orders after the existing ones; with nextOrder 5, three
            // new tracks get orders 5, 6 and 7.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, nextOrder++);
            rows.add(values);
        }

        int added = 0;
        if (rows.size() > 0) {
            try {
                // bulkInsert returns the number of rows inserted, which feeds the toast. On an
                // exception, added stays 0.
                added = resolver.bulkInsert(membersUri, rows.toArray(new ContentValues[rows.size()]));
            } catch (RuntimeException e) {
                Log.e(TAG, "could not add to playlist " + playlistId, e);
            }
        }
        // The toast is shown even when nothing was added, for example "0 songs added to Mix";
        // exactly one row gives "1 song".
        Toast.makeText(context, added + (added == 1 ? " song" : " songs") + " added to " + name,
                Toast.LENGTH_SHORT).show();
        // Both the playlist list and any open playlist track list are told to re-query, whatever
        // the insert's outcome.
        context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLISTS));
        context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLIST_TRACKS));
    }
}

/*
 * Reads the device media store and builds the app's entry objects: music tracks (all, or by album,
 * artist, genre or playlist), albums, artists, genres, playlists, videos with thumbnails, and
 * album covers. Every list query goes through queryRows, which runs the query, turns each cursor
 * row into an entity through a RowReader, logs a failure and returns whatever rows were read, so
 * callers never get null. Track queries first pass through queryTracks, which places the caller's
 * id column in front of TRACK_COLUMNS so one row reader serves the media, genre and playlist
 * tables. The option dialogs build on showOptions: each choice either broadcasts an AppUtils
 * action carrying the track or hands off to a playlist, delete or remove helper. All members are
 * static with no mutable state, and the queries block the calling thread.
 */
package com.player.media.video.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.player.media.video.entities.Album;
import com.player.media.video.entities.ArtistEntry;
import com.player.media.video.entities.ArtistEntry2;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.entities.PlaylistEntry;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * MediaStore queries (tracks, albums, artists, genres, playlists, videos, album art) and the
 * per-track option dialogs. The queries block: call them from a background job.
 */
public class MediaQuery {

    /**
     * Log tag for warnings and errors from failed queries, unreadable file metadata, missing
     * thumbnails and playlist removals.
     */
    private static final String TAG = "MediaQuery";

    /**
     * Base URI for album covers; findAlbumArt appends an album id to it and opens the result as a
     * stream.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Columns every track query reads, in this order; queryTracks puts the id column before them,
     * so DATA ends up at cursor index 1 and DATE_ADDED at index 8, and the reader in queryTracks
     * depends on that layout.
     */
    private static final String[] TRACK_COLUMNS = {
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.DATE_ADDED
    };

    /**
     * Paired with the argument "0", this keeps only rows whose IS_MUSIC flag is nonzero; since
     * this placeholder comes last in every combined selection, "0" must be the last selection
     * argument.
     */
    private static final String IS_MUSIC_SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + " != ?";

    // Plain case-insensitive name orders (the stores' DEFAULT_SORT_ORDERs use the deprecated *_KEY
    // columns).
    private static final String TITLE_ORDER = MediaStore.Audio.AudioColumns.TITLE + " COLLATE NOCASE";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private MediaQuery() {
    }

    // ---------------------------------------------------------------- tracks

    /**
     * All music tracks (IS_MUSIC), sorted by title.
     */
    public static ArrayList<MusicEntry> getTracks(Context context) {
        // The single "0" argument fills the IS_MUSIC placeholder.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, IS_MUSIC_SELECTION, new String[]{"0"},
                TITLE_ORDER);
    }

    /**
     * The tracks of one album, in track-number order.
     */
    public static ArrayList<MusicEntry> getAlbumTracks(Context context, long albumId) {
        // Arguments follow placeholder order: the album id first, then "0" for IS_MUSIC; sorting
        // by TRACK and then title breaks ties, so two tracks both numbered 0 come out
        // alphabetically.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.ALBUM_ID + " = ? AND " + IS_MUSIC_SELECTION,
                new String[]{String.valueOf(albumId), "0"},
                MediaStore.Audio.AudioColumns.TRACK + ", " + TITLE_ORDER);
    }

    /**
     * The tracks of one artist, sorted by title.
     */
    public static ArrayList<MusicEntry> getArtistTracks(Context context, long artistId) {
        // Same pattern as getAlbumTracks, filtered on ARTIST_ID instead.
        return queryTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID + " = ? AND " + IS_MUSIC_SELECTION,
                new String[]{String.valueOf(artistId), "0"},
                TITLE_ORDER);
    }

    /**
     * The tracks of one genre, sorted by title.
     */
    public static ArrayList<MusicEntry> getGenreTracks(Context context, long genreId) {
        // Genre member rows hold the track in AUDIO_ID rather than _ID, so that column becomes the
        // entry id; no IS_MUSIC filter is applied, so every member row is returned.
        return queryTracks(context,
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null,
                TITLE_ORDER);
    }

    /**
     * The tracks of one playlist, in play order.
     */
    public static ArrayList<MusicEntry> getPlaylistTracks(Context context, long playlistId) {
        // Members come back in the members table's default order, which is the playlist's play
        // order, not by title.
        return queryTracks(context,
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
    }

    /**
     * The audio track stored at path. Never null: a file the media store does not know gives an
     * entry built from the file itself (metadata read from the file where possible).
     */
    public static MusicEntry getTrackByPath(Context context, String path) {
        // Exact match on the DATA column; no sort order is needed because only the first match is
        // used.
        ArrayList<MusicEntry> found = queryTracks(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path}, null);
        // If several rows share the path, the first row the provider returns wins.
        if (found.size() > 0) {
            return found.get(0);
        }

        // Fallback for a file the media store does not know: the id is never set, and the title
        // starts as the file name, e.g. "/music/song.mp3" gives "song.mp3".
        MusicEntry entry = new MusicEntry();
        entry.setAudio(true);
        entry.setPath(path);
        entry.setTitle(new File(path).getName());
        // Metadata is read from the file itself; any failure keeps the fallback values and is only
        // logged.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A missing or empty embedded title keeps the file name set above.
            if (title != null && title.length() > 0) {
                entry.setTitle(title);
            }
            // Artist, album and duration stay null when the file carries no such tag.
            entry.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            entry.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            entry.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Log.w(TAG, "no metadata for " + path, e);
        } finally {
            try {
                // The retriever holds native resources, so it is released in every case, including
                // after setDataSource fails.
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException on newer platforms; nothing to do
            }
        }
        // File.length() returns 0 for a missing file, so the size becomes "0" rather than an
        // error.
        entry.setSize(String.valueOf(new File(path).length()));
        return entry;
    }

    /**
     * Runs a track query. idColumn is the column holding the audio id (_ID for the media table,
     * AUDIO_ID for genre and playlist members).
     */
    private static ArrayList<MusicEntry> queryTracks(Context context, Uri uri, String idColumn,
                                                     String selection, String[] selectionArgs,
                                                     String sortOrder) {
        // Builds the projection as [idColumn, TRACK_COLUMNS...], one slot longer than
        // TRACK_COLUMNS.
        String[] projection = new String[TRACK_COLUMNS.length + 1];
        projection[0] = idColumn;
        System.arraycopy(TRACK_COLUMNS, 0, projection, 1, TRACK_COLUMNS.length);
        return queryRows(context, uri, projection, selection, selectionArgs, sortOrder,
                new RowReader<MusicEntry>() {
            // Reads by index against that projection: 0 is the id, 1 the path, 2 the title and so
            // on up to 8, the date added.
            public MusicEntry read(Cursor cursor) {
                MusicEntry entry = new MusicEntry();
                entry.setAudio(true);
                entry.setId(cursor.getLong(0));
                entry.setPath(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                entry.setArtist(cursor.getString(3));
                entry.setAlbum(cursor.getString(4));
                entry.setAlbumId(cursor.getLong(5));
                entry.setDuration(cursor.getString(6));
                entry.setSize(cursor.getString(7));
                // DATE_ADDED is in seconds; entries keep milliseconds.
                entry.setDate(String.valueOf(cursor.getLong(8) * 1000L));
                // An empty title falls back to the last path segment, as in getTrackByPath.
                if (entry.getTitle().length() == 0) {
                    entry.setTitle(new File(entry.getPath()).getName());
                }
                return entry;
            }
        });
    }

    /** Reads one row of a query's cursor; null leaves the row out. */
    private interface RowReader<T> {
        /**
         * Returning null drops the row, as getGenres does for empty genres; any other value is
         * appended in cursor order.
         */
        T read(Cursor cursor);
    }

    /** Runs a query and reads each row; an empty list when the query fails. */
    private static <T> ArrayList<T> queryRows(Context context, Uri uri, String[] projection,
                                              String selection, String[] selectionArgs,
                                              String sortOrder, RowReader<T> reader) {
        // Created per call and returned even when empty, so callers get an empty list, not null,
        // on failure.
        ArrayList<T> rows = new ArrayList<T>();
        Cursor cursor = null;
        try {
            // A null cursor ends the loop at once and gives an empty list.
            cursor = context.getContentResolver().query(uri, projection, selection,
                    selectionArgs, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                // The reader sees the cursor already positioned on the current row and must not
                // move it.
                T row = reader.read(cursor);
                if (row != null) {
                    rows.add(row);
                }
            }
        } catch (RuntimeException e) {
            // A failure in the middle of reading keeps the rows already added; only the rest are
            // lost.
            Log.e(TAG, "query failed: " + uri, e);
        } finally {
            // Closed in finally so the cursor is released on success and on failure.
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- groups

    /**
     * All albums, sorted by name.
     */
    public static ArrayList<Album> getAlbums(Context context) {
        // Albums carry only id and name; a null name becomes "" through nonNull.
        return queryRows(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM},
                null, null, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE",
                new RowReader<Album>() {
            public Album read(Cursor cursor) {
                return new Album(cursor.getLong(0), nonNull(cursor.getString(1)));
            }
        });
    }

    /**
     * All artists with their track counts, sorted by name.
     */
    public static ArrayList<ArtistEntry> getArtists(Context context) {
        // NUMBER_OF_TRACKS comes from the artists table itself, so no per-artist count query is
        // needed.
        return queryRows(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE",
                new RowReader<ArtistEntry>() {
            public ArtistEntry read(Cursor cursor) {
                return new ArtistEntry(cursor.getLong(0), nonNull(cursor.getString(1)),
                        cursor.getInt(2));
            }
        });
    }

    /**
     * All genres that have at least one track, sorted by name.
     */
    public static ArrayList<ArtistEntry2> getGenres(Context context) {
        // Captured for the member count each genre row needs inside the reader.
        final ContentResolver resolver = context.getContentResolver();
        return queryRows(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                null, null, MediaStore.Audio.Genres.NAME + " COLLATE NOCASE",
                new RowReader<ArtistEntry2>() {
            public ArtistEntry2 read(Cursor cursor) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                // Genres with a blank name or no member rows are dropped; this costs one extra
                // query per genre, so time grows with the number of genres.
                if (name == null || name.trim().length() == 0
                        || countRows(resolver, MediaStore.Audio.Genres.Members.getContentUri("external", id)) == 0) {
                    return null;
                }
                return new ArtistEntry2(id, name);
            }
        });
    }

    /**
     * All playlists, sorted by name.
     */
    public static ArrayList<PlaylistEntry> getPlaylists(Context context) {
        return queryRows(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE",
                new RowReader<PlaylistEntry>() {
            public PlaylistEntry read(Cursor cursor) {
                return new PlaylistEntry(cursor.getLong(0), nonNull(cursor.getString(1)));
            }
        });
    }

    /**
     * Counts the rows at uri while reading only _ID; a null cursor or a failed query counts as 0,
     * which makes getGenres drop that genre.
     */
    private static int countRows(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (RuntimeException e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ---------------------------------------------------------------- videos

    /**
     * All videos with size, resolution, date (epoch ms), duration and a small thumbnail, sorted by
     * title. Thumbnails are decoded here, so this is slow for large libraries.
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<MusicEntry> getVideos(Context context) {
        // Shared by every row's thumbnail lookup.
        final ContentResolver resolver = context.getContentResolver();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes thumbnails at half width and half height, a quarter of the
        // pixels.
        options.inSampleSize = 2;
        // Column order fixes the indexes the reader uses below: 0 is the id up to 9, the artist.
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.ARTIST
        };
        return queryRows(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.TITLE + " COLLATE NOCASE",
                new RowReader<MusicEntry>() {
            public MusicEntry read(Cursor cursor) {
                MusicEntry entry = new MusicEntry();
                entry.setAudio(false);
                long id = cursor.getLong(0);
                entry.setId(id);
                entry.setPath(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                if (entry.getTitle().length() == 0) {
                    entry.setTitle(new File(entry.getPath()).getName());
                }
                entry.setDuration(cursor.getString(3));
                entry.setSize(cursor.getString(4));
                String resolution = cursor.getString(5);
                int width = cursor.getInt(6);
                int height = cursor.getInt(7);
                // When RESOLUTION is empty but both WIDTH and HEIGHT are positive, it is built
                // from them, e.g. 1920 and 1080 give "1920x1080"; otherwise the stored value,
                // possibly null, is kept.
                if ((resolution == null || resolution.length() == 0) && width > 0 && height > 0) {
                    resolution = width + "x" + height;
                }
                entry.setResolution(resolution);
                // DATE_ADDED is in seconds; e.g. 1500000000 becomes "1500000000000" milliseconds,
                // matching the track entries.
                entry.setDate(String.valueOf(cursor.getLong(8) * 1000L));
                entry.setArtist(cursor.getString(9));
                // A failed thumbnail decode keeps the entry, only without a thumbnail.
                try {
                    entry.setThumbnail(MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                            MediaStore.Video.Thumbnails.MINI_KIND, options));
                } catch (RuntimeException e) {
                    Log.w(TAG, "no thumbnail for video " + id, e);
                }
                return entry;
            }
        });
    }

    // ---------------------------------------------------------------- album art

    /**
     * The album cover of the audio file at path (from the media store's album art), or null if
     * the file is not a known track or its album has no art. Blocking.
     */
    public static Bitmap findAlbumArt(Context context, String path) {
        // A null or empty path returns null before any query runs.
        if (path == null || path.length() == 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // -1 means no album found; it stays so when the path is not in the audio table or the
        // lookup throws.
        long albumId = -1;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID},
                    MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "album lookup failed for " + path, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (albumId < 0) {
            return null;
        }

        InputStream in = null;
        try {
            in = resolver.openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            // decodeStream returns null for data it cannot decode, so a bad cover also yields
            // null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // FileNotFoundException when the album has no art
            return null;
        } finally {
            // The stream is closed whether decoding succeeded or threw.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Options of a library track: Play, Play next, Add to queue, Add to playlist, Delete.
     */
    public static void showSongOptions(final Activity activity, final MusicEntry song) {
        // Library tracks end with Delete, which asks for confirmation before anything is removed.
        showOptions(activity, song, "Delete", new Runnable() {
            @Override
            public void run() {
                confirmDelete(activity, song);
            }
        });
    }

    /**
     * Options of a track inside a playlist: Play, Play next, Add to queue, Add to playlist,
     * Remove from playlist.
     */
    public static void showQueueSongOptions(final Activity activity, final MusicEntry song,
                                            final long playlistId) {
        // Inside a playlist the last item removes the track from that playlist only, leaving the
        // file on the device.
        showOptions(activity, song, "Remove from playlist", new Runnable() {
            @Override
            public void run() {
                removeFromPlaylist(activity, song, playlistId);
            }
        });
    }

    /** Play, Play next, Add to queue, Add to playlist, then the given last item. */
    private static void showOptions(final Activity activity, final MusicEntry song,
                                    String lastItem, final Runnable lastAction) {
        // Item positions match the switch cases below; index 4 runs lastAction, so the two public
        // dialogs differ only in that item and its action.
        CharSequence[] items = {"Play", "Play next", "Add to queue", "Add to playlist", lastItem};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(song.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        sendTrack(activity, AppUtils.ACTION_PLAY_TRACK, song);
                        break;
                    case 1:
                        sendTrack(activity, AppUtils.ACTION_PLAY_TRACK_NEXT, song);
                        break;
                    case 2:
                        sendTrack(activity, AppUtils.ACTION_ADD_TRACK, song);
                        break;
                    case 3:
                        addToPlaylist(activity, song);
                        break;
                    case 4:
                        lastAction.run();
                        break;
                    default:
                        break;
                }
                // Dismissed after any choice, including an index outside 0 to 4.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Broadcasts the action with the track under EXTRA_TRACK; MainActivity is the receiver for
     * these AppUtils commands.
     */
    private static void sendTrack(Context context, String action, MusicEntry song) {
        Intent intent = new Intent(action);
        intent.putExtra(AppUtils.EXTRA_TRACK, song);
        context.sendBroadcast(intent);
    }

    /**
     * Wraps the single track in a list because MediaUtils.addToPlaylist takes a list of tracks.
     */
    private static void addToPlaylist(Activity activity, MusicEntry song) {
        ArrayList<MusicEntry> tracks = new ArrayList<MusicEntry>();
        tracks.add(song);
        MediaUtils.addToPlaylist(activity, tracks);
    }

    private static void confirmDelete(final Activity activity, final MusicEntry song) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Delete");
        builder.setMessage("Delete \"" + song.getTitle() + "\" from this device?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs on the UI thread when Delete is pressed; the toast reports
                // PlayerActions.deleteEntry's result.
                boolean deleted = PlayerActions.deleteEntry(activity, song);
                Toast.makeText(activity,
                        deleted ? song.getTitle() + " deleted" : "Delete failed: " + song.getTitle(),
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private static void removeFromPlaylist(Context context, MusicEntry song, long playlistId) {
        // Stays 0 when the delete throws, which leads to the failure toast.
        int removed = 0;
        try {
            // Deletes every member row of this playlist whose AUDIO_ID is the track's id, so a
            // track listed twice is removed both times.
            removed = context.getContentResolver().delete(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                    new String[]{String.valueOf(song.getId())});
        } catch (RuntimeException e) {
            Log.w(TAG, "could not remove " + song.getId() + " from playlist " + playlistId, e);
        }
        Toast.makeText(context, removed > 0 ? song.getTitle() + " removed from playlist"
                : "Remove failed", Toast.LENGTH_SHORT).show();
        // Sent even when nothing was removed, so listeners reload the playlist's tracks in both
        // cases.
        context.sendBroadcast(new Intent(PlayerActions.ACTION_RELOAD_PLAYLIST_TRACKS));
    }

    /**
     * Turns a missing name into "" so list rows never receive null names.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}

package com.player.media.video.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.player.media.video.entities.MusicEntry;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Broadcast actions, keys and the small static helpers shared by the player screens: sending
 * play/queue commands to MainActivity, deleting media, formatting times and sizes, and loading
 * pictures.
 */
public class PlayerActions {

    private static final String TAG = "PlayerActions";
    private static final String PREFIX = "com.player.media.video.";

    // Commands to PlayerService (notification buttons, player screens).
    public static final String ACTION_PREVIOUS = PREFIX + "ACTION_PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "ACTION_NEXT";
    public static final String ACTION_TOGGLE_PLAY = PREFIX + "ACTION_TOGGLE_PLAY";
    public static final String ACTION_CLOSE = PREFIX + "ACTION_CLOSE";
    public static final String ACTION_STOP_AUDIO = PREFIX + "ACTION_STOP_AUDIO";
    public static final String ACTION_OPEN_VIDEO = PREFIX + "ACTION_OPEN_VIDEO";
    public static final String ACTION_PLAY_AUDIO = PREFIX + "ACTION_PLAY_AUDIO";
    /** Extra "audioDelete": path of the deleted audio file. */
    public static final String ACTION_DELETE_AUDIO = PREFIX + "ACTION_DELETE_AUDIO";

    // Sleep timer: one broadcast starts it (again, with the stored minutes), one cancels it.
    public static final String ACTION_SLEEP_TIMER = PREFIX + "ACTION_SLEEP_TIMER";
    public static final String ACTION_START_SLEEP_TIMER = ACTION_SLEEP_TIMER;
    public static final String ACTION_CANCEL_SLEEP_TIMER = PREFIX + "ACTION_CANCEL_SLEEP_TIMER";
    public static final String ACTION_SLEEP_TIMER_UPDATED = ACTION_SLEEP_TIMER;
    public static final String ACTION_SLEEP_TIMER_CANCELED = ACTION_CANCEL_SLEEP_TIMER;

    // Player state reports.
    public static final String ACTION_PROGRESS_TICK = PREFIX + "ACTION_PROGRESS_TICK";
    public static final String ACTION_PROGRESS_IDLE = PREFIX + "ACTION_PROGRESS_IDLE";
    public static final String ACTION_PLAY_STATE_CHANGED = PREFIX + "ACTION_PLAY_STATE_CHANGED";
    public static final String ACTION_PLAYER_STATE = PREFIX + "ACTION_PLAYER_STATE";
    public static final String ACTION_PLAYER = PREFIX + "ACTION_PLAYER";
    public static final String ACTION_META_CHANGED = PREFIX + "ACTION_META_CHANGED";
    public static final String ACTION_LOADING = PREFIX + "ACTION_LOADING";
    public static final String ACTION_LOADING_DONE = PREFIX + "ACTION_LOADING_DONE";
    /** Extra {@link #EXTRA_IS_VIDEO}. */
    public static final String ACTION_TRACK_CHANGED = PREFIX + "ACTION_TRACK_CHANGED";
    public static final String ACTION_VIDEO_SIZE_CHANGED = PREFIX + "ACTION_VIDEO_SIZE_CHANGED";
    public static final String ACTION_PLAYLIST_CHANGED = PREFIX + "ACTION_PLAYLIST_CHANGED";
    public static final String ACTION_THEME_COLOR_CHANGED = PREFIX + "ACTION_THEME_COLOR_CHANGED";

    // List redraw (REFRESH / DATA_CHANGED) and re-query (RELOAD / LIBRARY_CHANGED) requests.
    public static final String ACTION_DATA_CHANGED = PREFIX + "ACTION_DATA_CHANGED";
    public static final String ACTION_LIBRARY_CHANGED = PREFIX + "ACTION_LIBRARY_CHANGED";
    public static final String ACTION_REFRESH = PREFIX + "ACTION_REFRESH";
    public static final String ACTION_REFRESH_TRACKS = PREFIX + "ACTION_REFRESH_TRACKS";
    public static final String ACTION_RELOAD = PREFIX + "ACTION_RELOAD";
    public static final String ACTION_RELOAD_PLAYLISTS = PREFIX + "ACTION_RELOAD_PLAYLISTS";
    public static final String ACTION_RELOAD_PLAYLIST_TRACKS = PREFIX + "ACTION_RELOAD_PLAYLIST_TRACKS";

    public static final String EXTRA_IS_VIDEO = "isVideo";

    // List types of MediaListFragment; they are also the tab titles restored on back.
    public static final String KEY_ALBUM = "Album";
    public static final String KEY_ARTIST = "Artist";
    public static final String KEY_GENRE = "Genres";
    public static final String GENRES = KEY_GENRE;
    public static final String KEY_PLAYLIST = "Playlist";
    public static final String PLAYLISTS = KEY_PLAYLIST;

    // Category types sent with AppUtils.EXTRA_CATEGORY_TYPE (0 means none).
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_ARTIST = 2;
    public static final int TYPE_PLAYLIST = 3;
    public static final int TYPE_GENRE = 4;

    private PlayerActions() {
    }

    /**
     * Replaces the queue with the category's tracks, plays from the first and turns shuffle on.
     */
    public static void shuffle(Context context, long id, int type) {
        sendCategory(context, AppUtils.ACTION_PLAY_CATEGORY, id, type);
    }

    /**
     * Inserts the category's tracks after the current one.
     */
    public static void playNext(Context context, long id, int type) {
        sendCategory(context, AppUtils.ACTION_ADD_CATEGORY_NEXT, id, type);
    }

    /**
     * Appends the category's tracks to the queue.
     */
    public static void addToQueue(Context context, long id, int type) {
        sendCategory(context, AppUtils.ACTION_ADD_CATEGORY, id, type);
    }

    /**
     * Asks for a playlist and adds the category's tracks to it.
     */
    public static void addToPlaylist(Context context, long id, int type) {
        sendCategory(context, AppUtils.ACTION_ADD_CATEGORY_TO_PLAYLIST, id, type);
    }

    private static void sendCategory(Context context, String action, long id, int type) {
        Intent intent = new Intent(action);
        intent.putExtra(AppUtils.EXTRA_CATEGORY_TYPE, type);
        intent.putExtra(AppUtils.EXTRA_CATEGORY_NAME, String.valueOf(id));
        context.sendBroadcast(intent);
    }

    /**
     * Makes tracks the play queue and plays the entry at position (handled by MainActivity).
     */
    public static void playTracks(Context context, ArrayList<MusicEntry> tracks, int position) {
        Intent intent = new Intent(AppUtils.ACTION_PLAY_LIST);
        intent.putParcelableArrayListExtra(AppUtils.EXTRA_TRACK_LIST, tracks);
        intent.putExtra(AppUtils.EXTRA_POSITION, position);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the entry's file and its MediaStore row, then tells the player and the lists:
     * a video sends AppUtils.ACTION_VIDEO_REMOVED ("videoPath"), an audio track sends
     * ACTION_DELETE_AUDIO ("audioDelete") and the reload broadcasts.
     *
     * @return true if the file is gone afterwards
     */
    public static boolean deleteEntry(Context context, MusicEntry entry) {
        String path = entry.getPath();
        boolean gone = false;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "could not delete " + path);
            }
            gone = !file.exists();
        }

        Uri table = entry.isAudio() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        try {
            if (path != null && path.length() > 0) {
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } else if (entry.getId() > 0) {
                resolver.delete(ContentUris.withAppendedId(table, entry.getId()), null, null);
            }
        } catch (RuntimeException e) {
            // e.g. SecurityException for a row this app may not write
            Log.w(TAG, "could not delete the media row of " + path, e);
        }

        if (entry.isVideo()) {
            Intent intent = new Intent(AppUtils.ACTION_VIDEO_REMOVED);
            intent.putExtra("videoPath", path);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(ACTION_DELETE_AUDIO);
            intent.putExtra("audioDelete", path);
            context.sendBroadcast(intent);
            context.sendBroadcast(new Intent(ACTION_LIBRARY_CHANGED));
            context.sendBroadcast(new Intent(ACTION_RELOAD));
            context.sendBroadcast(new Intent(ACTION_RELOAD_PLAYLIST_TRACKS));
        }
        return gone;
    }

    /**
     * A playback position as "mm:ss", or "h:mm:ss" from one hour on. Negative values count as 0.
     */
    public static String formatTime(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A duration or time offset as "m:ss", or "h:mm:ss" from one hour on. A negative value gets a
     * leading "-" (a positive one gets no sign; the seek overlay adds "+" itself).
     */
    public static String formatDuration(long millis) {
        String sign = millis < 0 ? "-" : "";
        long totalSeconds = Math.abs(millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
    }

    /**
     * A byte count as "512 B", "1.5 KB", "700.2 MB" or "1.4 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024d;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * An epoch time in milliseconds as a medium date in the device locale; "" when unknown (<= 0).
     */
    public static String formatDate(long millis) {
        if (millis <= 0) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    /**
     * The last path segment of a file path or URI (the file name), or the whole string if it has
     * none.
     */
    public static String getTitleFromUri(String uri) {
        if (uri == null) {
            return "";
        }
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return uri;
        }
        return name;
    }

    /**
     * The picture embedded in a media file (e.g. ID3 cover art), or null if it has none or cannot
     * be read. Blocking: call it off the UI thread.
     */
    public static Bitmap loadArtwork(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no artwork for " + path, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException on newer platforms; nothing to do
            }
        }
        return null;
    }

    /**
     * Downloads an image with an HTTP GET and decodes it, or returns null on any failure.
     * Blocking: call it off the UI thread.
     */
    public static Bitmap loadBitmap(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "could not load " + url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

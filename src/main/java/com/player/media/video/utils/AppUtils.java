package com.player.media.video.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * MainActivity's broadcast actions, extras and tab titles, plus small helpers.
 * Actions that name the same broadcast as a {@link PlayerActions} constant are that constant.
 */
public class AppUtils {

    private static final String PREFIX = "com.player.media.video.";

    // Commands MainActivity answers.
    /** Extras {@link #EXTRA_TRACK_LIST}, {@link #EXTRA_POSITION}. */
    public static final String ACTION_PLAY_LIST = PREFIX + "ACTION_PLAY_LIST";
    /** Extra {@link #EXTRA_TRACK}. */
    public static final String ACTION_PLAY_TRACK = PREFIX + "ACTION_PLAY_TRACK";
    /** Extra {@link #EXTRA_TRACK}. */
    public static final String ACTION_PLAY_TRACK_NEXT = PREFIX + "ACTION_PLAY_TRACK_NEXT";
    /** Extra {@link #EXTRA_TRACK}. */
    public static final String ACTION_ADD_TRACK = PREFIX + "ACTION_ADD_TRACK";
    /** Extras {@link #EXTRA_CATEGORY_TYPE}, {@link #EXTRA_CATEGORY_NAME}; likewise below. */
    public static final String ACTION_PLAY_CATEGORY = PREFIX + "ACTION_PLAY_CATEGORY";
    public static final String ACTION_ADD_CATEGORY = PREFIX + "ACTION_ADD_CATEGORY";
    public static final String ACTION_ADD_CATEGORY_NEXT = PREFIX + "ACTION_ADD_CATEGORY_NEXT";
    public static final String ACTION_ADD_CATEGORY_TO_PLAYLIST = PREFIX + "ACTION_ADD_CATEGORY_TO_PLAYLIST";
    /** Extra "audioId" (long). */
    public static final String ACTION_PLAY_AUDIO_ID = PlayerActions.ACTION_PLAY_AUDIO;
    /** Extra "videoPath". */
    public static final String ACTION_VIDEO_REMOVED = PREFIX + "ACTION_VIDEO_REMOVED";
    public static final String ACTION_CHANGE_COLOR = PREFIX + "ACTION_CHANGE_COLOR";
    public static final String ACTION_HIDE_PANEL = PREFIX + "ACTION_HIDE_PANEL";
    public static final String ACTION_HIDE_SMALL_PLAYER = PREFIX + "ACTION_HIDE_SMALL_PLAYER";
    public static final String ACTION_EXIT = PREFIX + "ACTION_EXIT";
    public static final String ACTION_ATTACH_SURFACE = PREFIX + "ACTION_ATTACH_SURFACE";
    public static final String ACTION_REATTACH_SURFACE = PREFIX + "ACTION_REATTACH_SURFACE";

    // The same broadcasts as PlayerActions'.
    /** Extra PlayerActions.EXTRA_IS_VIDEO. */
    public static final String ACTION_TRACK_CHANGED = PlayerActions.ACTION_TRACK_CHANGED;
    public static final String ACTION_PLAYLIST_CHANGED = PlayerActions.ACTION_PLAYLIST_CHANGED;
    public static final String ACTION_PLAY_STATE_CHANGED = PlayerActions.ACTION_PLAY_STATE_CHANGED;
    public static final String ACTION_PREVIOUS = PlayerActions.ACTION_PREVIOUS;
    public static final String ACTION_NEXT = PlayerActions.ACTION_NEXT;

    public static final String EXTRA_TRACK_LIST = "trackList";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_TRACK = "track";
    /** One of PlayerActions.TYPE_* (int). */
    public static final String EXTRA_CATEGORY_TYPE = "categoryType";
    /** The category's id as a String. */
    public static final String EXTRA_CATEGORY_NAME = "categoryName";

    // Tab titles, in page order (see MainPagerAdapter).
    public static final String TITLE_ALBUMS = PlayerActions.KEY_ALBUM;
    public static final String TITLE_TRACKS = "Track";
    public static final String TITLE_ARTISTS = PlayerActions.KEY_ARTIST;
    public static final String TITLE_GENRES = PlayerActions.GENRES;
    public static final String TITLE_PLAYLISTS = PlayerActions.PLAYLISTS;
    public static final String TITLE_VIDEOS = "Video";
    public static final String TITLE_FOLDERS = "Folder";

    private AppUtils() {
    }

    /**
     * A playback position in milliseconds as "mm:ss" (or "h:mm:ss").
     */
    public static String formatTime(int millis) {
        return PlayerActions.formatTime(millis);
    }

    /**
     * Opens the share chooser with the app's Play Store link.
     */
    public static void shareApp(Activity activity) {
        String appLink = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Send to"));
    }
}

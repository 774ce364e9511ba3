package com.player.media.video.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player's settings, kept in the default SharedPreferences so that the service, the
 * activities and the adapters all read the same values.
 */
public class PlayerSettings {

    public static final int DEFAULT_THEME_COLOR = 0xFF3F51B5;
    public static final int DEFAULT_TEXT_COLOR = 0xFF212121;
    public static final int DEFAULT_SLEEP_MINUTES = 30;

    protected static final String KEY_THEME_COLOR = "theme_color";
    protected static final String KEY_TEXT_COLOR = "text_color";
    protected static final String KEY_SHUFFLE = "shuffle";
    protected static final String KEY_REPEAT_MODE = "repeat_mode";
    protected static final String KEY_PLAYING_SONG_ID = "playing_song_id";
    protected static final String KEY_SLEEP_TIMER_ENABLED = "sleep_timer_enabled";
    protected static final String KEY_SLEEP_TIMER_MINUTES = "sleep_timer_minutes";
    protected static final String KEY_AUTO_NEXT = "auto_next";
    protected static final String KEY_PLAYLIST_MODE = "playlist_mode";

    protected final SharedPreferences prefs;

    public PlayerSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The theme (primary) color, used for the action bar, row backgrounds and the playing row.
     */
    public int getThemeColor() {
        return prefs.getInt(KEY_THEME_COLOR, DEFAULT_THEME_COLOR);
    }

    public void setThemeColor(int color) {
        prefs.edit().putInt(KEY_THEME_COLOR, color).apply();
    }

    /**
     * Text color of the rows that are not playing.
     */
    public int getTextColor() {
        return prefs.getInt(KEY_TEXT_COLOR, DEFAULT_TEXT_COLOR);
    }

    public boolean isShuffle() {
        return prefs.getBoolean(KEY_SHUFFLE, false);
    }

    public void setShuffle(boolean shuffle) {
        prefs.edit().putBoolean(KEY_SHUFFLE, shuffle).apply();
    }

    /**
     * 0 = off, 1 = repeat the current entry, 2 = repeat all.
     */
    public int getRepeatMode() {
        return prefs.getInt(KEY_REPEAT_MODE, 0);
    }

    public void setRepeatMode(int mode) {
        prefs.edit().putInt(KEY_REPEAT_MODE, mode).apply();
    }

    /**
     * Id of the entry the service is playing, or -1 when nothing plays.
     */
    public long getPlayingSongId() {
        return prefs.getLong(KEY_PLAYING_SONG_ID, -1L);
    }

    public void setPlayingSongId(long id) {
        prefs.edit().putLong(KEY_PLAYING_SONG_ID, id).apply();
    }

    public boolean isSleepTimerEnabled() {
        return prefs.getBoolean(KEY_SLEEP_TIMER_ENABLED, false);
    }

    public void setSleepTimerEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SLEEP_TIMER_ENABLED, enabled).apply();
    }

    public int getSleepTimerMinutes() {
        return prefs.getInt(KEY_SLEEP_TIMER_MINUTES, DEFAULT_SLEEP_MINUTES);
    }

    public void setSleepTimerMinutes(int minutes) {
        prefs.edit().putInt(KEY_SLEEP_TIMER_MINUTES, minutes).apply();
    }

    /**
     * Whether a playback error skips to the next entry (true) instead of closing the player.
     */
    public boolean isAutoNext() {
        return prefs.getBoolean(KEY_AUTO_NEXT, true);
    }

    /**
     * Whether the video player plays a list (true) or a single video opened from outside.
     */
    public boolean isPlaylistMode() {
        return prefs.getBoolean(KEY_PLAYLIST_MODE, true);
    }

    public void setPlaylistMode(boolean playlistMode) {
        prefs.edit().putBoolean(KEY_PLAYLIST_MODE, playlistMode).apply();
    }
}

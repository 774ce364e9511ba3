package com.player.media.video.utils;

import android.content.Context;

/**
 * MainActivity's view of the settings: the same store and keys as {@link PlayerSettings} (shuffle,
 * repeat, theme color, playing id), plus the values only the main screen uses.
 */
public class AppPreferences extends PlayerSettings {

    /**
     * Google's published test interstitial unit, used until a real unit id is stored.
     */
    public static final String DEFAULT_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private static final String KEY_SAVED_POSITION = "saved_position";
    private static final String KEY_AD_NETWORK = "ad_network";
    private static final String KEY_INTERSTITIAL_AD_UNIT_ID = "interstitial_ad_unit_id";
    private static final String KEY_VERSION_CODE = "version_code";

    public AppPreferences(Context context) {
        super(context);
    }

    public void setSavedPosition(long position) {
        prefs.edit().putLong(KEY_SAVED_POSITION, position).apply();
    }

    /**
     * 0 = StartApp, 1 = AdMob.
     */
    public int getAdNetwork() {
        return prefs.getInt(KEY_AD_NETWORK, 0);
    }

    public String getInterstitialAdUnitId() {
        return prefs.getString(KEY_INTERSTITIAL_AD_UNIT_ID, DEFAULT_INTERSTITIAL_AD_UNIT_ID);
    }

    /**
     * Version code of the last announced new app, 0 when none.
     */
    public int getVersionCode() {
        return prefs.getInt(KEY_VERSION_CODE, 0);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }
}

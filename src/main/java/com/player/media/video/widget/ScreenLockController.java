package com.player.media.video.widget;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Pins an activity to the orientation it is shown in while the player controls are locked, and
 * gives back the orientation request it had before on unlock.
 */
public class ScreenLockController {

    private Activity activity;
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean locked = false;

    /**
     * Keeps the activity in its current orientation. Locking again while locked does nothing, so
     * the orientation saved first is the one unlock restores.
     */
    public void lock(Activity activity) {
        if (locked || activity == null) {
            return;
        }
        this.activity = activity;
        previousOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(currentOrientation(activity));
        locked = true;
    }

    /**
     * Restores the orientation request saved by lock; does nothing when not locked.
     */
    public void unlock() {
        if (!locked) {
            return;
        }
        if (activity != null) {
            activity.setRequestedOrientation(previousOrientation);
        }
        activity = null;
        locked = false;
    }

    /**
     * The screen orientation constant matching how the activity is shown now, including the
     * reverse orientations.
     */
    @SuppressWarnings("deprecation")
    private static int currentOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // a device whose natural orientation is landscape reports 0/90 for it, and a portrait
            // phone turned left reports 90
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    }
}

package com.player.media.video.utils;

import android.app.Activity;

import com.weldania.music.utils.BackgroundTask;

/**
 * A one-shot background job bound to an activity, under the hook names the player's fragments use:
 * {@link #runInBackground()} runs on a worker thread, then {@link #onFinished()} runs on the UI
 * thread, unless the job was cancelled or the activity is finishing by then (see BackgroundTask).
 */
public abstract class BackgroundLoader extends BackgroundTask {

    public BackgroundLoader(Activity activity) {
        super(activity);
    }

    @Override
    protected final void doInBackground() {
        runInBackground();
    }

    @Override
    protected final void onMainThread() {
        onFinished();
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void runInBackground();

    /**
     * Runs on the UI thread after {@link #runInBackground()}; subclasses call super.
     */
    protected void onFinished() {
        // Nothing to do here; kept so subclasses can chain to it.
    }
}

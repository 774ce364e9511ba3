package com.player.media.video.utils;

import android.app.Activity;
import android.util.Log;

/**
 * A one-shot background job bound to an activity: {@link #runInBackground()} runs on a worker
 * thread, then {@link #onFinished()} runs on the UI thread, unless the job was cancelled or the
 * activity is finishing by then.
 */
public abstract class BackgroundLoader {

    private static final String TAG = "BackgroundLoader";

    // Private, so it does not shadow the "activity" fields of the fragments whose anonymous
    // subclasses use it.
    private final Activity owner;
    private volatile boolean cancelled = false;
    private boolean started = false;

    public BackgroundLoader(Activity activity) {
        this.owner = activity;
    }

    /**
     * Starts the job on a new worker thread. A loader runs once: later calls do nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runInBackground();
                } catch (RuntimeException e) {
                    // A failed load still reaches onFinished, so the screen leaves its loading
                    // state with whatever the job gathered.
                    Log.e(TAG, "background job failed", e);
                }
                if (cancelled || owner == null) {
                    return;
                }
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && !owner.isFinishing()) {
                            onFinished();
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Drops the UI callback. The worker is not interrupted, but its result is ignored.
     */
    public void cancel() {
        cancelled = true;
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

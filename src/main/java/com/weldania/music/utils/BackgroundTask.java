package com.weldania.music.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A one-shot job: {@link #doInBackground()} runs on a worker thread, then the UI-thread hooks
 * {@link #onMainThread()} and {@link #onPostExecute()} run, in that order, unless the task was
 * cancelled or its activity is finishing by then. Subclasses override the hook they need (the
 * fragments and helpers use onMainThread, the lyric tasks onPostExecute) and call super.
 *
 * A task may be built and started from any thread (YouTubeDataHelper starts one from inside
 * another's doInBackground, CommentFragment from a plain Thread): the hooks are always posted to
 * the main looper.
 */
public abstract class BackgroundTask {

	private static final String TAG = "BackgroundTask";
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	// Private, so it does not shadow the "activity" fields of the fragments and helpers whose
	// anonymous subclasses use it.
	private final Activity owner;
	private volatile boolean cancelled = false;
	private boolean started = false;

	public BackgroundTask(Activity activity) {
		this.owner = activity;
	}

	/**
	 * Starts the job on a new worker thread. A task runs once: later calls do nothing.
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
					doInBackground();
				} catch (RuntimeException e) {
					// A failed job still reaches the UI hooks, so the screen leaves its loading
					// state with whatever the job gathered.
					Log.e(TAG, "background job failed", e);
				}
				if (cancelled) {
					return;
				}
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled || (owner != null && owner.isFinishing())) {
							return;
						}
						onMainThread();
						onPostExecute();
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * Drops the pending UI hooks. The worker is not interrupted, but its result is ignored.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Runs on the worker thread.
	 */
	protected abstract void doInBackground();

	/**
	 * Runs on the UI thread after {@link #doInBackground()}; subclasses call super.
	 */
	protected void onMainThread() {
	}

	/**
	 * Runs on the UI thread right after {@link #onMainThread()}; subclasses call super.
	 */
	protected void onPostExecute() {
	}
}

package com.weldania.music.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.weldania.music.VideoEntry;
import com.weldania.music.database.VideoRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the video that IMusicMusicPlayer streams (when the cache preference, AppPreferences
 * getDownUp, is 1) into &lt;external storage&gt;/WonTubeVideo/&lt;video id&gt;.mp4, the file
 * MusicHelper.checkLocalVideo and the player look for. One download at a time: a new
 * startCaching, or setRunning(false), stops the one in progress and deletes its partial file.
 *
 * Broadcasts: "ase.intent.message.show" {show, name} when a download starts and ends;
 * "ase.intent.seekbar.update" {percen} with the progress; at the end "ase.intent.video.successed"
 * with the file path ("linkSave", read by the player) and the entry ("videoObject", read by
 * IOActivity and the lists). The videos table records the copy (isSave = 1, linkSDc = path).
 */
public class VideoCacher {

	private static final String TAG = "VideoCacher";
	private static final String FOLDER = "/WonTubeVideo/";

	private static VideoCacher instance;

	private final Context context;
	/** Bumped by every start and stop; a download runs only while its number is current. */
	private int generation = 0;
	private boolean running = false;

	private VideoCacher(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized VideoCacher getInstance(Context context) {
		if (instance == null) {
			instance = new VideoCacher(context);
		}
		return instance;
	}

	/**
	 * false stops the download in progress (its partial file is deleted); true only allows the
	 * next startCaching to run.
	 */
	public synchronized void setRunning(boolean running) {
		if (!running) {
			generation++;
		}
		this.running = running;
	}

	/**
	 * Downloads the entry's stream (the HD one when known, else the SD one) unless the file is
	 * already there. Returns at once; the download runs on its own thread.
	 */
	public void startCaching(final VideoEntry entry) {
		if (entry == null || TextUtils.isEmpty(entry.getVideoId())) {
			return;
		}
		final String url = !TextUtils.isEmpty(entry.getHighQualityUrl())
				? entry.getHighQualityUrl() : entry.getLowQualityUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final File target = new File(Environment.getExternalStorageDirectory().getPath() + FOLDER,
				entry.getVideoId() + ".mp4");
		if (target.exists()) {
			return;
		}
		final int job;
		synchronized (this) {
			generation++;
			running = true;
			job = generation;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(job, url, target, entry);
			}
		}, TAG).start();
	}

	private synchronized boolean isCurrent(int job) {
		return running && job == generation;
	}

	private void download(int job, String url, File target, VideoEntry entry) {
		File partial = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		boolean done = false;
		try {
			File folder = target.getParentFile();
			if (folder != null && !folder.exists() && !folder.mkdirs()) {
				Log.w(TAG, "cannot create " + folder);
				return;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, "HTTP " + status + " for " + entry.getVideoId());
				return;
			}
			long total = connection.getContentLength();
			showMessage("Caching", entry.getTitle());

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16 * 1024];
				long written = 0;
				int lastPercent = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					if (!isCurrent(job)) {
						return;
					}
					out.write(buffer, 0, len);
					written += len;
					if (total > 0) {
						int percent = (int) (written * 100 / total);
						if (percent > lastPercent) {
							lastPercent = percent;
							Intent progress = new Intent("ase.intent.seekbar.update");
							progress.putExtra("percen", percent);
							context.sendBroadcast(progress);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!isCurrent(job) || (total > 0 && partial.length() != total) || !partial.renameTo(target)) {
				return;
			}
			done = true;
		} catch (Exception e) {
			Log.w(TAG, "caching " + entry.getVideoId() + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (!done) {
				partial.delete();
			}
		}
		if (!done) {
			return;
		}

		entry.setLocalPath(target.getPath());
		entry.setDownloadState(1);
		VideoRepository videos = new VideoRepository(context);
		videos.saveVideo(entry);
		videos.updateLinkAndSave(entry);

		showMessage("Cached", entry.getTitle());
		Intent finished = new Intent("ase.intent.video.successed");
		finished.putExtra("linkSave", target.getPath());
		finished.putExtra("videoObject", entry);
		context.sendBroadcast(finished);
	}

	private void showMessage(String show, String name) {
		Intent message = new Intent("ase.intent.message.show");
		message.putExtra("show", show);
		message.putExtra("name", name);
		context.sendBroadcast(message);
	}
}

/*
 * Builds a custom-layout notification for the playing VideoEntry and posts it through the player
 * service with startForeground, falling back to a plain notify when that throws.
 * showPlaybackNotification posts at once with whatever thumbnail is held. When the entry brings a
 * new thumbnail URL, it downloads the image on a worker thread and reposts on the main looper.
 * thumbnailUrl and thumbnail carry the image between these posts, and cancelPlaybackNotification
 * clears them so the next show fetches again.
 */
package com.weldania.music.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.player.media.video.R;
import com.weldania.music.IOActivity;
import com.weldania.music.VideoEntry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The ongoing notification of IMusicMusicPlayer while it plays in the background: title, channel,
 * thumbnail and the buttons previous, play/pause, next and close. The buttons send the broadcasts
 * the player (and IOActivity, for close) listen to: "ase.intent.play.back",
 * "ase.intent.send.pause.play", "ase.intent.play.next" and "ase.intent.send.pause.close".
 * Tapping the notification brings IOActivity back.
 *
 * While the notification shows the player is kept in the foreground, so the system does not stop
 * the playback.
 */
public class PlaybackNotifier {

	private static final String TAG = "PlaybackNotifier";
	/**
	 * Every post and the cancel use this one id, so each post replaces the shown notification and
	 * cancel removes it whichever way it was posted.
	 */
	private static final int NOTIFICATION_ID = 0x5745;
	private static final String CHANNEL_ID = "weldania_playback";

	private final IMusicMusicPlayer service;
	private final NotificationManager notificationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// Thumbnail of the last video shown, fetched once per video.
	private String thumbnailUrl = "";
	private Bitmap thumbnail;

	public PlaybackNotifier(IMusicMusicPlayer service) {
		this.service = service;
		this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O, where a builder needs one; IMPORTANCE_LOW shows the
		// notification without a sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback",
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Shows (or updates) the notification for entry; playing selects the pause or the play icon.
	 */
	public void showPlaybackNotification(final VideoEntry entry, final boolean playing) {
		if (entry == null || notificationManager == null) {
			return;
		}
		post(entry, playing);
		final String url = entry.getThumbnailUrl();
		// An empty URL, or the same URL as last time, starts no download and keeps the held
		// bitmap.
		if (!TextUtils.isEmpty(url) && !url.equals(thumbnailUrl)) {
			thumbnailUrl = url;
			// Cleared so that any post made before the download ends shows the app icon, not an
			// image of another video.
			thumbnail = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(url);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Redrawn only if the notification still shows this video.
							if (bitmap != null && url.equals(thumbnailUrl)) {
								thumbnail = bitmap;
								post(entry, playing);
							}
						}
					});
				}
			}, TAG).start();
		}
	}

	/**
	 * Removes the notification and lets the player leave the foreground.
	 */
	public void cancelPlaybackNotification() {
		try {
			// The exception is only logged, so the notification is still cancelled and the
			// thumbnail state still reset.
			service.stopForeground(true);
		} catch (RuntimeException e) {
			Log.w(TAG, "stopForeground: " + e);
		}
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		// With the URL reset, showing the same video again downloads its thumbnail again.
		thumbnailUrl = "";
		thumbnail = null;
	}

	private void post(VideoEntry entry, boolean playing) {
		Notification notification = build(entry, playing);
		try {
			service.startForeground(NOTIFICATION_ID, notification);
		} catch (RuntimeException e) {
			// Not allowed to go foreground (e.g. no permission): show it as a plain notification.
			Log.w(TAG, "startForeground: " + e);
			// notificationManager cannot be null here, because showPlaybackNotification returns
			// before posting when it is.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	@SuppressWarnings("deprecation")
	private Notification build(VideoEntry entry, boolean playing) {
		Intent open = new Intent(service, IOActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings back an existing IOActivity and removes activities
		// above it, rather than stacking a new one.
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 100, open, flags());

		PendingIntent previous = action(1, "ase.intent.play.back");
		PendingIntent toggle = action(2, "ase.intent.send.pause.play");
		PendingIntent next = action(3, "ase.intent.play.next");
		PendingIntent close = action(4, "ase.intent.send.pause.close");

		int toggleIcon = playing ? R.drawable.ic_pause_white : R.drawable.ic_play_white;

		// The collapsed layout has no previous button; only the expanded one below wires
		// btnPrevious.
		RemoteViews small = new RemoteViews(service.getPackageName(), R.layout.notification);
		fill(small, entry, toggleIcon);
		small.setOnClickPendingIntent(R.id.btnPlay, toggle);
		small.setOnClickPendingIntent(R.id.btnNext, next);
		small.setOnClickPendingIntent(R.id.btnClose, close);

		RemoteViews big = new RemoteViews(service.getPackageName(), R.layout.notification_expand);
		fill(big, entry, toggleIcon);
		big.setOnClickPendingIntent(R.id.btnPrevious, previous);
		big.setOnClickPendingIntent(R.id.btnPlay, toggle);
		big.setOnClickPendingIntent(R.id.btnNext, next);
		big.setOnClickPendingIntent(R.id.btnClose, close);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(service, CHANNEL_ID)
				: new Notification.Builder(service);
		builder.setSmallIcon(R.drawable.icon_48)
				.setTicker(entry.getTitle())
				.setContentTitle(entry.getTitle())
				.setContentText(entry.getAuthor())
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setAutoCancel(false)
				.setContent(small);
		// setCustomBigContentView exists from API 24; older releases get the expanded view through
		// the bigContentView field after build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setCustomBigContentView(big);
		}
		Notification notification = builder.build();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			notification.bigContentView = big;
		}
		// FLAG_NO_CLEAR keeps "clear all" from removing the notification while the player runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		return notification;
	}

	private void fill(RemoteViews views, VideoEntry entry, int toggleIcon) {
		// Before a download finishes, or after it fails, both layouts show the app icon.
		if (thumbnail != null) {
			views.setImageViewBitmap(R.id.imageView1, thumbnail);
		} else {
			views.setImageViewResource(R.id.imageView1, R.drawable.icon_48);
		}
		views.setTextViewText(R.id.tvTitle, entry.getTitle());
		views.setTextViewText(R.id.tvArtist, entry.getAuthor());
		views.setImageViewResource(R.id.icon_play_pause, toggleIcon);
	}

	private PendingIntent action(int requestCode, String action) {
		Intent intent = new Intent(action);
		// Addressed to this app, so the player's not-exported receiver gets it.
		intent.setPackage(service.getPackageName());
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
		// intent instead of adding another.
		return PendingIntent.getBroadcast(service, requestCode, intent, flags());
	}

	private static int flags() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23, and newer Android releases reject PendingIntents that
		// state neither mutability.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each side: a 480x360 image decodes to 240x180, a
				// quarter of the pixels.
				options.inSampleSize = 2;
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any exception, including a bad address or a timeout, gives null; decodeStream also
			// returns null for data it cannot decode.
			Log.w(TAG, "thumbnail " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

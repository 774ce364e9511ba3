/*
 * Posts and removes the one ongoing playback notification for the current entry. show() loads
 * artwork on a new thread and falls back to the launcher icon. Under the instance lock it then
 * builds custom RemoteViews layouts on Jelly Bean and later, or a builder layout with action
 * buttons on older releases. cancel() holds the same lock and clears the showing flag, so a show
 * whose artwork arrives after a cancel posts nothing. Every post and cancel uses the same
 * notification id, so each post replaces the one before.
 */
package com.player.media.video.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.player.media.video.MainActivity;
import com.player.media.video.R;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.MusicEntry;

@SuppressLint("NewApi")
public class MediaNotification {

	/**
	 * Used for the notification service, for resources and as the sender of every pending intent
	 * built here.
	 */
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Never changes, so each notify() replaces the earlier notification instead of adding a second
	 * one, and cancel() removes it.
	 */
	private static int notificationId = 1;

	/**
	 * Static, so one flag is shared by all instances. show() sets it before its thread starts and
	 * cancel() clears it; the thread reads it under the lock to decide whether its post still goes
	 * out.
	 */
	public static boolean showing = false;

	public MediaNotification(Context context) {
		super();
		this.context = context;
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Returns at once, because the artwork decode and the post run on a new thread. A playing
	 * value of true gives the pause icon on the toggle button, and false gives the play icon.
	 */
	public void show(final MusicEntry entry, final boolean playing) {
		final MediaNotification pnotification = this;
		// Set before the thread starts, so a cancel() that comes while the artwork loads clears it
		// and the thread then skips its post.
		pnotification.showing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// this thread's own artwork, so another show's thread cannot swap it
				Bitmap albumArt;
				// Video entries get artwork through the media query helper; all other entries load
				// it from the file path.
				if (entry.isVideo()) {
					albumArt = MediaQuery.findAlbumArt(context, entry.getPath());
				} else {
					albumArt = PlayerActions.loadArtwork(entry.getPath());
				}

				// When neither lookup found artwork, the launcher icon is decoded and used
				// instead, so both layouts always receive a non-null bitmap.
				if (albumArt == null) {
					albumArt = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.ic_launcher);
				}

				// Same monitor as the synchronized cancel(), so the showing check and the post
				// cannot interleave with a cancel.
				synchronized (pnotification) {
					// closed while the artwork loaded: nothing to show any more
					if (!showing)
						return;
					// Custom expanded views need Jelly Bean; earlier releases get the builder's
					// standard layout.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						pnotification.showExpanded(entry, albumArt, playing);
					} else {
						pnotification.showCompat(entry, albumArt, playing);
					}
				}
			}
		}).start();
	}

	/**
	 * Standard layout: title, ticker and large artwork, plus four icon-only actions (previous,
	 * play/pause, next, close). Each action sends a broadcast that carries only an action, which
	 * the service's receiver listens for.
	 */
	public void showCompat(MusicEntry entry, Bitmap albumBitmap, boolean playing) {
		NotificationCompat.Builder builder= new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_48)
                .setTicker(entry.getTitle())
                .setContentTitle(entry.getTitle())
                .setLargeIcon(albumBitmap)
                .setPriority(Notification.PRIORITY_MAX);
		// Intent for the activity to open when user selects the notification
		Intent detailIntent = new Intent(context, MainActivity.class);
		// Main action plus launcher category make the intent match the launcher entry for
		// MainActivity.
		detailIntent.setAction(Intent.ACTION_MAIN);
		detailIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Request code 100 with FLAG_UPDATE_CURRENT reuses one pending intent across posts rather
		// than stacking new ones.
		PendingIntent detailPendingIntent = PendingIntent.getActivity(context,
				100, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int icon_drawable = 0;
		if (playing) {
			icon_drawable = R.drawable.ic_pause_white;
		} else {
			icon_drawable = R.drawable.ic_play_white;
		}

		PendingIntent previousPend = PendingIntent.getBroadcast(context, 1,
				new Intent(PlayerActions.ACTION_PREVIOUS),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextPend = PendingIntent.getBroadcast(context, 2,
				new Intent(PlayerActions.ACTION_NEXT),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent togglePend = PendingIntent.getBroadcast(context, 3,
				new Intent(PlayerActions.ACTION_TOGGLE_PLAY),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent closePend = PendingIntent.getBroadcast(context, 4,
				new Intent(PlayerActions.ACTION_CLOSE),
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.addAction(R.drawable.ic_play_back_white, "", previousPend);
        // The toggle slot shows the icon chosen above: pause while playing, play while paused.
        builder.addAction(icon_drawable, "", togglePend);
        builder.addAction(R.drawable.ic_play_next_white, "", nextPend);
        builder.addAction(R.drawable.ic_clear_white, "", closePend);
        builder.setContentIntent(detailPendingIntent);

		Notification notification = builder.build();
		// The ongoing flag keeps the user from swiping the notification away, so it is removed
		// through cancel().
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}
	
    /**
     * The collapsed custom view wires next, play/pause and close, and the expanded view also wires
     * previous. All four broadcasts use request code 0 but still resolve to separate pending
     * intents because their actions differ.
     */
    public void showExpanded(MusicEntry entry, Bitmap albumBitmap, boolean playState) {
        Intent notificationTargetIntent = new Intent(context, MainActivity.class);
        notificationTargetIntent.setAction(Intent.ACTION_MAIN);
        notificationTargetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, notificationTargetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_48)
                .setTicker(entry.getTitle())
                .setContentTitle(entry.getTitle())
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Intent previous = new Intent(PlayerActions.ACTION_PREVIOUS);
        Intent next = new Intent(PlayerActions.ACTION_NEXT);
        Intent toggle = new Intent(PlayerActions.ACTION_TOGGLE_PLAY);
        Intent close = new Intent(PlayerActions.ACTION_CLOSE);

        PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentPlayPause = PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification);
        // show() always passes a bitmap, but a null from another caller leaves the image view as
        // the layout defines it.
        if (albumBitmap != null) {
            rv.setImageViewBitmap(R.id.imageView1, albumBitmap);
        }
        rv.setTextViewText(R.id.tvTitle, entry.getTitle());
        rv.setTextViewText(R.id.tvArtist, entry.getArtist());

        if (playState) {
            rv.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_pause_white);
        } else {
            rv.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_play_white);
        }

        rv.setOnClickPendingIntent(R.id.btnNext, pendingIntentNext);
        rv.setOnClickPendingIntent(R.id.btnPlay, pendingIntentPlayPause);
        rv.setOnClickPendingIntent(R.id.btnClose, pendingIntentClose);
        Notification notification = builder.build();
        // Assigned after build(), so the custom view replaces the content the builder would show.
        notification.contentView = rv;
        // Video entries take the notification_expand layout and other entries take
        // notification_expand_video. Both get the same text, icon and button wiring.
        if (entry.isVideo()) {
            RemoteViews rv_expand = new RemoteViews(context.getPackageName(), R.layout.notification_expand);
            if (albumBitmap != null) {
                rv_expand.setImageViewBitmap(R.id.imageView1, albumBitmap);
            }
            rv_expand.setTextViewText(R.id.tvTitle, entry.getTitle());
            rv_expand.setTextViewText(R.id.tvArtist, entry.getArtist());

            if (playState) {
                rv_expand.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_pause_white);
            } else {
                rv_expand.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_play_white);
            }
            rv_expand.setOnClickPendingIntent(R.id.btnPrevious, pendingIntentPrevious);
            rv_expand.setOnClickPendingIntent(R.id.btnNext, pendingIntentNext);
            rv_expand.setOnClickPendingIntent(R.id.btnPlay, pendingIntentPlayPause);
            rv_expand.setOnClickPendingIntent(R.id.btnClose, pendingIntentClose);
            notification.bigContentView = rv_expand;
        } else {
            RemoteViews rv_expand = new RemoteViews(context.getPackageName(), R.layout.notification_expand_video);
            if (albumBitmap != null) {
                rv_expand.setImageViewBitmap(R.id.imageView1, albumBitmap);
            }
            rv_expand.setTextViewText(R.id.tvTitle, entry.getTitle());
            rv_expand.setTextViewText(R.id.tvArtist, entry.getArtist());

            if (playState) {
                rv_expand.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_pause_white);
            } else {
                rv_expand.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_play_white);
            }
            rv_expand.setOnClickPendingIntent(R.id.btnPlay, pendingIntentPlayPause);
            rv_expand.setOnClickPendingIntent(R.id.btnPrevious, pendingIntentPrevious);
            rv_expand.setOnClickPendingIntent(R.id.btnNext, pendingIntentNext);
            rv_expand.setOnClickPendingIntent(R.id.btnClose, pendingIntentClose);
            notification.bigContentView = rv_expand;
        }

        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

	/**
	 * Synchronized with the post block in show(), so once this returns no pending show thread
	 * posts again; the flag is cleared before the notification is removed.
	 */
	public synchronized void cancel() {
		showing = false;
		notificationManager.cancel(notificationId);
	}
}

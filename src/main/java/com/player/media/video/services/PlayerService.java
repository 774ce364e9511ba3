/*
 * Runs as a bound and started background service that owns one MediaPlayer, the play queue and a
 * hand-kept playback state. Queue calls choose an index, playAt() wraps it into range, and
 * prepareMediaPlayer() rebuilds the player. MediaPlayer callbacks then move the state between
 * PREPARED, LOADING and STARTED and broadcast loading, progress and track events for the screens.
 * Notification buttons, the sleep timer and file deletion arrive as broadcasts, which the receiver
 * maps onto next, previous, toggle and close. A lock with a counter lets a display attached during
 * loading wait until loading ends before it is set on the player.
 */
package com.player.media.video.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;
import com.player.media.video.entities.MusicEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Player background service
 */
public class PlayerService extends Service implements
		OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
		OnInfoListener, OnPreparedListener, OnSeekCompleteListener,
		OnVideoSizeChangedListener {

	/**
	 * Returned from onBind so clients can call this instance's methods directly.
	 */
	private PlayerBinder binder = new PlayerBinder();

	private MediaPlayer mediaPlayer;

	private ArrayList<MusicEntry> playlist = new ArrayList<MusicEntry>();

	private int position = 0;

	/**
	 * Kept by hand because MediaPlayer offers no state query. Most controls and getters check it
	 * before touching mediaPlayer.
	 */
	private PlaybackState state = PlaybackState.END;

	private Random random = new Random();

	/**
	 * Display target for video, or null when none is attached. While it is null, each progress
	 * tick also sends the idle broadcast.
	 */
	private SurfaceHolder surfaceHolder;

	private PlayerSettings settings;

	/**
	 * Holds the running timer; startSleepTimer replaces it and cancelSleepTimer nulls it.
	 */
	SleepTimer sleepTimer;
	private Thread sleepTimerThread;
	
	private MediaNotification notification;

	/*
	 * Lifecycle Methods
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding runs the same setup as a start command.
		setUp();
		return binder;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Can run more than once, since both onBind and onStartCommand call it. The notification
	 * helper and settings are rebuilt on every call, while receiverRegistered keeps the receiver
	 * registered only once.
	 */
	private void setUp() {
		// Notifications
		notification = new MediaNotification(this);

		settings = new PlayerSettings(getApplicationContext());
		// Listen action
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PlayerActions.ACTION_PREVIOUS);
			filter.addAction(PlayerActions.ACTION_NEXT);
			filter.addAction(PlayerActions.ACTION_CLOSE);
			filter.addAction(PlayerActions.ACTION_TOGGLE_PLAY);
			filter.addAction(PlayerActions.ACTION_START_SLEEP_TIMER);
			filter.addAction(PlayerActions.ACTION_DELETE_AUDIO);
			filter.addAction(PlayerActions.ACTION_CANCEL_SLEEP_TIMER);
			registerReceiver(actionReceiver, filter);
			receiverRegistered = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setUp();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Takes down the notification and unregisters the receiver if setUp registered it.
		releaseNotification();

		if (receiverRegistered) {
			unregisterReceiver(actionReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Frees the player, then asks the system to stop the service, which leads to onDestroy.
	 */
	public void stopService() {
		releasePlayer();
		stopSelf();
	}

	/**
	 * Handles the close action: it frees the player and removes the notification but leaves the
	 * service running.
	 */
	public void stopAndReleaseNotification() {
		releasePlayer();
		releaseNotification();
	}

	/*
	 * Private Methods
	 */
	private void prepareMediaPlayer() {
		// Every track starts from a new player: the old one is released and state goes to END
		// first.
		releasePlayer();

		if (currentEntry != null) {
			String dataPath = currentEntry.getPath();
			// An entry without a path is reported as an error, so onError may skip ahead or close.
			if (TextUtils.isEmpty(dataPath)) {
				onError(mediaPlayer, 0, 0);
				return;
			}

			mediaPlayer = new MediaPlayer();
			state = PlaybackState.IDLE;

			// Repeat mode
			if (settings.getRepeatMode() == 1 && !settings.isShuffle()) {
				mediaPlayer.setLooping(true);
			} else {
				mediaPlayer.setLooping(false);
			}

			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);

			// With a surface attached, video renders to it and the screen stays on.
			if (surfaceHolder != null) {
				try {
					surfaceHolder.setKeepScreenOn(true);
					mediaPlayer.setDisplay(surfaceHolder);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mediaPlayer.setDataSource(currentEntry.getPath());
				// prepare() blocks the calling thread until the source is ready, and state becomes
				// LOADING after it returns.
				mediaPlayer.prepare();
				state = PlaybackState.LOADING;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Only I/O failures reach onError here. Every other exception is just logged, and
				// state stays IDLE.
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Main-thread handler that carries the progress ticks and the delayed auto-next from onError.
	 */
	private Handler handler = new Handler();

	// ensures only one self-rescheduling progress update is pending at a time
	private boolean progressTicking = false;

	/**
	 * Last known position in ms. Ticks and seekTo update it, playAt resets it to 0, and
	 * startPlaybackAfterPrepare seeks back to it on a rebuilt player.
	 */
	private int seekPosition = 0;

	/**
	 * Each tick re-posts itself one second later, but only while state is STARTED and ticking is
	 * on. Otherwise the chain ends without re-posting.
	 */
	private void scheduleProgressUpdate() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getState() == PlaybackState.STARTED && progressTicking) {
					seekPosition = getCurrentPosition();
					scheduleProgressUpdate();// on main/UI thread
					sendBroadcast(new Intent(PlayerActions.ACTION_PROGRESS_TICK));
					if (surfaceHolder == null) {
						sendBroadcast(new Intent(
								PlayerActions.ACTION_PROGRESS_IDLE));
					}
				}
			}
		}, 1000);
	}

	/**
	 * The flag check keeps a second call from starting a parallel chain of ticks.
	 */
	private void startProgressUpdates() {
		if (!progressTicking) {
			progressTicking = true;
			scheduleProgressUpdate();
		}
	}

	private void stopProgressUpdates() {
		// The null token removes every callback on the handler, not only ticks, so a pending
		// auto-next from onError is dropped too.
		handler.removeCallbacksAndMessages(null);
		progressTicking = false;
	}

	/**
	 * Works only on an active player and returns false otherwise. start() runs on a worker thread,
	 * while the state becomes STARTED and ticks begin at once on the calling thread.
	 */
	public boolean play() {

		if (mediaPlayer != null && isActive()) {
			if (!mediaPlayer.isPlaying()) {
				// start() runs on its own short worker thread
				new Thread(new Runnable() {
					public void run() {
						mediaPlayer.start();
						sendBroadcast(new Intent(
								PlayerActions.ACTION_PLAY_STATE_CHANGED));
					}
				}).start();
			}

			if (surfaceHolder != null)
				surfaceHolder.setKeepScreenOn(true);
			state = PlaybackState.STARTED;
			startProgressUpdates();
			// The notification is refreshed for video entries, and for other entries only when
			// skipOnError is set.
			if (isCurrentVideo()) {
				updateNotification();
			} else if (!isCurrentVideo() && isSkipOnError()) {
				updateNotification();
			}
			return true;
		}
		return false;
	}

	public boolean pause() {
		// Ticks stop even when there is nothing to pause.
		stopProgressUpdates();

		if ((state == PlaybackState.STARTED || state == PlaybackState.LOADING)
				&& mediaPlayer != null) {
			// state changes before mediaPlayer.pause() runs on the worker thread
			state = PlaybackState.PAUSED;

			if (surfaceHolder != null)
				surfaceHolder.setKeepScreenOn(false);

			new Thread(new Runnable() {
				public void run() {
					mediaPlayer.pause();
					sendBroadcast(new Intent(
							PlayerActions.ACTION_PLAY_STATE_CHANGED));
				}
			}).start();

			if (isCurrentVideo()) {
				updateNotification();
			} else if (!isCurrentVideo() && isSkipOnError()) {
				updateNotification();
			}

			return true;
		}

		return false;
	}

	public void togglePlayPause() {
		if (mediaPlayer != null && isActive()) {
			// Decides from the player's own isPlaying(), not from the tracked state.
			if (mediaPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
		}
	}

	public void releasePlayer() {
		// Clears the saved playing id and sends the meta broadcast even when no player exists.
		settings.setPlayingSongId(-1L);

		sendBroadcast(new Intent(PlayerActions.ACTION_META_CHANGED));

		stopProgressUpdates();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			state = PlaybackState.END;
		}
	}

	public void seekTo(final int position) {
		if (mediaPlayer != null && isActive()) {
			// Keeps the target so a rebuilt player can resume there. The worker marks LOADING and
			// stops ticks, and onSeekComplete restores STARTED and restarts them.
			seekPosition = position;

			// the seek runs on a worker thread
			new Thread(new Runnable() {
				public void run() {
					state = PlaybackState.LOADING;
					mediaPlayer.seekTo(position);
					// this will be shut down for the time of the seek and
					// resumed when completed
					stopProgressUpdates();
				}
			}).start();
		}
	}

	public int getDuration() {
		if (mediaPlayer != null
				&& (state == PlaybackState.PAUSED
						|| state == PlaybackState.PREPARED
						|| state == PlaybackState.STARTED || state == PlaybackState.LOADING)) {

			int duration = mediaPlayer.getDuration();
			// The stored duration text is parsed as a whole number of milliseconds.
			int entryDuration = Integer.parseInt(getCurrentEntry().getDurationText());
			// The player's duration is replaced by the stored one when it exceeds it by more than
			// six minutes (360000 ms). A stored 200000 with a reported 600000 returns 200000,
			// while a reported 500000 is kept.
			if (duration > entryDuration + (6 * 1000 * 60)) {
				duration = entryDuration;
			}
			return duration;
		}

		return 0;
	}

	public int getCurrentPosition() {
		// PREPARED is left out here, unlike getDuration, so a just-prepared player reports
		// position 0.
		if (mediaPlayer != null
				&& (state == PlaybackState.PAUSED
						|| state == PlaybackState.STARTED || state == PlaybackState.LOADING)) {
			return mediaPlayer.getCurrentPosition();
		}

		return 0;
	}

	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	/**
	 * Indexes out of range wrap by one recursive call. With 3 entries, 3 or more becomes 0 and -1
	 * or less becomes 2. An index in range loads that entry and rebuilds the player.
	 */
	public void playAt(int pos) {
		if (playlist.isEmpty())
			return;
		if (pos > playlist.size()) {
			this.position = 0;
			playAt(this.position);
		} else if (pos < 0) {
			this.position = playlist.size() - 1;
			playAt(this.position);
		} else if (pos == playlist.size()) {
			setPosition(0);
			playAt(position);
		} else {
			currentEntry = playlist.get(pos);

			this.position = pos;
			stopProgressUpdates();
			seekPosition = 0;

			state = PlaybackState.IDLE;
			// prepareMediaPlayer releases the old player, which clears the saved song id to -1, so
			// the new id is saved after it.
			prepareMediaPlayer();

			sendBroadcast(new Intent(PlayerActions.ACTION_LOADING));

			// Track changed
			Intent intent = new Intent(PlayerActions.ACTION_TRACK_CHANGED);
			intent.putExtra(PlayerActions.EXTRA_IS_VIDEO, isCurrentVideo());
			sendBroadcast(intent);

			// Save last played id
			settings.setPlayingSongId(currentEntry.getId());

			// Update UI
			sendBroadcast(new Intent(PlayerActions.ACTION_META_CHANGED));
		}
	}

	/**
	 * Request to play the next song on the list. If already reached the end of
	 * the list it will go to position 0 and play it.
	 */
	public void next() {
		if (playlist != null && playlist.size() > 0) {
			if (settings.isShuffle()) {
				// Shuffle may pick any index, including the current one.
				position = random.nextInt(playlist.size());
				playAt(position);
			} else {
				// Past the last entry, playAt wraps to index 0.
				playAt(position + 1);
			}

		}
	}

	/**
	 * Request to play the previous song on the list. If it is already the first
	 * one on the list, it will go to the last one and play it
	 */
	public void previous() {
		if (playlist != null && playlist.size() > 0) {
			if (settings.isShuffle()) {
				position = random.nextInt(playlist.size());
				playAt(position);
			} else {
				// Before index 0, playAt wraps to the last entry.
				playAt(position - 1);
			}
		}
	}

	/**
	 * Returns the current playlist
	 */
	public ArrayList<MusicEntry> getPlaylist() {
		return playlist;
	}

	/**
	 * Sets a new playlist
	 */
	public void setPlaylist(ArrayList<MusicEntry> playlist) {
		// Keeps the caller's list object itself, so queue changes made here also change that list.
		this.playlist = playlist;
	}

	/**
	 * Makes a copy of these tracks the playlist, so that the queue's changes leave the list that
	 * was handed in (a tab's own) as it is.
	 */
	public void setTracks(ArrayList<MusicEntry> tracks) {
		playlist = new ArrayList<MusicEntry>(tracks);
	}

	/**
	 * Sets a new playlist (same as {@link #setPlaylist(ArrayList)}).
	 */
	public void replacePlaylist(ArrayList<MusicEntry> newPlaylist) {
		// Also keeps the caller's list object rather than a copy.
		playlist = newPlaylist;
	}

	/**
	 * Adds the specified song into the playlist. If the playlist is not empty
	 * the specified entry will be placed as the last song on the list,
	 * otherwise the position will be set to 0 and the song played
	 */
	public void addSong(MusicEntry musicEntry) {
		// Appends to a non-empty queue. On an empty queue, or with a negative position, the song
		// goes in and starts playing from index 0.
		if (position >= 0 && playlist.size() > 0) {
			playlist.add(musicEntry);
		} else {
			playlist.add(musicEntry);
			position = 0;
			playAt(position);
		}
		Toast.makeText(getApplicationContext(), "1 song added",
				Toast.LENGTH_SHORT).show();
	}

	public void addSongs(ArrayList<MusicEntry> newSongs) {
		if (position >= 0 && playlist.size() > 0) {
			playlist.addAll(newSongs);
		} else {
			playlist.addAll(newSongs);
			position = 0;
			playAt(position);
		}
		Toast.makeText(getApplicationContext(), newSongs.size() + " songs added",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds a new item after current item. If this is the last item in the
	 * playlist, it will be added at the end.
	 */
	public void insertSong(MusicEntry musicEntry) {
		if (position >= 0 && playlist.size() > 0) {
			// The new entry goes right after the current index, so next() reaches it first when
			// shuffle is off.
			playlist.add(position + 1, musicEntry);
		} else {
			playlist.add(musicEntry);
			position = 0;
			playAt(position);
		}
		Toast.makeText(getApplicationContext(), "1 song added",
				Toast.LENGTH_SHORT).show();
	}

	public void insertSongs(ArrayList<MusicEntry> newSongs) {
		if (position >= 0 && playlist.size() > 0) {
			// Offsets keep the given order: with position 2 and songs [a, b], a lands at 3 and b
			// at 4.
			for (int i = 0; i < newSongs.size(); i++) {
				MusicEntry song = newSongs.get(i);
				playlist.add(position + i + 1, song);
			}
		} else {
			playlist.addAll(newSongs);
			position = 0;
			playAt(position);
		}
		Toast.makeText(getApplicationContext(), newSongs.size() + " songs added",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replace the current playlist with the specified song and play it
	 */
	public void replaceAndPlay(MusicEntry musicEntry) {
		// Clears and fills the same list object, so a list handed in through setPlaylist changes
		// as well.
		if (playlist.size() > 0) {
			playlist.clear();
		}
		playlist.add(musicEntry);
		playAt(0);
	}

	private MusicEntry currentEntry = new MusicEntry();

	/**
	 * Returns the loaded entry only while position points inside the playlist. Otherwise it
	 * returns a new empty entry, so callers never get null.
	 */
	public MusicEntry getCurrentEntry() {
		if (playlist != null && playlist.size() > 0 && position < playlist.size()) {
			return currentEntry;
		}
		return new MusicEntry();
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * States in which the player holds data and play, pause, seek and toggle are allowed.
	 */
	public boolean isActive() {
		return state == PlaybackState.PAUSED || state == PlaybackState.PREPARED
				|| state == PlaybackState.STARTED
				|| state == PlaybackState.LOADING;
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	/**
	 * Returns false when no player exists, but the holder is still stored for the next
	 * prepareMediaPlayer.
	 */
	public boolean setSurfaceHolder(SurfaceHolder newHolder) {
		surfaceHolder = newHolder;

		if (mediaPlayer != null) {
			if (state == PlaybackState.LOADING) {
				// Snapshot of the counter, for example 4. If sendLoadingDone raises it to 5 before
				// the thread gets the lock, the loop exits without waiting.
				final int loadsDone = loadingDoneCount;
				new Thread(new Runnable() {
					public void run() {
						synchronized (lock) {
							sendBroadcast(new Intent(
									PlayerActions.ACTION_LOADING));
							try {
								// a loading that ended before this thread got the lock has notified already
								while (loadingDoneCount == loadsDone)
									lock.wait();
							} catch (InterruptedException e) {
								// nothing
							}
							// Runs after loading has ended, so the display is attached only once
							// the player is out of LOADING.
							mediaPlayer.setDisplay(surfaceHolder);
						}
					}
				}).start();
			} else {
				mediaPlayer.setDisplay(surfaceHolder);

				// A holder whose surface is missing or no longer valid makes the player rebuild
				// from scratch.
				if (surfaceHolder != null
						&& (surfaceHolder.getSurface() == null || !surfaceHolder
								.getSurface().isValid())) {
					prepareMediaPlayer();
				}
			}
			return true;
		}

		return false;
	}

	/*
	 * MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		state = PlaybackState.STARTED;
		// Repeat-one replays the same index. Repeat-off without shuffle pauses after the last
		// entry: with 3 entries, finishing index 2 pauses, while finishing index 1 moves to 2.
		// Every other case calls next().
		if (settings.getRepeatMode() == 1) {
			playAt(position);
		} else if (settings.getRepeatMode() == 0 && !settings.isShuffle()
				&& position >= playlist.size() - 1) {
			pause();
		} else {
			next();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The first three cases have no break between them, so I/O and unknown errors log their
		// own line and then fall into the unsupported handling.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e("Streaming Media", "MEDIA_ERROR_IO");
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e("Streaming Media", "MEDIA_ERROR_UNKNOWN");
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			// Will auto next
			Log.e("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
			if (settings.isAutoNext()) {
				Toast.makeText(
						getApplicationContext(),
						"Sorry!This player don'n support media type. Player will next.",
						Toast.LENGTH_SHORT).show();

				// moves on after two seconds, posted so the main thread is not held meanwhile
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						next();
					}
				}, 2000);
			} else {
				Toast.makeText(
						getApplicationContext(),
						"Sorry!This player don'n support media type. Player will close.",
						Toast.LENGTH_SHORT).show();
				// The receiver turns this broadcast into stopAndReleaseNotification.
				sendBroadcast(new Intent(PlayerActions.ACTION_CLOSE));
			}
			break;
		default:
			break;
		}

		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	private void startPlaybackAfterPrepare() {
		sendLoadingDone();

		getCurrentEntry();
		// Resumes a rebuilt player at the last known position; new tracks start at 0 because
		// playAt resets seekPosition.
		if (seekPosition > 0)
			mediaPlayer.seekTo(seekPosition);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// The visible size repeats the reported size, and the sample aspect ratio is fixed at 1:1.
		Intent intent = new Intent(PlayerActions.ACTION_VIDEO_SIZE_CHANGED);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("visible_width", width);
		intent.putExtra("visible_height", height);
		intent.putExtra("sar_num", 1);
		intent.putExtra("sar_den", 1);
		sendBroadcast(intent);
		// A 0x0 size for an entry that is not flagged as video is reported as an unknown error.
		if (width == 0 && height == 0 && !isCurrentVideo()) {
			onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		// While still PREPARED, this repeats the post-prepare step, including the loading-done
		// signal and the resume seek.
		if (state == PlaybackState.PREPARED) {
			startPlaybackAfterPrepare();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = PlaybackState.PREPARED;
		startPlaybackAfterPrepare();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// the player instance is still alright
		sendLoadingDone();

		// regular playback continued
		state = PlaybackState.STARTED;

		startProgressUpdates();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start and end switch between LOADING and STARTED and tell the screens.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent(PlayerActions.ACTION_LOADING));
			state = PlaybackState.LOADING;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendLoadingDone();
			state = PlaybackState.STARTED;
		}
		return true;
	}

	/** Tells the screens loading is over and lets a display waiting for it attach. */
	private void sendLoadingDone() {
		sendBroadcast(new Intent(PlayerActions.ACTION_LOADING_DONE));
		// The counter and notifyAll under the lock wake a display thread waiting in
		// setSurfaceHolder, and let one that arrives later see that loading already ended.
		synchronized (lock) {
			loadingDoneCount++;
			lock.notifyAll();
		}
	}

	public static enum PlaybackState {

		/**
		 * Player has been created and its data is not yet prepared
		 */
		IDLE,
		/**
		 * The player has just been prepared
		 */
		PREPARED,
		/**
		 * The player is started and playing
		 */
		STARTED,
		/**
		 * The player is paused
		 */
		PAUSED,
		STOP,
		/**
		 * Player was released
		 */
		END,
		ERROR,
		/**
		 * Player is loading something
		 */
		LOADING
	}

	/*
	 * Player notification
	 */
	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public void releaseNotification() {
		if (notification != null) {
			notification.cancel();
			setNotifyEnabled(false);
		}
	}

	public void updateNotification() {
		if (notifyEnabled) {
			// STARTED or LOADING shows the pause icon; any other state shows play.
			if (getState() == PlaybackState.STARTED || getState() == PlaybackState.LOADING) {
				notification.show(getCurrentEntry(), true);
			} else {
				notification.show(getCurrentEntry(), false);
			}
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread like the player controls.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PlayerActions.ACTION_NEXT)) {
				next();
			} else if (action.equals(PlayerActions.ACTION_PREVIOUS)) {
				previous();
			} else if (action.equals(PlayerActions.ACTION_TOGGLE_PLAY)) {
				togglePlayPause();
			} else if (action.equals(PlayerActions.ACTION_CLOSE)) {
				stopAndReleaseNotification();
			} else if (action.equals(PlayerActions.ACTION_CANCEL_SLEEP_TIMER)) {
				cancelSleepTimer();
			} else if (action
					.equals(PlayerActions.ACTION_START_SLEEP_TIMER)) {
				startSleepTimer();
			} else if (action.equals(PlayerActions.ACTION_DELETE_AUDIO)) {
				String path = intent.getStringExtra("audioDelete");

				// Every entry whose path matches the extra is collected first and removed
				// afterwards, so the index loop is not disturbed by the removals.
				ArrayList<MusicEntry> removed = new ArrayList<MusicEntry>();
				for (int i = 0; i < playlist.size(); i++) {
					MusicEntry entry = playlist.get(i);
					if (entry.getPath().equals(path)) {
						removed.add(entry);
					}
				}
				for (MusicEntry entry : removed) {
					if (entry.getPath().equals(path)) {
						playlist.remove(entry);
					}
				}
				context.sendBroadcast(new Intent(PlayerActions.ACTION_PLAYLIST_CHANGED));
				
				// If the current entry was removed, stepping back and calling next() plays
				// whatever now sits at its old index when shuffle is off. For example, removing
				// the current entry at 2 sets position to 1, and next plays index 2. Otherwise
				// position follows the current entry to its new index.
				if (removed.contains(currentEntry)) {
					position--;
					next();
				} else
					position = playlist.indexOf(currentEntry);
			}
		}
	};

	private boolean receiverRegistered = false;

	/**
	 * Monitor shared by sendLoadingDone and the display thread in setSurfaceHolder.
	 */
	private Object lock = new Object();
	// how many loadings have ended (guarded by lock), so a display waiting for one sees if it already has
	private int loadingDoneCount = 0;

	int pendingCount = 0, pendingStartDelay = 0;

	/**
	 * Off by default, so updateNotification posts nothing until setNotifyEnabled(true);
	 * releaseNotification turns it off again.
	 */
	private boolean notifyEnabled = false;
	/**
	 * When set, entries that are not video also refresh the notification on play and pause.
	 */
	private boolean skipOnError = false;
	private boolean inVideoPlayer = false;

	/**
	 * Handed to bound clients so they can reach this service instance.
	 */
	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	/*
	 * Sleep Timer
	 */
	public void cancelSleepTimer() {
		// Only sets the flag and does not interrupt the thread: the sleeping thread runs until its
		// delay ends and then sees the flag.
		if (sleepTimer != null) {
			sleepTimer.setStopped(true);
			sleepTimer = null;
		}
	}
	
	private void startSleepTimer() {
		cancelSleepTimer();
		int delayMillis = settings.getSleepTimerMinutes();
        // The setting is in minutes, so 15 becomes 900000 ms.
        delayMillis = delayMillis * 60000;
        sleepTimer = new SleepTimer(delayMillis);
        sleepTimerThread = new Thread(sleepTimer);
        sleepTimerThread.start();
	}

	private class SleepTimer implements Runnable {
		private long delayMillis;
		private boolean stopped = false;

		public SleepTimer(long delayMillis) {
			super();
			this.delayMillis = delayMillis;
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		@Override
		public void run() {
			try {
				// An interrupt ends the sleep early, and the checks below still run.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Sends close only if the timer was not cancelled and the setting is still on. It then
			// turns the setting off, so one start closes at most once.
			if (!stopped) {
				if (settings.isSleepTimerEnabled()) {
					sendBroadcast(new Intent(PlayerActions.ACTION_CLOSE));
					settings.setSleepTimerEnabled(false);
				}
			}
		}
	}
	
	public boolean isCurrentVideo() {
		// Reads through getCurrentEntry, so a position out of range gives the empty entry's flag.
		return getCurrentEntry().isVideo();
	}

	public boolean isSkipOnError() {
		return skipOnError;
	}

	public void setSkipOnError(boolean skipOnError) {
		this.skipOnError = skipOnError;
	}

	public boolean isInVideoPlayer() {
		return inVideoPlayer;
	}

	public void setInVideoPlayer(boolean inVideoPlayer) {
		this.inVideoPlayer = inVideoPlayer;
	}
}

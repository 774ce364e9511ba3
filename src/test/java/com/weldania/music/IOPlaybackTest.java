/*
 * Drives IOActivity's playback through the IMusicMusicPlayer service it holds, under Robolectric.
 * setUp builds three 60-second entries with AppHost.provideVideo, starts the activity and reads
 * its private player field. Each test then taps views, sends the same list-click broadcast a row
 * would, or advances the main looper's clock. Checks that depend on the player go through
 * AppHost.await with a condition, wrapped as awaitPlaying, awaitState and awaitAt, rather than a
 * single assert. Private fields such as player, loaderThread, onDrop and historyFragment are read
 * by name, so renaming them breaks these tests.
 */
package com.weldania.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.mobeta.android.dslv.DragSortListView;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.fragment.HistoryFragment;
import com.weldania.music.helper.IMusicMusicPlayer;
import com.weldania.music.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IOPlaybackTest {

	/**
	 * Reassigned only in listsMarkCachedVideosAndTheirRowDeletesTheCopy, to a second started
	 * activity.
	 */
	private IOActivity activity;
	/**
	 * The activity's service, fetched once in setUp; tests query its state, position and current
	 * entry directly on every check.
	 */
	private IMusicMusicPlayer service;
	/**
	 * Three entries titled Video 0 to Video 2 with ids vid0 to vid2; a test may replace one before
	 * playing, and pick sends this list as the queue.
	 */
	private final ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();

	@Before
	public void setUp() {
		// Each entry lasts 60000 ms, so run(61000) carries any of them past its end.
		for (int i = 0; i < 3; i++)
			videos.add(AppHost.provideVideo("vid" + i, "Video " + i, 60000));
		activity = AppHost.startIO();
		service = ReflectionHelpers.getField(activity, "player");
		// Lists are played from the screen, with the drawer the start opened closed.
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
	}

	/**
	 * Holds only when the service is playing and its current entry carries this title, so a paused
	 * or different video keeps the wait going.
	 */
	private void awaitPlaying(final String title) {
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return service.isPlaying() && title.equals(service.getCurrentEntry().getTitle());
			}
		});
	}

	private void awaitState(final IMusicMusicPlayer.PlayerState state) {
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return service.getState() == state;
			}
		});
	}

	/** Waits for a seek to end near millis (the player's clock runs on while the test waits). */
	private void awaitAt(final int millis) {
		// E.g. awaitAt(15000) passes at 15000 to 15999 but not at 14999 or 16000, and never while
		// the state is other than STARTED.
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				int at = service.getCurrentPosition();
				return service.getState() == IMusicMusicPlayer.PlayerState.STARTED && at >= millis && at < millis + 1000;
			}
		});
	}

	/**
	 * Assumes the entry at position n is titled Video n, which holds while the list's titles match
	 * their indices.
	 */
	private void play(int position) {
		pick(videos, position);
		awaitPlaying("Video " + position);
	}

	/** A list row tapped: the list and the position go to the player. */
	private void pick(ArrayList<VideoEntry> list, int position) {
		// Action and extra keys must match what the activity's receiver reads;
		// anEmptyListPlaysNothing sends an empty list with position 0 the same way.
		activity.sendBroadcast(new Intent("ase.intent.item.clickplay")
				.putParcelableArrayListExtra("listPlayss", list).putExtra("this.Position", position));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Lets the player's clock run (its ticks and the end of a video come from the main looper). */
	private void run(int millis) {
		// Runs every main-looper task due within millis of clock time, such as a video's end at
		// 60000 ms.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return true;
			}
		});
	}

	/**
	 * The activity must start the player service, a tapped row must fill the screen with its bars,
	 * and each transport control must move within the queue or within the current video.
	 */
	@Test
	public void listPlaysMaximizedOnTheSurfaceAndTransportMovesInTheQueue() {
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(IMusicMusicPlayer.class.getName(), started.getComponent().getClassName());
		play(1);
		assertEquals(View.VISIBLE, visibility(R.id.layout_include_player));
		assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
		assertEquals("Video 1", activity.getSupportActionBar().getTitle().toString());
		// Identity check: frames go to this activity's SurfaceView holder.
		assertTrue(service.getSurfaceHolder() == ((SurfaceView) activity.findViewById(R.id.player_surface)).getHolder());

		// From Video 1, next plays Video 2 and back returns to Video 1.
		click(R.id.btNext);
		awaitPlaying("Video 2");
		click(R.id.btBack);
		awaitPlaying("Video 1");
		// Starting near 0, skip forward lands near 15000 and skip back near 0 again.
		click(R.id.btNext15);
		awaitAt(15000);
		click(R.id.btBack15);
		awaitAt(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sbPlayer);
		// The seek is sent on release: onStopTrackingTouch reads the bar's 30000 progress.
		bar.setProgress(30000);
		activity.onStopTrackingTouch(bar);
		awaitAt(30000);
		// The first tap must leave the service PAUSED and not playing; the second resumes Video 1.
		click(R.id.btPlayPause);
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return service.getState() == IMusicMusicPlayer.PlayerState.PAUSED && !service.isPlaying();
			}
		});
		click(R.id.btPlayPause);
		awaitPlaying("Video 1");
	}

	/**
	 * Back from the full player shows the draggable mini view and hides the transport bar; the
	 * mini view drags, maximizes again and closes, which ends playback and clears the stored
	 * playing id.
	 */
	@Test
	public void miniPlayerDragsMaximizesAndCloses() {
		play(0);
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.layout_dragview));
		assertEquals(View.GONE, visibility(R.id.layout_bottom));
		View mini = activity.findViewById(R.id.layout_root_player);
		LinearLayout.LayoutParams at = (LinearLayout.LayoutParams) mini.getLayoutParams();
		int left = at.leftMargin;
		// A drag from x 300 to x 250 must lower leftMargin by exactly 50, e.g. 100 becomes 50; the
		// 40 px change in y is not checked.
		activity.onTouch(mini, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		activity.onTouch(mini, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 260, 0));
		at = (LinearLayout.LayoutParams) mini.getLayoutParams();
		assertEquals(left - 50, at.leftMargin);

		click(R.id.img_maximum);
		assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
		activity.onBackPressed();
		click(R.id.img_closes);
		assertEquals(View.GONE, visibility(R.id.layout_include_player));
		// Closing must put the service in END and empty the stored playing id, not just hide the
		// view.
		assertEquals(IMusicMusicPlayer.PlayerState.END, service.getState());
		assertEquals("", new AppPreferences(activity).getPlayingId());
	}

	/**
	 * Plays and closes five times while collecting every uncaught exception from any thread, and
	 * fails if any was thrown, such as by work still running on the player after close released
	 * it.
	 */
	@Test
	public void closeStopsPlaybackWithNoThreadLeftOnTheReleasedPlayer() {
		final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replaced for the whole process, so exceptions from background threads are collected
		// here.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			// A few times over: a thread left on the player meets it released more often than not.
			for (int i = 0; i < 5; i++) {
				play(0);
				click(R.id.img_closes);
				assertFalse(service.isPlaying());
			}
			// Gives threads still running after the last close 200 ms before the collected list is
			// checked.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			// Restored in finally so later tests keep the previous handler even when an assertion
			// fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), thrown);
	}

	/**
	 * Repeat cycles 0, 1, 2, 0 on each tap: with 0 the last video ends paused, with 2 it wraps to
	 * the first, with shuffle and 0 something keeps playing, and with 1 the same title starts
	 * again.
	 */
	@Test
	public void endOfVideoFollowsRepeatAndShuffle() {
		AppPreferences settings = new AppPreferences(activity);
		play(2);
		// 61000 ms passes the end of Video 2, the last in the queue; with repeat 0 the service
		// pauses on it instead of wrapping.
		run(61000);
		assertEquals(IMusicMusicPlayer.PlayerState.PAUSED, service.getState());
		assertEquals("Video 2", service.getCurrentEntry().getTitle());

		click(R.id.btRepeat);
		click(R.id.btRepeat);
		assertEquals(2, settings.getRepeat());
		click(R.id.btPlayPause);
		awaitPlaying("Video 2");
		// With repeat 2 the end of the last video wraps to Video 0.
		run(61000);
		awaitPlaying("Video 0");

		click(R.id.btBack);
		awaitPlaying("Video 2");
		// Shuffle on and repeat tapped from 2 to 0; only the STARTED state is checked after the
		// end, since the next title is random.
		click(R.id.btRandom);
		assertTrue(settings.isRandom());
		click(R.id.btRepeat);
		assertEquals(0, settings.getRepeat());
		run(61000);
		awaitState(IMusicMusicPlayer.PlayerState.STARTED);

		// Repeat 1: whichever title shuffle chose is recorded, and its end must start that same
		// title again.
		click(R.id.btRepeat);
		assertEquals(1, settings.getRepeat());
		String title = service.getCurrentEntry().getTitle();
		run(61000);
		awaitPlaying(title);
	}

	/**
	 * Repeat and shuffle changed while a video plays must show at that video's end and in the
	 * MediaPlayer's looping flag.
	 */
	@Test
	public void repeatAndShuffleChangedDuringAVideoHoldAtItsEnd() {
		// Tapped before playing, so Video 2 starts with repeat 1.
		click(R.id.btRepeat);
		play(2);
		// Repeat all, while the video loops for repeat one.
		click(R.id.btRepeat);
		assertEquals(2, new AppPreferences(activity).getRepeat());
		run(61000);
		awaitPlaying("Video 0");

		// From 2, two taps give 0 then 1, which must set the MediaPlayer looping.
		click(R.id.btRepeat);
		click(R.id.btRepeat);
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		assertTrue(player.isLooping());
		// With shuffle the video ends, and repeat one plays it again from the queue.
		click(R.id.btRandom);
		assertFalse(player.isLooping());
	}

	/**
	 * The volume bar and the volume keys both write STREAM_MUSIC, and a key press moves the bar: 3
	 * plus one step up reads 4 on both.
	 */
	@Test
	public void volumeBarAndKeysSetTheMusicVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) activity.findViewById(R.id.sbVolume);
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, volume.getProgress());
	}

	/**
	 * Reordering the queue keeps the current video: after drop(0, 2) the order is Video 1, Video
	 * 2, Video 0 with Video 0 playing at index 2, so next wraps to index 0, Video 1, and tapping
	 * row 1 plays Video 2.
	 */
	@Test
	public void queueReorderKeepsThePlayingVideoAndTapPlays() {
		play(0);
		click(R.id.btListVideo);
		DragSortListView queue = (DragSortListView) activity.findViewById(R.id.lvListVideos);
		// After the row count, the activity's onDrop listener is called directly with from 0 and
		// to 2 rather than through a drag.
		assertEquals(3, queue.getAdapter().getCount());
		((DragSortListView.DropListener) ReflectionHelpers.getField(activity, "onDrop")).drop(0, 2);
		click(R.id.btNext);
		awaitPlaying("Video 1");

		click(R.id.btListVideo);
		shadowOf(queue).performItemClick(1);
		awaitPlaying("Video 2");
	}

	/**
	 * An entry with two local http stream URLs plays through ShadowMediaPlayer; the quality switch
	 * at 15 s must make the low quality URL the data source and resume near 15000.
	 */
	@Test
	public void sdHdSwitchPlaysTheOtherStreamFromTheSameTime() {
		final VideoEntry video = new VideoEntry();
		video.setVideoId("streamed");
		video.setTitle("Video 0");
		video.setHighQualityUrl("http://127.0.0.1/hd.mp4?signature=1");
		video.setLowQualityUrl("http://127.0.0.1/sd.mp4?signature=1");
		// ShadowMediaPlayer only plays data sources given MediaInfo; each stream lasts 60000 ms
		// with no preparation delay.
		for (String url : new String[] {video.getHighQualityUrl(), video.getLowQualityUrl()})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		videos.set(0, video);
		play(0);
		// Unselected at start; after the tap the selection goes with the low quality URL as data
		// source.
		assertFalse(activity.findViewById(R.id.btSDHD).isSelected());

		click(R.id.btNext15);
		awaitAt(15000);
		click(R.id.btSDHD);
		assertTrue(activity.findViewById(R.id.btSDHD).isSelected());
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				MediaPlayer player = ReflectionHelpers.getField(service, "player");
				return shadowOf(player).getDataSource().equals(DataSource.toDataSource(video.getLowQualityUrl()));
			}
		});
		// The other stream must resume from the time reached, not from 0.
		awaitAt(15000);
	}

	/**
	 * Lock pins portrait; a second tap returns to sensor orientation.
	 */
	@Test
	public void rotationLockFreezesTheOrientation() {
		play(0);
		click(R.id.btLockScreen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		click(R.id.btLockScreen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	/**
	 * Landscape while playing hides the action bar, sets FLAG_FULLSCREEN and shows the title in
	 * tvNameVideo; the bottom bar hides within 6 s, and a tap on the surface brings back both
	 * bars.
	 */
	@Test
	public void landscapeIsFullScreenWithBarsThatHide() {
		play(0);
		// Qualifiers change the configuration without recreating the activity, so
		// onConfigurationChanged is called by hand with it.
		RuntimeEnvironment.setQualifiers("+land");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("Video 0", ((TextView) activity.findViewById(R.id.tvNameVideo)).getText().toString());
		run(6000);
		assertEquals(View.GONE, visibility(R.id.layout_bottom));
		click(R.id.player_surface);
		assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
		assertEquals(View.VISIBLE, visibility(R.id.layout_top));
	}

	/**
	 * Stopping the activity leaves the service playing with a foreground notification; the close
	 * broadcast then releases the service's MediaPlayer, leaves the foreground and finishes the
	 * activity.
	 */
	@Test
	public void backgroundPlayShowsTheNotificationAndItsCloseEnds() {
		play(0);
		activity.onStop();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(service.isPlaying());

		// Idling the looper delivers the broadcast before the checks.
		activity.sendBroadcast(new Intent("ase.intent.send.pause.close"));
		ShadowLooper.idleMainLooper();
		assertNull(ReflectionHelpers.getField(service, "player"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(activity.isFinishing());
	}

	/**
	 * A locally provided video plays from its file path; the delete-cache menu item must remove
	 * both the file and the repository's saved mark for vid0.
	 */
	@Test
	public void cachedVideoPlaysFromItsFileAndDeleteRemovesIt() {
		play(0);
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		assertEquals(DataSource.toDataSource(videos.get(0).getLocalPath()), shadowOf(player).getDataSource());

		shadowOf(activity).clickMenuItem(R.id.actionDelCache);
		final File file = new File(videos.get(0).getLocalPath());
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !file.exists() && !new VideoRepository(activity).isSaved("vid0");
			}
		});
	}

	/**
	 * After one play, a second started activity's History list marks row 0 Cached, and that row's
	 * Delete cached file menu removes the copy on disk.
	 */
	@Test
	public void listsMarkCachedVideosAndTheirRowDeletesTheCopy() {
		play(0);
		// The next start lists what the history holds cached.
		activity = AppHost.startIO();
		Screens.drawer(activity, "History");
		ListView history = Screens.list(activity, HistoryFragment.class);
		assertEquals("Cached", Screens.text(Screens.row(history, 0), R.id.tvCache));
		Screens.rowMenu(history, 0, "Delete cached file");
		final File file = new File(videos.get(0).getLocalPath());
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !file.exists();
			}
		});
	}

	/**
	 * A data source with an error scheduled 1000 ms in drives the service to ERROR and opens a
	 * feedback dialog titled with the video.
	 */
	@Test
	public void failedPlayOffersFeedback() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// run(2000) below carries the clock past this 1000 ms offset.
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos.get(0).getLocalPath()), broken);
		play(0);
		run(2000);
		assertEquals(IMusicMusicPlayer.PlayerState.ERROR, service.getState());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Feedback Video 0", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
	}

	/**
	 * The first back minimizes, the second opens the exit dialog; its negative button sends the
	 * app home while playback goes on in the foreground and the activity stays open.
	 */
	@Test
	public void exitDialogPlaysInBackground() {
		play(0);
		activity.onBackPressed();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets work posted by the click run before the home intent and notification are checked.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(service.isPlaying());
		assertFalse(activity.isFinishing());
	}

	/** The History list of My Collection, null until it shows. */
	private ListView history() {
		// The list lives in the fragment's view, which exists only once the fragment has been
		// shown.
		Fragment fragment = ReflectionHelpers.getField(activity, "historyFragment");
		return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.lvVideo);
	}

	/**
	 * Each started video goes first in the repository history with a value one above the one
	 * before, the History list marks the playing row, and a tapped row replays with its broadcast
	 * limited to this package.
	 */
	@Test
	public void startedVideosGoToHistoryWithTheirCountAndTheRowIsMarked() {
		play(0);
		click(R.id.btNext);
		awaitPlaying("Video 1");
		ArrayList<VideoEntry> history = new VideoRepository(activity).getHistory();
		assertEquals("vid1", history.get(0).getVideoId());
		// E.g. if vid0 holds 5, vid1 started after it holds 6.
		assertEquals(history.get(1).getHistory() + 1, history.get(0).getHistory());

		// Group 1 is My Collection in the drawer order; child 1 brings up the History list, waited
		// on until two rows are drawn.
		activity.onChildClick(null, null, 1, 1, 0);
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return history() != null && history().getChildCount() == 2;
			}
		});
		ListView rows = history();
		// imgGif shows only on row 0, Video 1, the one playing.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imgGif).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.imgGif).getVisibility());

		// A tapped row plays the history, which goes to this app alone.
		shadowOf(rows).performItemClick(1);
		awaitPlaying("Video 0");
		Intent tapped = null;
		// The last clickplay intent sent is the tap's; its package must be this app's.
		for (Intent sent : shadowOf(activity).getBroadcastIntents())
			if ("ase.intent.item.clickplay".equals(sent.getAction()))
				tapped = sent;
		assertEquals(activity.getPackageName(), tapped.getPackage());
	}

	/**
	 * While the stream lookup for an entry with no local copy hangs, picking another video must
	 * win, and the lookup's end must not replace Video 1.
	 */
	@Test
	public void anotherVideoPickedWhileAStreamIsLookedUpPlaysOn() throws Exception {
		// The network answers the stream lookup late.
		ServerSocket slow = new ServerSocket(0);
		// Both proxy port properties point at a local server socket the test never serves, so
		// lookups stall until it closes.
		for (String scheme : new String[] {"http", "https"})
			System.setProperty(scheme + ".proxyPort", String.valueOf(slow.getLocalPort()));
		VideoEntry online = new VideoEntry();
		online.setVideoId("online");
		online.setTitle("Video 0");
		videos.set(0, online);
		pick(videos, 0);
		// Waits for the service to start its lookup thread, then keeps it to join later.
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ReflectionHelpers.getField(service, "loaderThread") != null;
			}
		});
		Thread lookup = ReflectionHelpers.getField(service, "loaderThread");
		play(1);
		// Closing the socket ends the stalled lookup; join waits up to 10 s for the thread, and
		// run(1000) lets main-looper work queued by then run.
		slow.close();
		lookup.join(10000);
		run(1000);
		assertTrue(service.isPlaying());
		assertEquals("Video 1", service.getCurrentEntry().getTitle());
	}

	/**
	 * A broadcast with an empty list and position 0 must neither start playback nor throw.
	 */
	@Test
	public void anEmptyListPlaysNothing() {
		pick(new ArrayList<VideoEntry>(), 0);
		run(1000);
		assertFalse(service.isPlaying());
	}

	/**
	 * An entry with neither a local copy nor a reachable stream: after its lookup ends, 5000 ms of
	 * looper time lets the stall check move on to Video 1 and show the no-network toast.
	 */
	@Test
	public void failedResolveMovesOnAfterTheStallCheck() {
		VideoEntry nowhere = new VideoEntry();
		nowhere.setVideoId("nowhere");
		nowhere.setTitle("Video 0");
		videos.set(0, nowhere);
		pick(videos, 0);
		AppHost.await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The lookup is over once loaderThread is null again and the service records
				// nowhere as its last entry.
				return ReflectionHelpers.getField(service, "loaderThread") == null
						&& "nowhere".equals(service.getLastEntry().getVideoId());
			}
		});
		run(5000);
		awaitPlaying("Video 1");
		assertEquals("No Network Available. Please check your internet", ShadowToast.getTextOfLatestToast());
	}
}

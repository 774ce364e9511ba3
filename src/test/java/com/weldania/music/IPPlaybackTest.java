/*
 * Drives IPMainActivity, where the YouTubePlayer in its youTubePlayer field does the playback,
 * through the same list-click broadcast and controls as the IOActivity tests. Here every step
 * idles the main looper at once and state is asserted directly, through playing() and assertAt,
 * with no polling. Error reasons are set per video id with YouTubePlayerFragment.setVideoError,
 * and the drop listener and history fragment are read by field name.
 */
package com.weldania.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mobeta.android.dslv.DragSortListView;
import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPPlaybackTest {

	private IPMainActivity activity;
	private YouTubePlayer player;
	/**
	 * Three 60000 ms entries with ids ip0 to ip2, titled Video 0 to Video 2; play sends this list
	 * as the queue.
	 */
	private final ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();

	@Before
	public void setUp() {
		for (int i = 0; i < 3; i++)
			videos.add(AppHost.provideVideo("ip" + i, "Video " + i, 60000));
		activity = AppHost.startIP();
		// Lists are played from the screen, with the drawer the start opened closed.
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		// Runs the work queued while the activity started before the youTubePlayer field is read.
		ShadowLooper.idleMainLooper();
		player = ReflectionHelpers.getField(activity, "youTubePlayer");
	}

	/**
	 * Idles the main looper after the broadcast so the checks that follow see its result.
	 */
	private void play(int position) {
		activity.sendBroadcast(new Intent("ase.intent.item.clickplay")
				.putParcelableArrayListExtra("listPlayss", videos).putExtra("this.Position", position));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Empty unless the player is playing, so comparing a title also checks that playback runs.
	 */
	private String playing() {
		return player.isPlaying() ? activity.getCurrentVideo().getTitle() : "";
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** The player's clock runs on while the screen works. */
	private void assertAt(int millis) {
		// Accepts [millis, millis + 1000), e.g. 15000 to 15999 after a 15 s skip from 0; the
		// message gives the actual and the target.
		int at = player.getCurrentTimeMillis();
		assertTrue(at + " for " + millis, at >= millis && at < millis + 1000);
	}

	/** Lets the player's clock run. */
	private void run(int millis) {
		// Only advances the main looper's clock by millis; nothing is polled afterwards.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * From Video 2, the last entry, next wraps to Video 0 and back wraps to Video 2; the skip
	 * buttons, seek bar and play/pause then act on that video.
	 */
	@Test
	public void listPlaysMaximizedAndTransportWrapsAround() {
		play(2);
		assertEquals(View.VISIBLE, visibility(R.id.layout_include_player));
		assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
		assertEquals("Video 2", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Video 2", playing());

		click(R.id.btNext);
		assertEquals("Video 0", playing());
		click(R.id.btBack);
		assertEquals("Video 2", playing());
		click(R.id.btNext15);
		assertAt(15000);
		click(R.id.btBack15);
		assertAt(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sbPlayer);
		bar.setProgress(30000);
		// The seek is sent on release, with the bar's 30000 progress.
		activity.onStopTrackingTouch(bar);
		assertAt(30000);
		click(R.id.btPlayPause);
		assertFalse(player.isPlaying());
		click(R.id.btPlayPause);
		assertTrue(player.isPlaying());
	}

	/**
	 * With shuffle on, twenty next taps must include at least one that is not the sequential
	 * (before + 1) % 3, e.g. Video 0 to Video 2.
	 */
	@Test
	public void shufflePicksTheNextAtRandom() {
		play(0);
		click(R.id.btRandom);
		assertTrue(new AppPreferences(activity).isRandom());
		boolean skipped = false;
		for (int i = 0; i < 20; i++) {
			// indexOf needs getCurrentVideo to return an entry equal to one in videos.
			int before = videos.indexOf(activity.getCurrentVideo());
			click(R.id.btNext);
			skipped |= videos.indexOf(activity.getCurrentVideo()) != (before + 1) % 3;
		}
		assertTrue(skipped);
	}

	/**
	 * Repeat cycles 0, 1, 2, 0 on each tap: with 0 the last video ends stopped, with 1 it
	 * restarts, with 2 it wraps to Video 0, and with shuffle and 0 playback goes on.
	 */
	@Test
	public void endOfVideoFollowsRepeatAndShuffle() {
		AppPreferences settings = new AppPreferences(activity);
		play(2);
		// 61000 ms passes the 60000 ms end of Video 2.
		run(61000);
		assertEquals("Video 2", activity.getCurrentVideo().getTitle());
		assertFalse(player.isPlaying());

		click(R.id.btRepeat);
		assertEquals(1, settings.getRepeat());
		click(R.id.btPlayPause);
		run(61000);
		assertEquals("Video 2", playing());
		click(R.id.btRepeat);
		assertEquals(2, settings.getRepeat());
		run(61000);
		assertEquals("Video 0", playing());

		// Back wraps from Video 0 to Video 2, repeat goes from 2 to 0, then shuffle on; only
		// continued playback is checked, since the next is random.
		click(R.id.btBack);
		click(R.id.btRepeat);
		click(R.id.btRandom);
		run(61000);
		assertTrue(player.isPlaying());
	}

	/**
	 * A NOT_PLAYABLE error skips to the next entry with a toast naming the reason, while
	 * NETWORK_ERROR leaves the failed video current and stopped.
	 */
	@Test
	public void errorSkipsToTheNextUnlessTheNetworkFailed() {
		// Registered for the id broken, which ip0 is then given.
		YouTubePlayerFragment.setVideoError("broken", YouTubePlayer.ErrorReason.NOT_PLAYABLE);
		videos.get(0).setVideoId("broken");
		play(0);
		assertEquals("Video 1", playing());
		assertEquals("Error : NOT_PLAYABLE", ShadowToast.getTextOfLatestToast());

		YouTubePlayerFragment.setVideoError("offline", YouTubePlayer.ErrorReason.NETWORK_ERROR);
		videos.get(2).setVideoId("offline");
		play(2);
		assertEquals("Video 2", activity.getCurrentVideo().getTitle());
		assertFalse(player.isPlaying());
	}

	/**
	 * The queue opens in a dialog; drop(0, 2) makes the order Video 1, Video 2, Video 0 with Video
	 * 1 still current at index 0, so next plays Video 2, and tapping row 0 plays Video 1 and
	 * closes the dialog.
	 */
	@Test
	public void queueDialogReorderKeepsThePlayingVideoAndTapPlays() {
		play(1);
		click(R.id.btListVideo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		DragSortListView queue = (DragSortListView) dialog.findViewById(R.id.lvVideos);
		// After the row count, the activity's dropListener is called directly with from 0 and to
		// 2.
		assertEquals(3, queue.getAdapter().getCount());
		((DragSortListView.DropListener) ReflectionHelpers.getField(activity, "dropListener")).drop(0, 2);
		assertEquals("Video 1", activity.getCurrentVideo().getTitle());
		click(R.id.btNext);
		assertEquals("Video 2", playing());

		shadowOf(queue).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals("Video 1", playing());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Share opens a chooser whose wrapped intent's text ends with the video id, favorite stores
	 * ip0 and selects its button, and ringtone starts an ACTION_VIEW activity.
	 */
	@Test
	public void shareFavoriteAndRingtoneButtonsActOnTheVideo() {
		play(0);
		click(R.id.btShare);
		// The chooser carries the share intent in EXTRA_INTENT.
		Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("ip0"));

		click(R.id.btFavorite);
		assertTrue(new VideoRepository(activity).isFavorite("ip0"));
		assertTrue(activity.findViewById(R.id.btFavorite).isSelected());

		click(R.id.btRingTone);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
	}

	/**
	 * Same mini-player flow as with IOActivity: back minimizes, a 50 px drag left lowers
	 * leftMargin by 50, maximize restores the bottom bar, and close stops playback and clears the
	 * playing id.
	 */
	@Test
	public void miniPlayerDragsMaximizesAndCloses() {
		play(0);
		activity.onBackPressed();
		run(100);
		assertEquals(View.VISIBLE, visibility(R.id.layout_dragview));
		View mini = activity.findViewById(R.id.layout_root_player);
		int left = ((LinearLayout.LayoutParams) mini.getLayoutParams()).leftMargin;
		activity.onTouch(mini, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		activity.onTouch(mini, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 300, 0));
		assertEquals(left - 50, ((LinearLayout.LayoutParams) mini.getLayoutParams()).leftMargin);

		click(R.id.img_maximum);
		assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
		activity.onBackPressed();
		click(R.id.img_closes);
		assertEquals(View.GONE, visibility(R.id.layout_include_player));
		assertFalse(player.isPlaying());
		assertEquals("", new AppPreferences(activity).getPlayingId());
	}

	/**
	 * Volume down from 3 gives 2 in both STREAM_MUSIC and the bar.
	 */
	@Test
	public void volumeBarAndKeysSetTheMusicVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) activity.findViewById(R.id.sbVolume);
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, volume.getProgress());
	}

	/**
	 * Starting Video 0 then Video 1 puts ip1 first in history with a value one above ip0's, and
	 * the History list, drawer group 1 child 1, marks the playing row.
	 */
	@Test
	public void startedVideosGoToHistoryWithTheirCountAndTheRowIsMarked() {
		play(0);
		click(R.id.btNext);
		ArrayList<VideoEntry> history = new VideoRepository(activity).getHistory();
		assertEquals("ip1", history.get(0).getVideoId());
		assertEquals(history.get(1).getHistory() + 1, history.get(0).getHistory());

		activity.onChildClick(null, null, 1, 1, 0);
		Fragment fragment = ReflectionHelpers.getField(activity, "historyFragment");
		// Polls at most 100 times, idling the looper and sleeping 10 ms each, about a second in
		// all, until the fragment's view exists and its list has drawn two rows.
		for (int i = 0; i < 100 && (fragment.getView() == null
				|| ((ListView) fragment.getView().findViewById(R.id.lvVideo)).getChildCount() < 2); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ListView rows = (ListView) fragment.getView().findViewById(R.id.lvVideo);
		// imgGif shows only on row 0, the playing Video 1.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imgGif).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.imgGif).getVisibility());
	}
}

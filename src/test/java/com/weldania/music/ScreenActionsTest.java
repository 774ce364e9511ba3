/*
 * Each test starts a fresh activity through AppHost and acts as a user would, using the Screens
 * helpers: it taps menu items, presses Back or the toolbar's Up button, and clicks dialog buttons.
 * Robolectric records what the code under test shows or launches, so ShadowDialog.getLatestDialog
 * and getNextStartedActivity return the newest dialog and started intent. The settle calls between
 * steps let queued and background work reach the screen before anything is asserted. Without them,
 * assertions would read views that have not been updated yet.
 */
package com.weldania.music;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.fragment.PlaylistFragment;
import com.weldania.music.utils.PlaylistDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.weldania.music.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube screens' own actions: lyrics, share, ringtone, new version, exit, Back/Up. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {

	@Test
	public void lyricsDialogSearchesTitleAndOwnBoxShowsNoResultOfflineAndCloses() {
		// play broadcasts a one-video list whose id is the title without spaces, so "Song A" gets
		// the id "SongA".
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A");
		shadowOf(activity).clickMenuItem(R.id.actionLyrics);
		// Only after settling does the lyric area show its result; the no-result text is what the
		// test expects offline.
		settle();
		Dialog lyrics = ShadowDialog.getLatestDialog();
		assertEquals("Lyric for 'Song A'", text(lyrics, R.id.tv_songName));
		assertEquals("No result please try with other name", text(lyrics, R.id.tv_song_lyric));
		assertEquals(View.VISIBLE, lyrics.findViewById(R.id.relay_textview_lyric).getVisibility());

		((EditText) lyrics.findViewById(R.id.edittext_search_lyric)).setText("other words");
		lyrics.findViewById(R.id.img_search_lyric).performClick();
		assertEquals("Lyric for 'other words'", text(lyrics, R.id.tv_songName));
		settle();
		assertEquals("No result please try with other name", text(lyrics, R.id.tv_song_lyric));
		lyrics.findViewById(R.id.img_back_lyric).performClick();
		assertFalse(lyrics.isShowing());

		// The dialog is opened a second time to test the close button as well as the back button;
		// getLatestDialog now returns this new dialog.
		shadowOf(activity).clickMenuItem(R.id.actionLyrics);
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_close_lyric).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareAndRingtoneOfTheCurrentVideo() {
		IOActivity activity = AppHost.startIO();
		play(activity, "Song A");
		shadowOf(activity).clickMenuItem(R.id.actionShare);
		// The started intent carries the send intent under EXTRA_INTENT, the way a chooser does,
		// so the share is read from inside it.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the title, a newline, then the watch URL built from the id "SongA".
		assertEquals("Song A\nhttps://www.youtube.com/watch?v=SongA", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.actionDownRingtone);
		assertEquals(PlaylistDialogs.PROMO_URL, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void newVersionDialogOncePerVersionCode() {
		// Per the assertions, the second semicolon-separated field becomes the store id and the
		// third the shown app name.
		Intent launch = new Intent().putExtra("strVersionApp", "7;com.example.app;Example;A new app;img");
		AppHost.startIP(launch);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Example", text(dialog, R.id.txt_appName));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.app",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		AppHost.startIP(launch);
		// Starting again with the same extra shows no new dialog, so the latest dialog is still
		// the first one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void exitConfirmationAtRoot() {
		IPMainActivity activity = AppHost.startIP();
		// At launch the first Back shows no dialog, as the last test also checks, so only the
		// second Back asks to exit.
		back(activity);
		back(activity);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// The negative button leaves the activity running, and a further Back asks again.
		assertFalse(activity.isFinishing());
		back(activity);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesDrawerThenPlayerThenPlaylistThenSearchThenAsksToExit() {
		IOActivity activity = AppHost.startIO();
		// The first Back at launch leaves the drawer closed and shows no dialog.
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		back(activity);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertNull(ShadowDialog.getLatestDialog());

		// This builds a stack of drawer item, then playlist, then player, which the following Back
		// presses unwind one level each.
		drawer(activity, "Playlists");
		list(activity, PlaylistFragment.class).performItemClick(null, 0, 0);
		play(activity, "Song A");
		back(activity);
		// Leaving the player shows the opened playlist, whose title is "Quick list".
		assertEquals("Quick list", activity.getActionBarTitle());
		back(activity);
		assertEquals("Playlists", activity.getActionBarTitle());
		// Expanding the search action opens the search screen above the playlists.
		shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).expandActionView();
		settle();
		assertEquals("Search", activity.getActionBarTitle());
		back(activity);
		assertEquals("Playlists", activity.getActionBarTitle());

		// The toolbar's ImageButton children are clicked, which covers its navigation (Up) button.
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		// settle(activity) finishes the drawer's slide, because Robolectric draws no frames to
		// move it.
		settle(activity);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		// Back with the drawer open only closes it; the next Back brings the exit question.
		back(activity);
		assertNull(ShadowDialog.getLatestDialog());
		back(activity);
		assertEquals(activity.getString(R.string.exit_app), text(ShadowDialog.getLatestDialog(), android.R.id.message));
	}

	/**
	 * findViewById returns null for an id the dialog lacks, so the cast call would throw a
	 * NullPointerException there.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}

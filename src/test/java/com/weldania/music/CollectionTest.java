/*
 * Robolectric tests of the on-device collection: favourites, history and local playlists, driven
 * through the toolbar, the player's buttons, the drawer and row menus. Results are checked both in
 * the rows shown and through VideoRepository and LocalPlaylistRepository. Screens' helpers are
 * statically imported, so play, drawer, list, rows, pick, enter and yes are called bare. The local
 * playlists start with one named Quick list, and a new one goes on top of it.
 */
package com.weldania.music;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.DatabaseManager;
import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.Playlist2;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.fragment.BookmarkFragment;
import com.weldania.music.fragment.HistoryFragment;
import com.weldania.music.fragment.PlaylistFragment;
import com.weldania.music.fragment.PlaylistFragment2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;

import static com.weldania.music.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Collection: favourites, history and local playlists, on the SQLite store. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	@Test
	public void favouriteFromToolbarEntryListedPlayedAndRemoved() {
		IOActivity activity = AppHost.startIO();
		play(activity, "Song A");
		// The entry is found before the menu opens; opening actionOption again updates its title
		// to match the playing video.
		MenuItem entry = shadowOf(activity).getOptionsMenu().findItem(R.id.actionAddFavorite);
		shadowOf(activity).clickMenuItem(R.id.actionOption);
		assertEquals("Add to Favorite", entry.getTitle());
		shadowOf(activity).clickMenuItem(R.id.actionAddFavorite);
		shadowOf(activity).clickMenuItem(R.id.actionOption);
		assertEquals("Remove from Favorite", entry.getTitle());

		drawer(activity, "Favorites");
		ListView favourites = list(activity, BookmarkFragment.class);
		assertEquals(Arrays.asList("Song A"), rows(favourites));
		// Tapping the only favourite must broadcast a play of that list.
		favourites.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Song A"), titles(sent("ase.intent.item.clickplay")));

		// The same entry now removes the favourite, and the list empties after settling.
		shadowOf(activity).clickMenuItem(R.id.actionAddFavorite);
		settle();
		assertEquals(0, favourites.getAdapter().getCount());
	}

	@Test
	public void favouriteButtonFollowsTheVideoAndDragReorders() {
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A", "Song B");
		activity.findViewById(R.id.btFavorite).performClick();
		settle();
		assertTrue(activity.findViewById(R.id.btFavorite).isSelected());
		activity.findViewById(R.id.btNext).performClick();
		settle();
		// After moving to Song B the button is cleared, since the selection follows the current
		// video.
		assertFalse(activity.findViewById(R.id.btFavorite).isSelected());
		activity.findViewById(R.id.btFavorite).performClick();

		drawer(activity, "Favorites");
		DragSortListView favourites = (DragSortListView) list(activity, BookmarkFragment.class);
		// Newest favourite first: Song B was added last, so it leads.
		assertEquals(Arrays.asList("Song B", "Song A"), rows(favourites));
		favourites.moveItem(0, 1);
		settle();
		assertEquals(Arrays.asList("Song A", "Song B"), rows(favourites));
		// The dragged order is stored, not only shown: the repository's first favourite is now
		// Song A.
		assertEquals("Song A", new VideoRepository(activity).getFavorites().get(0).getTitle());
	}

	@Test
	public void historyListsLatestFirstReordersRemovesAndPlays() {
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A", "Song B", "Song C");
		activity.findViewById(R.id.btNext).performClick();
		activity.findViewById(R.id.btNext).performClick();
		settle();

		drawer(activity, "History");
		DragSortListView history = (DragSortListView) list(activity, HistoryFragment.class);
		// History lists the latest played first, after the two next presses.
		assertEquals(Arrays.asList("Song C", "Song B", "Song A"), rows(history));
		// Moving row 2 to 0 brings Song A to the top, with the others keeping their order.
		history.moveItem(2, 0);
		settle();
		assertEquals(Arrays.asList("Song A", "Song C", "Song B"), rows(history));
		rowMenu(history, 1, "Delete from History");
		assertEquals(Arrays.asList("Song A", "Song B"), rows(history));
		history.performItemClick(null, 1, 0);
		Intent play = sent("ase.intent.item.clickplay");
		assertEquals(Arrays.asList("Song A", "Song B"), titles(play));
		// The play broadcast carries the whole history with the tapped row's index, here 1.
		assertEquals(1, play.getIntExtra("this.Position", -1));
	}

	@Test
	public void localPlaylistsCreatedRenamedAndDeleted() {
		IPMainActivity activity = AppHost.startIP();
		drawer(activity, "Playlists");
		ListView playlists = list(activity, PlaylistFragment.class);
		assertEquals(Arrays.asList("Quick list"), rows(playlists));

		shadowOf(activity).clickMenuItem(R.id.action_new);
		enter("Road");
		// A new playlist goes above Quick list.
		assertEquals(Arrays.asList("Road", "Quick list"), rows(playlists));
		rowMenu(playlists, 0, "Rename");
		enter("Trip");
		assertEquals(Arrays.asList("Trip", "Quick list"), rows(playlists));
		rowMenu(playlists, 1, "Delete");
		yes();
		assertEquals(Arrays.asList("Trip"), rows(playlists));

		// The row is tapped while a reload's query waits on the test's transaction.
		DatabaseManager.beginTransaction();
		activity.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
		ShadowLooper.idleMainLooper();
		// The tap happens while the reload's query is blocked by the open transaction.
		playlists.performItemClick(null, 0, 0);
		DatabaseManager.commitTransaction();
		settle();
		// After commit the tapped playlist's songs screen must be the one shown.
		list(activity, PlaylistFragment2.class);
	}

	@Test
	public void videoAddedThroughChooserPlayedFromItsPlaylistAndRemoved() {
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A");
		activity.findViewById(R.id.btAddPlaylist).performClick();
		pick("Add to Playlists");
		pick("Quick list");

		drawer(activity, "Playlists");
		list(activity, PlaylistFragment.class).performItemClick(null, 0, 0);
		settle();
		ListView videos = list(activity, PlaylistFragment2.class);
		assertEquals(Arrays.asList("Song A"), rows(videos));
		videos.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Song A"), titles(sent("ase.intent.item.clickplay")));

		rowMenu(videos, 0, "Delete from Playlist");
		yes();
		// Removing the only song leaves the playlist's list empty.
		assertEquals(0, videos.getAdapter().getCount());
		// The system makes the screen again with the playlist open.
		Screens.recreate(activity);
	}

	@Test
	public void collectionLookupsLeaveNoCursorOpen() {
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A");
		activity.findViewById(R.id.btFavorite).performClick();
		settle();
		activity.findViewById(R.id.btAddPlaylist).performClick();
		pick("Add to Playlists");
		pick("Quick list");
		activity.findViewById(R.id.btAddPlaylist).performClick();
		pick("Add to Playlists");
		pick("+ New playlist");
		enter("Road");
		// Each close-guard report is a resource left open; the test fails if one names a Cursor
		// and has a frame in the app's database package, printing that frame.
		for (Throwable opened : ShadowCloseGuard.getErrors())
			for (StackTraceElement at : opened.getStackTrace())
				assertFalse(at.toString(), String.valueOf(opened.getMessage()).contains("Cursor")
						&& at.getClassName().startsWith("com.weldania.music.database."));
	}

	@Test
	public void reorderedPlaylistKeepsItsOwnSongs() {
		IPMainActivity activity = AppHost.startIP();
		play(activity, "Song A");
		activity.findViewById(R.id.btAddPlaylist).performClick();
		pick("Add to Playlists");
		pick("+ New playlist");
		enter("Road");

		drawer(activity, "Playlists");
		DragSortListView playlists = (DragSortListView) list(activity, PlaylistFragment.class);
		assertEquals(Arrays.asList("Road", "Quick list"), rows(playlists));
		// Moving Road below Quick list must change only the order.
		playlists.moveItem(0, 1);
		settle();
		assertEquals(Arrays.asList("Quick list", "Road"), rows(playlists));
		VideoRepository videos = new VideoRepository(activity);
		// Road holds the one song added and Quick list none, so the reorder did not move songs
		// between playlists.
		for (Playlist2 playlist : new LocalPlaylistRepository(activity).getAllPlaylists())
			assertEquals(playlist.getName(), playlist.getName().equals("Road") ? 1 : 0,
					videos.getPlaylistVideos(playlist.getId()).size());
	}
}

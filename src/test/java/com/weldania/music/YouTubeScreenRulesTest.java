/*
 * Robolectric tests that drive the app's video screens through the Screens and AppHost helpers and
 * then check the rows the lists show. Each test starts its own activity with startIO or startIP.
 * It performs searches, taps, menu options, drawer picks and back presses in the order a user
 * would. Where a step leaves work pending, it calls AppHost.settle or Screens.settle before
 * reading a list, so the assertions see that step's result. The tests check paging, which row an
 * action uses, and which song or genre a list follows after the selection changes.
 */
package com.weldania.music;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.ArtistRepository;
import com.weldania.music.database.DatabaseManager;
import com.weldania.music.database.Genre;
import com.weldania.music.fragment.ChannelDetailsFragment;
import com.weldania.music.fragment.CommentFragment;
import com.weldania.music.fragment.VideoListFragment2;
import com.weldania.music.fragment.VideoListFragment3;
import com.weldania.music.fragment.VideoSearchFragment;
import com.weldania.music.fragment.VideoTabsFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the YouTube screens: paging, the rows acted on, what a list follows. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenRulesTest {

	@Test
	public void searchPagesOnItsOwnQueryAfterRelatedVideosLoaded() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		ListView results = Screens.list(Screens.shown(activity, VideoSearchFragment.class), R.id.lvVideo);
		Screens.search(box, "aurora");
		Screens.option(results, 0, "Video info");
		Screens.segment(Screens.shown(activity, VideoTabsFragment.class), R.id.rb_related);
		activity.onBackPressed();
		// Lets the back navigation finish before the search list is scrolled.
		AppHost.settle();

		Screens.scrollToEnd(results);
		assertEquals(24, Screens.names(results).size());
		Screens.assertDistinct(Screens.names(results));
		for (String author : Screens.texts(results, R.id.tvAuthor))
			assertEquals("Aurora Vale Music", author);
	}

	@Test
	public void aNewSearchPagesOnAfterTheLastOneRanOut() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView results = Screens.list(search, R.id.lvVideo);
		Screens.segment(search, R.id.rb_playlist);
		Screens.search(box, "aurora");
		Screens.scrollToEnd(results);
		Screens.scrollToEnd(results);
		assertEquals(24, Screens.names(results).size());

		Screens.search(box, "music");
		Screens.scrollToEnd(results);
		assertEquals(27, Screens.names(results).size());
		Screens.assertDistinct(Screens.names(results));
	}

	@Test
	public void viewDetailsOpensTheRowItWasPickedOn() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		Screens.segment(search, R.id.rb_chennels);
		Screens.search(box, "music");
		ListView channels = Screens.list(search, R.id.lvVideo);
		// The channel row is found by its name, not by a fixed position.
		Screens.tap(channels, Screens.names(channels).indexOf("Aurora Vale Music"));
		ChannelDetailsFragment channel = Screens.shown(activity, ChannelDetailsFragment.class);
		Screens.segment(channel, R.id.rb_playlists);
		ListView playlists = Screens.list(channel, R.id.lvPlaylist);
		// The name is read before the menu acts, so the title is compared with the row actually
		// picked.
		String picked = Screens.names(playlists).get(3);

		Screens.option(playlists, 3, "View Details");
		assertEquals(picked, activity.getActionBarTitle());
		Screens.shown(activity, VideoListFragment3.class);
		// Exactly one ChannelDetailsFragment must remain, so View Details did not stack a second
		// channel screen.
		int channelScreens = 0;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ChannelDetailsFragment)
				channelScreens++;
		assertEquals(1, channelScreens);
	}

	@Test
	public void genrePickedWhileAnotherScreenShowsIsTheOneListed() {
		IOActivity activity = AppHost.startIO();
		Screens.drawer(activity, 1, "Favorites");
		Genre rock = Screens.drawer(activity, 2, "Rock");

		ListView songs = Screens.list(Screens.shown(activity, VideoListFragment2.class), R.id.lvVideo);
		assertEquals(rock.getNumber(), Screens.names(songs).size());
	}

	@Test
	public void aCatalogueOfOneArtistStarts() {
		// The app's database, before the start, holds the catalogue's one artist.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
		Genre artist = new Genre(7, "Clara Stone", "", 3);
		// The insert happens before startIP, so the activity starts with the one artist already
		// stored.
		new ArtistRepository(RuntimeEnvironment.getApplication()).insertAll(Collections.singletonList(artist));
		IPMainActivity activity = AppHost.startIP();
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.expandListview);
		// The artist must be child 0 of drawer group 3.
		assertEquals(artist.getName(), ((Genre) drawer.getExpandableListAdapter().getChild(3, 0)).getName());
		// Signing in from the drawer must still add My Playlists to the account group.
		Screens.drawer(activity, "Login Youtube");
		AppHost.signIn(activity);
		Screens.settle(activity);
		assertTrue(AccountJobTest.accountGroup(activity).contains("My Playlists"));
	}

	@Test
	public void commentsFollowTheSong() {
		IPMainActivity activity = AppHost.startIP();
		Screens.showInfo(activity, "aurora vale midnight", 0);
		AppHost.settle();
		VideoTabsFragment tabs = Screens.shown(activity, VideoTabsFragment.class);
		Screens.segment(tabs, R.id.rb_comment);
		ListView comments = Screens.list(Screens.shown(activity, CommentFragment.class), R.id.lvComment);
		List<String> first = Screens.texts(comments, R.id.tvComment);

		activity.findViewById(R.id.btNext).performClick();
		AppHost.settle();
		List<String> next = Screens.texts(comments, R.id.tvComment);
		assertTrue(next.size() > 0);
		assertNotEquals(first, next);
		Screens.segment(tabs, R.id.rb_related);
		Screens.segment(tabs, R.id.rb_comment);
		assertEquals(next, Screens.texts(comments, R.id.tvComment));
	}

	@Test
	public void searchMatchingNothingShowsNoData() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		Screens.search(box, "zzyzx");

		assertTrue(Screens.names(Screens.list(search, R.id.lvVideo)).isEmpty());
		assertEquals("No data", Screens.text(search.getView(), R.id.tvNodata));
	}
}

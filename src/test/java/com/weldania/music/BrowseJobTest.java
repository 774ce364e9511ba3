/*
 * Robolectric tests browse StandInServer's catalogue without an account: channel pages, playlist
 * contents, the menu on video rows, and the drawer's genre and artist groups. Most tests reach a
 * screen through a search, then check that the first page holds 20 rows, that scrolling to the end
 * twice brings the full total, and that assertDistinct finds no page repeated. Footer taps and
 * recreation are checked for opening nothing and keeping the screen.
 */
package com.weldania.music;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.Genre;
import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.fragment.ChannelDetailsFragment;
import com.weldania.music.fragment.VideoInfoFragment;
import com.weldania.music.fragment.VideoListFragment2;
import com.weldania.music.fragment.VideoListFragment3;
import com.weldania.music.fragment.VideoSearchFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Channel details, playlist contents, the video rows' menu and the drawer's catalogue, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {

	/** Finds the channel Aurora Vale Music by a search for channels and opens it. */
	private static ChannelDetailsFragment openChannel(IOActivity activity) {
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		// The channels segment has to be picked before the search, so results are channels and
		// index 0 is the channel wanted.
		Screens.segment(search, R.id.rb_chennels);
		Screens.search(box, "aurora vale");
		Screens.tap(Screens.list(search, R.id.lvVideo), 0);
		return Screens.shown(activity, ChannelDetailsFragment.class);
	}

	@Test
	public void channelDetailsPageOnTheirVideosAndPlaylists() {
		ChannelDetailsFragment channel = openChannel(AppHost.startIO());
		ListView videos = Screens.list(channel, R.id.lvVideo);
		// 20 on the first page, then two scrolls to the end bring the channel's 24 videos.
		assertEquals(20, Screens.names(videos).size());
		Screens.scrollToEnd(videos);
		Screens.scrollToEnd(videos);
		assertEquals(24, Screens.names(videos).size());
		Screens.assertDistinct(Screens.names(videos));

		Screens.segment(channel, R.id.rb_playlists);
		ListView playlists = Screens.list(channel, R.id.lvPlaylist);
		assertEquals(20, Screens.names(playlists).size());
		Screens.scrollToEnd(playlists);
		Screens.scrollToEnd(playlists);
		assertEquals(24, Screens.names(playlists).size());
		Screens.assertDistinct(Screens.names(playlists));
	}

	@Test
	public void channelDetailsLoadMoreRowsOpenNothingAndGoAtTheirListsEnd() {
		IOActivity activity = AppHost.startIO();
		ChannelDetailsFragment channel = openChannel(activity);
		ListView videos = Screens.list(channel, R.id.lvVideo);
		// Index 20 is the footer after the first 20 videos; it must send no play broadcast.
		Screens.tap(videos, 20);
		assertNull(Screens.sent("ase.intent.item.clickplay"));

		Screens.segment(channel, R.id.rb_playlists);
		Screens.tap(Screens.list(channel, R.id.lvPlaylist), 20);
		// Tapping the playlists footer must leave the channel's title, so no playlist opened.
		assertEquals("Aurora Vale Music", activity.getActionBarTitle());

		Screens.segment(channel, R.id.rb_videos);
		Screens.scrollToEnd(videos);
		Screens.scrollToEnd(videos);
		// getCount of exactly 24 at the end shows the footer was removed once all videos loaded.
		assertEquals(24, videos.getCount());
	}

	@Test
	public void channelDetailsShownWhenTheAppIsMadeAgain() {
		IOActivity activity = AppHost.startIO();
		openChannel(activity);

		IOActivity again = Screens.recreate(activity);
		// After the activity is made again, the list of that fragment must still have rows.
		assertFalse(Screens.names(Screens.list(again, VideoListFragment2.class)).isEmpty());
	}

	@Test
	public void playlistContentsPageOn() {
		IPMainActivity activity = AppHost.startIP();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		Screens.segment(search, R.id.rb_playlist);
		Screens.search(box, "road trip");
		assertEquals("Road Trip Mix", Screens.names(Screens.list(search, R.id.lvVideo)).get(0));
		// The row's count says 30 videos, and paging must reach exactly that many.
		assertEquals("30 videos", Screens.texts(Screens.list(search, R.id.lvVideo), R.id.tvNumberVideo).get(0));
		Screens.tap(Screens.list(search, R.id.lvVideo), 0);

		ListView contents = Screens.list(Screens.shown(activity, VideoListFragment3.class), R.id.lvVideo);
		assertEquals(20, Screens.names(contents).size());
		Screens.scrollToEnd(contents);
		Screens.scrollToEnd(contents);
		assertEquals(30, Screens.names(contents).size());
		Screens.assertDistinct(Screens.names(contents));
	}

	@Test
	public void videoRowMenuPlaysAddsToAPlaylistFavouritesAndShowsDetails() {
		IPMainActivity activity = AppHost.startIP();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		Screens.search(box, "silver");
		ListView list = Screens.list(search, R.id.lvVideo);
		List<String> rows = Screens.names(list);
		// The repository is read directly, so the checks below see what the menu stored, not just
		// the screen.
		VideoRepository videos = new VideoRepository(activity);

		Screens.option(list, 1, "Add to Favorite");
		Screens.option(list, 2, "Add to Playlists");
		Screens.pick("Quick list");
		// Quick list is the only user playlist at start, so it is first.
		int quickList = new LocalPlaylistRepository(activity).getUserPlaylists().get(0).getId();
		assertEquals(1, videos.getPlaylistVideos(quickList).size());
		assertEquals(rows.get(2), videos.getPlaylistVideos(quickList).get(0).getTitle());
		assertEquals(1, videos.getFavorites().size());
		assertEquals(rows.get(1), videos.getFavorites().get(0).getTitle());

		Screens.option(list, 3, "Video info");
		assertEquals(rows.get(3), Screens.text(Screens.shown(activity, VideoInfoFragment.class).getView(),
				R.id.tvNameVideo));
		// Going back returns to the search results so the same list can be used again.
		activity.onBackPressed();
		AppHost.settle();

		// Row 1 was favourited, so its menu now offers removal; afterwards no favourites remain.
		Screens.option(list, 1, "Delete from Favorite");
		assertTrue(videos.getFavorites().isEmpty());
		Screens.option(list, 4, "Play");
		assertEquals(rows.get(4), activity.getCurrentVideo().getTitle());
	}

	@Test
	public void drawerGenresAndArtistsOpenTheirSongsPagingOn() {
		IOActivity activity = AppHost.startIO();
		for (String genre : new String[] {"Rock", "Jazz", "Pop"}) {
			Genre picked = Screens.drawer(activity, 2, genre);
			assertEquals(genre, activity.getActionBarTitle());
			// A genre with fewer than 20 songs shows all of them, otherwise the first page of 20;
			// a count of 12 expects 12, one of 40 expects 20.
			assertEquals(Math.min(20, picked.getNumber()),
					Screens.names(Screens.list(Screens.shown(activity, VideoListFragment2.class), R.id.lvVideo)).size());
		}
		// The list belongs to the last genre picked, Pop, whose two scrolls reach 25 songs.
		ListView songs = Screens.list(Screens.shown(activity, VideoListFragment2.class), R.id.lvVideo);
		Screens.scrollToEnd(songs);
		Screens.scrollToEnd(songs);
		assertEquals(25, Screens.names(songs).size());
		Screens.assertDistinct(Screens.names(songs));

		// Group 3 holds the artists; picking one reloads the same list with that artist's songs.
		Screens.drawer(activity, 3, "Aurora Vale");
		assertEquals("Aurora Vale", activity.getActionBarTitle());
		assertEquals(20, Screens.names(songs).size());
		for (String artist : Screens.texts(songs, R.id.tvAuthor))
			assertEquals("Aurora Vale", artist);
		Screens.scrollToEnd(songs);
		// One scroll is enough here to reach the artist's 24 songs.
		assertEquals(24, Screens.names(songs).size());
		Screens.assertDistinct(Screens.names(songs));
	}
}

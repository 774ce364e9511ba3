/*
 * These tests play a search result, open its info screen from the toolbar, and check each segment
 * of VideoTabsFragment: the details, related videos, more from the channel, and comments. Lists
 * page by scrolling to the end, and the Next button checks how the screen follows a song change.
 * One test holds the next song's info request on a local ServerSocket, reached through
 * MusicHelper's reflected rootUrl, while a further Next moves past that song.
 */
package com.weldania.music;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.fragment.CommentFragment;
import com.weldania.music.fragment.RootVideoFragment;
import com.weldania.music.fragment.VideoInfoFragment;
import com.weldania.music.fragment.VideoListFragment;
import com.weldania.music.fragment.VideoSearchFragment;
import com.weldania.music.fragment.VideoTabsFragment;
import com.weldania.music.helper.MusicHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video info screen (VideoTabsFragment) of the playing video, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoJobTest {

	@Test
	public void showsInfoRelatedVideosMoreFromTheChannelAndComments() {
		IPMainActivity activity = AppHost.startIP();
		SearchView box = Screens.openSearch(activity);
		ListView results = Screens.list(Screens.shown(activity, VideoSearchFragment.class), R.id.lvVideo);
		Screens.search(box, "aurora vale midnight");
		// The first result's view text is kept and must match the number the info screen shows.
		String views = Screens.texts(results, R.id.tvViewcount).get(0);
		Screens.tap(results, 0);
		String playing = activity.getCurrentVideo().getTitle();

		shadowOf(activity).clickMenuItem(R.id.actionShowInfo);
		AppHost.settle();
		View info = Screens.shown(activity, VideoInfoFragment.class).getView();
		assertEquals(playing, Screens.text(info, R.id.tvNameVideo));
		assertEquals(SearchJobTest.count(views), SearchJobTest.count(Screens.text(info, R.id.tvViews)));
		assertTrue(SearchJobTest.count(Screens.text(info, R.id.tvLikes)) > 0);
		assertEquals("Aurora Vale Music", Screens.text(info, R.id.tvChannel));
		assertTrue(Screens.text(info, R.id.tvSubscribed).matches("[0-9,]+ subscribers"));
		assertTrue(Screens.text(info, R.id.tvCategory).matches("Music|Entertainment"));
		// The date shows as two digits, two digits, then four.
		assertTrue(Screens.text(info, R.id.tvDateAdded).matches("\\d\\d-\\d\\d-\\d{4}"));

		VideoTabsFragment tabs = Screens.shown(activity, VideoTabsFragment.class);
		Screens.segment(tabs, R.id.rb_related);
		ListView related = Screens.list(Screens.shown(activity, VideoListFragment.class), R.id.lvVideo);
		// Related videos page from 20 to 40 rows, without repeats and without the playing video.
		assertEquals(20, Screens.names(related).size());
		Screens.scrollToEnd(related);
		assertEquals(40, Screens.names(related).size());
		Screens.assertDistinct(Screens.names(related));
		assertFalse(Screens.names(related).contains(playing));

		Screens.segment(tabs, R.id.rb_more);
		ListView more = Screens.list(Screens.shown(activity, RootVideoFragment.class), R.id.lvVideo);
		assertEquals(20, Screens.names(more).size());
		Screens.scrollToEnd(more);
		Screens.scrollToEnd(more);
		// More from the channel ends at 24 rows; the second scroll adds nothing, and the playing
		// video is among them.
		assertEquals(24, Screens.names(more).size());
		Screens.assertDistinct(Screens.names(more));
		assertTrue(Screens.names(more).contains(playing));

		Screens.segment(tabs, R.id.rb_comment);
		List<String> comments = Screens.texts(Screens.list(Screens.shown(activity, CommentFragment.class),
				R.id.lvComment), R.id.tvComment);
		assertTrue(comments.toString(), comments.size() >= 3);
	}

	@Test
	public void moreFromTheChannelKeepsNoFooterOfTheChannelBefore() {
		IPMainActivity activity = AppHost.startIP();
		Screens.showInfo(activity, "silver", 1);
		AppHost.settle();
		Screens.segment(Screens.shown(activity, VideoTabsFragment.class), R.id.rb_more);
		ListView more = Screens.list(Screens.shown(activity, RootVideoFragment.class), R.id.lvVideo);
		// getCount includes footers, so 21 is 20 rows plus the load-more footer.
		assertEquals(21, more.getCount());

		activity.findViewById(R.id.btNext).performClick();
		AppHost.settle();
		assertEquals("Blue Atlas Music", activity.getCurrentVideo().getAuthor());
		// After Next moves to a video by another channel, the list drops from 21 entries to 2
		// instead of keeping the earlier channel's footer.
		assertEquals(2, more.getCount());
	}

	@Test
	public void theInfoOfASongSkippedWhileItLoadsGivesWayToThePlayingOne() throws IOException {
		IPMainActivity activity = AppHost.startIP();
		Screens.showInfo(activity, "aurora vale midnight", 0);
		AppHost.settle();
		View info = Screens.shown(activity, VideoInfoFragment.class).getView();

		// The next song's info waits on a slow server until the song after it is shown.
		String standIn = ReflectionHelpers.getStaticField(MusicHelper.class, "rootUrl");
		// A backlog of 50 lets several requests wait; the loop below closes each one until the
		// "/videos?" request arrives.
		ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ReflectionHelpers.setStaticField(MusicHelper.class, "rootUrl", "http://127.0.0.1:" + slow.getLocalPort() + "/");
		activity.findViewById(R.id.btNext).performClick();
		// Idling the looper lets Next start its requests before accept blocks.
		ShadowLooper.idleMainLooper();
		Socket held = slow.accept();
		// Only the request line is read, which holds the path.
		while (!new BufferedReader(new InputStreamReader(held.getInputStream(), "UTF-8")).readLine().contains("/videos?")) {
			held.close();
			held = slow.accept();
		}
		ReflectionHelpers.setStaticField(MusicHelper.class, "rootUrl", standIn);
		// The second Next runs against the restored URL while the skipped song's request is still
		// held.
		activity.findViewById(R.id.btNext).performClick();
		AppHost.await(() -> Screens.text(info, R.id.tvNameVideo).equals(activity.getCurrentVideo().getTitle()));
		slow.close();
		// Closing the held socket ends the skipped song's request; after settling, the info must
		// still show the playing song.
		held.close();
		AppHost.settle();
		assertEquals(activity.getCurrentVideo().getTitle(), Screens.text(info, R.id.tvNameVideo));
	}

	@Test
	public void relatedVideosOfTheNextSongShowOneLoadMoreRow() {
		IPMainActivity activity = AppHost.startIP();
		Screens.showInfo(activity, "aurora vale midnight", 0);
		AppHost.settle();
		Screens.segment(Screens.shown(activity, VideoTabsFragment.class), R.id.rb_related);
		ListView related = Screens.list(Screens.shown(activity, VideoListFragment.class), R.id.lvVideo);
		// The related list starts with exactly one footer.
		assertEquals(1, related.getFooterViewsCount());

		activity.findViewById(R.id.btNext).performClick();
		AppHost.settle();
		assertEquals(20, Screens.names(related).size());
		// After Next reloads the list for the new song, it still has exactly one footer, not one
		// added on top of the last.
		assertEquals(1, related.getFooterViewsCount());
	}
}

/*
 * These tests type into the toolbar's SearchView, switch the order and type segments of
 * VideoSearchFragment, page by scrolling to the list's end, and tap rows to play or open them. Row
 * counts and texts are read through the Screens helpers, and count turns a row's view or video
 * text into a number. Two tests change MusicHelper's static rootUrl by reflection to a local
 * ServerSocket that holds one request open. While it is held, a newer search runs against the
 * restored URL; the held request is then answered late, so an older result arrives last.
 */
package com.weldania.music;

import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.fragment.ChannelDetailsFragment;
import com.weldania.music.fragment.VideoListFragment3;
import com.weldania.music.fragment.VideoSearchFragment;
import com.weldania.music.helper.MusicHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The search screen (VideoSearchFragment and the toolbar's search box) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	@Test
	public void suggestsCompletionsOfWhatIsTyped() throws InterruptedException {
		SearchView box = Screens.openSearch(AppHost.startIO());

		// Each prefix must bring at least three suggestions that start with it or contain it as a
		// later word, so "aur" accepts both "aurora…" and "… aurora…".
		for (String typed : new String[] {"aur", "neon", "silver"}) {
			List<String> shown = suggestions(box, typed);
			assertTrue(typed + ": " + shown, shown.size() >= 3);
			for (String s : shown)
				assertTrue(typed + ": " + s, s.startsWith(typed) || s.contains(" " + typed));
		}
	}

	@Test
	public void listsVideosInThreeOrdersPlaylistsAndChannelsEachPagingOn() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView list = Screens.list(search, R.id.lvVideo);

		Screens.search(box, "music");
		List<List<String>> firstPages = new ArrayList<List<String>>();
		// For each order the first page holds 20 rows, and scrolling to the end adds a second page
		// of 20. assertDistinct compares the list's size with the size of its set, so a repeated
		// row fails it.
		for (int order : new int[] {R.id.rb_relevance, R.id.rb_published, R.id.rb_view_count}) {
			Screens.segment(search, order);
			firstPages.add(Screens.names(list));
			assertEquals(20, Screens.names(list).size());
			Screens.scrollToEnd(list);
			assertEquals(40, Screens.names(list).size());
			Screens.assertDistinct(Screens.names(list));
		}
		// Different orders must give different first pages.
		assertNotEquals(firstPages.get(0), firstPages.get(1));
		assertNotEquals(firstPages.get(1), firstPages.get(2));
		// The loop ends on the view-count order, so the views must not increase down the list;
		// count("Views :1,234") gives 1234.
		List<String> views = Screens.texts(list, R.id.tvViewcount);
		for (int i = 1; i < views.size(); i++)
			assertTrue(views.toString(), count(views.get(i - 1)) >= count(views.get(i)));

		// "aurora" has 24 playlists, so the second page adds only 4.
		Screens.segment(search, R.id.rb_playlist);
		Screens.search(box, "aurora");
		assertEquals(20, Screens.names(list).size());
		Screens.scrollToEnd(list);
		assertEquals(24, Screens.names(list).size());
		Screens.assertDistinct(Screens.names(list));

		Screens.segment(search, R.id.rb_chennels);
		Screens.search(box, "music");
		assertEquals(20, Screens.names(list).size());
		Screens.scrollToEnd(list);
		// A second scroll after the last page loads nothing more, so the count stays at 24.
		Screens.scrollToEnd(list);
		assertEquals(24, Screens.names(list).size());
		Screens.assertDistinct(Screens.names(list));
	}

	@Test
	public void tappingAVideoPlaysTheListAPlaylistOpensItAChannelOpensIt() {
		IPMainActivity activity = AppHost.startIP();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView list = Screens.list(search, R.id.lvVideo);

		Screens.segment(search, R.id.rb_playlist);
		Screens.search(box, "music");
		String playlist = Screens.names(list).get(2);
		// With 12 videos the opened list should hold 12; with 35 it holds the first page of 20,
		// hence the min. Adding 0L makes the size a long, so assertEquals(long, long) is the
		// overload chosen.
		long items = count(Screens.texts(list, R.id.tvNumberVideo).get(2));
		Screens.tap(list, 2);
		assertEquals(playlist, activity.getTitleText());
		assertEquals(Math.min(20L, items),
				Screens.names(Screens.list(Screens.shown(activity, VideoListFragment3.class), R.id.lvVideo)).size() + 0L);
		activity.onBackPressed();
		AppHost.settle();

		Screens.segment(search, R.id.rb_chennels);
		String channel = Screens.names(list).get(1);
		Screens.tap(list, 1);
		assertEquals(channel, activity.getTitleText());
		// Every upload in the opened channel must be credited to that channel's name.
		List<String> uploads = Screens.texts(
				Screens.list(Screens.shown(activity, ChannelDetailsFragment.class), R.id.lvVideo), R.id.tvAuthor);
		assertTrue(uploads.size() >= 2);
		for (String author : uploads)
			assertEquals(channel, author);
		activity.onBackPressed();
		AppHost.settle();

		Screens.segment(search, R.id.rb_relevance);
		List<String> videos = Screens.names(list);
		// Tapping row 3 plays it, and Next then plays row 4, so the whole result list was queued.
		Screens.tap(list, 3);
		assertEquals(videos.get(3), activity.getCurrentVideo().getTitle());
		activity.findViewById(R.id.btNext).performClick();
		assertEquals(videos.get(4), activity.getCurrentVideo().getTitle());
	}

	@Test
	public void aChannelListedAfterOneTheDetailsLeaveOutOpensItsOwnVideos() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView list = Screens.list(search, R.id.lvVideo);

		Screens.segment(search, R.id.rb_chennels);
		Screens.search(box, "ivy hollow official");
		// Exactly these two channels come back; the second must open its own uploads, not the
		// first's.
		assertEquals(Arrays.asList("Ivy Hollow Official", "Ivy Hollow Music"), Screens.names(list));
		Screens.tap(list, 1);
		List<String> uploads = Screens.texts(
				Screens.list(Screens.shown(activity, ChannelDetailsFragment.class), R.id.lvVideo), R.id.tvAuthor);
		assertTrue(uploads.size() >= 2);
		for (String author : uploads)
			assertEquals("Ivy Hollow Music", author);
	}

	@Test
	public void aScrollWhileTheFirstPageLoadsLeavesItToComeAndPageOn() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView list = Screens.list(search, R.id.lvVideo);

		// Submitting without settling leaves the first page loading while scrollToEnd runs, which
		// settles on its own.
		box.setQuery("music", true);
		Screens.scrollToEnd(list);
		// The scroll during loading brings no extra page: 20 rows and no progress bar; a later
		// scroll still pages on to 40.
		assertEquals(20, Screens.names(list).size());
		assertEquals(View.GONE, search.getView().findViewById(R.id.progressBar).getVisibility());
		Screens.scrollToEnd(list);
		assertEquals(40, Screens.names(list).size());
	}

	@Test
	public void theLoadMoreRowOfPlaylistsAndChannelsOpensNothing() {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		ListView list = Screens.list(search, R.id.lvVideo);
		Screens.search(box, "music");
		String title = activity.getActionBarTitle();

		for (int mode : new int[] {R.id.rb_playlist, R.id.rb_chennels}) {
			Screens.segment(search, mode);
			// Position names.size() is one past the last named row, the load-more footer; tapping
			// it must change neither the title nor the shown screen.
			Screens.tap(list, Screens.names(list).size());
			assertEquals(title, activity.getActionBarTitle());
			assertTrue(search.isVisible());
		}
	}

	@Test
	public void anOlderSearchEndingLastLeavesTheNewResultsToPlay() throws IOException {
		IOActivity activity = AppHost.startIO();
		SearchView box = Screens.openSearch(activity);
		ListView list = Screens.list(Screens.shown(activity, VideoSearchFragment.class), R.id.lvVideo);
		// The original URL is saved so it can be restored as soon as the held request is under
		// way.
		String standIn = ReflectionHelpers.getStaticField(MusicHelper.class, "rootUrl");

		// The first search's request waits on a slow server until the second search is shown.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ReflectionHelpers.setStaticField(MusicHelper.class, "rootUrl", "http://127.0.0.1:" + slow.getLocalPort() + "/");
		box.setQuery("aurora", true);
		// accept blocks until the "aurora" request connects, so it is under way before the URL is
		// switched back.
		Socket held = slow.accept();
		ReflectionHelpers.setStaticField(MusicHelper.class, "rootUrl", standIn);
		box.setQuery("music", true);
		// The newer "music" search must finish while the older one is still held.
		AppHost.await(() -> Screens.names(list).size() == 20);

		BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream(), "UTF-8"));
		// The request line reads "GET <path> HTTP/1.1", so field 1 is the path; the header lines
		// are skipped up to the blank line.
		String path = request.readLine().split(" ")[1];
		while (!request.readLine().isEmpty()) {
		}
		// The same path is fetched from the restored URL; the "\\A" delimiter reads the whole
		// stream as one token.
		byte[] answer = new Scanner(new URL(standIn + path.substring(1)).openStream(), "UTF-8").useDelimiter("\\A").next()
				.getBytes("UTF-8");
		OutputStream out = held.getOutputStream();
		// Content-Length and Connection: close let the client read the body to its end.
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + answer.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(answer);
		held.close();
		slow.close();
		// This settle lets the late "aurora" result reach the fragment.
		AppHost.settle();

		Screens.tap(list, 2);
		// The Play broadcast must list the shown "music" rows, not the late "aurora" result.
		assertEquals(Screens.names(list), Screens.titles(Screens.sent("ase.intent.item.clickplay")));
	}

	/** The suggestions the box offers once the text is typed. */
	private static List<String> suggestions(SearchView box, String typed) throws InterruptedException {
		// Passing false types the text without submitting it.
		box.setQuery(typed, false);
		List<String> shown = new ArrayList<String>();
		// This waits up to 100 times 50 ms, about five seconds, until some suggestion shows.
		for (int wait = 0; wait < 100 && shown.isEmpty(); wait++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			Cursor cursor = box.getSuggestionsAdapter().getCursor();
			// Suggestions are taken only while the box still holds the typed text, so a stale
			// cursor adds nothing.
			for (int i = 0; cursor != null && cursor.moveToPosition(i); i++)
				if (box.getQuery().toString().equals(typed))
					shown.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		return shown;
	}

	/** The number in a row's text such as "Views :1,234" or "12 videos". */
	static long count(String text) {
		// Every non-digit is dropped, so "12 videos" gives 12 and "Views :1,234" gives 1234; a
		// text without digits throws NumberFormatException.
		return Long.parseLong(text.replaceAll("[^0-9]", ""));
	}
}

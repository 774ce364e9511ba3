/*
 * Robolectric tests drive the account side of the app against StandInServer's account, checking
 * both the screens and what AppPreferences stored. Each test starts an activity through AppHost,
 * usually passes it through signedIn, then walks the drawer, lists and dialogs with the Screens
 * helpers. The session stays in AppPreferences, so an activity started later in the same test
 * finds it already stored. settings, accountGroup and count read that state and the visible rows
 * back, and some tests change the server's data or address between UI steps.
 */
package com.weldania.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.support.v7.widget.SearchView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.fragment.CategoryVideoFragment;
import com.weldania.music.fragment.CommentFragment;
import com.weldania.music.fragment.ChannelDetailsFragment;
import com.weldania.music.fragment.PlaylistFragment3;
import com.weldania.music.fragment.PlaylistVideoFragment;
import com.weldania.music.fragment.SubscriptionFragment;
import com.weldania.music.fragment.VideoInfoFragment;
import com.weldania.music.fragment.VideoListFragment3;
import com.weldania.music.fragment.VideoTabsFragment;
import com.weldania.music.fragment.VideoSearchFragment;
import com.weldania.music.helper.AuthConfig;
import com.weldania.music.utils.AppPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the session and the account's lists from the drawer, against the stand-in's account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

	static AppPreferences settings() {
		// Each call builds a new AppPreferences over the test application, so tests call it again
		// after every step instead of holding one instance.
		return new AppPreferences(RuntimeEnvironment.getApplication());
	}

	/** The drawer's account group as shown (header name, then its items). */
	static List<String> accountGroup(Activity activity) {
		List<String> shown = new ArrayList<String>();
		// Group 0 of the drawer's expandable adapter is the account group; signed out it holds
		// only the sign-in entry, signed in it lists the account's screens.
		android.widget.ExpandableListView drawer = (android.widget.ExpandableListView) activity
				.findViewById(com.player.media.video.R.id.expandListview);
		// Each child is a Genre whose name is the label shown, so the list keeps the drawer's
		// order.
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(0); i++)
			shown.add(((com.weldania.music.database.Genre) drawer.getExpandableListAdapter().getChild(0, i)).getName());
		return shown;
	}

	/** The rows of a list, its footer left out. */
	static int count(ListView list) {
		// Counting tvName texts instead of ListView.getCount leaves out a load-more footer, which
		// has no tvName; a first page of 25 rows gives 25 here, not 26.
		return Screens.texts(list, com.player.media.video.R.id.tvName).size();
	}

	static <A extends Activity> A signedIn(A activity) {
		// signedIn must come before any step that needs the account: it taps the sign-in entry,
		// lets AppHost finish the sign-in, then settles so the stored session and the rebuilt
		// drawer exist before the caller goes on.
		Screens.drawer(activity, "Login Youtube");
		AppHost.signIn(activity);
		Screens.settle(activity);
		// The same activity comes back, so callers can wrap AppHost.startIO or startIP in one
		// expression.
		return activity;
	}

	@Test
	public void signInFromTheDrawerStoresTheAccount() {
		IOActivity activity = signedIn(AppHost.startIO());
		AppPreferences settings = settings();
		// After sign-in every stored field is filled: the server's profile, an https picture
		// address and both tokens.
		assertTrue(settings.isConnected());
		assertEquals("sam.rivers@example.com", settings.getEmail());
		assertEquals("Sam Rivers", settings.getName());
		assertTrue(settings.getPicture().startsWith("https://"));
		assertFalse(settings.getAccessToken().isEmpty());
		assertFalse(settings.getRefreshAccessToken().isEmpty());
		// The drawer's account group gains the account's lists once the session is stored.
		assertTrue(accountGroup(activity).contains("My Playlists"));
	}

	@Test
	public void aRefusedCodeCancelsTheSignIn() {
		IPMainActivity activity = AppHost.startIP();
		Screens.drawer(activity, "Login Youtube");
		IOAuthActivity auth = AppHost.openSignIn(activity);
		// The redirect carries a code the server refuses, so the exchange yields no tokens and
		// nothing may be stored.
		AppHost.redirect(auth, AuthConfig.REDIRECT_URI + "?code=forged");
		Screens.settle(activity);
		assertFalse(settings().isConnected());
		// Only the sign-in entry remains, the same as before the attempt.
		assertEquals("[Login Youtube]", accountGroup(activity).toString());
	}

	@Test
	public void aStoredSessionIsRefreshedAtStartAndLogoutForgetsIt() {
		// This first activity only stores a session; the second start must find it.
		signedIn(AppHost.startIP());
		String before = settings().getAccessToken();
		// The stored access token stops being accepted, so the next start has to use the refresh
		// token to stay connected.
		StandInServer.expireTokens();
		IPMainActivity activity = AppHost.startIP();
		Screens.settle(activity);
		assertTrue(settings().isConnected());
		// A changed access token shows the refresh ran at start rather than the old token being
		// kept.
		assertFalse(before.equals(settings().getAccessToken()));
		Screens.drawer(activity, "Watch Later");
		// The list loading with its 4 rows shows the refreshed token is the one sent.
		assertEquals(4, count(Screens.list(activity, CategoryVideoFragment.class)));

		Screens.drawer(activity, "Logout");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle(activity);
		assertFalse(settings().isConnected());
		// The email is cleared to an empty string rather than left as it was.
		assertEquals("", settings().getEmail());
		assertEquals("[Login Youtube]", accountGroup(activity).toString());
	}

	@Test
	public void theAccountListsShowTheAccountsVideos() {
		IOActivity activity = signedIn(AppHost.startIO());
		// sizes and lists pair by index, and the list name is the failure message, so a wrong
		// count names its list.
		int[] sizes = {25, 4, 2, 6, 12};
		String[] lists = {"What To Watch", "Watch Later", "Uploaded", "Liked Videos", "History"};
		for (int i = 0; i < lists.length; i++) {
			Screens.drawer(activity, lists[i]);
			assertEquals(lists[i], sizes[i], count(Screens.list(activity, CategoryVideoFragment.class)));
		}
	}

	@Test
	public void myPlaylistsAreMadeEditedDeletedOpenedAndEmptied() {
		IOActivity activity = signedIn(AppHost.startIO());
		Screens.drawer(activity, "My Playlists");
		ListView playlists = Screens.list(activity, PlaylistFragment3.class);
		assertEquals(Arrays.asList("Morning Run", "Quiet Nights"), Screens.rows(playlists));

		shadowOf(activity).clickMenuItem(R.id.action_new);
		((CheckBox) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).setChecked(true);
		Screens.enter("Road");
		assertEquals(Arrays.asList("Morning Run", "Quiet Nights", "Road"), Screens.rows(playlists));
		Screens.rowMenu(playlists, 2, "Edit");
		assertTrue(((CheckBox) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).isChecked());
		Screens.enter("Trip");
		assertEquals(Arrays.asList("Morning Run", "Quiet Nights", "Trip"), Screens.rows(playlists));
		Screens.rowMenu(playlists, 1, "Delete");
		Screens.yes();
		assertEquals(Arrays.asList("Morning Run", "Trip"), Screens.rows(playlists));

		Screens.tap(playlists, 0);
		ListView videos = Screens.list(activity, PlaylistVideoFragment.class);
		List<String> run = Screens.names(videos);
		assertEquals(6, run.size());
		Screens.option(videos, 0, "Delete from Playlist");
		Screens.yes();
		assertEquals(run.subList(1, 6), Screens.names(videos));
	}

	@Test
	public void theAccountListsLoadMoreRowsOpenNothingAndGoAtTheirListsEnd() throws IOException {
		IOActivity activity = signedIn(AppHost.startIO());
		Screens.drawer(activity, "What To Watch");
		// Index 25 is the load-more footer after the 25 rows of the first page; tapping it must
		// send no play broadcast.
		Screens.tap(Screens.list(activity, CategoryVideoFragment.class), 25);
		assertNull(Screens.sent("ase.intent.item.clickplay"));

		// The account has 25 playlists, made on another device.
		for (int i = 3; i <= 25; i++) {
			HttpURLConnection post = (HttpURLConnection) new URL(StandInServer.url()
					+ "youtube/v3/playlists?part=snippet,status").openConnection();
			post.setRequestMethod("POST");
			post.setDoOutput(true);
			// The stored access token authorises the direct request, as the app's own calls would.
			post.setRequestProperty("Authorization", "Bearer " + settings().getAccessToken());
			post.getOutputStream().write(("{\"snippet\":{\"title\":\"List " + i + "\"}}").getBytes("UTF-8"));
			assertEquals(200, post.getResponseCode());
		}
		Screens.drawer(activity, "My Playlists");
		ListView playlists = Screens.list(activity, PlaylistFragment3.class);
		// Index 25 is again the footer; the title staying on My Playlists shows no playlist was
		// opened.
		Screens.tap(playlists, 25);
		assertEquals("My Playlists", activity.getActionBarTitle());

		shadowOf(activity).clickMenuItem(R.id.action_new);
		Screens.enter("Road");
		Screens.scrollToEnd(playlists);
		// With Road the account has 26 playlists; getCount being exactly 26 at the end means the
		// footer is gone and no page was repeated or skipped.
		assertEquals(26, playlists.getCount());
	}

	@Test
	public void aListedVideoAndThePlayingOneGoIntoAccountPlaylistsSigningInFirst() {
		IPMainActivity activity = AppHost.startIP();
		SearchView box = Screens.openSearch(activity);
		ListView results = Screens.list(Screens.shown(activity, VideoSearchFragment.class), R.id.lvVideo);
		Screens.search(box, "aurora vale midnight");
		String listed = Screens.names(results).get(1);
		// The video is chosen while signed out, so this entry first needs a sign-in; the pick
		// after it finishes the add into Morning Run.
		Screens.option(results, 1, "Add Account Playlists");
		AppHost.signIn(activity);
		Screens.settle(activity);
		Screens.pick("Morning Run");

		// Tapping the first result starts it playing, so the player's add button works on that
		// video.
		Screens.tap(results, 0);
		activity.findViewById(R.id.btAddPlaylist).performClick();
		Screens.pick("Add Account Playlists");
		// Choosing a new playlist and entering Road creates it with the playing video inside.
		Screens.pick("+ New playlist");
		Screens.enter("Road");
		Screens.drawer(activity, "My Playlists");
		ListView playlists = Screens.list(activity, PlaylistFragment3.class);
		assertEquals(Arrays.asList("Morning Run", "Quiet Nights", "Road"), Screens.rows(playlists));
		Screens.tap(playlists, 0);
		// Morning Run held 6 videos, so the added one is the seventh, at index 6.
		assertEquals(listed, Screens.names(Screens.list(activity, PlaylistVideoFragment.class)).get(6));
		Screens.tap(playlists, 2);
		// Road was made for the playing video, so it holds that one title and nothing else.
		assertEquals(Arrays.asList(activity.getCurrentVideo().getTitle()),
				Screens.names(Screens.list(Screens.shown(activity, PlaylistVideoFragment.class), R.id.lvVideo)));
	}

	@Test
	public void subscriptionsPageOnAndOpenTheirChannels() {
		// IPMainActivity makes no MusicHelper of its own: the lists' details follow the setting too.
		IPMainActivity activity = signedIn(AppHost.startIP());
		Screens.drawer(activity, "Subscriptions");
		ListView channels = Screens.list(activity, SubscriptionFragment.class);
		// The first page shows 25 channels; scrolling to the end brings the total to 26 with no
		// repeats.
		assertEquals(25, count(channels));
		Screens.scrollToEnd(channels);
		List<String> names = Screens.names(channels);
		assertEquals(26, names.size());
		Screens.assertDistinct(names);
		// The 26th channel's view count, parsed by SearchJobTest.count, checks details loaded for
		// the second page too.
		assertEquals(15302, SearchJobTest.count(Screens.texts(channels, R.id.tvViews).get(25)));

		Screens.tap(channels, 0);
		List<String> uploads = Screens.texts(
				Screens.list(Screens.shown(activity, ChannelDetailsFragment.class), R.id.lvVideo), R.id.tvAuthor);
		assertFalse(uploads.isEmpty());
		// Every upload shown on the opened channel must carry that channel's name as author.
		for (String author : uploads)
			assertEquals(names.get(0), author);
	}

	@Test
	public void theSubscriptionsLoadMoreRowOpensNothing() {
		IPMainActivity activity = signedIn(AppHost.startIP());
		Screens.drawer(activity, "Subscriptions");
		String title = activity.getTitleText();
		// Index 25 is the footer after the first 25 channels; the title must not change.
		Screens.tap(Screens.list(activity, SubscriptionFragment.class), 25);
		assertEquals(title, activity.getTitleText());
		// The subscriptions list must still be the one shown after the tap.
		Screens.list(activity, SubscriptionFragment.class);
	}

	@Test
	public void aPlaylistRowTappedWhileItReloadsPlaysTheRowsShown() throws IOException {
		IOActivity activity = signedIn(AppHost.startIO());
		Screens.drawer(activity, "My Playlists");
		Screens.tap(Screens.list(activity, PlaylistFragment3.class), 0);
		ListView videos = Screens.list(activity, PlaylistVideoFragment.class);
		List<String> shown = Screens.names(videos);

		// The reload's request waits on a server that never answers until the row is tapped.
		ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The app's service address now points at that socket, so the reload the broadcast starts
		// hangs.
		settings().setServiceUrl("http://127.0.0.1:" + slow.getLocalPort() + "/");
		activity.sendBroadcast(new Intent("ase.intent.reload.video.account"));
		// Running the main looper lets the reload begin before the row is tapped.
		ShadowLooper.idleMainLooper();
		videos.performItemClick(Screens.row(videos, 2), 2, 2);
		// The real address comes back before the socket closes, so later requests reach
		// StandInServer again.
		settings().setServiceUrl(StandInServer.url());
		// Closing the socket ends the hung request.
		slow.close();
		AppHost.settle();
		// The play broadcast must carry the rows the user saw, not whatever the reload left in the
		// list.
		assertEquals(shown, Screens.titles(Screens.sent("ase.intent.item.clickplay")));
	}

	@Test
	public void aScreenRecreatedWithAPlaylistOrTheVideoInfoOpenStartsAgain() {
		IPMainActivity activity = signedIn(AppHost.startIP());
		Screens.drawer(activity, "My Playlists");
		Screens.tap(Screens.list(activity, PlaylistFragment3.class), 0);
		Screens.list(activity, PlaylistVideoFragment.class);
		// The first recreation happens with an account playlist open; the search afterwards shows
		// the new activity still works.
		activity = Screens.recreate(activity);

		SearchView box = Screens.openSearch(activity);
		VideoSearchFragment search = Screens.shown(activity, VideoSearchFragment.class);
		Screens.segment(search, R.id.rb_playlist);
		Screens.search(box, "music");
		Screens.tap(Screens.list(search, R.id.lvVideo), 2);
		Screens.shown(activity, VideoListFragment3.class);
		// The second recreation happens with a searched playlist's contents open.
		activity = Screens.recreate(activity);

		Screens.showInfo(activity, "aurora vale midnight", 0);
		Screens.settle(activity);
		String playing = activity.getCurrentVideo().getTitle();
		// The third happens with the info screen open, and it must come back showing the video
		// that was playing.
		activity = Screens.recreate(activity);
		assertEquals(playing, Screens.text(Screens.shown(activity, VideoInfoFragment.class).getView(), R.id.tvNameVideo));
	}

	@Test
	public void theInfoScreenRatesSubscribesAndComments() {
		IPMainActivity activity = signedIn(AppHost.startIP());
		Screens.showInfo(activity, "aurora vale midnight", 0);
		Screens.settle(activity);
		View info = Screens.shown(activity, VideoInfoFragment.class).getView();
		assertFalse(info.findViewById(R.id.btLike).isSelected());
		long likes = SearchJobTest.count(Screens.text(info, R.id.tvLikes));
		// Like, dislike, like: the final state must be liked, not disliked, with one more like
		// than at the start.
		info.findViewById(R.id.layoutLike).performClick();
		Screens.settle(activity);
		info.findViewById(R.id.layoutDislike).performClick();
		Screens.settle(activity);
		info.findViewById(R.id.layoutLike).performClick();
		Screens.settle(activity);
		assertTrue(info.findViewById(R.id.btLike).isSelected());
		assertFalse(info.findViewById(R.id.btDislike).isSelected());
		assertEquals(likes + 1, SearchJobTest.count(Screens.text(info, R.id.tvLikes)));

		// Subscribing swaps the button's background to the subscribed drawable.
		info.findViewById(R.id.btSubscribe).performClick();
		Screens.settle(activity);
		assertEquals(R.drawable.selector_ic_subscribe_ok,
				shadowOf(info.findViewById(R.id.btSubscribe).getBackground()).getCreatedFromResId());
		// Unsubscribing asks for confirmation first, then restores the normal drawable.
		info.findViewById(R.id.btSubscribe).performClick();
		Screens.yes();
		assertEquals(R.drawable.selector_ic_subscribe_normal,
				shadowOf(info.findViewById(R.id.btSubscribe).getBackground()).getCreatedFromResId());

		Screens.segment(Screens.shown(activity, VideoTabsFragment.class), R.id.rb_comment);
		View comments = Screens.shown(activity, CommentFragment.class).getView();
		((EditText) comments.findViewById(R.id.editTextComment)).setText("Lovely song");
		comments.findViewById(R.id.btSend).performClick();
		Screens.settle(activity);
		// Real time has to pass for the screen's delayed reload, which settling alone does not
		// advance.
		sleep(1500); // the screen reloads the comments a second after the post
		Screens.settle(activity);
		// The posted comment must be first in the reloaded list.
		assertEquals("Lovely song", Screens.texts((ListView) comments.findViewById(R.id.lvComment), R.id.tvComment).get(0));
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test as an AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}
}

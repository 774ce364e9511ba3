package com.weldania.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.Genre;
import com.weldania.music.fragment.VideoSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the YouTube screens' tests do as a user does it: the drawer, lists, row menus, dialogs. */
class Screens {

	/** Lets the screens' BackgroundTasks end and their results and animations reach the screen. */
	static void settle() {
		for (int i = 0; i < 3; i++) {
			AppHost.settle();
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
	}

	/** Same, then ends the drawer's slide: Robolectric draws no frames, the frames slide it. */
	static void settle(Activity activity) {
		settle();
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
		settle();
	}

	/** Presses the Back key. */
	static void back(Activity activity) {
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(activity);
	}

	/** Taps the drawer item with this name. */
	static void drawer(Activity activity, String name) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.expandListview);
		for (int p = 0; p < drawer.getCount(); p++) {
			long at = drawer.getExpandableListPosition(p);
			if (ExpandableListView.getPackedPositionType(at) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& ((Genre) drawer.getExpandableListAdapter().getChild(ExpandableListView.getPackedPositionGroup(at),
							ExpandableListView.getPackedPositionChild(at))).getName().equals(name)) {
				drawer.performItemClick(null, p, 0);
				settle(activity);
				return;
			}
		}
		fail("no drawer item " + name);
	}

	/** Plays these videos from the first as a list's "Play" does. */
	static ArrayList<VideoEntry> play(Activity activity, String... titles) {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		for (String title : titles) {
			VideoEntry video = new VideoEntry();
			video.setVideoId(title.replace(" ", ""));
			video.setTitle(title);
			videos.add(video);
		}
		activity.sendBroadcast(new Intent("ase.intent.item.clickplay").putParcelableArrayListExtra("listPlayss", videos));
		settle();
		return videos;
	}

	/** The list of the shown fragment of this class. */
	static ListView list(Activity activity, Class<? extends Fragment> type) {
		for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment) && fragment.isVisible())
				return (ListView) fragment.getView().findViewById(R.id.lvVideo);
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	/** The names its rows show. */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText().toString());
		return names;
	}

	/** Opens a row's option menu and picks this item. */
	static void rowMenu(ListView list, int row, String item) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.imgOption).performClick();
		pick(item);
	}

	/** Picks the item of the shown list dialog that starts with this label, once the dialog shows it. */
	static void pick(String item) {
		// Some screens load a dialog's items on a plain thread of their own: up to ten seconds for it.
		for (int attempt = 0; attempt < 100; attempt++) {
			ListView items = alert() != null ? alert().getListView()
					: ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < items.getCount(); i++)
				if (items.getItemAtPosition(i).toString().startsWith(item)) {
					items.performItemClick(null, i, i);
					settle();
					return;
				}
			settle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("no menu item " + item);
	}

	/** Types into the shown name dialog and confirms. */
	static void enter(String text) {
		((EditText) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).setText(text);
		yes();
	}

	/** Confirms the shown dialog. */
	static void yes() {
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The shown dialog of the framework's kind (PlaylistDialogs, the row menus), or null. */
	private static AlertDialog alert() {
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** The last broadcast sent with this action. */
	static Intent sent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				last = intent;
		return last;
	}

	/** The titles of a "Play" broadcast's list. */
	static List<String> titles(Intent play) {
		List<String> titles = new ArrayList<String>();
		for (VideoEntry video : play.<VideoEntry>getParcelableArrayListExtra("listPlayss"))
			titles.add(video.getTitle());
		return titles;
	}


	static SearchView openSearch(FragmentActivity activity) {
		return AppHost.openSearch(activity);
	}

	/** Types the text into the search box and submits it. */
	static void search(SearchView box, String text) {
		box.setQuery(text, true);
		AppHost.settle();
	}

	/** The fragment of that type shown last. */
	static <F extends Fragment> F shown(FragmentActivity activity, Class<F> type) {
		F found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded())
				found = type.cast(f);
		if (found == null)
			fail("no " + type.getSimpleName() + " shown");
		return found;
	}

	static ListView list(Fragment fragment, int id) {
		return (ListView) fragment.getView().findViewById(id);
	}

	/** The rows' names (the tvName of each row as its adapter draws it), footer left out. */
	static List<String> names(ListView list) {
		return texts(list, R.id.tvName);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static List<String> texts(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	static void scrollToEnd(ListView list) {
		row(list, list.getCount() - 1);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.settle();
	}

	/** Scrolls the row into view and gives the list's view of it. */
	static View row(ListView list, int row) {
		list.setSelection(row);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, int row) {
		list.performItemClick(row(list, row), row, row);
		AppHost.settle();
	}

	/** Checks a segment (radio button) of a segmented control. */
	static void segment(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		AppHost.settle();
	}

	/** Opens the row's menu (its option button) and picks the entry that starts with the label. */
	static void option(ListView list, int row, String label) {
		row(list, row).findViewById(R.id.imgOption).performClick();
		pick(label);
	}

	/** Picks the drawer's entry of that name in that group (0 account, 1 collection, 2 genres, 3 artists). */
	static Genre drawer(FragmentActivity activity, int group, String name) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.expandListview);
		ExpandableListAdapter entries = drawer.getExpandableListAdapter();
		for (int i = 0; i < entries.getChildrenCount(group); i++) {
			Genre entry = (Genre) entries.getChild(group, i);
			if (entry.getName().equals(name)) {
				drawer.performItemClick(null,
						drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), i);
				AppHost.settle();
				return entry;
			}
		}
		fail("no " + name + " in the drawer");
		return null;
	}

	/** Searches, plays the result at that position and opens its info screen from the toolbar. */
	static void showInfo(FragmentActivity activity, String query, int position) {
		search(openSearch(activity), query);
		tap(list(shown(activity, VideoSearchFragment.class), R.id.lvVideo), position);
		shadowOf(activity).clickMenuItem(R.id.actionShowInfo);
	}

	/** AppHost.recreate, then settled as the YouTube screens are. */
	static <A extends Activity> A recreate(A activity) {
		A again = AppHost.recreate(activity);
		settle();
		return again;
	}

	static void assertDistinct(List<String> rows) {
		assertTrue(rows.toString(), rows.size() == new java.util.HashSet<String>(rows).size());
	}
}

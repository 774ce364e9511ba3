package com.weldania.music;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.database.Genre;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the YouTube screens, through their own views; each step waits for the loads it starts. */
class Screens {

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

	/** Picks the entry that starts with the label in the dialog shown last. */
	static void pick(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().startsWith(label)) {
				shadowOf(dialog).clickOnItem(i);
				AppHost.settle();
				return;
			}
		fail("no " + label + " in the menu");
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

	static void assertDistinct(List<String> rows) {
		assertTrue(rows.toString(), rows.size() == new java.util.HashSet<String>(rows).size());
	}
}

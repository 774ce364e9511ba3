/*
 * Starts IOActivity through AppHost and checks two things set at start: the enable preference
 * reads 1, and the drawer's ExpandableListView holds exactly four groups in the order My Account,
 * My Collection, Genres, Artists, checked by count and then group by group.
 */
package com.weldania.music;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.player.media.video.AppHost;
import com.player.media.video.R;
import com.weldania.music.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IOActivityTest {

	@Test
	public void startsInCacheModeWithDrawerGroups() {
		IOActivity activity = AppHost.startIO();

		assertEquals(1, new AppPreferences(activity).getEnable());
		ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.expandListview))
				.getExpandableListAdapter();
		String[] groups = {"My Account", "My Collection", "Genres", "Artists"};
		assertEquals(groups.length, drawer.getGroupCount());
		for (int i = 0; i < groups.length; i++)
			assertEquals(groups[i], drawer.getGroup(i));
	}
}

/*
 * Robolectric tests for the toolbar search. openSearch expands the toolbar's search action, and
 * type sets the query text without submitting it. Both settle the app, and the results are then
 * read from the result fragment of the tab that was showing. The query hint and the result
 * fragment, MusicSearchFragment or VideoSearchFragment, depend on which tab was shown when search
 * opened.
 */
package com.player.media.video;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.player.media.video.fragments.MusicSearchFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.VideoSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The toolbar's search: audio or video by the tab shown, filtered by title as typed. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void audioSearchFiltersAsTypedClearsAndPlaysTheTappedTrack() {
        MainActivity activity = AppHost.startMain();
        SearchView box = openSearch(activity);
        MusicSearchFragment results = Ui.fragment(activity, MusicSearchFragment.class);

        assertEquals("Search audio", box.getQueryHint().toString());
        // Matching ignores case and looks anywhere in the title: "an" matches only Anchor, and
        // "CO" matches Beacon and Compass.
        type(box, "an");
        assertEquals(asList("Anchor / Blue Harbor"), Ui.rows(results));
        // An empty query shows all three tracks again.
        type(box, "");
        assertEquals(3, Ui.rows(results).size());
        type(box, "CO");
        assertEquals(asList("Beacon / Blue Harbor", "Compass / Clara Stone"), Ui.rows(results));
        // Result row 1 is Compass. Tapping it queues the whole library, not just the two results,
        // and starts at Compass's index 2.
        Ui.tap(results, 1);
        assertEquals(asList("Anchor", "Beacon", "Compass"), Ui.queue());
        assertEquals(2, AppHost.service.getPosition());
        // Adding the current entry to the service queue must not grow the Track tab's list, which
        // stays at three.
        AppHost.service.addSong(AppHost.service.getCurrentEntry());
        assertEquals(3, Ui.fragment(activity, TrackFragment.class).getTracks().size());
    }

    @Test
    public void onTheVideoTabSearchFindsVideosAndOneDeletedThereStaysGone() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Video");
        SearchView box = openSearch(activity);
        VideoSearchFragment results = Ui.fragment(activity, VideoSearchFragment.class);

        assertEquals("Search video", box.getQueryHint().toString());
        type(box, "dawn");
        assertEquals(1, Ui.rows(results).size());
        Ui.menu(results, 0, "Delete");
        // Deleting the only match empties the results. Clearing the query then shows just the
        // other video, so the deletion holds across searches.
        assertEquals(Collections.emptyList(), Ui.rows(results));
        type(box, "");
        assertEquals(1, Ui.rows(results).size());
        Ui.tap(results, 0);
        // The remaining video opens in the player as a one-item list at position 0.
        VideoAndFolderTest.assertPlayerOpened(activity, asList("Street Lights"), 0);
    }

    private static SearchView openSearch(MainActivity activity) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view is what swaps in the search result fragment; settling lets it
        // be added before the caller looks it up.
        search.expandActionView();
        AppHost.settle();
        return (SearchView) search.getActionView();
    }

    private static void type(SearchView box, String text) {
        // Passing false changes the query text only, which is enough because filtering follows the
        // text as it is typed.
        box.setQuery(text, false);
        AppHost.settle();
    }
}

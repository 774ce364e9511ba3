/*
 * Checks MainActivity's first screen and that recreating the activity brings back the screen that
 * was open. The first test reads the toolbar title and the pager adapter's page titles. The second
 * runs four scenarios in turn: an album's track list, a folder listing, a playlist's tracks and an
 * expanded search. Each scenario starts a fresh activity, opens its screen through Ui, recreates
 * the activity with AppHost.recreate and reads the rows of the restored fragment.
 */
package com.player.media.video;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.player.media.video.fragments.AlbumFragment;
import com.player.media.video.fragments.FileBrowserFragment;
import com.player.media.video.fragments.FileBrowserFragment2;
import com.player.media.video.fragments.MediaListFragment;
import com.player.media.video.fragments.MusicSearchFragment;
import com.player.media.video.fragments.PlaylistListFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.TrackListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAndSevenTabs() {
        MainActivity activity = AppHost.startMain();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // On start the toolbar shows the first tab's title.
        assertEquals("Album", toolbar.getTitle().toString());
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewPagerMain)).getAdapter();
        String[] titles = {"Album", "Track", "Artist", "Genres", "Playlist", "Video", "Folder"};
        // The count is checked first, so a missing or extra tab fails here rather than in the
        // title loop.
        assertEquals(titles.length, tabs.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getPageTitle(i).toString());
    }

    @Test
    public void madeAgainItShowsTheAlbumFolderPlaylistOrSearchThatWasOpen() {
        MainActivity activity = AppHost.startMain();
        // Row 1 is Night Roads, whose track list must survive recreation.
        Ui.tap(Ui.fragment(activity, AlbumFragment.class), 1);
        activity = AppHost.recreate(activity);
        assertEquals(asList("Compass / Clara Stone", "Beacon / Blue Harbor"),
                Ui.rows(Ui.fragment(activity, MediaListFragment.class)));

        activity = AppHost.startMain();
        Ui.tab(activity, "Folder");
        Ui.tap(Ui.fragment(activity, FileBrowserFragment2.class), 1);
        activity = AppHost.recreate(activity);
        // The folder opened by tapping row 1 lists a ".." parent entry before its two files.
        assertEquals(asList("..", "Anchor.mp3", "Beacon.mp3"), Ui.rows(Ui.fragment(activity, FileBrowserFragment.class)));

        activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        // Adds the third track, Compass, to a new playlist named "Road", which then becomes row 0
        // of the Playlist tab.
        Ui.menu(Ui.fragment(activity, TrackFragment.class), 2, "Add to playlist");
        Ui.choose("New playlist...");
        Ui.enter("Road");
        Ui.tab(activity, "Playlist");
        Ui.tap(Ui.fragment(activity, PlaylistListFragment.class), 0);
        activity = AppHost.recreate(activity);
        assertEquals(asList("Compass / Clara Stone"), Ui.rows(Ui.fragment(activity, TrackListFragment.class)));

        activity = AppHost.startMain();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Settling first lets the search fragment load its results, so the restored fragment can
        // show all 3 rows.
        AppHost.settle();
        activity = AppHost.recreate(activity);
        assertEquals(3, Ui.rows(Ui.fragment(activity, MusicSearchFragment.class)).size());
    }
}

/*
 * Robolectric tests that drive the Playlist tab of MainActivity through the Ui helpers, as a user
 * would. The helpers cover the floating button's name dialog, row menus with Rename and Delete,
 * and taps that open a playlist's track list. Each start comes from AppHost.startMain. Shown rows
 * are read with Ui.rows and stored playlists with names, which reads MediaQuery.getPlaylists, so
 * each change is checked both on screen and in the media store. create depends on the floating
 * button being on screen, so it is only called while the playlist list itself is shown.
 */
package com.player.media.video;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.player.media.video.entities.PlaylistEntry;
import com.player.media.video.fragments.PlaylistListFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.TrackListFragment;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The Playlist tab: its list, a playlist's tracks, the floating button, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {

    @Test
    public void floatingButtonCreatesAPlaylistWhoseTracksTheTabLists() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        // Track row 2 goes into a new playlist named Road through the menu's "New playlist..."
        // choice; the assertion further down shows that row is Compass.
        Ui.menu(Ui.fragment(activity, TrackFragment.class), 2, "Add to playlist");
        Ui.choose("New playlist...");
        Ui.enter("Road");
        Ui.tab(activity, "Playlist");
        // The button is kept in a variable so its visibility can be checked again after a playlist
        // is opened.
        View fab = activity.findViewById(R.id.float_button);
        fab.performClick();
        Ui.enter("Home");
        PlaylistListFragment playlists = Ui.fragment(activity, PlaylistListFragment.class);

        // Home comes before Road even though Road was created first, so the rows are not in
        // creation order.
        assertEquals(asList("Home", "Road"), Ui.rows(playlists));
        // Row 1 is Road; tapping it opens its track list and sets the activity title to the
        // playlist name.
        Ui.tap(playlists, 1);
        assertEquals("Road", activity.getTitle().toString());
        // Inside a playlist's track list the floating button is hidden.
        assertEquals(View.GONE, fab.getVisibility());
        TrackListFragment tracks = Ui.fragment(activity, TrackListFragment.class);
        assertEquals(asList("Compass / Clara Stone"), Ui.rows(tracks));
        Ui.tap(tracks, 0);
        // Tapping the playlist's only track puts just that track in the service queue.
        assertEquals(asList("Compass"), Ui.queue());
    }

    @Test
    public void renameAndDeleteChangeTheStoreAndTheTab() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Playlist");
        PlaylistListFragment playlists = Ui.fragment(activity, PlaylistListFragment.class);
        create(activity, "Alpha");
        create(activity, "Beta");

        // Row 0 is Alpha. Renamed to Gamma, it moves after Beta, which the next assertion checks.
        Ui.menu(playlists, 0, "Rename");
        Ui.enter("Gamma");
        assertEquals(asList("Beta", "Gamma"), Ui.rows(playlists));
        // After the rename, row 0 is Beta, so this deletes Beta and its name appears in the toast.
        Ui.menu(playlists, 0, "Delete");
        assertEquals("Beta Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Gamma"), Ui.rows(playlists));
        // names reads the store, so this shows that the rename and the delete both reached the
        // media store, not only the list.
        assertEquals(asList("Gamma"), names(activity));
    }

    @Test
    public void aPlaylistTappedWhileTheTabReloadsOpensThePlaylistShown() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Playlist");
        PlaylistListFragment playlists = Ui.fragment(activity, PlaylistListFragment.class);
        create(activity, "Alpha");
        create(activity, "Beta");
        // Alpha's id is taken from the store's first playlist. The row is then removed straight
        // through the content resolver, so the tab still shows both rows until it reloads.
        long alpha = MediaQuery.getPlaylists(activity).get(0).getId();
        activity.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, alpha), null, null);

        // The reload broadcast arrives; the second row is tapped before the reload ends.
        playlists.receiver.onReceive(activity, new Intent(PlayerActions.ACTION_RELOAD_PLAYLISTS));
        // The list still shows Alpha and Beta at this point, so row 1 is Beta. The title check
        // confirms that the playlist shown on the tapped row opens, not whatever sits at index 1
        // after the reload.
        Ui.tap(playlists, 1);
        assertEquals("Beta", activity.getTitle().toString());
        // Once the reload has run, the list holds only the playlist still in the store.
        assertEquals(asList("Beta"), Ui.rows(playlists));
    }

    @Test
    public void anEmptyOrTakenNameIsRefused() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Playlist");
        PlaylistListFragment playlists = Ui.fragment(activity, PlaylistListFragment.class);
        create(activity, "Alpha");
        create(activity, "Beta");

        // A name of one space is refused as empty, so blank names are rejected, not only
        // zero-length ones.
        create(activity, " ");
        assertEquals("Create fail. Playlist name is empty!", ShadowToast.getTextOfLatestToast());
        // A name equal to an existing playlist's name is refused with its own toast.
        create(activity, "Beta");
        assertEquals("Create fail. Playlist Beta already exists!", ShadowToast.getTextOfLatestToast());
        // Row 0 is Alpha. Renaming it to an empty string and then to Beta are both refused, each
        // with its own toast.
        Ui.menu(playlists, 0, "Rename");
        Ui.enter("");
        assertEquals("Rename Fail. Name playlist is null!", ShadowToast.getTextOfLatestToast());
        Ui.menu(playlists, 0, "Rename");
        Ui.enter("Beta");
        assertEquals("Rename Fail. Playlist name is existed!", ShadowToast.getTextOfLatestToast());
        // Neither failed create nor either failed rename changed the store.
        assertEquals(asList("Alpha", "Beta"), names(activity));
    }

    /**
     * Clicking the floating button opens the new-playlist name dialog, and Ui.enter types the name
     * and presses the positive button.
     */
    private static void create(MainActivity activity, String name) {
        activity.findViewById(R.id.float_button).performClick();
        Ui.enter(name);
    }

    /**
     * Returns the stored playlist names in the order MediaQuery.getPlaylists gives them,
     * independent of what the tab shows.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (PlaylistEntry playlist : MediaQuery.getPlaylists(activity))
            names.add(playlist.getName());
        return names;
    }
}

/*
 * Robolectric tests for the row menus of the album, genre, artist, playlist and Track tabs. Each
 * picks an item with Ui.menu and checks the service queue through Ui.queue, which lists the titles
 * of AppHost.service's playlist. The library's tracks, as the assertions show, are Anchor and
 * Beacon by Blue Harbor and Compass by Clara Stone. The genre and album splits follow from the
 * queue results: genre 0 holds Anchor, genre 1 holds Beacon and Compass, and album row 1 holds
 * Compass then Beacon.
 */
package com.player.media.video;

import android.os.Environment;

import com.player.media.video.fragments.AlbumFragment;
import com.player.media.video.fragments.ArtistFragment;
import com.player.media.video.fragments.GenreListFragment;
import com.player.media.video.fragments.PlaylistListFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.TrackListFragment;
import com.player.media.video.utils.AppPreferences;
import com.player.media.video.utils.MediaQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row menus of the album, artist, genre and playlist rows, and of song rows. */
@RunWith(RobolectricTestRunner.class)
public class RowMenusTest {

    @Test
    public void categoryMenusQueueTheRowsTracks() {
        MainActivity activity = AppHost.startMain();

        // Add to Queue appends album row 1's tracks in the album's own order.
        Ui.menu(Ui.fragment(activity, AlbumFragment.class), 1, "Add to Queue");
        assertEquals(asList("Compass", "Beacon"), Ui.queue());
        Ui.tab(activity, "Genres");
        // Play Next inserts genre 0's track after the first queue entry: [Compass, Beacon] becomes
        // [Compass, Anchor, Beacon].
        Ui.menu(Ui.fragment(activity, GenreListFragment.class), 0, "Play Next");
        assertEquals(asList("Compass", "Anchor", "Beacon"), Ui.queue());
        Ui.tab(activity, "Artist");
        // Shuffle replaces the whole queue with artist row 1's single track and turns shuffle on
        // in AppPreferences.
        Ui.menu(Ui.fragment(activity, ArtistFragment.class), 1, "Shuffle");
        assertEquals(asList("Compass"), Ui.queue());
        assertTrue(new AppPreferences(activity).isShuffle());
    }

    @Test
    public void addToPlaylistMakesAPlaylistOfTheRowsTracksWhichItsOwnMenuQueues() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Genres");

        Ui.menu(Ui.fragment(activity, GenreListFragment.class), 1, "Add to Playlist");
        Ui.choose("New playlist...");
        Ui.enter("Evening");
        // The toast counts the songs added, here the two tracks of genre row 1.
        assertEquals("2 songs added to Evening", ShadowToast.getTextOfLatestToast());
        Ui.tab(activity, "Playlist");
        PlaylistListFragment playlists = Ui.fragment(activity, PlaylistListFragment.class);
        assertEquals(asList("Evening"), Ui.rows(playlists));
        Ui.menu(playlists, 0, "Add to Queue");
        // The playlist's own Add to Queue queues its tracks in the order they were added to it.
        assertEquals(asList("Beacon", "Compass"), Ui.queue());
    }

    @Test
    public void songMenuQueuesTheSongOrAddsItToAPlaylist() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        TrackFragment tracks = Ui.fragment(activity, TrackFragment.class);

        // Add to queue appends Compass (row 2) to the empty queue. Play next then inserts Anchor
        // (row 0) after the current entry, giving [Compass, Anchor].
        Ui.menu(tracks, 2, "Add to queue");
        Ui.menu(tracks, 0, "Play next");
        assertEquals(asList("Compass", "Anchor"), Ui.queue());
        Ui.menu(tracks, 1, "Add to playlist");
        Ui.choose("New playlist...");
        Ui.enter("Lights");
        Ui.tab(activity, "Playlist");
        Ui.tap(Ui.fragment(activity, PlaylistListFragment.class), 0);
        // The playlist Lights holds only the song from row 1, Beacon.
        assertEquals(asList("Beacon / Blue Harbor"), Ui.rows(Ui.fragment(activity, TrackListFragment.class)));
    }

    @Test
    public void playAllQueuesACopyOfTheTracksThatTheTrackTabKeeps() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        TrackFragment tracks = Ui.fragment(activity, TrackFragment.class);
        List<String> shown = Ui.rows(tracks);

        // Play all queues the tab's three tracks [Anchor, Beacon, Compass] at position 0. Play
        // next on Compass inserts it at index 1, and Add to queue on Anchor appends it, giving the
        // five titles asserted below.
        shadowOf(activity).clickMenuItem(R.id.action_play_all);
        Ui.menu(tracks, 2, "Play next");
        Ui.menu(tracks, 0, "Add to queue");
        assertEquals(asList("Anchor", "Compass", "Beacon", "Compass", "Anchor"), Ui.queue());
        // The tab still holds three tracks and shows the same rows, so the queue edits did not
        // change the tab's own list.
        assertEquals(3, tracks.getTracks().size());
        assertEquals(shown, Ui.rows(tracks));
    }

    @Test
    public void songMenuDeleteRemovesTheFileFromStorageStoreAndTabs() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        TrackFragment tracks = Ui.fragment(activity, TrackFragment.class);

        Ui.menu(tracks, 0, "Delete");
        // Delete asks for confirmation first; Ui.ok presses the dialog's positive button.
        Ui.ok();
        assertEquals("Anchor deleted", ShadowToast.getTextOfLatestToast());
        // The file under external storage is removed along with the store entry.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Anchor.mp3").exists());
        assertEquals(2, MediaQuery.getTracks(activity).size());
        assertEquals(asList("Beacon / Blue Harbor", "Compass / Clara Stone"), Ui.rows(tracks));
        AlbumFragment albums = Ui.fragment(activity, AlbumFragment.class);
        // The album whose only track was Anchor is gone, leaving Night Roads alone in row 0.
        assertEquals(asList("Night Roads"), Ui.rows(albums));
        // The cell now showing Night Roads must have no cover, so a reused cell must not keep the
        // image of the album that was removed.
        assertFalse("the cell keeps the deleted album's cover", LibraryTabsTest.hasCover(albums, 0));
    }
}

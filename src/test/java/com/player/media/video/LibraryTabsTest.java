/*
 * Drives the Album, Track, Artist and Genres tabs of MainActivity over the media store that
 * AppHost prepares, whose rows the assertions show: albums Bright Harbor and Night Roads, tracks
 * Anchor, Beacon and Compass, artists Blue Harbor and Clara Stone, genres Ambient and Folk. Each
 * test opens a tab through Ui, reads its rows as strings, taps a row and checks the activity title
 * and the MediaListFragment, or the player queue, that follows. One test deletes an artist's
 * tracks and taps rows while the tabs' reloads are still pending. The last test starts from an
 * empty store and checks each tab's empty text.
 */
package com.player.media.video;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.player.media.video.entities.MusicEntry;
import com.player.media.video.fragments.AlbumFragment;
import com.player.media.video.fragments.ArtistFragment;
import com.player.media.video.fragments.FileBrowserFragment2;
import com.player.media.video.fragments.GenreListFragment;
import com.player.media.video.fragments.MediaListFragment;
import com.player.media.video.fragments.PlaylistListFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.VideoFragment;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Album, Track, Artist and Genres tabs over the media store, and the tabs of an empty store. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {

    @Test
    public void albumTabShowsCoversAndListsAnAlbumsTracksInTrackOrder() {
        MainActivity activity = AppHost.startMain();
        AlbumFragment albums = Ui.fragment(activity, AlbumFragment.class);

        assertEquals(asList("Bright Harbor", "Night Roads"), Ui.rows(albums));
        // Only the first album has its own artwork; the second keeps the layout's default image.
        assertEquals(asList(true, false), asList(hasCover(albums, 0), hasCover(albums, 1)));
        Ui.tap(albums, 1);
        assertEquals("Night Roads", activity.getTitle().toString());
        // Compass comes before Beacon, so the album's tracks follow track order rather than title
        // order.
        assertEquals(asList("Compass / Clara Stone", "Beacon / Blue Harbor"),
                Ui.rows(Ui.fragment(activity, MediaListFragment.class)));
    }

    @Test
    public void trackTabListsAllTracksAndTappingOnePlaysTheListFromIt() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Track");
        TrackFragment tracks = Ui.fragment(activity, TrackFragment.class);

        assertEquals(asList("Anchor / Blue Harbor", "Beacon / Blue Harbor", "Compass / Clara Stone"),
                Ui.rows(tracks));
        Ui.tap(tracks, 1);
        // Tapping row 1 queues the whole list in display order and starts at index 1, rather than
        // queuing only the tapped track.
        assertEquals(asList("Anchor", "Beacon", "Compass"), Ui.queue());
        assertEquals(1, AppHost.service.getPosition());
    }

    @Test
    public void artistTabCountsTracksAndListsAnArtistsTracks() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Artist");
        ArtistFragment artists = Ui.fragment(activity, ArtistFragment.class);

        // The count label uses the singular for one track: "1 track", but "2 tracks".
        assertEquals(asList("Blue Harbor / 2 tracks", "Clara Stone / 1 track"), Ui.rows(artists));
        Ui.tap(artists, 0);
        assertEquals("Blue Harbor", activity.getTitle().toString());
        assertEquals(asList("Anchor / Blue Harbor", "Beacon / Blue Harbor"),
                Ui.rows(Ui.fragment(activity, MediaListFragment.class)));
    }

    @Test
    public void genresTabListsAGenresTracks() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Genres");
        GenreListFragment genres = Ui.fragment(activity, GenreListFragment.class);

        assertEquals(asList("Ambient", "Folk"), Ui.rows(genres));
        Ui.tap(genres, 1);
        assertEquals("Folk", activity.getTitle().toString());
        assertEquals(asList("Beacon / Blue Harbor", "Compass / Clara Stone"),
                Ui.rows(Ui.fragment(activity, MediaListFragment.class)));
    }

    @Test
    public void aRowTappedWhileItsTabReloadsOpensWhatTheRowShows() {
        MainActivity activity = AppHost.startMain();
        AlbumFragment albums = Ui.fragment(activity, AlbumFragment.class);
        ArtistFragment artists = Ui.fragment(activity, ArtistFragment.class);
        GenreListFragment genres = Ui.fragment(activity, GenreListFragment.class);
        // Removes Anchor and Beacon, the two Blue Harbor tracks, so after the reloads only Compass
        // by Clara Stone remains, and each tab's old row 1 changes or disappears.
        for (MusicEntry track : MediaQuery.getTracks(activity))
            if (track.getArtist().equals("Blue Harbor"))
                PlayerActions.deleteEntry(activity, track);

        // The reload broadcasts arrive; each tab's second row is tapped before its reload ends.
        albums.receiver.onReceive(activity, new Intent(PlayerActions.ACTION_LIBRARY_CHANGED));
        // The Artist tab reacts to ACTION_LIBRARY_CHANGED like the Album tab, while the Genres tab
        // is driven by ACTION_RELOAD.
        artists.receiver.onReceive(activity, new Intent(PlayerActions.ACTION_LIBRARY_CHANGED));
        genres.receiver.onReceive(activity, new Intent(PlayerActions.ACTION_RELOAD));
        List<String> titles = new ArrayList<>();
        for (Fragment tab : asList(albums, artists, genres)) {
            AbsListView list = Ui.list(tab);
            // Row 1 still shows the pre-delete data here, and the expected titles (Night Roads,
            // Clara Stone, Folk) show that the tap opens the item that row displays.
            list.performItemClick(list.getChildAt(1), 1, 1);
            titles.add(activity.getTitle().toString());
        }
        assertEquals(asList("Night Roads", "Clara Stone", "Folk"), titles);
        // Once the reloads settle, Folk's list holds only Compass because Beacon was deleted.
        AppHost.settle();
        assertEquals(asList("Compass / Clara Stone"), Ui.rows(Ui.fragment(activity, MediaListFragment.class)));
    }

    @Test
    public void anEmptyStoreShowsEachListsNoText() {
        // Preparing the store with no entries before launching leaves every tab without rows.
        AppHost.setupMediaStore();
        MainActivity activity = AppHost.launchMain();

        // Album and Folder show no rows, while the other five tabs show a "No ..." text; note the
        // capital G in "No Genre".
        assertEquals(emptyList(), Ui.rows(Ui.fragment(activity, AlbumFragment.class)));
        assertEquals("No track", Ui.emptyText(Ui.fragment(activity, TrackFragment.class)));
        assertEquals("No artist", Ui.emptyText(Ui.fragment(activity, ArtistFragment.class)));
        assertEquals("No Genre", Ui.emptyText(Ui.fragment(activity, GenreListFragment.class)));
        assertEquals("No playlist", Ui.emptyText(Ui.fragment(activity, PlaylistListFragment.class)));
        assertEquals("No video", Ui.emptyText(Ui.fragment(activity, VideoFragment.class)));
        assertEquals(emptyList(), Ui.rows(Ui.fragment(activity, FileBrowserFragment2.class)));
    }

    /** The album's cell shows a picture of its own rather than the layout's default. */
    static boolean hasCover(AlbumFragment albums, int position) {
        ImageView cover = (ImageView) Ui.row(albums, position).findViewById(R.id.img_cover);
        // Compares the resource the cover drawable was created from, so any drawable other than
        // default_img_audio counts as a cover.
        return shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_img_audio;
    }
}

/*
 * Robolectric tests for the Video tab's rows, thumbnails and row menu, and for the Folder tab's
 * browsing. In the Folder tab, tapping a folder adds a FileBrowserFragment, ".." removes it, an
 * audio file fills the queue and a video opens the player. assertPlayerOpened is shared with
 * SearchTest: it takes the next activity start recorded by the application's shadow and checks it
 * is VideoPlayerActivity with the given titles and start position.
 */
package com.player.media.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.player.media.video.entities.MusicEntry;
import com.player.media.video.fragments.FileBrowserFragment;
import com.player.media.video.fragments.FileBrowserFragment2;
import com.player.media.video.fragments.VideoFragment;
import com.player.media.video.utils.MediaQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Video tab and the Folder tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndFolderTest {

    @Test
    public void videoTabListsVideosWhoseMenuPlaysOrDeletes() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Video");
        VideoFragment videos = Ui.fragment(activity, VideoFragment.class);
        File harbor = new File(Environment.getExternalStorageDirectory(), "Movies/Harbor.mp4");
        // The expected date comes from the file's own modification time, formatted with the
        // default locale's medium date style, so the row text matches whenever the files were
        // written.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(harbor.lastModified()));

        // Each video row reads as duration, title, size with the resolution in parentheses, and
        // date, in that order.
        assertEquals(asList("0:02 / Harbor at Dawn / 1.8 KB (64x48) / " + date,
                "0:03 / Street Lights / 1.8 KB (48x32) / " + date), Ui.rows(videos));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) Ui.row(videos, 0).findViewById(R.id.img_thumb))
                .getDrawable()).getBitmap();
        assertEquals(asList(8, 6), asList(thumbnail.getWidth(), thumbnail.getHeight())); // its 16x12 cover, halved
        // Play on row 1 opens the player on the tab's whole list at position 1, not on a one-item
        // list.
        Ui.menu(videos, 1, "Play");
        assertPlayerOpened(activity, asList("Harbor at Dawn", "Street Lights"), 1);
        Ui.menu(videos, 0, "Delete");
        assertFalse(harbor.exists());
        // Delete removes the file, the store entry and the row in one step, with no confirmation
        // dialog.
        assertEquals(1, MediaQuery.getVideos(activity).size());
        // The second " / " part of the remaining first row is its title.
        assertEquals("Street Lights", Ui.rows(videos).get(0).split(" / ")[1]);
    }

    @Test
    public void folderTabBrowsesFromTheRootAndPlaysAudioOrOpensVideo() {
        MainActivity activity = AppHost.startMain();
        Ui.tab(activity, "Folder");
        FileBrowserFragment2 root = Ui.fragment(activity, FileBrowserFragment2.class);

        // The root lists the two folders and then the audio file that sits directly in external
        // storage.
        assertEquals(asList("Movies", "Music", "Compass.mp3"), Ui.rows(root));
        Ui.tap(root, 1);
        FileBrowserFragment music = Ui.fragment(activity, FileBrowserFragment.class);
        // A subfolder's list starts with a ".." row, so its files begin at index 1.
        assertEquals(asList("..", "Anchor.mp3", "Beacon.mp3"), Ui.rows(music));
        // Tapping Beacon queues the folder's audio files in list order and starts at Beacon,
        // position 1 of [Anchor, Beacon].
        Ui.tap(music, 2);
        assertEquals(asList("Anchor", "Beacon"), Ui.queue());
        assertEquals(1, AppHost.service.getPosition());
        Ui.tap(music, 0);
        // The ".." row pops the subfolder's fragment off, leaving the root.
        assertFalse(music.isAdded());
        Ui.tap(root, 0);
        // In Movies, row 2 is the second video. The player receives both videos with their file
        // names as titles, starting at position 1.
        Ui.tap(Ui.fragment(activity, FileBrowserFragment.class), 2);
        assertPlayerOpened(activity, asList("Harbor.mp4", "Street.mp4"), 1);
    }

    /** VideoPlayerActivity was started on these videos at that position. */
    static void assertPlayerOpened(MainActivity activity, List<String> titles, int position) {
        // Each call takes the next recorded start, so successive calls check successive activity
        // starts in order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        List<String> shown = new ArrayList<>();
        for (MusicEntry video : started.<MusicEntry>getParcelableArrayListExtra("listVideo"))
            shown.add(video.getTitle());
        assertEquals(titles, shown);
        // The -1 default makes a missing position extra fail the check.
        assertEquals(position, started.getIntExtra("position", -1));
    }
}

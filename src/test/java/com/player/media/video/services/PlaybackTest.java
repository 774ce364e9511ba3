/*
 * Robolectric tests of PlayerService as MainActivity and VideoPlayerActivity drive it. They cover
 * the panel and transport buttons, the video player and its queue, repeat and shuffle, queue drags
 * and broadcasts, the notification and close, the sleep timer, returning from settings, unreadable
 * files and an empty list. setUp builds three tracks and registers each path with
 * ShadowMediaPlayer as a 180000 ms media item, so the service can prepare them. Only then does it
 * start MainActivity and take the bound service from AppHost. Playback starts asynchronously, so
 * waitPlaying polls with AppHost.await until isPlaying matches before any assertion about the new
 * state.
 */
package com.player.media.video.services;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.player.media.video.AppHost;
import com.player.media.video.MainActivity;
import com.player.media.video.R;
import com.player.media.video.VideoPlayerActivity;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.AppUtils;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;
import com.mobeta.android.dslv.DragSortListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private MainActivity activity;
    private PlayerService service;
    /**
     * Three tracks with ids 1 to 3 and titles "Track 0" to "Track 2"; tests may flip them to video
     * or pass them to the player.
     */
    private final ArrayList<MusicEntry> tracks = new ArrayList<MusicEntry>();

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            MusicEntry track = new MusicEntry();
            track.setId(i + 1);
            track.setPath("/sdcard/Music/track" + i + ".mp3");
            track.setTitle("Track " + i);
            track.setArtist("Artist");
            track.setDuration("180000");
            track.setAudio(true);
            // Without this entry the shadow player has no media for the path; the registered
            // duration matches setDuration, and the second argument gives no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
            tracks.add(track);
        }
        // The activity starts after the media is registered, so the service finds every track
        // playable from the first call.
        activity = AppHost.startMain();
        service = AppHost.service;
    }

    private void waitPlaying(final boolean playing) {
        AppHost.await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Called repeatedly by AppHost.await until it returns true.
                return service.isPlaying() == playing;
            }
        });
    }

    @Test
    public void tappedTrackPlaysInPanelAndTransportActsOnService() {
        // Starting at index 1 makes "Track 1" the current entry.
        PlayerActions.playTracks(activity, tracks, 1);
        waitPlaying(true);

        assertEquals("Track 1", service.getCurrentEntry().getTitle());
        TextView title = (TextView) activity.findViewById(R.id.dragView).findViewById(R.id.txt_name);
        assertEquals("Track 1", title.getText().toString());
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // Playback shows the panel collapsed, leaving only its header with the track name.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // Next moves the position from 1 to 2, and back returns it to 1, each starting playback
        // again.
        activity.findViewById(R.id.btn_next).performClick();
        waitPlaying(true);
        assertEquals(2, service.getPosition());
        activity.findViewById(R.id.btn_back).performClick();
        waitPlaying(true);
        assertEquals(1, service.getPosition());

        // The play/pause button pauses the playing track, which leaves the service in PAUSED, not
        // END.
        activity.findViewById(R.id.btn_play_pause).performClick();
        waitPlaying(false);
        assertEquals(PlayerService.PlaybackState.PAUSED, service.getState());
    }

    @Test
    public void videoPlaysInSmallBarAndPlayerWithItsQueueAndResize() {
        // With every track marked as non-audio, playback shows the small video bar instead of the
        // audio panel.
        for (MusicEntry track : tracks)
            track.setAudio(false);
        PlayerActions.playTracks(activity, tracks, 2);
        waitPlaying(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_player_small).getVisibility());
        assertEquals("Track 2", ((TextView) activity.findViewById(R.id.txt_name_video)).getText().toString());
        activity.findViewById(R.id.layout_player_small).performClick();
        // Clicking the bar starts the player activity and passes isPlaying so it can carry on
        // playing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isPlaying", false));

        // The started intent is not launched by Robolectric, so the player is built from an
        // equivalent intent with the list and start position.
        intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putParcelableArrayListExtra("listVideo", tracks);
        intent.putExtra("position", 1);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        waitPlaying(true);
        assertEquals("Track 1", ((TextView) player.findViewById(R.id.txt_name)).getText().toString());

        player.findViewById(R.id.layout_btn_playlist).performClick();
        ((DragSortListView.DropListener) ReflectionHelpers.getField(player, "dropListener")).drop(1, 0);
        assertEquals(0, service.getPosition());
        player.findViewById(R.id.layout_btn_next).performClick();
        waitPlaying(true);
        assertEquals("Track 0", service.getCurrentEntry().getTitle());

        player.findViewById(R.id.layout_btn_resize).performClick();
        // One resize click switches the surface to fit-horizontal mode and reports it in the
        // overlay text.
        assertEquals(player.getString(R.string.surface_fit_horizontal),
                ((TextView) player.findViewById(R.id.player_overlay_info)).getText().toString());

        player.findViewById(R.id.layout_btn_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The more menu's first item starts an activity with the service's audio session id, so
        // that activity can work on the same audio output.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.item1));
        assertEquals(service.getAudioSessionId(),
                shadowOf(player).getNextStartedActivity().getIntExtra("audioSessionId", 0));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        PlayerSettings settings = new PlayerSettings(activity);
        PlayerActions.playTracks(activity, tracks, 2);
        waitPlaying(true);

        activity.findViewById(R.id.btn_repeat).performClick();
        // One click sets repeat mode 1: completion at the last track, index 2, plays index 2
        // again.
        assertEquals(1, settings.getRepeatMode());
        service.onCompletion(null);
        waitPlaying(true);
        assertEquals(2, service.getPosition());

        activity.findViewById(R.id.btn_repeat).performClick();
        // A second click sets mode 2: completion at the last track wraps to index 0.
        assertEquals(2, settings.getRepeatMode());
        service.onCompletion(null);
        waitPlaying(true);
        assertEquals(0, service.getPosition());

        service.playAt(2);
        waitPlaying(true);
        // A third click returns to mode 0: completion at the last track stops playback and keeps
        // the position at 2.
        activity.findViewById(R.id.btn_repeat).performClick();
        assertEquals(0, settings.getRepeatMode());
        service.onCompletion(null);
        waitPlaying(false);
        assertEquals(2, service.getPosition());

        // With shuffle on and repeat still off, completion starts another track instead of
        // stopping.
        activity.findViewById(R.id.btn_shuffle).performClick();
        assertTrue(settings.isShuffle());
        service.onCompletion(null);
        waitPlaying(true);
    }

    @Test
    public void queueFollowsDragTapAndRowCommands() {
        MusicEntry extra = tracks.get(2);
        PlayerActions.playTracks(activity, tracks, 0);
        waitPlaying(true);
        // The header button opens the queue list, whose adapter has the three queued tracks.
        activity.findViewById(R.id.btn_list_audio_header).performClick();
        DragSortListView queue = (DragSortListView) activity.findViewById(R.id.listViewPlayer);
        assertEquals(3, queue.getAdapter().getCount());

        ((DragSortListView.DropListener) ReflectionHelpers.getField(activity, "dropListener")).drop(0, 2);
        assertEquals("Track 0", service.getPlaylist().get(2).getTitle());
        assertEquals(2, service.getPosition());

        // Row 0 is now Track 1, so tapping it plays Track 1 at position 0.
        shadowOf(queue).performItemClick(0);
        waitPlaying(true);
        assertEquals("Track 1", service.getCurrentEntry().getTitle());

        // Play-next inserts Track 2 after the current entry, at index 1, and add appends it at
        // index 4, giving five entries.
        activity.sendBroadcast(new Intent(AppUtils.ACTION_PLAY_TRACK_NEXT).putExtra(AppUtils.EXTRA_TRACK, extra));
        activity.sendBroadcast(new Intent(AppUtils.ACTION_ADD_TRACK).putExtra(AppUtils.EXTRA_TRACK, extra));
        ShadowLooper.idleMainLooper();
        assertEquals(5, service.getPlaylist().size());
        assertEquals("Track 2", service.getPlaylist().get(1).getTitle());
        assertEquals("Track 2", service.getPlaylist().get(4).getTitle());

        // Deleting by path removes every queue entry with that path: both Track 2 copies and the
        // original leave [Track 1, Track 0], with Track 1 still current at 0.
        activity.sendBroadcast(new Intent(PlayerActions.ACTION_DELETE_AUDIO).putExtra("audioDelete", extra.getPath()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, service.getPlaylist().size());
        assertEquals("Track 1", service.getCurrentEntry().getTitle());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void notificationCloseAndSleepTimerStopPlayback() {
        PlayerActions.playTracks(activity, tracks, 0);
        waitPlaying(true);
        // Back press asks through a dialog; its negative button leaves the service playing.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(manager);
        // While playing, the service has exactly one notification posted.
        AppHost.await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return notifications.size() == 1;
            }
        });

        // The close broadcast stops playback into END and removes the notification.
        activity.sendBroadcast(new Intent(PlayerActions.ACTION_CLOSE));
        waitPlaying(false);
        assertEquals(PlayerService.PlaybackState.END, service.getState());
        AppHost.await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return notifications.size() == 0;
            }
        });

        // playAt restarts playback after the close so the sleep timer has something to stop.
        service.playAt(0);
        waitPlaying(true);
        PlayerSettings settings = new PlayerSettings(activity);
        // A zero-minute enabled timer makes the start broadcast end playback right away, into END.
        settings.setSleepTimerMinutes(0);
        settings.setSleepTimerEnabled(true);
        activity.sendBroadcast(new Intent(PlayerActions.ACTION_START_SLEEP_TIMER));
        waitPlaying(false);
        assertEquals(PlayerService.PlaybackState.END, service.getState());
    }

    @Test
    public void aPausedTrackStaysPausedWhenTheScreenComesBackFromSettings() {
        PlayerActions.playTracks(activity, tracks, 0);
        waitPlaying(true);
        activity.findViewById(R.id.btn_play_pause).performClick();
        waitPlaying(false);

        // The more menu opens settings; the lifecycle calls then replay the activity going to the
        // background and coming back.
        shadowOf(activity).clickMenuItem(R.id.action_more);
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnPause(activity);
        screen.callActivityOnStop(activity);
        screen.callActivityOnRestart(activity);
        screen.callActivityOnStart(activity);
        screen.callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
        // Returning to the screen must not resume a track the user paused.
        assertEquals(PlayerService.PlaybackState.PAUSED, service.getState());
    }

    @Test
    public void aTrackThatCannotBeReadMovesOnAfterAPauseWithoutHoldingTheScreen() {
        // Opening the first track's path throws, so preparing it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tracks.get(0).getPath()), new IOException("unreadable"));
        PlayerActions.playTracks(activity, tracks, 0);
        ShadowLooper.idleMainLooper();
        // Right after the failure the position is still 0; the service does not move on at once.
        assertEquals(0, service.getPosition());

        // Advancing the main looper's clock by two seconds runs the delayed move to the next
        // track, which then plays.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitPlaying(true);
        assertEquals("Track 1", service.getCurrentEntry().getTitle());
    }

    @Test
    public void emptyListPlaysNothing() {
        // An empty list starts nothing and leaves the service in END.
        PlayerActions.playTracks(activity, new ArrayList<MusicEntry>(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerService.PlaybackState.END, service.getState());
    }
}

/*
 * Checks that the equalizer screen opened from the main menu attaches to the audio session of the
 * track that is playing, and uses session 0 when nothing has played. The first test plays one
 * track with PlayerActions and records the player's session id through the shadow media player's
 * create listener. It then follows the started intent into EqualizerFragmentActyvity, compares
 * that id with the session held by the AppHost.HostEqualizer shadow, and drives the first band's
 * SeekBar.
 */
package com.player.media.video;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.media.video.entities.MusicEntry;
import com.player.media.video.equalizer.EqualizerFragmentActyvity;
import com.player.media.video.utils.PlayerActions;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /**
     * Set by the create listener once the player is built, so it stays 0 until playback really
     * creates a player, which the assertNotEquals on it checks.
     */
    private int playerSession;

    @Test
    public void menuEqualizerBandsActOnPlayersSession() {
        MainActivity main = AppHost.startMain();
        MusicEntry song = new MusicEntry();
        song.setPath("/sdcard/Music/song.mp3");
        song.setAudio(true);
        // Registers a 60000 ms duration for this path so the shadow player can prepare the data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> playerSession = player.getAudioSessionId());
        ArrayList<MusicEntry> tracks = new ArrayList<>();
        tracks.add(song);
        PlayerActions.playTracks(main, tracks, 0);
        // Runs the queued main-looper work so the player is created and the listener fires before
        // the check.
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, playerSession);

        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EqualizerFragmentActyvity screen = Robolectric.buildActivity(EqualizerFragmentActyvity.class, intent).setup().get();
        Equalizer equalizer = AppHost.HostEqualizer.last;
        assertEquals(playerSession, ((AppHost.HostEqualizer) Shadow.extract(equalizer)).session);

        SeekBar firstBand = (SeekBar) screen.findViewById(R.id.seek_band_level);
        // At the maximum position the band reads 1500 and the label reads "+15.0 dB", so the label
        // is the level divided by 100, with a sign and one decimal.
        firstBand.setProgress(firstBand.getMax());
        assertEquals(1500, equalizer.getBandLevel((short) 0));
        assertEquals("+15.0 dB", ((TextView) screen.findViewById(R.id.txt_band_level)).getText().toString());
    }

    @Test
    public void withNothingPlayedEqualizerTakesOutputMix() {
        MainActivity main = AppHost.startMain();
        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // With no player created, the intent carries session 0, and the screen must still open
        // rather than finish.
        assertEquals(0, intent.getIntExtra("audioSessionId", -1));
        assertFalse(Robolectric.buildActivity(EqualizerFragmentActyvity.class, intent).setup().get().isFinishing());
    }
}

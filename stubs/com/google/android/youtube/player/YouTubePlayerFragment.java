/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the API drives the YouTube
 * app of a device and is not served here). The fragment shows a plain black view. Its player plays
 * no media: it keeps the loaded video id, the playing state and a clock of the time played, and
 * calls the listeners as its methods are called. With no media the length of a video is unknown:
 * the length reported is the furthest time reached, so a video never ends by itself, and no error,
 * buffering or ad is ever reported, unless the host gives the video's length (setVideoLength: the
 * video ends when its clock reaches it) or marks it unplayable (setVideoError).
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private static final Map<String, Integer> lengths = new HashMap<>();
    private static final Map<String, YouTubePlayer.ErrorReason> errors = new HashMap<>();

    /** Host side: the length of a video the host provides. */
    public static void setVideoLength(String videoId, int millis) {
        lengths.put(videoId, millis);
    }

    /** Host side: loading this video reports reason, as the real player does for one it cannot play. */
    public static void setVideoError(String videoId, YouTubePlayer.ErrorReason reason) {
        errors.put(videoId, reason);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new ClockPlayer(), false);
    }

    private static class ClockPlayer implements YouTubePlayer {
        private String videoId;
        private boolean started, playing, fullscreen;
        /** Time reached when the clock last stopped or jumped, and the furthest time reached then. */
        private int position, duration;
        /** Uptime at which the clock last (re)started from position. */
        private long runningSince;
        private int fullscreenControlFlags;
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable end = new Runnable() {
            @Override
            public void run() {
                position = duration = lengths.get(videoId);
                playing = false;
                if (playbackListener != null)
                    playbackListener.onStopped();
                if (stateListener != null)
                    stateListener.onVideoEnded();
            }
        };

        /** Times the end of a video whose length the host gave, while it plays. */
        private void scheduleEnd() {
            handler.removeCallbacks(end);
            if (playing && lengths.containsKey(videoId))
                handler.postDelayed(end, Math.max(0, lengths.get(videoId) - getCurrentTimeMillis()));
        }

        @Override
        public void loadVideo(final String videoId) {
            if (playing && playbackListener != null)
                playbackListener.onStopped();
            this.videoId = videoId;
            started = playing = false;
            position = duration = 0;
            scheduleEnd();
            if (stateListener != null) {
                stateListener.onLoading();
                if (errors.containsKey(videoId)) {
                    // Reported later, as the real player does, not from inside loadVideo.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoId.equals(ClockPlayer.this.videoId) && stateListener != null)
                                stateListener.onError(errors.get(videoId));
                        }
                    });
                    return;
                }
                stateListener.onLoaded(videoId);
            }
            play();
        }

        @Override
        public void play() {
            if (videoId == null || playing)
                return;
            if (lengths.containsKey(videoId) && position >= lengths.get(videoId))
                position = 0; // played to its end: starts again
            playing = true;
            runningSince = SystemClock.uptimeMillis();
            if (!started) {
                started = true;
                if (stateListener != null)
                    stateListener.onVideoStarted();
            }
            if (playbackListener != null)
                playbackListener.onPlaying();
            scheduleEnd();
        }

        @Override
        public void pause() {
            if (!playing)
                return;
            position = getCurrentTimeMillis();
            duration = Math.max(duration, position);
            playing = false;
            scheduleEnd();
            if (playbackListener != null)
                playbackListener.onPaused();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            return playing ? position + (int) (SystemClock.uptimeMillis() - runningSince) : position;
        }

        @Override
        public int getDurationMillis() {
            if (lengths.containsKey(videoId))
                return lengths.get(videoId);
            return Math.max(duration, getCurrentTimeMillis());
        }

        @Override
        public void seekToMillis(int millis) {
            if (videoId == null)
                return;
            duration = getDurationMillis();
            position = Math.max(0, millis);
            runningSince = SystemClock.uptimeMillis();
            scheduleEnd();
            if (playbackListener != null)
                playbackListener.onSeekTo(position);
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen == fullscreen)
                return;
            this.fullscreen = fullscreen;
            if (fullscreenListener != null)
                fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public int getFullscreenControlFlags() {
            return fullscreenControlFlags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
            fullscreenControlFlags |= flag;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // The plain view has no controls to restyle.
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }
    }
}

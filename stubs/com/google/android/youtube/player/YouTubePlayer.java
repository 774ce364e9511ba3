/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (the API drives the YouTube app of a
 * device and is not served here). Only the members IPMainActivity calls; the player itself is in
 * YouTubePlayerFragment.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int millis);

    void setFullscreen(boolean fullscreen);

    int getFullscreenControlFlags();

    void setFullscreenControlFlags(int flags);

    void addFullscreenControlFlag(int flag);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    /**
     * The real API's PlayerStyle also has CHROMELESS, which this stub lacks.
     */
    enum PlayerStyle {
        DEFAULT, MINIMAL
    }

    /**
     * The real ErrorReason has more values, such as EMBEDDING_DISABLED and INTERNAL_ERROR.
     */
    enum ErrorReason {
        NETWORK_ERROR, NOT_PLAYABLE, PLAYER_VIEW_TOO_SMALL, UNAUTHORIZED_OVERLAY
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean buffering);

        void onSeekTo(int newPositionMillis);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}

/*
 * A full-screen video player screen that leaves decoding and playlist state to a bound
 * PlayerService and acts as its display and remote control. onCreate reads the launching intent to
 * pick one of three start paths: resume the service's current item, play a passed playlist, or
 * play a single data URI. onStart starts and binds the service, and onServiceConnected starts
 * playback. The surface holder is handed to the service from whichever of connection or surface
 * creation happens last. Service broadcasts drive the seek bar, title, play icon and surface size,
 * while touch gestures change volume, brightness and position. A weak handler runs delayed hides
 * and resizes.
 */
package com.player.media.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.player.media.video.adapter.DragVideoAdapter;
import com.player.media.video.fragments.SleepTimerDialog;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.equalizer.EqualizerFragmentActyvity;
import com.player.media.video.services.PlayerService;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;
import com.player.media.video.utils.WeakActivityHandler;
import com.player.media.video.widget.ScreenLockController;

import java.util.ArrayList;

/**
 * The activity is its own surface callback and its own click, list-item and seek-bar listener, so
 * all of those callbacks below run on this single instance.
 */
@SuppressLint("NewApi")
public class VideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout lockLayout;
    private RelativeLayout playlistLayout;
    private DragSortListView playlistView;
    private DragVideoAdapter playlistAdapter;
    private TextView currentTimeView, totalTimeView, nameView;
    private SeekBar seekBar;
    private ImageView playPauseButton, resizeButton, shuffleButton;
    private FrameLayout surfaceFrame;
    /**
     * Data string of the launching intent. It is used only in single-video mode and stays empty
     * when a playlist or resume extra is present.
     */
    private String videoUri = "";
    /**
     * Index into the SURFACE_* constants, from 0 to 6. resizeClickListener advances it and
     * updateVideoSize reads it.
     */
    private int resizeMode = SURFACE_BEST_FIT;
    /**
     * Playlist index from the intent's "position" extra. It is played once the service connects.
     */
    private int startIndex = 0;
    /**
     * Set when the intent carries "isPlaying". The service's existing playlist and item are then
     * reused instead of replaced.
     */
    private boolean resumeFromService = false;
    /**
     * Playback position in milliseconds from the intent's "currentime" extra. It is only used on
     * the resume path.
     */
    private int resumePosition = 0;
    private TextView overlayInfoView;
    /**
     * These fields, together with the video sizes declared further down, hold the last values from
     * ACTION_VIDEO_SIZE_CHANGED. updateVideoSize reads them later on the handler thread.
     */
    private int visibleWidth;
    private int sarNum;
    private int sarDen;
    private AudioManager audioManager;
    /**
     * Top of the STREAM_MUSIC range. A vertical drag across the full short screen side maps to
     * this many steps.
     */
    private int maxVolume;
    /**
     * Volume captured at ACTION_DOWN, so a drag is measured from the level at touch start rather
     * than from the last move.
     */
    private float startVolume;
    private float touchStartX, touchStartY;
    /**
     * The gesture that owns the current touch. The first gesture to claim it keeps it until the
     * next ACTION_DOWN resets it to TOUCH_NONE, so one drag never changes both volume and
     * position.
     */
    private int touchMode;
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_VOLUME = 1;
    private static final int TOUCH_BRIGHTNESS = 2;
    private static final int TOUCH_SEEK = 3;
    /**
     * Stays false until the first track-change broadcast, and seekByGesture ignores drags until
     * then.
     */
    private boolean seekable;
    /**
     * Shorter side of the screen in pixels, computed on the first touch. It is the divisor for the
     * volume and brightness drag scaling.
     */
    private int screenSize;
    private ScreenLockController lockController;
    /**
     * Read from the "enable_brightness_gesture" preference. When false, a vertical drag anywhere
     * changes volume.
     */
    private boolean brightnessGesture;
    private PlayerSettings playbackSettings;
    SharedPreferences prefs;
    private ArrayList<MusicEntry> playlist;
    boolean serviceBound = false;
    /**
     * Null until onServiceConnected and again after a disconnect or close, which is why every use
     * below checks it first.
     */
    private PlayerService playerService;
    private LinearLayout playlistButton;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    /**
     * True until the first brightness drag copies the system brightness into the window. Later
     * drags adjust the window value only.
     */
    private boolean brightnessRestorable = true;
    private DragSortController dragController;

    /**
     * Connects the activity to PlayerService. Once connected, it starts playback along the path
     * onCreate chose from the intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Holds the entry built for single-video mode. On the resume path it is replaced by the
        // service's current entry.
        MusicEntry currentEntry = new MusicEntry();

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every null-guarded call in the activity a no-op until
            // the service is bound again.
            playerService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to PlayerService.PlayerBinder to reach the service instance
            // directly, not through messages.
            playerService = ((PlayerService.PlayerBinder) binder).getService();
            serviceBound = true;
            playerService.setInVideoPlayer(true);

            if (playerService != null) {
                // While the activity is in front, error skipping is off and the service
                // notification is released. onStop turns both back on when the user leaves while
                // playing.
                playerService.setSkipOnError(false);
                playerService.releaseNotification();
                // A surface not created yet is handed over by surfaceCreated.
                if (surfaceHolder != null && surfaceHolder.getSurface().isValid())
                    playerService.setSurfaceHolder(surfaceHolder);

                // Playback starts only on a fresh launch. A resumed launch keeps whatever the
                // service already holds.
                if (!resumeFromService) {
                    if (playbackSettings.isPlaylistMode()) {
                        // An empty list passed in playlist mode has nothing to play, so the user
                        // sees a toast and the screen closes.
                        if (playlist.size() > 0) {
                            playerService.setPlaylist(playlist);
                            playerService.playAt(startIndex);
                        } else {
                            Toast.makeText(getApplicationContext(), "Fail when play video! Please try again.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        // A single video is wrapped in a fresh entry, titled from its URI and
                        // marked as not audio. replaceAndPlay then swaps it into the service.
                        currentEntry.setPath(videoUri);
                        currentEntry.setTitle(PlayerActions.getTitleFromUri(videoUri));
                        currentEntry.setAudio(false);
                        playerService.replaceAndPlay(currentEntry);
                    }
                } else {
                    // The current index is restarted and then moved one second past the saved
                    // point. For example, currentime 42000 leads to seekTo(43000).
                    playlist = playerService.getPlaylist();
                    currentEntry = playerService.getCurrentEntry();
                    playerService.playAt(playerService.getPosition());
                    playerService.seekTo(resumePosition + 1000);
                }
            }
        }
    };
    /**
     * Set in onCreate and cleared when the user leaves through back or the close menu. onStop
     * switches the service to notification mode only while this is still true.
     */
    private boolean activityVisible = false;

    public void setPlayerService(PlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_player_activity);
        // Starts empty so the size check in onServiceConnected always has a list, even when the
        // intent supplies none.
        playlist = new ArrayList<MusicEntry>();
        playbackSettings = new PlayerSettings(this);

        Intent intent = getIntent();
        // Read the playlist or the single video from the launching intent
        if (intent != null) {
            // The extras are checked in order: "isPlaying" wins over "listVideo". Only an intent
            // with neither selects single-video mode.
            if (intent.hasExtra("isPlaying")) {
                resumeFromService = true;
                resumePosition = intent.getIntExtra("currentime", 0);
                playbackSettings.setPlaylistMode(true);
            } else if (intent.hasExtra("listVideo")) {
                playlist = intent.getParcelableArrayListExtra("listVideo");
                startIndex = intent.getIntExtra("position", 0);
                playbackSettings.setPlaylistMode(true);
            } else {
                videoUri = intent.getDataString();
                playbackSettings.setPlaylistMode(false);
            }
        }

        // The lock controller must exist before unlockControls, and the views must exist before
        // initSurface reads surfaceView.
        lockController = new ScreenLockController();
        initViews();
        // Starts unlocked, with the lock overlay hidden.
        unlockControls();
        initSurface();
        setPlayerService(playerService);
        // The receiver is registered here and unregistered in onDestroy.
        registerReceivers();
        activityVisible = true;
    }

    @Override
    protected void onStart() {
        // Starting the service before binding keeps it alive after this activity unbinds, which is
        // standard Android behaviour for a started service. This lets playlist playback continue
        // after the screen closes.
        super.onStart();
        Intent playbackService = new Intent(VideoPlayerActivity.this,
                PlayerService.class);
        startService(playbackService);
        bindService(playbackService, serviceConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the broadcast receiver that registerReceivers added.
        unregisterReceiver(playerReceiver);
        final boolean playlistMode = playbackSettings.isPlaylistMode();

        // Only single-video mode stops the service on destroy. In playlist mode the service keeps
        // running.
        if (playlistMode == false && playerService != null) {
            playerService.stopService();
            stopService(new Intent(this, PlayerService.class));
            playerService = null;
        }

        // Releases the screen lock before the controller is dropped.
        lockController.unlock();
        lockController = null;
        // Puts playlist mode back to true, the value set by every launch path except a plain URI.
        playbackSettings.setPlaylistMode(true);

        // Clearing the connection after unbinding keeps a repeated call from unbinding twice.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void initViews() {

        lockLayout = (RelativeLayout) findViewById(R.id.layout_lock_main);
        lockLayout.setOnClickListener(this);
        playlistLayout = (RelativeLayout) findViewById(R.id.layout_listvideos);
        playlistLayout.setOnClickListener(this);
        playlistLayout.setVisibility(View.GONE);
        topLayout = (LinearLayout) findViewById(R.id.layout_top);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        resizeButton = (ImageView) findViewById(R.id.img_player_resize);

        shuffleButton = (ImageView) findViewById(R.id.btn_shuffle);

        overlayInfoView = (TextView) findViewById(R.id.player_overlay_info);
        currentTimeView = (TextView) findViewById(R.id.txt_current_time);
        // Placeholder times until the service reports a duration and position.
        currentTimeView.setText("00" + ":" + "00");
        totalTimeView = (TextView) findViewById(R.id.txt_total_time);
        totalTimeView.setText("00" + ":" + "00");
        nameView = (TextView) findViewById(R.id.txt_name);
        nameView.setText("");
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);

        findViewById(R.id.layout_btn_lock).setOnClickListener(this);
        findViewById(R.id.layout_btn_back).setOnClickListener(this);
        findViewById(R.id.layout_btn_play_pause).setOnClickListener(this);
        findViewById(R.id.layout_btn_next).setOnClickListener(this);
        findViewById(R.id.layout_btn_lock).setOnClickListener(this);
        // The resize button has its own listener, which cycles resizeMode; onClick has no branch
        // for it.
        findViewById(R.id.layout_btn_resize).setOnClickListener(resizeClickListener);
        findViewById(R.id.layout_btn_backpress).setOnClickListener(this);
        findViewById(R.id.layout_btn_more).setOnClickListener(this);
        findViewById(R.id.layout_btn_shuffle).setOnClickListener(this);
        playlistButton = (LinearLayout) findViewById(R.id.layout_btn_playlist);
        playlistButton.setOnClickListener(this);
        seekable = false;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The brightness gesture defaults to on when the preference has never been set.
        brightnessGesture = prefs.getBoolean("enable_brightness_gesture", true);
        // Schedules the first auto-hide of the controls 5 seconds after the screen opens.
        handler.removeMessages(HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 5000);

        playlistView = (DragSortListView) findViewById(R.id.listviewVideos);
        // The drag controller reads the public flag fields near the end of the class, so those
        // fields must hold their values before initViews runs.
        dragController = createDragController(playlistView);
        playlistView.setFloatViewManager(dragController);
        playlistView.setOnTouchListener(dragController);
        playlistView.setDragEnabled(dragEnabled);
        playlistView.setDropListener(dropListener);
        playlistView.setDragScrollProfile(dragScrollProfile);
        playlistView.setRemoveListener(removeListener);

        playlistAdapter = new DragVideoAdapter(this);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(this);


        // A single video has no playlist, so the playlist button is hidden.
        if (!playbackSettings.isPlaylistMode()) {
            playlistButton.setVisibility(View.GONE);
        }
        resetPlayMode();
    }

    /**
     * On the first call this only attaches the surface callback. Later calls, made from onResume,
     * hand an already valid surface straight to the service.
     */
    private void initSurface() {
        if (surfaceHolder == null) {
            surfaceHolder = surfaceView.getHolder();
            // Devices older than Honeycomb need push buffers for video output.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            surfaceHolder.addCallback(this);
        } else if (surfaceHolder != null && surfaceHolder.getSurface().isValid() && playerService != null) {
            playerService.setSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (playerService != null && surfaceHolder != null) {
            playerService.setSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is always stored here, even when the service is not bound yet.
        surfaceHolder = holder;

        if (playerService != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            playerService.setSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (playerService != null && playerService.getSurfaceHolder() == surfaceHolder) {
            playerService.setSurfaceHolder(null);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_btn_lock:
                // The lock button only locks. Unlocking happens by tapping the lock overlay,
                // handled by the last case.
                if (!locked)
                    lockControls();
                break;
            case R.id.layout_btn_back:
                sendBroadcast(new Intent(PlayerActions.ACTION_PREVIOUS));
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;

            case R.id.layout_btn_play_pause:
                togglePlayPause();
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_next:
                sendBroadcast(new Intent(PlayerActions.ACTION_NEXT));
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_backpress:
                onBackPressed();
                break;
            case R.id.layout_btn_playlist:
                togglePlaylist();
                break;
            case R.id.layout_btn_shuffle:
                cyclePlayMode();
                handler.removeMessages(HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
                break;
            case R.id.layout_btn_more:
                showMoreMenu(v);
                break;
            case R.id.layout_lock_main:
                if (locked)
                    unlockControls();
                break;

        }
    }
    /**
     * Dispatches the service's broadcasts by action and keeps the screen in step with playback.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 0, and onVideoSizeChanged discards any size with a zero
            // dimension.
            if (intent.getAction().equals(PlayerActions.ACTION_VIDEO_SIZE_CHANGED)) {
                int videoWidth = intent.getIntExtra("width", 0);
                int videoHeight = intent.getIntExtra("height", 0);
                int visibleWidth = intent.getIntExtra("visible_width", 0);
                int visibleHeight = intent.getIntExtra("visible_height", 0);
                int sarNum = intent.getIntExtra("sar_num", 0);
                int sarDen = intent.getIntExtra("sar_den", 0);
                onVideoSizeChanged(videoWidth, videoHeight, visibleWidth, visibleHeight, sarNum, sarDen);
            } else if (intent.getAction().equals(PlayerActions.ACTION_PLAY_STATE_CHANGED)) {
                // A state change refreshes the duration views and shows the pause icon while
                // playing, the play icon otherwise.
                if (playerService != null) {
                    updateDurationViews();
                    if (playerService != null && playerService.isPlaying()) {
                        playPauseButton.setBackgroundResource(R.drawable.ic_pause_white);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.ic_play_white);
                    }
                }
            } else if (intent.getAction().equals(PlayerActions.ACTION_TRACK_CHANGED)) {
                // Reacts only when the current entry's path is longer than three characters. It
                // resets the progress display, shows the new title and duration, and enables
                // gesture seeking.
                if (playerService != null && playerService.getCurrentEntry().getPath().length() > 3) {
                    // The duration is cleared first. If the service still reports 0,
                    // updateProgress asks again on a later tick.
                    duration = 0;
                    seekBar.setProgress(0);
                    currentTimeView.setText("00" + ":" + "00");
                    playPauseButton.setBackgroundResource(R.drawable.ic_pause_white);
                    nameView.setText(playerService.getCurrentEntry().getTitle());
                    duration = playerService.getDuration();
                    if (seekable != true) {
                        seekable = true;
                    }
                    updateDurationViews();
                }

            } else if (intent.getAction().equals(PlayerActions.ACTION_PLAYLIST_CHANGED)) {
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(PlayerActions.ACTION_PROGRESS_TICK)) {
                // Each tick pulls the position from the service; the broadcast carries none.
                updateProgress();
            } else if (intent.getAction().equals(PlayerActions.ACTION_CLOSE)) {
                // A close broadcast stops the service entirely before the screen finishes.
                if (playerService != null) {
                    playerService.stopService();
                    stopService(new Intent(VideoPlayerActivity.this, PlayerService.class));
                    playerService = null;
                }
                finish();
            } else if (PlayerActions.ACTION_LOADING_DONE.equals(intent.getAction())) {
                // When loading is done, play or pause is re-issued so the service and the button
                // agree.
                syncPlayPauseState();
            }
        }
    };

    /**
     * Track length in milliseconds, where 0 means not known yet. updateProgress re-queries it
     * while it is 0 or less.
     */
    private long duration = 0L;
    private int videoHeight = 0, videoWidth = 0;
    private int visibleHeight;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeView.setText(PlayerActions.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    private int currentPosition = 0;

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentTimeView.setText(PlayerActions.formatTime(seekBar.getProgress()));
        currentPosition = seekBar.getProgress();
        if (playerService != null)
            playerService.seekTo(seekBar.getProgress());
        seekBar.setProgress(seekBar.getProgress());
    }

    // Updates the progress
    private void updateProgress() {
        if (playerService != null && playerService.isActive()) {
            if (duration <= 0) {
                // Get playback duration from service
                duration = playerService.getDuration();
                updateDurationViews();
            }

            currentPosition = playerService.getCurrentPosition() ;
            currentTimeView.setText(PlayerActions.formatTime(currentPosition));
            seekBar.setProgress(currentPosition);
        }
    }

    // Toggles play/pause state
    private void togglePlayPause() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == PlayerService.PlaybackState.STARTED) {
                pause();
            } else {
                play();
            }
        }
    }

    // Synchronize play/pause button to the state of the playback service
    private void syncPlayPauseState() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == PlayerService.PlaybackState.PAUSED) {
                pause();
            } else {
                play();
            }
        }
    }

    // Attempt to play media
    protected void play() {
        // The pause icon is shown only when play was actually sent to an active service.
        if (playerService != null && playerService.isActive()) {
            playerService.play();
            playPauseButton.setBackgroundResource(R.drawable.ic_pause_white);
        }
    }

    // Pause the playback
    protected void pause() {
        // The play icon below is set even when there is no active service to pause.
        if (playerService != null && playerService.isActive()) {

            playerService.pause();
        }
        playPauseButton.setBackgroundResource(R.drawable.ic_play_white);
    }

    // Updates GUI with current duration
    private void updateDurationViews() {
        // Total duration
        totalTimeView.setText(PlayerActions.formatTime(duration));
        // Seekbar
        seekBar.setMax((int) duration);
    }

    private void registerReceivers() {
        // Registers the seven service actions this activity reacts to.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(PlayerActions.ACTION_VIDEO_SIZE_CHANGED);
        intentFilter.addAction(PlayerActions.ACTION_PLAY_STATE_CHANGED);
        intentFilter.addAction(PlayerActions.ACTION_TRACK_CHANGED);
        intentFilter.addAction(PlayerActions.ACTION_PROGRESS_TICK);
        intentFilter.addAction(PlayerActions.ACTION_PLAYLIST_CHANGED);
        intentFilter.addAction(PlayerActions.ACTION_CLOSE);
        intentFilter.addAction(PlayerActions.ACTION_LOADING_DONE);
        registerReceiver(playerReceiver, intentFilter);
    }
    private void onVideoSizeChanged(int width, int height, int visibleWidth,
                                    int visibleHeight, int sarNum, int sarDen) {
        // A size with a zero width or height is ignored, and the previous layout stays.
        if (width * height == 0)
            return;

        videoHeight = height;
        videoWidth = width;
        this.visibleHeight = visibleHeight;
        this.visibleWidth = visibleWidth;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        // The resize is posted to the handler, so it runs after the current broadcast returns.
        handler.sendMessage(handler.obtainMessage(SURFACE_SIZE));
    }

    /**
     * Resize modes 0 to 6, in the order the resize button cycles through them.
     */
    private final static int SURFACE_BEST_FIT = 0;
    private final static int SURFACE_FIT_HORIZONTAL = 1;
    private final static int SURFACE_FIT_VERTICAL = 2;
    private final static int SURFACE_FILL = 3;
    private final static int SURFACE_16_9 = 4;
    private final static int SURFACE_4_3 = 5;
    private final static int SURFACE_ORIGINAL = 6;
    /**
     * A handler message code. It shares its value with SURFACE_FILL but is only compared against
     * msg.what.
     */
    private final static int SURFACE_SIZE = 3;

    @SuppressWarnings("deprecation")
    private void updateVideoSize() {
        // Sizes come from the decor view. When they disagree with the reported orientation they
        // are swapped, so width is always the long side in landscape.
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();

        // get screen size
        double CalWidth = screenWidth;
        double CalHeight = screenHeight;

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if ((screenWidth > screenHeight && isPortrait) || (screenWidth < screenHeight && !isPortrait)) {
            CalWidth = screenHeight;
            CalHeight = screenWidth;
        }

        // With no laid-out window or no known video size, there is nothing to compute.
        if (CalWidth * CalHeight == 0 || videoWidth * videoHeight == 0)
            return;
        // handle the aspect ratio of SAR
        double sampleAspectRatio = (double) sarNum / sarDen;
        double displayWidth;
        double aspectRatio;
        if (sampleAspectRatio == 1.0) {
            displayWidth = visibleWidth;
            aspectRatio = (double) visibleWidth / visibleHeight;
        } else {
            displayWidth = sampleAspectRatio * visibleWidth;
            aspectRatio = displayWidth / visibleHeight;
        }

        // Example: a 1920x1080 screen gives ratio_full ≈ 1.778.
        double ratio_full = CalWidth / CalHeight;

        switch (resizeMode) {
            case SURFACE_BEST_FIT:
                // When the screen is relatively narrower than the video, width is kept and height
                // shrunk; otherwise height is kept. For a 640x480 video on 1920x1080: 1.778 >
                // 1.333, so width becomes 1080 × 1.333 = 1440.
                if (ratio_full < aspectRatio)
                    CalHeight = CalWidth / aspectRatio;
                else
                    CalWidth = CalHeight * aspectRatio;
                break;
            case SURFACE_FILL:
                // Fill keeps the whole screen area and stretches the picture to it.
                break;
            case SURFACE_16_9:
                // Fits a 16:9 box into the screen whatever the source aspect. 4:3 below works the
                // same way.
                if (ratio_full < 16D / 9D)
                    CalHeight = CalWidth / (16D / 9D);
                else
                    CalWidth = CalHeight * (16D / 9D);
                break;
            case SURFACE_4_3:
                if (ratio_full < 4D / 3D)
                    CalHeight = CalWidth / (4D / 3D);
                else
                    CalWidth = CalHeight * (4D / 3D);
                break;
            case SURFACE_ORIGINAL:
                // Original shows the visible picture at its pixel size, with the SAR correction on
                // the width.
                CalHeight = visibleHeight;
                CalWidth = displayWidth;
                break;
            case SURFACE_FIT_HORIZONTAL:
                // Horizontal fit keeps the full width, so the height may exceed the screen.
                // Vertical fit below mirrors this.
                CalHeight = CalWidth / aspectRatio;
                break;
            case SURFACE_FIT_VERTICAL:
                CalWidth = CalHeight * aspectRatio;
                break;
        }
        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = this.surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;

        // The buffer uses the full coded size. The view is scaled so the visible region fills the
        // frame, and any padding spills outside it. For example, coded 1920x1088 with visible
        // 1920x1080 in a 1080-high frame gives a view height of ceil(1088 × 1080 / 1080) = 1088.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(videoWidth * CalWidth / visibleWidth);
        lp.height = (int) Math.ceil(videoHeight * CalHeight / visibleHeight);
        surface.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        // The frame is floored to the computed box. The view inside it is ceiled, so it never
        // falls short of the frame.
        lp.width = (int) Math.floor(CalWidth);
        lp.height = (int) Math.floor(CalHeight);
        surfaceFrame.setLayoutParams(lp);
        surface.invalidate();
    }

    /**
     * show/hide the overlay
     */

    private void showOverlayText(String text, int timeout) {
        overlayInfoView.setVisibility(View.VISIBLE);
        overlayInfoView.setText(text);
        handler.removeMessages(HIDE_INFO);
        handler.sendEmptyMessageDelayed(HIDE_INFO, timeout);
    }

    private void showOverlayResource(int stringId, int timeout) {
        overlayInfoView.setVisibility(View.VISIBLE);
        overlayInfoView.setText(stringId);
        handler.removeMessages(HIDE_INFO);
        handler.sendEmptyMessageDelayed(HIDE_INFO, timeout);
    }

    /**
     * Fades only when the overlay is showing, but always leaves it INVISIBLE.
     */
    private void hideOverlay() {
        if (overlayInfoView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out);
            overlayInfoView.startAnimation(animation);
        }
        overlayInfoView.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (playlistVisible) {
            hidePlaylist();
        } else if (!locked) {

            activityVisible = false;

            if (playerService != null) {
                playerService.setSkipOnError(false);
                playerService.releaseNotification();
            }

            finish();
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                showLockButton();
            return false;
        }
        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screen);
        // Computed once, on the first unlocked touch.
        if (screenSize == 0)
            screenSize = Math.min(screen.widthPixels, screen.heightPixels);
        // Deltas are measured from the ACTION_DOWN point. absYMove is the ratio of vertical to
        // horizontal travel. moveX is in centimetres: with xdpi 320, a 640 px drag is 2 inches, or
        // 5.08 cm.
        float moveY = event.getRawY() - touchStartY;
        float moveXDiff = event.getRawX() - touchStartX;
        float absYMove = Math.abs(moveY / moveXDiff);
        float moveX = moveXDiff / screen.xdpi * 2.54f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getRawY();
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                touchMode = TOUCH_NONE;
                touchStartX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // A touch that no gesture claimed is a tap, and it toggles the controls.
                if (touchMode == TOUCH_NONE) {
                    if (controlsVisible == false) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                // On release, the seek preview is committed.
                seekByGesture(absYMove, moveX, true);

                break;
            case MotionEvent.ACTION_MOVE:
                // Only steep drags, with more than twice as much vertical as horizontal travel,
                // change volume or brightness. The right half changes volume; the left half
                // changes brightness when enabled.
                if (absYMove > 2.0) {
                    if (!brightnessGesture || touchStartX > screen.widthPixels / 2) {
                        adjustVolume(moveY);
                    }
                    if (brightnessGesture && (touchStartX < screen.widthPixels / 2)) {
                        adjustBrightness(moveY);
                    }
                }
                // While moving, the seek is previewed but not committed.
                seekByGesture(absYMove, moveX, false);
                break;
        }
        // The event is consumed only when a gesture owns the touch.
        if (touchMode != TOUCH_NONE)
            return true;
        return false;
    }

    /**
     * Copies the 0–255 system setting into the window as a fraction; 128 gives about 0.502. If the
     * setting is missing, 0.01 is used. The flag below keeps this to one copy.
     */
    private void saveSystemBrightness() {
        float brightness = 0.01f;
        try {
            brightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        brightnessRestorable = false;
    }

    private void seekByGesture(float absYMove, float moveXCm, boolean commit) {
        // Ignored when the drag is more than half as vertical as horizontal, shorter than 1 cm, or
        // before the first track change enables seeking.
        if (absYMove > 0.5 || Math.abs(moveXCm) < 1F || !seekable)
            return;
        if (touchMode == TOUCH_NONE || touchMode == TOUCH_SEEK) {
            touchMode = TOUCH_SEEK;
            int duration = playerService.getDuration();
            int currentPos = playerService.getCurrentPosition();
            // The jump grows with the fourth power of the distance, plus a 3-second base. A 2 cm
            // drag gives 600000 × 0.25⁴ + 3000 ≈ 5343 ms; 8 cm gives 603000 ms.
            int time_to_jump = (int) (Math.signum(moveXCm)
                    * (600000d * Math.pow(moveXCm / 8f, 4) + 3000d));
            seekBar.setProgress(currentPos + time_to_jump);
            // The jump is clamped so the target stays between 0 and the duration.
            if (time_to_jump > 0) {
                if (currentPos + time_to_jump > duration)
                    time_to_jump = duration - currentPos;
            }
            if (time_to_jump < 0) {
                if (currentPos + time_to_jump < 0)
                    time_to_jump = -currentPos;
            }
            // A seek is sent only on release and only when the duration is known.
            if (commit && duration > 0)
                playerService.seekTo(currentPos + time_to_jump);
            String posText = PlayerActions.formatDuration(currentPos + time_to_jump);
            // Shows the signed jump and the target position. With no duration, it shows the
            // unseekable message instead.
            if (duration > 0)
                showOverlayText(String.format("%s%s (%s)", ((time_to_jump >= 0) ? "+" : ""),
                        PlayerActions.formatDuration(time_to_jump), posText), 1000);
            else
                showOverlayResource(R.string.unseekable_stream, 1000);
        }
    }

    @SuppressWarnings("deprecation")
    private void adjustVolume(float delta) {

        if (touchMode == TOUCH_NONE || touchMode == TOUCH_VOLUME) {

            // An upward drag has negative delta and raises the volume. With screenSize 1080 and
            // maxVolume 15, an upward drag of 216 px gives +3 steps over startVolume, clamped to
            // 0..maxVolume.
            int deltaVolume = -(int) (delta / screenSize * maxVolume);
            int vol = (int) Math.min(Math.max(startVolume + deltaVolume, 0), maxVolume);
            // The drag claims the touch only once the volume actually changes, so a small vertical
            // wobble can still become a tap or a seek.
            if (deltaVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                touchMode = TOUCH_VOLUME;
                showOverlayText(getString(R.string.volume) + '\u00A0' + Integer.toString(vol), 1000);
            }
        }
    }

    private void adjustBrightness(float deltaY) {
        // On the first brightness drag, the system brightness is copied into the window.
        if (touchMode == TOUCH_NONE || touchMode == TOUCH_BRIGHTNESS) {
            if (brightnessRestorable)
                saveSystemBrightness();
            touchMode = TOUCH_BRIGHTNESS;
            final float deltaSpeed = 0.07f;
            // The delta is proportional to the whole drag since ACTION_DOWN and is added to the
            // current window brightness on each move event. For example, 540 px up on a 1080
            // screen adds 0.035 per event. The result is clamped to 0.01..1.
            float delta = -deltaY / screenSize * deltaSpeed;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
            getWindow().setAttributes(lp);
            // The overlay shows brightness on a 0–15 scale, so 1.0 shows 15.
            showOverlayText(getString(R.string.brightness) + '\u00A0' + Math.round(lp.screenBrightness * 15), 1000);

        }
    }

    /**
     * Hides the controls, shows the lock button and locks the screen through the controller.
     */
    private void lockControls() {
        locked = true;
        hideControls();
        showLockButton();
        lockController.lock(this);
    }

    private void unlockControls() {
        locked = false;
        hideLockButton();
        lockController.unlock();
    }

    private void showLockButton() {
        // The lock button hides itself again after 5 seconds.
        lockLayout.setVisibility(View.VISIBLE);
        handler.removeMessages(HIDE_LOCK);
        handler.sendEmptyMessageDelayed(HIDE_LOCK, 5000);
    }

    private void hideLockButton() {
        lockLayout.setVisibility(View.GONE);
    }

    /**
     * Handler message codes, matched in VideoPlayerHandler.
     */
    private static final int HIDE_CONTROLS = 5;
    private static final int HIDE_LOCK = 6;
    private static final int HIDE_INFO = 4;

    private boolean locked = false;
    /**
     * Starts true because the controls are visible when the layout loads. The first tap therefore
     * hides them.
     */
    private boolean controlsVisible = true;
    private boolean playlistVisible = false;

    /**
     * Delayed hide and resize messages go through this handler.
     */
    private final Handler handler = new VideoPlayerHandler(this);

    private static class VideoPlayerHandler extends WeakActivityHandler<VideoPlayerActivity> {
        public VideoPlayerHandler(VideoPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive when getOwner returns no activity are dropped.
            VideoPlayerActivity activity = getOwner();
            if (activity != null)
                switch (msg.what) {
                    case SURFACE_SIZE:
                        activity.updateVideoSize();
                        break;
                    case HIDE_INFO:
                        activity.hideOverlay();
                        break;
                    case HIDE_CONTROLS:
                        activity.hideControls();
                        break;
                    case HIDE_LOCK:
                        activity.hideLockButton();
                        break;
                }
        }
    }

    private void showControls() {
        // Slides the bottom bar up and the top bar down over 300 ms, then restarts the 5-second
        // auto-hide.
        controlsVisible = true;
        bottomLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_in_bottom_to_top);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();
        animation.start();
        topLayout.setVisibility(View.VISIBLE);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.animation_in_top_to_bottom);
        animation1.setDuration(300);
        topLayout.setAnimation(animation1);
        topLayout.animate();
        animation1.start();
        handler.removeMessages(HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 5000);
    }

    private void hideControls() {

        // Hiding does not cancel a pending HIDE_CONTROLS, so a later message only hides again.
        controlsVisible = false;
        bottomLayout.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_out_top_to_bottom);
        animation.setDuration(300);
        bottomLayout.setAnimation(animation);
        bottomLayout.animate();
        animation.start();
        topLayout.setVisibility(View.GONE);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.animation_out_bottom_to_top);
        animation1.setDuration(300);
        topLayout.setAnimation(animation1);
        topLayout.animate();
        animation1.start();
    }

    @SuppressLint("NewApi")
    private void showMoreMenu(View v) {
        // The popup uses the themed context. The three item titles are set here in code, replacing
        // any inflated titles.
        Context wrapper = new ContextThemeWrapper(this, R.style.NewStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.getMenuInflater().inflate(R.menu.player_menu, popup.getMenu());
        MenuItem equalizerMenuItem = popup.getMenu().findItem(R.id.item1);
        MenuItem sleepMenuItem = popup.getMenu().findItem(R.id.item2);
        MenuItem closeMenuItem = popup.getMenu().findItem(R.id.item3);
        equalizerMenuItem.setTitle("Equalizer");
        sleepMenuItem.setTitle("Sleep times");
        closeMenuItem.setTitle("Closed player");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item1:
                        openEqualizer();
                        return true;
                    case R.id.item2:
                        showSleepDialog();
                        return true;

                    case R.id.item3:
                        stopAndFinish();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    protected void stopAndFinish() {
        // Broadcasts close, which this activity's own receiver also handles, then stops the
        // service's notification directly. activityVisible is cleared so onStop does nothing more.
        sendBroadcast(new Intent(PlayerActions.ACTION_CLOSE));
        if (playerService != null)
            playerService.stopAndReleaseNotification();
        activityVisible = false;
        finish();
    }

    protected void openEqualizer() {
        // The audio session id is attached only when the service is bound.
        Intent equalizerIntent = new Intent(VideoPlayerActivity.this, EqualizerFragmentActyvity.class);
        if (playerService != null)
            equalizerIntent.putExtra("audioSessionId", playerService.getAudioSessionId());
        startActivity(equalizerIntent);
    }


    public void showSleepDialog() {
        new SleepTimerDialog().show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The list index matches the service's playlist index because the adapter is filled from
        // that playlist when the panel opens.
        if (playerService != null)
            playerService.playAt(index);
    }

    private void togglePlaylist() {
        // Opening the panel reloads the list from the service and cancels the auto-hide while it
        // is open.
        if (playlistVisible == false) {
            playlistVisible = true;
            playlistLayout.setVisibility(View.VISIBLE);
            if (playerService != null)
                playlistAdapter.setItems(playerService.getPlaylist());
            findViewById(R.id.layout_btn_playlist).setSelected(true);
            handler.removeMessages(HIDE_CONTROLS);
        } else {
            hidePlaylist();
        }
    }

    public void hidePlaylist() {
        // Closing the panel restarts a 3-second auto-hide.
        if (playlistVisible == true) {
            playlistVisible = false;
            findViewById(R.id.layout_btn_playlist).setSelected(false);
            playlistLayout.setVisibility(View.GONE);
            handler.removeMessages(HIDE_CONTROLS);
            handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 3000);
        }
    }

    private final View.OnClickListener resizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cycles through modes 0 to 6 and wraps from 6 back to 0. The layout is applied at
            // once and the mode name is shown for one second.
            if (resizeMode < SURFACE_ORIGINAL)
                resizeMode++;
            else
                resizeMode = 0;
            updateVideoSize();
            switch (resizeMode) {
                case SURFACE_BEST_FIT:
                    showOverlayResource(R.string.surface_best_fit, 1000);
                    break;
                case SURFACE_FIT_HORIZONTAL:
                    showOverlayResource(R.string.surface_fit_horizontal, 1000);
                    break;
                case SURFACE_FIT_VERTICAL:
                    showOverlayResource(R.string.surface_fit_vertical, 1000);
                    break;
                case SURFACE_FILL:
                    showOverlayResource(R.string.surface_fill, 1000);
                    break;
                case SURFACE_16_9:
                    showOverlayText("16:9", 1000);
                    break;
                case SURFACE_4_3:
                    showOverlayText("4:3", 1000);
                    break;
                case SURFACE_ORIGINAL:
                    showOverlayResource(R.string.surface_original, 1000);
                    break;
            }
        }
    };

    /**
     * Public flags read by createDragController during initViews. Removal is off and sorting is
     * on.
     */
    public int removeMode = DragSortController.CLICK_REMOVE;

    /**
     * Enable drag features for playlistView
     */
    public boolean removeEnabled = false;
    public int dragHandleMode = DragSortController.ON_DRAG;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;

    public DragSortController createDragController(DragSortListView playlistView) {
        // Dragging starts from the view with id drag_handle in ON_DRAG mode. Removal would use the
        // click_remove view.
        DragSortController dragController = new DragSortController(playlistView);
        dragController.setDragHandleId(R.id.drag_handle);
        dragController.setClickRemoveId(R.id.click_remove);
        dragController.setRemoveEnabled(removeEnabled);
        dragController.setSortEnabled(sortEnabled);
        dragController.setRemoveMode(removeMode);
        dragController.setDragInitMode(dragHandleMode);
        return dragController;
    }

    /**
     * Called when an item is removed from the playlist view
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Removes the adapter entry at the removed list position.
            playlistAdapter.removeItem(playlistAdapter.getEntry(which));
        }
    };

    /**
     * Called when drag view was dropped in new position in list
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // After a move, the adapter order is pushed to the service and the current entry's new
            // index is looked up. For example, if index 2 is playing and item 0 is dropped at 4,
            // the playing entry moves to index 1.
            if (from != to) {
                playlistAdapter.moveItem(from, to);
                if (playerService != null) {
                    playerService.replacePlaylist(playlistAdapter.getItems());
                    playerService.setPosition(playlistAdapter.getItems().indexOf(playerService.getCurrentEntry()));
                    playlistAdapter.setSelectedPosition(playerService.getPosition());
                }
            }
        }
    };

    /**
     * Used when the list is scrolled
     */
    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // w is the drag depth into the scroll zone. Beyond 0.8, speed scales with the item
            // count; otherwise it is linear, so w = 0.5 gives 5.
            if (w > 0.8f) {
                return playlistAdapter.getCount() / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    private void resetPlayMode() {
        // Shuffle combined with repeat mode 2 is never produced by cyclePlayMode. It is reduced to
        // repeat mode 2 without shuffle.
        if (playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 2) {
            playbackSettings.setRepeatMode(2);
            playbackSettings.setShuffle(false);
        }
        updateShuffleIcon();
    }

    private void cyclePlayMode() {
        // Cycles repeat 0 → 1 → 2 → shuffle (with repeat 0) → repeat 0 without shuffle.
        if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 0) {
            playbackSettings.setRepeatMode(1);
        } else if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 1) {
            playbackSettings.setRepeatMode(2);
        } else if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 2) {
            playbackSettings.setShuffle(true);
            playbackSettings.setRepeatMode(0);
        } else if (playbackSettings.isShuffle()) {
            playbackSettings.setShuffle(false);
            playbackSettings.setRepeatMode(0);
        }

        updateShuffleIcon();
    }

    public void updateShuffleIcon() {
        // Icons follow the same four states as cyclePlayMode. Any shuffle state shows the shuffle
        // icon.
        if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 0) {
            shuffleButton.setBackgroundResource(R.drawable.ic_player_shuffle_nomal);
        } else if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 1) {
            shuffleButton.setBackgroundResource(R.drawable.ic_player_repeat_one);
        } else if (!playbackSettings.isShuffle() && playbackSettings.getRepeatMode() == 2) {
            shuffleButton.setBackgroundResource(R.drawable.ic_player_repeat_normal);
        } else if (playbackSettings.isShuffle()) {
            shuffleButton.setBackgroundResource(R.drawable.ic_player_shuffle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the service as no longer shown in the video player while paused.
        if (playerService != null)
            playerService.setInVideoPlayer(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the service is already bound, so it is skipped on the first resume after
        // onCreate. It re-hands the surface, registers the receivers and takes back the
        // notification.
        if (playerService != null) {
            initSurface();
            registerReceivers();
            playerService.setInVideoPlayer(true);
            playerService.setSkipOnError(false);
            playerService.releaseNotification();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving without back or close, while playing, turns error skipping on and shows the
        // notification so playback continues in the background.
        if (playerService != null && playerService.isActive() && activityVisible) {
            playerService.setSkipOnError(true);
            playerService.setNotifyEnabled(true);
            playerService.updateNotification();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Menu and home key releases are swallowed. Back goes through onBackPressed, and all other
        // keys fall through unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }

        return false;
    }
}

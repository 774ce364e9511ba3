/*
 * Runs the main screen: a seven-tab pager of media list fragments, a sliding-up audio player
 * panel, a small video bar with its own surface, a search overlay, and the ad and new-version
 * prompts. Playback happens in a PlayerService that this activity both starts and binds. The
 * playerService field is filled only when onServiceConnected fires, so most paths check it for
 * null first. Commands and player events arrive as broadcasts in playerReceiver, which drives the
 * service and refreshes the panel widgets; clicks, seek bar drags and playlist drag-and-drop
 * either call the service or send more broadcasts. Shuffle, repeat mode and theme color live in
 * AppPreferences and are read back whenever the controls or colors are redrawn.
 */
package com.player.media.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.player.media.video.adapter.DragMusicAdapter;
import com.player.media.video.adapter.MainPagerAdapter;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.equalizer.EqualizerFragmentActyvity;
import com.player.media.video.fragments.AlbumFragment;
import com.player.media.video.fragments.ArtistFragment;
import com.player.media.video.fragments.BaseListFragment;
import com.player.media.video.fragments.FileBrowserFragment2;
import com.player.media.video.fragments.FragmentNavigator;
import com.player.media.video.fragments.GenreListFragment;
import com.player.media.video.fragments.MusicSearchFragment;
import com.player.media.video.fragments.NewAppDialogFragment;
import com.player.media.video.fragments.PlaylistListFragment;
import com.player.media.video.fragments.TrackFragment;
import com.player.media.video.fragments.VideoFragment;
import com.player.media.video.fragments.VideoSearchFragment;
import com.player.media.video.services.PlayerService;
import com.player.media.video.services.PlayerService.PlaybackState;
import com.player.media.video.services.PlayerService.PlayerBinder;
import com.player.media.video.utils.AppPreferences;
import com.player.media.video.utils.AppUtils;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.MediaUtils;
import com.player.media.video.utils.PlayerActions;
import de.hdodenhof.circleimageview.CircleImageView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.astuetz.PagerSlidingTabStrip;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own listener for search text, the small video surface lifecycle, view clicks,
 * playlist row taps and seek bar drags. Each callback below therefore branches on the view id or
 * on currentTab rather than living in a separate class.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SurfaceHolder.Callback,
        View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The tab fragments are kept as fields, not only inside the pager adapter, so back handling,
     * search and playAll can call them directly. initTabs creates each one once.
     */
    private AlbumFragment albumFragment;
    private TrackFragment audioListFragment;
    private ArtistFragment artistFragment;
    private GenreListFragment genreFragment;
    private PlaylistListFragment playlistFragment;
    private VideoFragment videoFragment;
    private FileBrowserFragment2 folderFragment;
    /**
     * Set in onCreateOptionsMenu; filterSearch and the expand listener use it, so neither can run
     * before the menu exists.
     */
    private SearchView searchView;
    /**
     * A new search fragment is built on every search expand, from the current tab's list.
     * filterSearch sends text to whichever one matches the current tab.
     */
    private MusicSearchFragment audioSearchFragment;
    private VideoSearchFragment videoSearchFragment;

    private RelativeLayout dragViewLayout;

    private ImageView playHeaderButton;
    private ImageView playHeaderVideoButton;
    private ImageView listAudioHeaderButton;
    private ImageView settingHeaderButton;

    /**
     * Holds the small surface's holder. initSurface sets it, surfaceDestroyed clears it, and it is
     * handed to the service whenever both are present, from several places, because either may
     * appear first.
     */
    public SurfaceHolder videoSurfaceHolder;
    private PlayerService playerService;
    private ImageView coverSlidingImage;
    private CircleImageView coverPlayerImage;
    private ImageView repeatButton;
    private ImageView backButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView shuffleButton;
    private LinearLayout closeHeaderLayout;
    private LinearLayout playHeaderVideoLayout;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView nameText;
    private TextView artistText;

    private LinearLayout smallPlayerLayout;
    private TextView smallNameText;
    private TextView smallTimeText;

    private DragSortListView playlistView;
    private DragMusicAdapter playlistAdapter;
    private DragSortController dragController;
    private Animation rotateAnimation;
    private Bitmap defaultDiscBitmap;

    /**
     * Holds the action bar title from before the panel took over the title bar; onPanelCollapsed
     * puts it back.
     */
    private CharSequence savedTitle;

    public SurfaceView smallSurfaceView;

    private Toolbar toolbar;

    private ViewPager viewPager;
    private MainPagerAdapter tabAdapter;
    private PagerSlidingTabStrip tabStrip;
    private List<BaseListFragment> tabFragments;
    /**
     * Holds the last color that applyColor drew, so it can be written to and read from the saved
     * instance state.
     */
    private int currentColor;

    private Context activityContext;
    private AppPreferences prefs;
    private SlidingUpPanelLayout slidingLayout;
    private FragmentNavigator fragmentNavigator;

    private StartAppAd startAppAd;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    private FloatingActionButton floatingButton;

    /**
     * Holds the previous action bar drawable, which is the start of the next cross-fade in
     * applyColor. It stays null until the first call, and that first call sets the background with
     * no animation.
     */
    private Drawable headerBackground = null;

    /**
     * Becomes true only at the end of onCreate, and onResume does its resync work only while it is
     * set. onDestroy clears it.
     */
    private boolean initialized = false;

    /**
     * Holds the semicolon-separated value of the "strVersionApp" launch extra. checkNewVersion
     * does nothing while this is empty.
     */
    private String versionInfo = "";

    /**
     * These tab indices follow the order in which initTabs adds the fragments to tabFragments. If
     * that order changes, back handling, search and the floating button will pick the wrong tab
     * unless these change too.
     */
    private int tabAlbum = 0;
    private int tabAudioList = 1;
    private int tabArtist = 2;
    private int tabGenre = 3;
    private int tabPlaylist = 4;
    private int tabVideo = 5;
    private int tabFolder = 6;

    /**
     * Updated by the pager listener. It decides what back does, which search fragment opens and
     * whether the floating button shows.
     */
    private int currentTab = 0;
    /**
     * Set when the options menu opens another screen, so that onStop leaves the service out of
     * background-notification mode. onResume clears it.
     */
    private boolean launchingActivity = false;
    /**
     * Filled by saveTabTitle before search opens, and put back as the title when back leaves
     * search.
     */
    private CharSequence tabTitle = "";

    /**
     * True from the time a search fragment is pushed until back pops it. It tells onBackPressed
     * and the collapse listener that a fragment must be popped.
     */
    private boolean inSearchMode = false;

    // Drag and Drop parameters
    public int removeMode = DragSortController.CLICK_REMOVE;
    /**
     * These drag-and-drop settings are read once by buildController inside initPlayerViews.
     * Changing them later has no effect on the existing controller.
     */
    public boolean removeEnabled = false;
    public int dragInitMode = DragSortController.ON_DRAG;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;

    /**
     * Handles the end of a playlist drag. The adapter is reordered, then the service gets the new
     * order and its current position is recomputed, so the track that is playing stays current.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                playlistAdapter.moveItem(from, to);
                if (playerService != null) {
                    playerService.replacePlaylist(playlistAdapter.getItems());
                    // For example, if the playing entry sits at index 2 and the row at 0 is
                    // dropped at 3, that entry moves to index 1. Looking it up by id makes the
                    // service's position 1 rather than the stale 2.
                    playerService.setPosition(playlistAdapter.indexOfId(playerService.getCurrentEntry().getId()));
                }
            }
        }
    };

    /**
     * Removes the entry from the adapter only; the service's own playlist is not touched here.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            playlistAdapter.removeItem(playlistAdapter.getEntry(which));
        }
    };

    /**
     * Sets the scroll speed while a dragged row is near the list edge. Past 0.8 of the edge zone
     * the speed jumps to count / 0.001, so 50 rows give 50000. Below that it grows linearly, so f
     * = 0.5 gives 5.0.
     */
    private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float f, long startPos) {
            return f > 0.8f ? playlistAdapter.getCount() / 0.001f : 10.0f * f;
        }
    };

    /**
     * Tracks whether the sliding panel is expanded. The track-changed handler uses it to decide
     * whether to collapse the panel and whether the title should show the track name.
     */
    private boolean panelExpanded = false;
    boolean serviceBound = false;
    /**
     * Binding is asynchronous, so playerService is still null right after bindService. It is
     * filled here, and then gets the video surface if one already exists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerBinder) binder).getService();
            serviceBound = true;
            if (videoSurfaceHolder != null)
                playerService.setSurfaceHolder(videoSurfaceHolder);
        }
    };

    /**
     * Dispatches every action registered in registerPlayerReceiver. Actions from list screens
     * become service calls, and actions from the service become view updates. Branches that need
     * the service do nothing while it is unbound, except where noted.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the whole queue with the supplied tracks and starts at the given index,
            // which defaults to 0.
            if (intent.getAction().equals(AppUtils.ACTION_PLAY_LIST)) {
                ArrayList<MusicEntry> tracks = intent.getParcelableArrayListExtra(AppUtils.EXTRA_TRACK_LIST);
                int current = intent.getIntExtra(AppUtils.EXTRA_POSITION, 0);
                if (playerService != null) {
                    playerService.setTracks(tracks);
                    playerService.playAt(current);
                }
            } else if (intent.getAction().equals(AppUtils.ACTION_CHANGE_COLOR)) {
                applyColor(prefs.getThemeColor());
            } else if (intent.getAction().equals(AppUtils.ACTION_HIDE_PANEL)) {
                slidingLayout.setPanelState(PanelState.HIDDEN);
            } else if (intent.getAction().equals(AppUtils.ACTION_TRACK_CHANGED)) {
                // The extra defaults to true, so a track-changed broadcast without it is handled
                // as video.
                boolean isAudio = !intent.getBooleanExtra(PlayerActions.EXTRA_IS_VIDEO, true);
                // Keeps the tab title the first time a track starts while the panel is not
                // expanded, so it can be restored later.
                if (TextUtils.isEmpty(savedTitle) && !panelExpanded)
                    savedTitle = getSupportActionBar().getTitle();

                // Ignores entries whose path is three characters or shorter. Only a real track,
                // audio or video, updates the player UI.
                if (playerService != null && playerService.getCurrentEntry().getPath().length() > 3) {
                    MusicEntry track = playerService.getCurrentEntry();
                    // This duration may not be final yet; updateProgress reads it again while it
                    // stays at 1000 or below.
                    duration = playerService.getDuration();

                    // In the audio path the service posts its notification, the panel appears
                    // collapsed unless the user already has it open, and the small video bar is
                    // hidden.
                    if (isAudio) {
                        playerService.setNotifyEnabled(true);
                        playerService.updateNotification();

                        if (!panelExpanded)
                            slidingLayout.setPanelState(PanelState.COLLAPSED);
                        smallPlayerLayout.setVisibility(View.GONE);

                        // When no album art is found, the sliding cover keeps whatever image it
                        // showed before.
                        Bitmap bitmap = MediaQuery.findAlbumArt(context, track.getPath());
                        if (bitmap != null) {
                            coverSlidingImage.setImageBitmap(bitmap);
                        }

                        nameText.setText(track.getTitle() + "");
                        artistText.setText(track.getArtist() + "");
                        seekBar.setProgress(0);
                        currentTimeText.setText("00:00");

                        playHeaderButton.setBackgroundResource(R.drawable.ic_pause_white);
                        playPauseButton.setBackgroundResource(R.drawable.selector_ic_player_pause);
                        if (panelExpanded)
                            setTitle(playerService.getCurrentEntry().getTitle() + "");
                        // Highlights the playing row in the panel playlist using the service's
                        // current index.
                        playlistAdapter.setSelectedPosition(playerService.getPosition());
                        updateCover(track.getPath());

                        // Refreshes the mode icons and seek bar range, then makes play or pause
                        // match the service state.
                        updateModeButtons();
                        updateDuration();
                        syncPlayState();

                    } else {
                        // The video path shows the small video bar instead of the panel and resets
                        // its time text until the first progress tick.
                        smallPlayerLayout.setVisibility(View.VISIBLE);
                        slidingLayout.setPanelState(PanelState.HIDDEN);

                        smallTimeText.setText("00:00/00:00");
                        smallNameText.setText(track.getTitle() + "");
                        playHeaderVideoButton.setBackgroundResource(R.drawable.ic_pause_white);
                    }
                }
            } else if (intent.getAction().equals(PlayerActions.ACTION_PROGRESS_TICK)) {
                // Sent by the service as playback advances, and moves the seek bar and time
                // labels.
                updateProgress();
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAY_TRACK)) {
                MusicEntry track = intent.getParcelableExtra(AppUtils.EXTRA_TRACK);
                if (playerService != null)
                    playerService.replaceAndPlay(track);
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAY_TRACK_NEXT)) {
                MusicEntry track = intent.getParcelableExtra(AppUtils.EXTRA_TRACK);
                if (playerService != null)
                    playerService.insertSong(track);
            } else if (intent.getAction().equals(AppUtils.ACTION_ADD_TRACK)) {
                MusicEntry track = intent.getParcelableExtra(AppUtils.EXTRA_TRACK);
                if (playerService != null)
                    playerService.addSong(track);
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAY_CATEGORY)) {
                // The category actions all load tracks with getTracksByCategory from the type and
                // name extras. When the result is empty they show a toast naming the category
                // instead of touching the queue.
                ArrayList<MusicEntry> tracks = new ArrayList<>();
                int categoryType = intent.getIntExtra(AppUtils.EXTRA_CATEGORY_TYPE, 0);
                String categoryId = intent.getStringExtra(AppUtils.EXTRA_CATEGORY_NAME);
                tracks = MediaUtils.getTracksByCategory(context, categoryType, categoryId);

                if (playerService != null) {
                    if (tracks.size() > 0) {
                        playerService.setTracks(tracks);
                        playerService.playAt(0);
                        // Starting a category turns shuffle on in preferences; the controls only
                        // show it on the next updateModeButtons call.
                        prefs.setShuffle(true);
                    } else {
                        Toast.makeText(getApplicationContext(), categoryId + " is null", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (intent.getAction().equals(AppUtils.ACTION_ADD_CATEGORY)) {
                ArrayList<MusicEntry> tracks = new ArrayList<>();
                int categoryType = intent.getIntExtra(AppUtils.EXTRA_CATEGORY_TYPE, 0);
                String categoryId = intent.getStringExtra(AppUtils.EXTRA_CATEGORY_NAME);
                tracks = MediaUtils.getTracksByCategory(context, categoryType, categoryId);

                if (playerService != null) {
                    if (tracks.size() > 0) {
                        // Appends the category's tracks to the current queue instead of replacing
                        // it.
                        playerService.addSongs(tracks);
                        prefs.setShuffle(true);
                    } else {
                        Toast.makeText(getApplicationContext(), categoryId + " is null", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (intent.getAction().equals(AppUtils.ACTION_ADD_CATEGORY_NEXT)) {
                ArrayList<MusicEntry> tracks = new ArrayList<>();
                int categoryType = intent.getIntExtra(AppUtils.EXTRA_CATEGORY_TYPE, 0);
                String categoryId = intent.getStringExtra(AppUtils.EXTRA_CATEGORY_NAME);
                tracks = MediaUtils.getTracksByCategory(context, categoryType, categoryId);

                if (playerService != null) {
                    if (tracks.size() > 0) {
                        // Inserts the category's tracks after the current one.
                        playerService.insertSongs(tracks);
                        prefs.setShuffle(true);
                    } else
                        Toast.makeText(getApplicationContext(), categoryId + " is null", Toast.LENGTH_SHORT).show();
                }

            } else if (intent.getAction().equals(AppUtils.ACTION_ADD_CATEGORY_TO_PLAYLIST)) {
                ArrayList<MusicEntry> tracks = new ArrayList<>();
                int categoryType = intent.getIntExtra(AppUtils.EXTRA_CATEGORY_TYPE, 0);
                String categoryId = intent.getStringExtra(AppUtils.EXTRA_CATEGORY_NAME);
                tracks = MediaUtils.getTracksByCategory(context, categoryType, categoryId);

                // Writes to a stored playlist through MediaUtils. It does not need the service, so
                // unlike the other category actions it runs even when unbound.
                if (tracks.size() > 0)
                    MediaUtils.addToPlaylist(MainActivity.this, tracks);
                else
                    Toast.makeText(context, "Add fail by content null!", Toast.LENGTH_SHORT).show();

            } else if (intent.getAction().equals(AppUtils.ACTION_EXIT)) {
                // Stops playback and the service entirely before finishing, the same as the exit
                // dialog's positive button.
                if (playerService != null) {
                    playerService.releaseNotification();
                    playerService.releasePlayer();
                    stopService(new Intent(MainActivity.this, PlayerService.class));
                    playerService = null;
                }
                finish();
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAYLIST_CHANGED)) {
                if (playerService != null) {
                    // A non-empty queue refreshes the panel list. An empty one releases the player
                    // and notification and hides the panel, since there is nothing left to show.
                    if (playerService.getPlaylist().size() > 0)
                        playlistAdapter.setItems(playerService.getPlaylist());
                    else {
                        playerService.releasePlayer();
                        playerService.releaseNotification();
                        slidingLayout.setPanelState(PanelState.HIDDEN);
                        panelExpanded = false;
                    }
                }
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAY_STATE_CHANGED)) {
                if (playerService != null)
                    if (playerService.isPlaying()) {
                        playHeaderButton.setBackgroundResource(R.drawable.ic_pause_white);
                        playHeaderVideoButton.setBackgroundResource(R.drawable.ic_pause_white);
                        playPauseButton.setBackgroundResource(R.drawable.selector_ic_player_pause);
                    } else {
                        playHeaderButton.setBackgroundResource(R.drawable.ic_play_white);
                        playHeaderVideoButton.setBackgroundResource(R.drawable.ic_play_white);
                        playPauseButton.setBackgroundResource(R.drawable.selector_ic_player_play);
                    }
            } else if (intent.getAction().equals(AppUtils.ACTION_PLAY_AUDIO_ID)) {
                // Looks up the track with the given id in the full track tab's list, then plays
                // that whole list from there. If the id is not found, audioPosition stays -1 and
                // nothing happens.
                ArrayList<MusicEntry> trackList = audioListFragment.getTracks();
                long id = intent.getLongExtra("audioId", 0);
                int audioPosition = -1;
                // The loop has no break, so with duplicate ids the last match wins.
                for (int i = 0; i < trackList.size(); i++) {
                    if (trackList.get(i).getId() == id) {
                        audioPosition = i;
                    }
                }

                if (audioPosition >= 0 && playerService != null) {
                    playerService.setTracks(trackList);
                    playerService.playAt(audioPosition);
                }
            } else if (intent.getAction().equals(AppUtils.ACTION_HIDE_SMALL_PLAYER)) {
                if (smallPlayerLayout.getVisibility() != View.GONE)
                    smallPlayerLayout.setVisibility(View.GONE);
            } else if (AppUtils.ACTION_ATTACH_SURFACE.equals(intent.getAction())) {
                // Gives the service the small surface only while its Surface is still valid.
                if (videoSurfaceHolder != null && videoSurfaceHolder.getSurface().isValid())
                    playerService.setSurfaceHolder(videoSurfaceHolder);
            } else if (AppUtils.ACTION_REATTACH_SURFACE.equals(intent.getAction())) {
                if (videoSurfaceHolder != null && videoSurfaceHolder.getSurface().isValid())
                    playerService.setSurfaceHolder(videoSurfaceHolder);
            } else if (PlayerActions.ACTION_LOADING_DONE.equals(intent.getAction()))
                syncPlayState();
            else if (AppUtils.ACTION_VIDEO_REMOVED.equals(intent.getAction())) {
                // Stops the player and hides the video bar only if the removed file is the one now
                // loaded.
                String videoPath = intent.getStringExtra("videoPath");
                if (playerService != null && playerService.getCurrentEntry() != null
                        && playerService.getCurrentEntry().getPath().equals(videoPath)) {
                    playerService.releasePlayer();
                    smallPlayerLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Holds the last position shown on the seek bar, in the same units as
     * PlayerService.getCurrentPosition.
     */
    private int seekPosition = 0;
    /**
     * Holds the track length used as the seek bar maximum and total time label. It is re-read on
     * progress ticks while it stays at or below 1000.
     */
    private int duration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activityContext = this;

        initPreferences();
        initViews();

        Intent playerServiceIntent = new Intent(MainActivity.this, PlayerService.class);
        startService(playerServiceIntent);
        bindService(playerServiceIntent, playerConnection, Context.BIND_IMPORTANT);
        // At this point the bind has not completed, so this mainly runs initSurface; the service
        // gets the surface later, in onServiceConnected or surfaceChanged.
        setPlayerService(playerService);
        registerPlayerReceiver();

        Bundle extraBundle = getIntent().getExtras();
        if (null != extraBundle) {
            versionInfo = extraBundle.getString("strVersionApp");
        }

        // Runs after initViews because it may show a dialog through the support fragment manager.
        checkNewVersion();
        initialized = true;
        showAds();

    }

    /**
     * The ad network index comes from preferences. Any value other than 0 or 1 shows no ad.
     */
    private void showAds() {
        if (prefs.getAdNetwork() == 0) { // StartApp
            showStartAppAd();
        } else if (prefs.getAdNetwork() == 1) { // AdMob
            loadInterstitialAd();
        }
    }

    /**
     * Shows an interstitial at once if one is ready, otherwise loads one and shows it on arrival.
     * After each show the next ad is preloaded. A failed load is silently ignored.
     */
    public void showStartAppAd() {
        startAppAd = new StartAppAd(this);

        StartAppAd.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {

                @Override
                public void onReceiveAd(Ad ad) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    /**
     * Builds a new interstitial, starts loading it and shows it as soon as it loads. On close, the
     * next ad is loaded but the listener is removed, so that reloaded ad is never shown
     * automatically.
     */
    public InterstitialAd loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(prefs.getInterstitialAdUnitId());
        adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded())
                    interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener((AdListener) null);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
            }
        });

        return interstitialAd;
    }

    /**
     * The floating button starts hidden. The pager listener only shows it on the playlist tab,
     * where it opens the create-playlist dialog.
     */
    public void hideFloatingButton() {
        floatingButton.setVisibility(View.GONE);
    }

    public void showFloatingButton() {
        floatingButton.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters. setSupportActionBar must come before any getSupportActionBar call. The
     * floating button and sliding panel views must exist before initTabs, because initTabs calls
     * applyColor, which colors them.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewPagerMain);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabStripMain);

        smallSurfaceView = (SurfaceView) findViewById(R.id.surface_small);

        floatingButton = (FloatingActionButton) findViewById(R.id.float_button);
        floatingButton.setOnClickListener(this);
        hideFloatingButton();

        initSlidingPanel();

        initTabs();

        fragmentNavigator = new FragmentNavigator(this, R.id.rootFragmentMain);

    }

    /**
     * Registers this activity as the surface callback, so surfaceChanged and surfaceDestroyed hand
     * the holder to the service and take it back.
     */
    private void initSurface() {
        videoSurfaceHolder = smallSurfaceView.getHolder();
        // Before Honeycomb, a surface used for video needs the push-buffers type; newer versions
        // set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            videoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (playerService != null && videoSurfaceHolder != null)
            playerService.setSurfaceHolder(videoSurfaceHolder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (playerService != null && playerService.getSurfaceHolder() == videoSurfaceHolder)
            playerService.setSurfaceHolder(null);
        videoSurfaceHolder = null;
    }

    /**
     * Resets the stored playback position to 0 on each creation of this activity.
     */
    private void initPreferences() {
        prefs = new AppPreferences(this);
        prefs.setSavedPosition(0L);
    }

    /**
     * Builds the tabs in the order that the tab index fields assume. It also wires the pager to
     * the tab strip and applies the saved theme color.
     */
    private void initTabs() {
        tabFragments = new ArrayList<BaseListFragment>();
        albumFragment = new AlbumFragment();
        audioListFragment = new TrackFragment();
        artistFragment = new ArtistFragment();
        genreFragment = new GenreListFragment();
        playlistFragment = new PlaylistListFragment();
        videoFragment = new VideoFragment();
        folderFragment = new FileBrowserFragment2();

        tabFragments.add(albumFragment);
        tabFragments.add(audioListFragment);
        tabFragments.add(artistFragment);
        tabFragments.add(genreFragment);
        tabFragments.add(playlistFragment);
        tabFragments.add(videoFragment);
        tabFragments.add(folderFragment);

        tabAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabFragments);
        viewPager.setAdapter(tabAdapter);
        viewPager.setCurrentItem(0);
        // A limit equal to the tab count keeps every fragment alive. Their track and video lists
        // stay loaded for search, playAll and the audio-id lookup even when the tab is off screen.
        viewPager.setOffscreenPageLimit(tabFragments.size());
        tabStrip.setViewPager(viewPager);
        tabStrip.setIndicatorHeight(5);
        tabStrip.setUnderlineHeight(2);
        tabStrip.setUnderlineColor(Color.GRAY);
        applyColor(prefs.getThemeColor());

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                setTitle(tabAdapter.getPageTitle(position));
                currentTab = position;
                // the floating button is only shown on this tab
                if (currentTab == tabPlaylist)
                    floatingButton.setVisibility(View.VISIBLE);
                else
                    floatingButton.setVisibility(View.GONE);
            }

            @Override
            public void onPageSelected(int position) {
                // Sends a completed selection through the same title, tab and button logic.
                onPageScrolled(position, 0, 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
        setSearchExpandListener(menu);
        return true;
    }

    private void setSearchExpandListener(Menu menu) {
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (currentTab == tabVideo) {
                    showVideoSearch();
                    searchView.setQueryHint("Search video");
                } else {
                    showAudioSearch();
                    searchView.setQueryHint("Search audio");
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                filterSearch("");

                if (inSearchMode)
                    fragmentNavigator.popFragment();

                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_equalizer:
                openEqualizer();
                launchingActivity = true;
                break;

            case R.id.action_play_all:
                playAll();
                break;

            case R.id.action_share:
                AppUtils.shareApp(this);
                break;

            case R.id.action_more:
                openSettings();
                launchingActivity = true;
                break;

            case R.id.action_ringtone:
                openRingtones();
                launchingActivity = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Opens a web page in an external app through ACTION_VIEW with a fixed query string.
     */
    protected void openRingtones() {

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://app.toneshub.com/?" + "cid=" + "YOUR_CID" + "&artist=" + "Artist+Name" + "&song=" + "Song+Title")));
    }

    /**
     * Replaces the queue with every track from the track tab, refreshes the panel list and plays
     * from the first. With an empty list or no service it does nothing.
     */
    private void playAll() {
        if (playerService != null && audioListFragment.getTracks().size() > 0) {
            playerService.setTracks(audioListFragment.getTracks());
            playlistAdapter.setItems(playerService.getPlaylist());
            playerService.playAt(0);
        }
    }

    /**
     * Passes the player's audio session id to the equalizer screen, or 0 when the service is not
     * bound.
     */
    private void openEqualizer() {
        Intent equalizerIntent = new Intent(this, EqualizerFragmentActyvity.class);
        equalizerIntent.putExtra("audioSessionId", getAudioSessionId());
        startActivity(equalizerIntent);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterSearch(newText);

        return true;
    }

    /**
     * Requires the search fragment for the current tab to exist, that is, search must have been
     * expanded on this tab at least once.
     */
    private void filterSearch(String text) {
        if (currentTab == tabVideo) {
            videoSearchFragment.search(text);
        } else {
            audioSearchFragment.filterTracks(text);
        }
    }

    /**
     * Saves the tab title for later restore, closes an open panel so the results are visible, and
     * pushes a search fragment over the current tracks.
     */
    private void showAudioSearch() {
        saveTabTitle();
        if (slidingLayout != null
                && (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED))
            slidingLayout.setPanelState(PanelState.COLLAPSED);

        audioSearchFragment = new MusicSearchFragment(audioListFragment.getTracks());
        fragmentNavigator.addFragment(audioSearchFragment, true);
        inSearchMode = true;
    }

    private void showVideoSearch() {
        saveTabTitle();
        if (slidingLayout != null
                && (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED))
            slidingLayout.setPanelState(PanelState.COLLAPSED);

        videoSearchFragment = new VideoSearchFragment(videoFragment.getVideos());
        fragmentNavigator.addFragment(videoSearchFragment, true);
        inSearchMode = true;
    }

    /**
     * Maps currentTab to its fixed title. An index outside 0 to 6 leaves the previous title in
     * place.
     */
    private void saveTabTitle() {
        if (currentTab == tabAlbum)
            tabTitle = AppUtils.TITLE_ALBUMS;
        else if (currentTab == tabAudioList)
            tabTitle = AppUtils.TITLE_TRACKS;
        else if (currentTab == tabArtist)
            tabTitle = AppUtils.TITLE_ARTISTS;
        else if (currentTab == tabGenre)
            tabTitle = AppUtils.TITLE_GENRES;
        else if (currentTab == tabPlaylist)
            tabTitle = AppUtils.TITLE_PLAYLISTS;
        else if (currentTab == tabVideo)
            tabTitle = AppUtils.TITLE_VIDEOS;
        else if (currentTab == tabFolder)
            tabTitle = AppUtils.TITLE_FOLDERS;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentColor", currentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentColor = savedInstanceState.getInt("currentColor");
        applyColor(currentColor);
    }

    @SuppressLint("NewApi")
    private void applyColor(int color) {
        ColorDrawable colorObject = new ColorDrawable(color);
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        Drawable[] drawArray = { colorObject, transparent };
        // Layers the color over a transparent layer, and this layer drawable becomes the start of
        // the next transition.
        LayerDrawable layerDrawable = new LayerDrawable(drawArray);
        if (headerBackground == null)
            getSupportActionBar().setBackgroundDrawable(layerDrawable);
        else {
            // Cross-fades from the previous background to the new one over 200 ms.
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { headerBackground, layerDrawable });
            getSupportActionBar().setBackgroundDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        }

        // The status bar color can only be set from Lollipop on. Drawing the system bar background
        // has to be enabled and translucency turned off for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }

        tabStrip.setBackgroundColor(color);
        dragViewLayout.setBackgroundColor(color);
        smallPlayerLayout.setBackgroundColor(color);
        // The pressed color is the same RGB at alpha 200 of 255, so it looks slightly see-through.
        floatingButton.setColorPressed(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color)));
        floatingButton.setColorNormal(color);

        headerBackground = layerDrawable;
        currentColor = color;
    }

    /**
     * Called from swatch views whose tag is a color string that Color.parseColor accepts, such as
     * "#FF5722". The broadcast makes other screens recolor; this activity's own receiver also
     * reapplies the color from preferences.
     */
    public void onColorClicked(View v) {
        int color = Color.parseColor(v.getTag().toString());
        applyColor(color);
        prefs.setThemeColor(color);
        sendBroadcast(new Intent(AppUtils.ACTION_CHANGE_COLOR));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void onBackPressed() {

        if (slidingLayout != null
                && (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED))
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        else if (inSearchMode) {
            fragmentNavigator.popFragment();

            if (slidingLayout != null
                    && (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED))
                slidingLayout.setPanelState(PanelState.COLLAPSED);

            inSearchMode = false;
            setTitle(tabTitle);
        } else if (currentTab == tabAlbum) {
            if (albumFragment.handleBack()) {
                showExitDialog();
            }
        } else if (currentTab == tabAudioList) {
            showExitDialog();
        } else if (currentTab == tabArtist) {
            if (artistFragment.handleBack()) {
                showExitDialog();
            }
        } else if (currentTab == tabGenre) {
            if (genreFragment.handleBack()) {
                showExitDialog();
            }
        } else if (currentTab == tabPlaylist) {
            if (playlistFragment.handleBack()) {
                showExitDialog();
            }
        } else if (currentTab == tabVideo) {
            showExitDialog();
        } else if (currentTab == tabFolder) {
            if (folderFragment.handleBack())
                showExitDialog();
        }
    }

    /**
     * "Yes" shuts down the player and service and finishes. "Playing background" goes to the home
     * screen and leaves the service running with a notification. "No" only dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Exit this app").setMessage("Do you want exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (playerService != null) {
                    playerService.releaseNotification();
                    playerService.releasePlayer();
                    stopService(new Intent(MainActivity.this, PlayerService.class));
                    playerService = null;
                }
                finish();
            }
        }).setNegativeButton("Playing background", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);

                // The surface is about to go away with the home screen, so it is detached.
                // Skip-on-error and the notification let playback go on with no visible UI.
                if (playerService != null) {
                    playerService.setSurfaceHolder(null);
                    playerService.setSkipOnError(true);
                    playerService.setNotifyEnabled(true);
                    playerService.updateNotification();
                }
            }
        }).setNeutralButton("No", null);
        dlgAlert.create().show();
    }

    /**
     * Builds the controller from the public drag fields. Rows are dragged by the view with id
     * drag_handle and removed by the view with id click_remove, when removal is enabled.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController dragMusicController = new DragSortController(dslv);
        dragMusicController.setDragHandleId(R.id.drag_handle);
        dragMusicController.setClickRemoveId(R.id.click_remove);
        dragMusicController.setRemoveEnabled(removeEnabled);
        dragMusicController.setSortEnabled(sortEnabled);
        dragMusicController.setRemoveMode(removeMode);
        dragMusicController.setDragInitMode(dragInitMode);
        return dragMusicController;
    }

    /**
     * Finds and wires the full player controls, the small video bar and the drag-sort playlist.
     * Everything starts empty or hidden until the first track-changed broadcast fills it.
     */
    private void initPlayerViews() {
        smallPlayerLayout = (LinearLayout) findViewById(R.id.layout_player_small);
        smallPlayerLayout.setOnClickListener(this);
        smallPlayerLayout.setBackgroundColor(prefs.getThemeColor());
        smallPlayerLayout.setVisibility(View.GONE);

        smallNameText = (TextView) findViewById(R.id.txt_name_video);
        smallTimeText = (TextView) findViewById(R.id.txt_time_video);
        smallNameText.setText("");
        smallTimeText.setText("");

        // image cover, rotate animation
        coverPlayerImage = (CircleImageView) findViewById(R.id.img_cover_player);
        coverSlidingImage = (ImageView) findViewById(R.id.img_cover_sliding);
        // The decoded default disc bitmap is kept and reused by updateCover for every track.
        defaultDiscBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.default_disc);

        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_infinte);
        // The cover image spins for as long as the view lives; nothing here stops the animation.
        coverPlayerImage.startAnimation(rotateAnimation);

        // btn control
        repeatButton = (ImageView) findViewById(R.id.btn_repeat);
        repeatButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);

        nextButton = (ImageView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        shuffleButton = (ImageView) findViewById(R.id.btn_shuffle);
        shuffleButton.setOnClickListener(this);

        // header control
        closeHeaderLayout = (LinearLayout) findViewById(R.id.btn_close_header);
        closeHeaderLayout.setOnClickListener(this);

        // seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar_player);
        seekBar.setOnSeekBarChangeListener(this);

        // current, total time
        currentTimeText = (TextView) findViewById(R.id.txt_current_time);
        currentTimeText.setText("00:00");

        totalTimeText = (TextView) findViewById(R.id.txt_total_time);
        totalTimeText.setText("00:00");

        artistText = (TextView) findViewById(R.id.txt_artist);
        nameText = (TextView) findViewById(R.id.txt_name);

        // The same controller is both the float view manager and the touch listener. It has to be
        // both for rows to be dragged by their handle.
        playlistView = (DragSortListView) findViewById(R.id.listViewPlayer);
        dragController = buildController(playlistView);

        playlistView.setFloatViewManager(dragController);
        playlistView.setOnTouchListener(dragController);
        playlistView.setDragEnabled(dragEnabled);
        playlistView.setDropListener(dropListener);
        playlistView.setDragScrollProfile(scrollProfile);
        playlistView.setRemoveListener(removeListener);

        playlistAdapter = new DragMusicAdapter(this);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(this);
        // The queue list stays hidden until the header list button shows it, and that button also
        // loads its items.
        playlistView.setVisibility(View.GONE);
    }

    /**
     * Creates the player views first, since the header setup and applyColor use them. The panel
     * then starts hidden until a track plays.
     */
    private void initSlidingPanel() {
        initPlayerViews();

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        dragViewLayout = (RelativeLayout) findViewById(R.id.dragView);
        dragViewLayout.setBackgroundColor(prefs.getThemeColor());

        // header control
        playHeaderButton = (ImageView) findViewById(R.id.btn_play_header);
        playHeaderVideoButton = (ImageView) findViewById(R.id.btn_play_header_video);
        playHeaderVideoLayout = (LinearLayout) findViewById(R.id.layout_btn_play_header_video);

        playHeaderButton.setOnClickListener(this);
        playHeaderVideoLayout.setOnClickListener(this);
        listAudioHeaderButton = (ImageView) findViewById(R.id.btn_list_audio_header);
        listAudioHeaderButton.setOnClickListener(this);
        settingHeaderButton = (ImageView) findViewById(R.id.btn_setting_header);
        settingHeaderButton.setOnClickListener(this);

        // header control menu
        showCollapsedHeader();

        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                showHomeAsUp();
                showExpandedHeader();

                savedTitle = getSupportActionBar().getTitle();
                setTitle(playerService.getCurrentEntry().getTitle() + "");
                panelExpanded = true;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                hideHomeAsUp();
                showCollapsedHeader();

                setTitle(savedTitle + "");
                panelExpanded = false;

                if (playlistView.getVisibility() == View.VISIBLE)
                    playlistView.setVisibility(View.GONE);
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }

        });

        slidingLayout.setPanelState(PanelState.HIDDEN);
    }

    /**
     * The up arrow appears only while the panel is expanded; android.R.id.home then maps to
     * onBackPressed, which collapses it.
     */
    private void showHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void hideHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * The collapsed header shows only the play button. Expanded, it swaps this for the queue and
     * options buttons, because the full controls are visible then.
     */
    private void showCollapsedHeader() {
        playHeaderButton.setVisibility(View.VISIBLE);
        listAudioHeaderButton.setVisibility(View.GONE);
        settingHeaderButton.setVisibility(View.GONE);
    }

    private void showExpandedHeader() {
        playHeaderButton.setVisibility(View.GONE);
        listAudioHeaderButton.setVisibility(View.VISIBLE);
        settingHeaderButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_repeat:
                toggleRepeat();
                break;

            case R.id.btn_back:
                sendBroadcast(new Intent(AppUtils.ACTION_PREVIOUS));
                break;

            case R.id.btn_play_pause:
            case R.id.layout_btn_play_header_video:
            case R.id.btn_play_header:
                togglePlayPause();
                break;

            case R.id.btn_next:
                sendBroadcast(new Intent(AppUtils.ACTION_NEXT));
                break;

            case R.id.btn_shuffle:
                toggleShuffle();
                break;

            case R.id.float_button:
                MediaUtils.showCreatePlaylistDialog(activityContext);
                break;

            case R.id.layout_player_small:
                // Marks the video player as open before starting it, so onStop does not switch the
                // service to background notification mode.
                videoFragment.setPlayerOpened(true);
                openVideoPlayer();
                break;

            case R.id.btn_close_header:
                // Stops the current media and hides the video bar; the queue held by the service
                // is not cleared here.
                if (playerService != null) {
                    playerService.releasePlayer();
                    smallPlayerLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_list_audio_header:
                // Toggles the queue list, and reloads its items from the service each time it is
                // shown.
                if (playerService != null)
                    if (playlistView.getVisibility() == View.GONE) {
                        playlistView.setVisibility(View.VISIBLE);
                        playlistAdapter.setItems(playerService.getPlaylist());
                    } else
                        playlistView.setVisibility(View.GONE);
                break;
            case R.id.btn_setting_header:
                MediaQuery.showSongOptions(this, playerService.getCurrentEntry());
                break;
        }
    }

    private void openVideoPlayer() {
        // Starts the full-screen player with the current position under the "currentime" key, so
        // it can resume from the same spot.
        if (playerService != null) {
            Intent i = new Intent(this, VideoPlayerActivity.class);
            i.putExtra("isPlaying", true);
            i.putExtra("currentime", playerService.getCurrentPosition());
            startActivity(i);
        }
    }

    /**
     * Always re-creates the surface holder. The holder is passed on only when both the service and
     * the holder exist.
     */
    public void setPlayerService(PlayerService playerService) {
        initSurface();
        this.playerService = playerService;
        if (this.playerService != null && videoSurfaceHolder != null)
            this.playerService.setSurfaceHolder(videoSurfaceHolder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(playerReceiver);
            if (playerService != null) {
                playerService.releasePlayer();
                playerService.releaseNotification();
                playerService.releasePlayer();
                stopService(new Intent(this, PlayerService.class));
                playerService = null;
            }
            if (playerConnection != null) {
                unbindService(playerConnection);
                playerConnection = null;
            }

            initialized = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every action that playerReceiver reacts to. An action has to be in this list as well
     * as in onReceive to arrive.
     */
    private void registerPlayerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppUtils.ACTION_PLAY_LIST);
        filter.addAction(AppUtils.ACTION_TRACK_CHANGED);
        filter.addAction(PlayerActions.ACTION_PROGRESS_TICK);
        filter.addAction(AppUtils.ACTION_PLAY_TRACK);
        filter.addAction(AppUtils.ACTION_PLAY_TRACK_NEXT);
        filter.addAction(AppUtils.ACTION_ADD_TRACK);
        filter.addAction(AppUtils.ACTION_PLAY_CATEGORY);
        filter.addAction(AppUtils.ACTION_ADD_CATEGORY);
        filter.addAction(AppUtils.ACTION_ADD_CATEGORY_NEXT);
        filter.addAction(AppUtils.ACTION_ADD_CATEGORY_TO_PLAYLIST);
        filter.addAction(AppUtils.ACTION_EXIT);
        filter.addAction(AppUtils.ACTION_PLAY_STATE_CHANGED);
        filter.addAction(AppUtils.ACTION_HIDE_PANEL);
        filter.addAction(AppUtils.ACTION_CHANGE_COLOR);
        filter.addAction(AppUtils.ACTION_PLAYLIST_CHANGED);
        filter.addAction(AppUtils.ACTION_PLAY_AUDIO_ID);
        filter.addAction(AppUtils.ACTION_HIDE_SMALL_PLAYER);
        filter.addAction(PlayerActions.ACTION_LOADING_DONE);
        filter.addAction(AppUtils.ACTION_ATTACH_SURFACE);
        filter.addAction(AppUtils.ACTION_VIDEO_REMOVED);

        registerReceiver(this.playerReceiver, filter);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeText.setText(AppUtils.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentTimeText.setText(AppUtils.formatTime(seekBar.getProgress()));
        seekPosition = seekBar.getProgress();
        playerService.seekTo(seekBar.getProgress());
        this.seekBar.setProgress(seekBar.getProgress());
    }

    /**
     * The seek bar maximum and the total-time label always come from the same duration value, so
     * progress and position stay on one scale.
     */
    private void updateDuration() {
        totalTimeText.setText(AppUtils.formatTime(duration) + "");
        seekBar.setMax(duration);
    }

    /**
     * Runs on each progress tick while the service has active media. It refreshes the current
     * time, seek bar and video bar text, and the video bar is skipped while the full-screen player
     * is showing.
     */
    private void updateProgress() {
        if (playerService != null && playerService.isActive()) {
            seekPosition = playerService.getCurrentPosition();
            currentTimeText.setText(AppUtils.formatTime(seekPosition));
            seekBar.setProgress(seekPosition);
            // Re-reads a duration that was still unknown when the track started. For example, if
            // the track-changed handler read 0 before loading finished, the first tick here
            // replaces it and resets the seek bar maximum.
            if (duration <= 1000) {
                duration = playerService.getDuration();
                updateDuration();
            }
            if (!playerService.isInVideoPlayer())
                smallTimeText.setText(AppUtils.formatTime(seekPosition) + "/" + AppUtils.formatTime(duration));
        }
    }

    private void togglePlayPause() {
        // Pauses only when the service reports STARTED; any other active state resumes playback.
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == PlaybackState.STARTED)
                pause();
            else
                play();
        }
    }

    private void syncPlayState() {
        // Used after track changes, loading and resume. A PAUSED service stays paused, and every
        // other active state is sent to play, which also refreshes the icons and duration.
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == PlaybackState.PAUSED)
                pause();
            else
                play();
        }
    }

    /**
     * Does nothing without active media, so the icons keep their old look in that case.
     */
    protected void play() {
        if (playerService != null && playerService.isActive()) {
            playerService.play();
            playHeaderButton.setBackgroundResource(R.drawable.ic_pause_white);
            playHeaderVideoButton.setBackgroundResource(R.drawable.ic_pause_white);
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_player_pause);
            updateDuration();
        }
    }

    /**
     * Unlike play, this always shows the play icons, even when there is no active media to pause.
     */
    protected void pause() {
        if (playerService != null && playerService.isActive())
            playerService.pause();
        playHeaderVideoButton.setBackgroundResource(R.drawable.ic_play_white);
        playHeaderButton.setBackgroundResource(R.drawable.ic_play_white);
        playPauseButton.setBackgroundResource(R.drawable.selector_ic_player_play);
    }

    /**
     * Resets a negative stored repeat mode to 0, so updateModeButtons and toggleRepeat only ever
     * see 0, 1 or 2.
     */
    private void checkRepeatMode() {
        if (prefs != null && prefs.getRepeatMode() < 0)
            prefs.setRepeatMode(0);
    }

    /**
     * Cycles the repeat mode 0 → 1 → 2 → 0. Entering mode 1 also turns shuffle off, and
     * toggleShuffle turns 1 into 2, so these buttons never leave mode 1 and shuffle on together.
     */
    private void toggleRepeat() {
        if (prefs.getRepeatMode() == 2)
            prefs.setRepeatMode(0);
        else if (prefs.getRepeatMode() == 1)
            prefs.setRepeatMode(2);
        else {
            prefs.setRepeatMode(1);
            prefs.setShuffle(false);
        }

        updateModeButtons();
    }

    private void toggleShuffle() {
        if (prefs.isShuffle())
            prefs.setShuffle(false);
        else {
            prefs.setShuffle(true);
            if (prefs.getRepeatMode() == 1)
                prefs.setRepeatMode(2);
        }

        updateModeButtons();
    }

    /**
     * Repeat mode 2 shows the repeat-all icon, mode 1 the repeat-one icon, and any other value the
     * normal icon.
     */
    private void updateModeButtons() {
        if (prefs.isShuffle())
            shuffleButton.setSelected(true);
        else
            shuffleButton.setSelected(false);

        if (prefs.getRepeatMode() == 2)
            repeatButton.setBackgroundResource(R.drawable.ic_player_repeat_all);
        else if (prefs.getRepeatMode() == 1)
            repeatButton.setBackgroundResource(R.drawable.ic_player_repeat_one_press);
        else
            repeatButton.setBackgroundResource(R.drawable.ic_player_repeat_normal);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (playerService != null)
            playerService.playAt(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (initialized) {
            initSurface();
            videoFragment.setPlayerOpened(false);

            if (playerService != null && !playerService.isInVideoPlayer()) {
                playerService.setSkipOnError(false);
                playerService.releaseNotification();
            }
            syncPlayState();
            checkRepeatMode();
            launchingActivity = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playerService != null && playerService.isActive()) {
            if (!videoFragment.isPlayerOpened() && !launchingActivity) {
                playerService.setSkipOnError(true);
                playerService.setNotifyEnabled(true);
                playerService.updateNotification();
            }
        }
    }

    /**
     * Ignores the path and always shows the default disc; only the sliding cover gets real album
     * art.
     */
    private void updateCover(String path) {
        coverPlayerImage.setImageBitmap(defaultDiscBitmap);
    }

    /**
     * Returns 0 while the service is not bound.
     */
    public int getAudioSessionId() {
        return playerService != null ? playerService.getAudioSessionId() : 0;
    }

    private void checkNewVersion() {
        // Compares the first semicolon field, as an integer, with the stored version code. The new
        // code is stored before the dialog is shown, so a given code prompts only once: "12;..."
        // against a stored 11 shows the dialog, and the next launch with 12 does not.
        if (!TextUtils.isEmpty(versionInfo)) {
            String[] arrInfo = versionInfo.split(";");
            if (arrInfo.length > 0) {
                int versionCode = Integer.parseInt(arrInfo[0]);
                if (versionCode != 0 && versionCode != prefs.getVersionCode()) {
                    prefs.setVersionCode(versionCode);
                    new NewAppDialogFragment(versionInfo).show(getSupportFragmentManager(), "Dialog New Application");
                }
            }
        }
    }
}

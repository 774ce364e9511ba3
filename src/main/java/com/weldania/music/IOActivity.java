/*
 * Runs the app's main screen. A navigation drawer of account, collection, genre and artist entries
 * swaps content fragments in and out, and a video player panel can show as a small draggable
 * window or fill the whole window. The screen also hosts a lyric search dialog and keeps the login
 * token current. It starts and binds the IMusicMusicPlayer service in onStart and calls it
 * directly, while the service and the fragments report back through broadcasts that one receiver
 * dispatches by action string. Flags such as fullScreenWindow, isListVideoOpen, isVideoInfo,
 * fromVideoInfo and isSearchOpened decide what back presses, the toolbar navigation button and
 * updateLayout do, so they must change together. Worker threads load drawer data, cached videos,
 * playlists and tokens and hand the results back through uiHandler, runOnUiThread or
 * BackgroundTask.
 */
package com.weldania.music;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldania.music.adapters.DrawerAdapter;
import com.weldania.music.adapters.LyricsAdapter;
import com.weldania.music.adapters.PlaylistAdapter;
import com.weldania.music.adapters.SuggestionAdapter;
import com.weldania.music.database.ArtistRepository;
import com.weldania.music.database.Genre;
import com.weldania.music.database.GenreRepository;
import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.Playlist2;
import com.weldania.music.database.TrackInfo;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.fragment.BookmarkFragment;
import com.weldania.music.fragment.CategoryVideoFragment;
import com.weldania.music.fragment.FragmentTransactionHelper;
import com.weldania.music.fragment.HistoryFragment;
import com.weldania.music.fragment.PlaylistFragment;
import com.weldania.music.fragment.PlaylistFragment3;
import com.weldania.music.fragment.SubscriptionFragment;
import com.weldania.music.fragment.VideoListFragment2;
import com.weldania.music.fragment.VideoSearchFragment;
import com.weldania.music.fragment.VideoTabsFragment;
import com.weldania.music.helper.AuthConfig;
import com.weldania.music.helper.IMusicMusicPlayer;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.helper.TokenClient;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.HttpHelper;
import com.weldania.music.utils.MusicService;
import com.weldania.music.utils.PlaylistDialogs;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;
import com.player.media.video.fragments.NewAppDialogFragment;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for clicks, touches, surface callbacks, the seek bar and
 * drawer child clicks, so a single onClick serves every player button wired in initPlayerViews and
 * tells them apart by view id. The menu item fields are assigned only in onCreateOptionsMenu, and
 * several receiver branches and click handlers use them.
 */
@SuppressLint("NewApi")
public class IOActivity extends ActionBarActivity implements
		DialogInterface.OnShowListener, View.OnTouchListener, SurfaceHolder.Callback,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener,
		ExpandableListView.OnChildClickListener {

	/**
	 * Set to this activity in onCreate; dialogs, toasts and helper calls made from inner classes
	 * use it instead of IOActivity.this.
	 */
	private Context context;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Written only by the overridden setTitle, alongside the action bar text.
	 */
	private CharSequence currentTitle;
	private SearchView searchView;
	private InputMethodManager imm;

	/**
	 * Local playlists; onCreate inserts a "Quick list" entry when the store has no user playlists,
	 * so at least one exists afterwards.
	 */
	private LocalPlaylistRepository quickListStore;
	private VideoRepository videoStore;
	private AppPreferences settings;
	private MusicHelper musicHelper;
	/**
	 * Account playlist helper handed to the account playlist dialogs and to loadYoutubePlaylists.
	 */
	private YouTubeDataHelper playlistStore;
	/**
	 * Spinner shown between the start and end/reload account-video broadcasts.
	 */
	private ProgressBar mainProgress;

	/**
	 * Created only when getAutoEnable() is 0, and each use of it sits behind that same check, so
	 * it stays null otherwise.
	 */
	private StartAppAd startAppAd;

	/**
	 * These five menu items stay null until onCreateOptionsMenu has run.
	 */
	private MenuItem searchItem;
	private MenuItem newItem;
	private MenuItem optionItem;
	private MenuItem favoriteItem;
	private MenuItem deleteCacheItem;

	private Toolbar toolbar;
	private View leftLayout;
	private RelativeLayout layout1, layout2;
	private TextView tvcurrentTime, tvtotalTime, tvNameVideo;
	private SeekBar sbPlayer, sbVolume;

	private Button btNext, btBack, btPlaypause, btnext15, btback15, btRepeat,
			btRandom, btInfo, btSdHd, btLock, btDownload, btList, btPlaySmall,
			btMore, btBackMain;
	private ProgressBar pbLoading;
	private View viewBG;
	/**
	 * Distance between the finger and the floating window's top-left margin, taken at ACTION_DOWN,
	 * so a move keeps the same grab point inside the window.
	 */
	private int touchOffsetX, touchOffsetY;
	/**
	 * loadDrawerData replaces these three lists with new ones instead of clearing them;
	 * refreshDrawer puts whichever lists are current into childItems.
	 */
	private ArrayList<Genre> genreItems = new ArrayList<Genre>();
	private ArrayList<Genre> artistItems = new ArrayList<Genre>();
	private ArrayList<Genre> collectionItems = new ArrayList<Genre>();
	private ArtistRepository artistStore;
	private GenreRepository genreStore;
	private ExpandableListView expandListview;
	private DrawerAdapter adapter;
	/**
	 * Group headers in display order; onChildClick maps a group position back to its children
	 * through these titles.
	 */
	private List<String> groupTitles;
	/**
	 * Children keyed by group title. The first key is "My Account" or the account name, depending
	 * on the login state at the last refreshDrawer.
	 */
	private HashMap<String, List<Genre>> childItems;
	/**
	 * True after the local "Playlists" entry was opened and false after "My Playlists"; it picks
	 * which create-playlist dialog action_new opens.
	 */
	private boolean playlistMode = false;

	/**
	 * The fragments below are created once in initFragments and reused on every drawer selection.
	 */
	private VideoListFragment2 playlistFragment;
	private BookmarkFragment favoritesFragment;
	private HistoryFragment historyFragment;
	private VideoSearchFragment searchFragment;
	private PlaylistFragment playlistsFragment;
	private CategoryVideoFragment youtubeFragment;
	private PlaylistFragment3 myPlaylistsFragment;
	private SubscriptionFragment subscriptionsFragment;
	/**
	 * Wraps fragment transactions on the R.id.root container; popFragment undoes the adds made for
	 * search and video info.
	 */
	private FragmentTransactionHelper fragmentTrans;

	/**
	 * The included player panel; it stays hidden until a clickplay broadcast arrives or onResume
	 * finds an active player.
	 */
	private RelativeLayout playerLayout;

	private EditText edtSearchLyric;
	private TextView tvLyrics, tvSongName, tvSongLyric, tvInfoLyrics;
	private RelativeLayout relayTextViewLyric, relayListViewLyric;
	private ImageView imgBackLyric, imgSearchLyric, imgCloseLyric;
	private ListView lvSongs;
	private ProgressBar progressBar;
	/**
	 * Built anew by each showLyricDialog call; the lyric view fields below point into the newest
	 * dialog.
	 */
	private Dialog lyricDialog;

	private ViewGroup rootLayout;
	private ImageView imgMaximum, imgClose;
	private LinearLayout dragView;
	private LinearLayout layoutTop;
	private LinearLayout layoutBottom;

	/**
	 * Root of the player panel; its layout params give the floating window its size and position.
	 */
	private LinearLayout layoutRootPlayer;
	/**
	 * The queue list, which the user can reorder by long-press dragging; drops are handled by
	 * onDrop.
	 */
	private DragSortListView lvListVideo;

	private AudioManager audioManager;

	/**
	 * The bound service; it is null before onServiceConnected and after a release or disconnect,
	 * so most calls check it first.
	 */
	private IMusicMusicPlayer player;

	private LinearLayout layoutLyrics;

	/**
	 * Replaced in surfaceCreated and set to null in surfaceDestroyed; it is handed to the player
	 * only while its surface is valid.
	 */
	public SurfaceHolder holder;
	public SurfaceView surface;
	/**
	 * Refreshed by updateLayout and read by onTouch to clamp the floating window inside the
	 * screen.
	 */
	DisplayMetrics metrics;
	/**
	 * Created each time the queue opens with items; null until the first such opening.
	 */
	PlaylistAdapter adapterVideo;

	/**
	 * Both stay 0 until updateLayout runs.
	 */
	int screenHeight = 0;
	int screenWidth = 0;
	/**
	 * Taken from the launching intent's "strVersionApp" extra; checkAppVersion reads its first
	 * ';'-separated field.
	 */
	private String appVersion = "";
	/**
	 * Set from outside through setSearchMode; while true, leaving the player keeps the drawer
	 * locked and the search view hidden.
	 */
	private boolean searchFilter = false;
	/**
	 * Titles saved before entering the player or search, so back navigation can restore them and
	 * show the new-item button again for the playlist screens.
	 */
	String beforePlayerTitle = "";
	String beforeSearchTitle = "";

	/**
	 * The Handler is built during construction on the main thread, so handleMessage runs there;
	 * loadDrawerData's worker uses code 0 to rebuild the drawer from the lists it just filled.
	 */
	final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data.getInt("message1") == 0) {
				// Uses the artist at index 1 as the title only when at least two artists were
				// loaded.
				if (artistItems.size() > 1) {
					setTitle(artistItems.get(1).getName() + "");
				}
				refreshDrawer();
			}
		}

	};

	/**
	 * Wraps the code under the "message1" key that handleMessage reads; safe to call from any
	 * thread because the Handler posts to the main thread.
	 */
	public void sendMessageWithCode(int value) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", value);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Floating window size in pixels, read from dimension resources by updateLayout.
	 */
	int dragWidth, dragHeight;
	/**
	 * True while the player fills the window; false for the floating window or a hidden player.
	 * updateLayout and every back path switch on it.
	 */
	private boolean fullScreenWindow = false;

	PopupMenu popupmenu;

	/**
	 * Dispatches on the intent action; most actions come from the player service, the fragments or
	 * this activity itself. Branches that touch optionItem need onCreateOptionsMenu to have run.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Opens the player full-window with the queue and start index from the intent, locks
			// the drawer and hides search.
			if (action.equals("ase.intent.item.clickplay")) {
				playerLayout.setVisibility(View.VISIBLE);
				// The sender's list replaces the queue; toggleVideoList builds its adapter from
				// it.
				listPlayer = intent.getParcelableArrayListExtra("listPlayss");
				currentIndex = intent.getIntExtra("this.Position", 0);
				fullScreenWindow = true;
				optionItem.setVisible(true);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				lockDrawer();
				hideSearchView();
				if (!fromVideoInfo) {
					// Skips saving the info screen's own title, so back from the player returns to
					// the screen before it.
					if (!getActionBarTitle().equals("Video infomation")) {
						beforePlayerTitle = getActionBarTitle();
					}
				}
				updateLayout();
				// Resetting the counter gives the controls a full hideDelay before updateSeekBar
				// hides them.
				hideCount = 0;
				hideVideoInfo();
			} else if ("ase.intent.play.this".equals(action)) {
				currentIndex = intent.getIntExtra("this.Position", 0);
				// mPlaySurfaceReady is set only after surfaceChanged, so the player never gets a
				// holder whose surface has no size yet.
				if (player != null && holder != null && mPlaySurfaceReady) {
					player.setSurfaceHolder(holder);
				}
			} else if ("ase.intent.ready.play".equals(action)) {
				syncPlayerState();
			} else if ("ase.intent.play.loading".equals(action)) {
				pbLoading.setVisibility(View.VISIBLE);
			} else if ("ase.intent.update.seekbar".equals(action)) {
				updateSeekBar();
			} else if ("ase.intent.send.infovideo".equals(action)) {
				sbPlayer.setSecondaryProgress(0);
				String nameVideo = intent.getStringExtra("name_video");
				tvtotalTime.setText("00:00");
				tvcurrentTime.setText("00:00");
				tvNameVideo.setText(nameVideo);
				sbPlayer.setProgress(0);
				bufferPercent = 0;

				if (player != null) {
					saveCurrentVideo();
				}

				updateSdHdButton();

				updateModeButtons();

				// The queue highlight moves only while the overlay flag is set and the queue
				// adapter exists.
				if (isOverlayLayoutVisibility && adapterVideo != null) {
					adapterVideo.setSelectedId(getCurrentVideo().getVideoId());
				}

				if (fullScreenWindow) {
					String title = getCurrentVideo().getTitle();
					if (!TextUtils.isEmpty(title)) {
						setTitle(title);
					}
				}

				// Stores the playing id and broadcasts play.started; closing the player in onClick
				// sends the same broadcast with an empty id.
				settings.setPlayingId(getCurrentVideo().getVideoId());
				sendBroadcast(new Intent("ase.intent.play.started"));

				reloadVideoInfo();
			} else if ("ase.intent.seekbar.update".equals(action)) {
				bufferPercent = intent.getIntExtra("percen", 0);
				if (bufferPercent > 0 && settings.getDownUp() == 1) {
					if (player != null) {
						updateBuffer(bufferPercent);
					}
				}
			} else if ("ase.intent.buffer.update".equals(action)) {
				bufferPercent = intent.getIntExtra("percen", 0);
				if (bufferPercent > 0 && settings.getDownUp() != 1) {
					if (player != null) {
						updateBuffer(bufferPercent);
					}
				}
			} else if ("ase.intent.screen.on".equals(action)) {
				pbLoading.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if ("ase.intent.screen.off".equals(action)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if ("ase.intent.remove.file".equals(action)) {
				listRemove.clear();
				listRemove = intent.getParcelableArrayListExtra("listRemove");
				removeVideoFromCache(listRemove.get(0));
			} else if ("ase.intent.message.show".equals(action)) {
				String info = intent.getStringExtra("show");
				String videoName = intent.getStringExtra("name");
				showToast(info + " " + videoName);
			} else if ("ase.intent.send.pause.close".equals(action)) {
				if (player != null) {
					player.stopNotifications();
					player.releasePlayer();
					stopService(new Intent(IOActivity.this, IMusicMusicPlayer.class));
					player = null;
				}
				finish();
			} else if ("ase.intent.feedback".equals(action)) {
				if (AppUtils.isNetworkConnected(context)) {
					sendFeedback();
				} else {
					Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
				}
			} else if ("ase.intent.video.successed".equals(action)) {
				VideoEntry videoFile = intent.getParcelableExtra("videoObject");
				videoCacheMap.put(videoFile.getVideoId(), videoFile);
				player.setQualityIndex(1);
				updateSdHdButton();
			} else if ("ase.intent.internet.error".equals(action)) {
				Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
			} else if ("ase.intent.add.video.account".equals(action)) {
				tempVideo = intent.getParcelableExtra("videoObject");
				if (settings.isConnected()) {
					PlaylistDialogs.chooseVideoPlaylistDialog(context, tempVideo, playlistStore, accountPlaylists);
				} else {
					addAccountVideo = true;
					requestLogin();
				}
			} else if ("ase.intent.start.video.account".equals(action)) {
				// This spinner is shown by start.video.account and hidden by both the end and
				// reload actions.
				mainProgress.setVisibility(View.VISIBLE);
			} else if ("ase.intent.end.video.account".equals(action)) {
				mainProgress.setVisibility(View.GONE);
			} else if ("ase.intent.reload.video.account".equals(action)) {
				mainProgress.setVisibility(View.GONE);
			} else if (action.equals("ase.intent.remove.video.account")) {
				VideoEntry videoInfo = intent.getParcelableExtra("videoObject");
				PlaylistDialogs.confirmDeleteVideo(context, playlistStore,
						videoInfo);
			} else if (AuthConfig.LOGIN_SUCCESS_ACTION.equals(action)) {
				// Rebuilds the drawer for the logged-in state and reloads the account playlists.
				reloadPlaylists();
			} else if ("ase.intent.signin.account".equals(action)) {
				requestLogin();
			} else if ("ase.intent.view.video.info".equals(action)) {
				VideoEntry videoFile = intent.getParcelableExtra("videoObject");
				showVideoInfoFor(videoFile);
			} else if ("ase.intent.reload.youtube.playlist".equals(action)) {
				loadYoutubePlaylists(playlistStore);
			}
		}

	};

	/**
	 * Finds the player views and hides the landscape bars, the small play button and the queue.
	 * Every button and the surface route to this.onClick.
	 */
	private void initPlayerViews() {
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		tvNameVideo = (TextView) findViewById(R.id.tvNameVideo);
		tvNameVideo.setVisibility(View.GONE);
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);

		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		playerLayout.setVisibility(View.GONE);

		surface = (SurfaceView) findViewById(R.id.player_surface);
		surface.setOnClickListener(this);

		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		pbLoading.setVisibility(View.GONE);

		sbPlayer = (SeekBar) findViewById(R.id.sbPlayer);
		sbPlayer.setOnSeekBarChangeListener(this);
		sbPlayer.setSecondaryProgress(0);

		tvcurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
		tvtotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvcurrentTime.setText("00:00");
		tvtotalTime.setText("00:00");

		btNext = (Button) findViewById(R.id.btNext);
		btBack = (Button) findViewById(R.id.btBack);
		btPlaypause = (Button) findViewById(R.id.btPlayPause);
		btnext15 = (Button) findViewById(R.id.btNext15);
		btback15 = (Button) findViewById(R.id.btBack15);
		btRepeat = (Button) findViewById(R.id.btRepeat);
		btRandom = (Button) findViewById(R.id.btRandom);
		btInfo = (Button) findViewById(R.id.btInfo);
		btSdHd = (Button) findViewById(R.id.btSDHD);
		btLock = (Button) findViewById(R.id.btLockScreen);
		btDownload = (Button) findViewById(R.id.btAddPlaylist);
		btList = (Button) findViewById(R.id.btListVideo);

		btMore = (Button) findViewById(R.id.btMore);
		btBackMain = (Button) findViewById(R.id.btBackMain);

		btPlaySmall = (Button) findViewById(R.id.btPlaySmall);
		btPlaySmall.setVisibility(View.GONE);
		btMore.setVisibility(View.GONE);
		btBackMain.setVisibility(View.GONE);

		viewBG = findViewById(R.id.viewBG);

		btBackMain.setOnClickListener(this);
		btMore.setOnClickListener(this);
		btPlaySmall.setOnClickListener(this);
		btNext.setOnClickListener(this);
		btBack.setOnClickListener(this);
		btPlaypause.setOnClickListener(this);
		btnext15.setOnClickListener(this);
		btback15.setOnClickListener(this);
		btRepeat.setOnClickListener(this);
		btRandom.setOnClickListener(this);
		btInfo.setOnClickListener(this);
		btSdHd.setOnClickListener(this);
		btLock.setOnClickListener(this);
		btDownload.setOnClickListener(this);
		btList.setOnClickListener(this);
		viewBG.setOnClickListener(this);

		layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
		layoutTop = (LinearLayout) findViewById(R.id.layout_top);
		layoutRootPlayer = (LinearLayout) findViewById(R.id.layout_root_player);
		layoutRootPlayer.setOnClickListener(this);
		dragView = (LinearLayout) findViewById(R.id.layout_dragview);
		// Needs layoutRootPlayer, which is looked up just above.
		initPlayerLayout();

		imgMaximum = (ImageView) findViewById(R.id.img_maximum);
		imgClose = (ImageView) findViewById(R.id.img_closes);

		imgMaximum.setOnClickListener(this);
		imgClose.setOnClickListener(this);

		lvListVideo = (DragSortListView) findViewById(R.id.lvListVideos);
		// The controller turns a long press into a drag and acts as the list's touch listener;
		// drops reach onDrop and auto-scroll speed comes from dragScrollProfile.
		DragSortController controller = new DragSortController(
				lvListVideo);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		lvListVideo.setDragEnabled(true);
		lvListVideo.setFloatViewManager(controller);
		lvListVideo.setOnTouchListener(controller);
		lvListVideo.setDropListener(onDrop);
		lvListVideo.setDragScrollProfile(dragScrollProfile);
		lvListVideo.setVisibility(View.GONE);
	}

	/**
	 * Sizes and places the floating window and makes it draggable through onTouch. dragWidth,
	 * dragHeight, screenWidth and screenHeight are set only by updateLayout, so when onCreate
	 * calls this they still hold their initial values.
	 */
	private void initPlayerLayout() {
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) layoutRootPlayer
				.getLayoutParams();
		mLayoutParams.height = dragHeight;
		mLayoutParams.width = dragWidth;
		mLayoutParams.setMargins(screenWidth, screenHeight, 0, 0);
		layoutRootPlayer.setLayoutParams(mLayoutParams);
		layoutRootPlayer.setOnTouchListener(this);
	}

	/**
	 * Both skip do nothing when no player is bound.
	 */
	private void playPrevious() {
		if (player != null) {
			player.playPrevious();
		}
	}

	private void playNext() {
		if (player != null) {
			player.playNext();
		}
	}

	/**
	 * Step for the 15-second skip buttons, in milliseconds.
	 */
	private static int seekStepMs = 15 * 1000;

	/**
	 * Seeks only when at least 2 seconds would remain after the jump. With a duration of 200000
	 * and a position of 180000, 180000+15000+2000 = 197000 < 200000, so it seeks to 195000; at
	 * 185000 the sum is 202000 and nothing happens.
	 */
	private void seekForward() {
		if (player != null) {
			if (player.getDuration() > player.getCurrentPosition() + seekStepMs + 2000) {
				player.seekTo(player.getCurrentPosition() + seekStepMs);
				sbPlayer.setProgress(player.getCurrentPosition() + seekStepMs);
				tvcurrentTime.setText(TimeUtils.formatDurationMillis(player
						.getCurrentPosition() + seekStepMs));
			}
		}
	}

	/**
	 * Moves back only when more than 15 seconds have played; at 10000 ms nothing happens, so this
	 * button never seeks to 0.
	 */
	private void seekBackward() {
		if (player != null) {
			if (player.getCurrentPosition() > seekStepMs) {
				player.seekTo(player.getCurrentPosition() - seekStepMs);
				sbPlayer.setProgress(player.getCurrentPosition() - seekStepMs);
				tvcurrentTime.setText(TimeUtils.formatDurationMillis(player
						.getCurrentPosition() - seekStepMs));
			}
		}
	}

	/**
	 * With no bound player it returns a new, empty VideoEntry, so callers can read ids and titles
	 * without a null check; changes made to that object are not kept anywhere.
	 */
	public VideoEntry getCurrentVideo() {
		return player != null ? player.getCurrentEntry()
				: new VideoEntry();
	}

	/**
	 * Stamps the video with the running history counter and then increments it, so later plays
	 * sort after earlier ones: a counter of 41 gives the video 41 and leaves 42. Known ids are
	 * updated, new ones inserted.
	 */
	public void saveCurrentVideo() {
		getCurrentVideo().setHistoryOrder(
				settings.getCountH());

		if (videoStore.hasVideo(getCurrentVideo().getVideoId())) {
			videoStore.updateHistory(getCurrentVideo());
		} else {
			videoStore.saveVideo(getCurrentVideo());
		}

		settings.setCountH(settings.getCountH() + 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Turns the floating window into the full-window player, saving the current title for back
		// navigation unless the video info screen is open.
		case R.id.img_maximum:
			fullScreenWindow = true;
			optionItem.setVisible(true);
			newItem.setVisible(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			lockDrawer();
			hideSearchView();
			if (!fromVideoInfo) {
				if (!getActionBarTitle().equals("Video infomation")) {
					beforePlayerTitle = getActionBarTitle();
				}
			}
			hideVideoInfo();
			updateLayout();
			setTitle(getCurrentVideo().getTitle());
			break;

		case R.id.img_closes:
			fullScreenWindow = false;
			playerLayout.setVisibility(View.GONE);
			// Releasing stops playback at once; a pause, which runs on a thread of its own, would
			// meet the released player.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			player.resetPlayer();

			// An empty playing id followed by play.started is the same pair of signals the
			// send.infovideo branch sends with a real id.
			settings.setPlayingId("");
			sendBroadcast(new Intent("ase.intent.play.started"));

			break;

		case R.id.btRepeat:
			toggleRepeat();
			break;

		case R.id.btRandom:
			toggleRandom();
			break;

		// Closes the queue and any open lyric detail before showing the playlist choice.
		case R.id.btAddPlaylist:
			hideVideoList();
			if (isLyricDetailLayout) {
				closeLyricPanel();
			}
			showAddToPlaylistDialog(getCurrentVideo(), videoStore);
			break;

		case R.id.btListVideo:
			toggleVideoList();
			// The drag hint shows once per activity instance; isShowHints is not persisted.
			if (!isShowHints) {
				AppUtils.showToast(context, "Drag item to Change Order");
				isShowHints = true;
			}
			break;

		case R.id.btBack15:
			seekBackward();
			break;

		case R.id.btBack:
			playPrevious();
			break;

		case R.id.btPlayPause:
			togglePlayPause();
			break;

		case R.id.btNext:
			playNext();
			break;

		case R.id.btNext15:
			seekForward();
			break;

		// Full-window: the bottom bar's visibility decides between hiding and showing the
		// controls. Floating: the small play button is hidden only while the player is active, and
		// otherwise shown.
		case R.id.player_surface:
			if (fullScreenWindow) {
				if (layoutBottom.getVisibility() == View.VISIBLE) {
					isOverlayLayoutVisibility = false;
					hideControls();
				} else {
					hideCount = 0;
					showControls();
				}
			} else {
				if (btPlaySmall.getVisibility() == View.VISIBLE) {
					if (player.isActive()) {
						hideControls();
					} else {
						hideCount = 0;
						showControls();
					}
				} else {
					hideCount = 0;
					showControls();
				}
			}
			break;

		case R.id.btPlaySmall:
			togglePlayPause();
			break;

		case R.id.btBackMain:
			onBackPressed();
			break;

		case R.id.btMore:
			showPopup(v);
			break;

		case R.id.btInfo:
			showVideoInfo();
			break;

		case R.id.btSDHD:
			toggleSdHd();
			break;

		case R.id.btLockScreen:
			if (isLockScreen) {
				unlockScreen();
			} else {
				lockScreen();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Choice 0 adds whatever is current when the item is clicked, using the local store; choice 1
	 * adds the passed video to an account playlist, or parks it and starts login when not
	 * connected.
	 */
	public void showAddToPlaylistDialog(final VideoEntry video, final VideoRepository videoStore) {
		CharSequence[] items = { "Add to Playlists", "Add Account Playlists" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Playlist");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					PlaylistDialogs.chooseAddToPlaylistDialog(context, getCurrentVideo(), videoStore);
					break;
				case 1:
					if (settings.isConnected()) {
						PlaylistDialogs.chooseVideoPlaylistDialog(context, video, playlistStore, accountPlaylists);
					} else {
						tempVideo = video;
						addAccountVideo = true;
						requestLogin();
					}
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * Mirrors the queue list's visibility; hideControls and the back paths read it.
	 */
	private boolean isListVideoOpen = false;

	/**
	 * Opens the queue with a slide-in animation, or closes it when it is already showing.
	 */
	private void toggleVideoList() {
		if (lvListVideo.getVisibility() == View.GONE) {
			lvListVideo.setVisibility(View.VISIBLE);
			btList.setSelected(true);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation.setDuration(300);
			lvListVideo.setAnimation(animation);
			lvListVideo.animate();
			animation.start();
			isListVideoOpen = true;
			isOverlayLayoutVisibility = true;

			// With an empty queue the list opens without a new adapter.
			if (listPlayer.size() > 0) {
				adapterVideo = new PlaylistAdapter(context);
				lvListVideo.setAdapter(adapterVideo);
				adapterVideo.setVideos(listPlayer);
				VideoEntry currentPlay = getCurrentVideo();
				adapterVideo.setSelectedId(currentPlay.getVideoId());

				lvListVideo
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								// The pick goes out as a play.this broadcast rather than a direct
								// player call; this activity's own receiver picks up the index
								// from it as well.
								Intent intent = new Intent("ase.intent.play.this");
								intent.putExtra("this.Position", position);
								sendBroadcast(intent);
								hideVideoList();
							}
						});
			}
		} else {
			hideVideoList();
		}
	}

	/**
	 * Does nothing when the queue is already hidden, so updateLayout and the other callers can
	 * call it unconditionally.
	 */
	public void hideVideoList() {
		if (lvListVideo.getVisibility() == View.VISIBLE) {
			btList.setSelected(false);
			lvListVideo.setVisibility(View.GONE);
			isListVideoOpen = false;
			isOverlayLayoutVisibility = false;

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_out_right_to_left);
			animation.setDuration(300);
			lvListVideo.setAnimation(animation);
			lvListVideo.animate();
			animation.start();
		}
	}

	/**
	 * Only an active player is toggled: STARTED pauses, any other state starts playback.
	 */
	private void togglePlayPause() {
		if (player != null && player.isActive()) {
			if (player.getState() == IMusicMusicPlayer.PlayerState.STARTED) {
				pauseVideo();
			} else {
				playVideo();
			}
		}
	}

	/**
	 * Cycles the repeat setting 0 → 1 → 2 → 0. updateModeButtons shows 1 with the repeat-one icon
	 * and 2 with the repeat icon, and the player reapplies its looping each time.
	 */
	private void toggleRepeat() {
		if (settings.getRepeat() == 2) {
			settings.setRepeat(0);
		} else if (settings.getRepeat() == 1) {
			settings.setRepeat(2);
		} else {
			settings.setRepeat(1);
		}
		if (player != null) {
			player.updateLooping();
		}
		updateModeButtons();
	}

	/**
	 * Flips shuffle and asks the player to reapply looping, as toggleRepeat does.
	 */
	private void toggleRandom() {
		if (settings.isRandom()) {
			settings.setRandom(false);
		} else {
			settings.setRandom(true);
		}
		if (player != null) {
			player.updateLooping();
		}
		updateModeButtons();
	}

	private void updateModeButtons() {
		if (settings.isRandom()) {
			btRandom.setSelected(true);
		} else {
			btRandom.setSelected(false);
		}

		if (settings.getRepeat() == 2) {
			btRepeat.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (settings.getRepeat() == 1) {
			btRepeat.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			btRepeat.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	/**
	 * Both helpers run at the start of every options item selection.
	 */
	private void updateFavoriteTitle() {
		if (videoStore.isFavorite(getCurrentVideo()
				.getVideoId())) {
			favoriteItem.setTitle("Remove from Favorite");
		} else {
			favoriteItem.setTitle("Add to Favorite");
		}
	}

	private void updateDeleteCacheVisibility() {
		if (videoStore.isSaved(getCurrentVideo().getVideoId())) {
			deleteCacheItem.setVisible(true);
		} else {
			deleteCacheItem.setVisible(false);
		}
	}

	/**
	 * Lays the player out again for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}

	/**
	 * Offers background play only when the Hd setting is not 0 and a player exists that has not
	 * reached END; every other case gets the two-button dialog.
	 */
	public void confirmExit() {
		if (settings.getHd() == 0) {
			confirmExitSimple();
		} else {
			if (player != null) {
				if (player.getState() == IMusicMusicPlayer.PlayerState.END) {
					confirmExitSimple();
				} else {
					confirmExitWithBackground();
				}
			} else {
				confirmExitSimple();
			}
		}
	}

	/**
	 * Three choices: exit (release the player, stop the service, maybe show an ad, finish), leave
	 * for the home screen while playback continues, or stay. dialogPending is 1 while the dialog
	 * is open; onResume also clears it.
	 */
	public void confirmExitWithBackground() {
		dialogPending = 1;
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle("Confirm exit")
				.setMessage(
						context.getResources().getString(R.string.exit_app))
				.setCancelable(false)
				.setPositiveButton(
						context.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialogPending = 0;
								if (player != null) {
									player.stopNotifications();
									player.releasePlayer();
									stopService(new Intent(
											IOActivity.this,
											IMusicMusicPlayer.class));
									player = null;
								}
								if (settings.getAutoEnable() == 0) {
									if (startAppAd.isReady()) {
										startAppAd.showAd();
										startAppAd.loadAd();
									}
								}
								finish();
							}
						})
				.setNegativeButton("Play in backgroud",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Sends the user to the home screen without finishing, so the
								// bound service keeps playing.
								Intent homeIntent = new Intent(
										Intent.ACTION_MAIN);
								homeIntent.addCategory(Intent.CATEGORY_HOME);
								homeIntent
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(homeIntent);
								
								// The surface is detached and the notification turned on only when
								// a player exists, is not in ERROR and has a current entry.
								if(player != null && player.getState() != IMusicMusicPlayer.PlayerState.ERROR && player.getCurrentEntry() != null) {
									player.setSurfaceHolder(null);
									player.setNotificationEnabled(true);
									player.updateNotification();
								}
							}
						})
				.setNeutralButton(
						context.getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialogPending = 0;
								dialog.cancel();
							}
						});
		confirm.create().show();
	}

	/**
	 * Exit dialog with no background option; notifications are stopped only in Hd mode, then the
	 * player is released and the service stopped.
	 */
	public void confirmExitSimple() {
		dialogPending = 1;
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle("Confirm exit")
				.setMessage(
						context.getResources().getString(R.string.exit_app))
				.setCancelable(false)
				.setPositiveButton(
						context.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialogPending = 0;
								if (player != null) {
									if (settings.getHd() == 1) {
										player.stopNotifications();
									}
									player.releasePlayer();
									stopService(new Intent(
											IOActivity.this,
											IMusicMusicPlayer.class));
									player = null;
								}

								settings.getAutoEnable();
								finish();
							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialogPending = 0;
								dialog.cancel();
							}
						});
		confirm.create().show();
	}

	/**
	 * Drags the floating window by rewriting its margins; in full-window mode it returns false so
	 * the touch is not consumed. Down at rawX 500 with leftMargin 300 gives an offset of 200, and
	 * a move to 560 sets leftMargin to 360.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!fullScreenWindow) {
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				touchOffsetX = rawX - lLayoutParams.leftMargin;
				touchOffsetY = rawY - lLayoutParams.topMargin;
				break;

			case MotionEvent.ACTION_MOVE:
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				layoutParams.leftMargin = rawX - touchOffsetX;
				layoutParams.topMargin = rawY - touchOffsetY;
				layoutParams.rightMargin = -250;
				layoutParams.bottomMargin = -250;

				// Clamps the window inside the screen: left edge 0 to width minus dragWidth, top
				// edge 0 to height minus the view, action bar and status bar heights.
				if (layoutParams.leftMargin < 0) {
					layoutParams.leftMargin = 0;
				}
				if (layoutParams.leftMargin > metrics.widthPixels - dragWidth) {
					layoutParams.leftMargin = metrics.widthPixels - dragWidth;
				}

				if (layoutParams.topMargin < 0) {
					layoutParams.topMargin = 0;
				}
				if (layoutParams.topMargin > (metrics.heightPixels
						- view.getHeight() - AppUtils.getActionBarHeight(context)
						- AppUtils.getStatusBarHeight(context))) {
					layoutParams.topMargin = (metrics.heightPixels
							- view.getHeight() - AppUtils.getActionBarHeight(context)
							- AppUtils.getStatusBarHeight(context));
				}

				view.setLayoutParams(layoutParams);

				break;
			}
			// Returning true consumes the whole gesture, so the window gets no click from the same
			// touch.
			rootLayout.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Maps the seek bar 1:1 onto the music stream's volume steps and sends hardware volume keys to
	 * that stream.
	 */
	public void initVolume() {
		sbVolume = (SeekBar) findViewById(R.id.sbVolume);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sbVolume.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sbVolume.setKeyProgressIncrement(1);
		sbVolume.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// This also runs when onKeyDown calls setProgress, and then it writes the same volume
			// back.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});
	}

	/**
	 * Volume keys change the music stream and mirror the new level on the seek bar; back goes
	 * through onBackPressed. Unlisted keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyHandled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 0);
			sbVolume.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 0);
			sbVolume.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		default:
			isKeyHandled = false;
			break;
		}
		return isKeyHandled;
	}

	/**
	 * True only for the full-window player in landscape; hideControls and showControls animate the
	 * top and bottom bars only then.
	 */
	private boolean isLandscape = false;

	/**
	 * Applies the player layout for the current mode and orientation. It always closes the queue,
	 * releases the orientation lock and resets the hide timer before branching.
	 */
	private void updateLayout() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutRootPlayer
				.getLayoutParams();
		dragWidth = getResources()
				.getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(
				R.dimen.drag_height);
		screenHeight = AppUtils.getScreenHeight(this);
		screenWidth = AppUtils.getScreenWidth(this);
		hideVideoList();
		unlockScreen();
		hideCount = 0;

		if (fullScreenWindow) {
			try {
				viewBG.setVisibility(View.VISIBLE);
				btPlaySmall.setVisibility(View.GONE);
				dragView.setVisibility(View.GONE);
				layoutTop.setVisibility(View.VISIBLE);
				layoutBottom.setVisibility(View.VISIBLE);
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.setMargins(0, 0, 0, 0);
				// Landscape full-window uses window full-screen with the action bar hidden and the
				// surface filling the window; portrait sizes the surface height from the screen
				// width and shows the action bar.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					tvNameVideo.setVisibility(View.VISIBLE);
					layout1.setVisibility(View.VISIBLE);
					layout2.setVisibility(View.VISIBLE);
					btMore.setVisibility(View.VISIBLE);
					btBackMain.setVisibility(View.VISIBLE);
					isLandscape = true;
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					ViewGroup.LayoutParams lp = surface.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surface.setLayoutParams(lp);
					getSupportActionBar().hide();
				} else {
					btMore.setVisibility(View.GONE);
					btBackMain.setVisibility(View.GONE);
					tvNameVideo.setVisibility(View.GONE);
					layout1.setVisibility(View.GONE);
					layout2.setVisibility(View.GONE);
					isLandscape = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					ViewGroup.LayoutParams lp = surface.getLayoutParams();
					lp.height = AppUtils.scaleFor720p(screenWidth);
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surface.setLayoutParams(lp);
					getSupportActionBar().show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			viewBG.setVisibility(View.GONE);
			tvNameVideo.setVisibility(View.GONE);
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			isLandscape = false;
			getSupportActionBar().show();
			btPlaySmall.setVisibility(View.VISIBLE);
			dragView.setVisibility(View.VISIBLE);
			layoutTop.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			surface.setLayoutParams(lp);

			// Floating mode pins the window 5 px from the bottom-right corner, above the action
			// and status bars. With a 1920 px screen, 300 px window, 168 px action bar and 72 px
			// status bar, y = 1920-300-168-72-5 = 1375; with a 1080 px width and 480 px window, x
			// = 595.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The floating window is kept in portrait: landscape forces portrait, and portrait
				// locks the current rotation through lockOrientation, which runs because
				// unlockScreen just cleared isLockScreen.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				int y_pos = screenHeight - dragHeight - AppUtils.getActionBarHeight(context)
						- AppUtils.getStatusBarHeight(context) - 5;
				int x_pos = screenWidth - dragWidth - 5;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						dragWidth, dragHeight);
				layoutParams.setMargins(x_pos, y_pos, 0, 0);
				layoutRootPlayer.setLayoutParams(layoutParams);
			} else {
				lockOrientation();
				int y_pos = screenHeight - dragHeight - AppUtils.getActionBarHeight(context)
						- AppUtils.getStatusBarHeight(context) - 5;
				int x_pos = screenWidth - dragWidth - 5;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						dragWidth, dragHeight);
				layoutParams.setMargins(x_pos, y_pos, 0, 0);
				layoutRootPlayer.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Hands the existing holder to a newly bound player only when its surface is valid; a
	 * disconnect drops the reference so later calls take the null paths.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			player = null;
			serviceBound = false;
		};

		public void onServiceConnected(ComponentName name, IBinder service) {
			IMusicMusicPlayer.LocalBinder binder = (IMusicMusicPlayer.LocalBinder) service;
			player = binder.getService();
			if (holder != null && holder.getSurface().isValid() && player != null) {
				player.setSurfaceHolder(holder);
			}
			serviceBound = true;
		}
	};

	boolean serviceBound = false;


	public void setPlayer(IMusicMusicPlayer player) {
		this.player = player;
	}

	/**
	 * Starting the service before binding keeps it running after the activity unbinds, until
	 * stopService is called.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(IOActivity.this,
				IMusicMusicPlayer.class);
		startService(intent);
		bindService(intent, playerConnection, Context.BIND_IMPORTANT);
	}

	/**
	 * The first call registers this activity for surface callbacks; later calls (each onResume)
	 * reattach a valid surface to the bound player.
	 */
	public void initSurface() {
		if (holder == null) {
			holder = surface.getHolder();
			// Before Honeycomb a SurfaceView showing video needs the push-buffers type.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			holder.addCallback(this);
		} else if (holder != null && holder.getSurface().isValid()
				&& player != null) {
			player.setSurfaceHolder(holder);
		}
	}

	/**
	 * Starts an active player and takes its duration as the seek bar's maximum; updateBuffer also
	 * scales by that value.
	 */
	protected void playVideo() {
		if (player != null) {
			if (player.isActive()) {
				player.startPlayback();
				maxTime = player.getDuration();
				sbPlayer.setMax(maxTime);
				tvtotalTime.setText(TimeUtils
						.formatDurationMillis(maxTime));
				pbLoading.setVisibility(View.GONE);
				btPlaypause
						.setBackgroundResource(R.drawable.icon_selector_ic_pause);
				btPlaySmall
						.setBackgroundResource(R.drawable.icon_selector_ic_pause);
			}
		}
	}

	/**
	 * Pauses an active player and swaps both play buttons to the play icon.
	 */
	protected void pauseVideo() {
		if (player != null) {
			if (player.isActive()) {
				player.pausePlayback();
			}
		}
		pbLoading.setVisibility(View.VISIBLE);
		btPlaypause
				.setBackgroundResource(R.drawable.icon_selector_ic_play);
		btPlaySmall
				.setBackgroundResource(R.drawable.icon_selector_ic_play);
	}

	/**
	 * Matches the buttons to the service state: PAUSED shows paused, any other active state goes
	 * through playVideo.
	 */
	private void syncPlayerState() {
		if (player != null) {
			if (player.isActive()) {
				if (player.getState() == IMusicMusicPlayer.PlayerState.PAUSED) {
					pauseVideo();
				} else {
					playVideo();
				}
			}
		}
	}

	private int currentTime;

	/**
	 * Called for each update.seekbar broadcast. Besides moving the bar it rebroadcasts the
	 * position as send.currenttime, and adds 1000 to hideCount: after a reset the fifth call
	 * reaches 5000 > hideDelay 4000 and hides the controls.
	 */
	private void updateSeekBar() {
		if (player != null) {
			if (player.isActive()) {
				currentTime = player.getCurrentPosition();
				tvcurrentTime.setText(TimeUtils
						.formatDurationMillis(currentTime));
				Intent intent = new Intent("ase.intent.send.currenttime");
				intent.putExtra("currentTime", currentTime);
				sendBroadcast(intent);
				sbPlayer.setProgress(currentTime);
				hideCount = hideCount + 1000;

				if (hideCount > hideDelay) {
					hideControls();
				}
			}
		}
	}

	/**
	 * Turns a buffer percentage into a position on the bar: maxTime 240000 at 35% gives 84000. The
	 * product maxTime * percent must fit in an int.
	 */
	private void updateBuffer(int percent) {
		int bufferedTime = maxTime * percent / 100;
		sbPlayer.setSecondaryProgress(bufferedTime);
	}

	/**
	 * The time label follows the thumb only after a drag has started.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (onSeek) {
			tvcurrentTime
					.setText(TimeUtils.formatDurationMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		onSeek = true;
	}

	/**
	 * Seeks the player to where the thumb was released and shows the spinner until the service
	 * reports back.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tvcurrentTime.setText(TimeUtils.formatDurationMillis(seekBar
				.getProgress()));
		currentTime = seekBar.getProgress();
		player.seekTo(seekBar.getProgress());
		sbPlayer.setProgress(seekBar.getProgress());
		pbLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks the surface usable and hands this activity's holder to the player.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mPlaySurfaceReady = true;
		if (player != null && this.holder != null) {
			player.setSurfaceHolder(this.holder);
		}
	}

	/**
	 * Keeps the newest holder and attaches it only when its surface is valid.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (player != null) {
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				player.setSurfaceHolder(this.holder);
			}
		}
	}

	/**
	 * Detaches the player only if it still holds this holder, so a holder it got from elsewhere is
	 * left alone; this must happen before the surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mPlaySurfaceReady = false;
		if (player != null && player.getSurfaceHolder() == this.holder) {
			player.setSurfaceHolder(null);
		}
		this.holder = null;
		mPlaySurfaceReady = false;
	}

	/**
	 * Seek bar maximum in milliseconds; 1000 until playVideo reads a real duration.
	 */
	private int maxTime = 1000;
	private boolean onSeek = false;
	private int bufferPercent = 0;
	protected boolean mPlaySurfaceReady = false;
	private boolean isLockScreen = false;

	/**
	 * Reattaches the surface, stops the background notification because the screen is in front
	 * again, and brings back the floating player if the service is still active. It then refreshes
	 * a stored token quietly and syncs the buttons.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSurface();
		dialogPending = 0;
		if (player != null){
			player.stopNotifications();
			if(!fullScreenWindow){
				if(player.isActive()){
					playerLayout.setVisibility(View.VISIBLE);
					fullScreenWindow = false;
					updateLayout();
				}
			}
		}

		accountEmail = settings.getEmail();
		if (!TextUtils.isEmpty(accountEmail)
				&& !TextUtils.isEmpty(settings.getAccessToken())) {
			refreshTokenSilently();
		}
		syncPlayerState();
	}

	/**
	 * In Hd mode, leaving the screen with a playing entry that is not in ERROR or END detaches the
	 * surface and turns on the notification, as the dialog's background button does.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if(settings.getHd() == 1 && player != null && player.getState() != IMusicMusicPlayer.PlayerState.ERROR && player.getState() != IMusicMusicPlayer.PlayerState.END && player.getCurrentEntry() != null) {
			player.setSurfaceHolder(null);
			player.setNotificationEnabled(true);
			player.updateNotification();
		}
	}

	/**
	 * Clears the playing id, releases the player and stops the service, then unbinds and
	 * unregisters. Failures there are swallowed, and playerConnection is nulled so a repeat skips
	 * unbind.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		settings.setPlayingId("");
		if (player != null) {
			player.stopNotifications();
			player.releasePlayer();
			stopService(new Intent(this, IMusicMusicPlayer.class));
			player = null;
		}

		try {
			if (playerConnection != null) {
				this.unbindService(playerConnection);
				playerConnection = null;
			}
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * On a worker thread: deletes the stored file, resets the entry's download status and path,
	 * saves it, drops it from the cache map and broadcasts removedd.success. hasCachedVideo is
	 * false for it afterwards.
	 */
	public void removeVideoFromCache(final VideoEntry video) {

		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				String storedPath = findStoredLocalPath(video.getVideoId());
				if (!TextUtils.isEmpty(storedPath)) {
					deleteLocalFile(storedPath);
				}
				video.setDownloadStatus(0);
				video.setLocalPath("");
				videoStore.updateLinkAndSave(video);
				videoCacheMap.remove(video.getVideoId());
				sendBroadcast(new Intent("ase.intent.removedd.success"));
			}
		};

		new Thread(mRunnable).start();
	}

	/**
	 * Linear scan of the history for the first entry with this id; returns null for an empty id or
	 * no match.
	 */
	private String findStoredLocalPath(String videoId) {
		if (TextUtils.isEmpty(videoId)) {
			return null;
		}
		ArrayList<VideoEntry> stored = videoStore.getHistoryVideos();
		if (stored != null) {
			for (VideoEntry item : stored) {
				if (item != null && TextUtils.equals(videoId, item.getVideoId())) {
					return item.getLocalPath();
				}
			}
		}
		return null;
	}

	/**
	 * Deletes on another thread; a missing file is skipped and the result of delete is not
	 * checked.
	 */
	public void deleteLocalFile(final String fileName) {
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				File file = new File(fileName);
				if (file.exists())
					file.delete();
			}
		};

		new Thread(mRunnable).start();
	}

	public void sendFeedback() {
		showFeedbackDialog();
	}

	/**
	 * Any exception while building the dialog, such as having no bound player for the title, is
	 * printed and no dialog is shown.
	 */
	public void showFeedbackDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context);
					alertDialogBuilder.setTitle("Feedback "
							+ player.getCurrentEntry().getTitle());
					alertDialogBuilder.setMessage(context
							.getString(R.string.text_feedback));
					alertDialogBuilder.setNeutralButton(context.getString(R.string.cancel), null);
					alertDialogBuilder.setPositiveButton(
							context.getString(R.string.send_email),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// ACTION_SENDTO with a mailto Uri lets only email apps handle
									// the chooser.
									final Intent emailIntent = new Intent(
											Intent.ACTION_SENDTO,
											Uri.fromParts(
													"mailto",
													"feedback@mail.example",
													null));
									emailIntent.putExtra(Intent.EXTRA_SUBJECT,
											"Feedback " + context.getString(R.string.app_name));
									startActivity(Intent.createChooser(emailIntent,
											"Send email..."));
								}
							});

					alertDialogBuilder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts to the UI thread so workers can call it; nothing shows unless the enable setting is 1,
	 * which onCreate sets.
	 */
	public void showToast(final String msg)

	{

		runOnUiThread(new Runnable() {

			public void run() {
				try {
					if (settings.getEnable() == 1) {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private int hideCount = 0;
	/**
	 * Milliseconds of update ticks before the controls hide; see updateSeekBar.
	 */
	private int hideDelay = 4000;
	/**
	 * Set while the queue, the popup menu or the lyric dialog is up.
	 */
	private boolean isOverlayLayoutVisibility = false;

	/**
	 * Skipped only when the overlay flag is set and the queue is open together. The bars are
	 * hidden only in landscape, and the small play button only outside full-window mode.
	 */
	public void hideControls() {
		if (!isOverlayLayoutVisibility || !isListVideoOpen) {
			if (isLandscape) {
				layoutBottom.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(
						IOActivity.this,
						R.anim.animation_out_top_to_bottom);
				animation.setDuration(300);
				layoutBottom.setAnimation(animation);
				layoutBottom.animate();

				layoutTop.setVisibility(View.GONE);
				Animation animation1 = AnimationUtils.loadAnimation(
						IOActivity.this,
						R.anim.animation_out_bottom_to_top);
				animation1.setDuration(300);
				layoutTop.setAnimation(animation1);
				layoutTop.animate();
			}
			if (!fullScreenWindow) {
				btPlaySmall.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Slides the landscape bars back in and shows the small play button in floating mode.
	 */
	public void showControls() {
		if (isLandscape) {
			layoutBottom.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(
					IOActivity.this, R.anim.animation_in_bottom_to_top);
			animation.setDuration(300);
			layoutBottom.setAnimation(animation);
			layoutBottom.animate();
			animation.start();

			layoutTop.setVisibility(View.VISIBLE);
			Animation animation2 = AnimationUtils.loadAnimation(
					IOActivity.this, R.anim.animation_in_top_to_bottom);
			animation2.setDuration(300);
			layoutTop.setAnimation(animation2);
			layoutTop.animate();
			animation2.start();
		}
		if (!fullScreenWindow) {
			btPlaySmall.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pins the orientation the screen is showing now: portrait at ROTATION_0 or ROTATION_90 gives
	 * PORTRAIT, landscape at ROTATION_180 or ROTATION_270 gives REVERSE_LANDSCAPE. It does nothing
	 * while already locked.
	 */
	private void lockScreen() {
		if (!isLockScreen) {
			int orientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay()
					.getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			btLock.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
			isLockScreen = true;
		}
	}
	
	/**
	 * The same pinning as lockScreen without changing the lock button; both stay no-ops until
	 * unlockScreen clears isLockScreen.
	 */
	private void lockOrientation() {
		if (!isLockScreen) {
			int orientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay()
					.getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			isLockScreen = true;
		}
	}

	/**
	 * Hands rotation back to the sensor; updateLayout calls this on every relayout.
	 */
	private void unlockScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		isLockScreen = false;
		btLock.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
	}

	/**
	 * Quality index 1 asks for SD, any other for HD, both by broadcast with the current position
	 * so playback resumes there. The button changes only when the player's switch lock is off.
	 */
	public void toggleSdHd() {
		if (player != null && player.getQualityIndex() == 1) {
			if (player != null) {
				Intent intent = new Intent("ase.intent.play.sd");
				intent.putExtra("currentTime", player.getCurrentPosition());
				context.sendBroadcast(intent);
				if (!player.isVideoSwitchLocked()) {
					btSdHd.setSelected(true);
				}
			}
		} else {
			if (player != null) {
				Intent intent = new Intent("ase.intent.play.hd");
				intent.putExtra("currentTime", player.getCurrentPosition());
				context.sendBroadcast(intent);
				if (!player.isVideoSwitchLocked()) {
					btSdHd.setSelected(false);
				}
			}
		}
	}

	/**
	 * Selected means not index 1, matching the state toggleSdHd sets.
	 */
	public void updateSdHdButton() {
		if (player.getQualityIndex() == 1) {
			btSdHd.setSelected(false);
		} else {
			btSdHd.setSelected(true);
		}
	}

	private String lyricQuery = "";
	public ArrayList<TrackInfo> infoResult;
	public LyricsAdapter adapterLyrics;
	private String lyricText = "";

	/**
	 * Builds the lyric dialog fresh and starts a search for the current title at once. The back
	 * image steps from detail to list or closes the dialog; the overlay flag keeps the player
	 * controls from hiding while it is open.
	 */
	private void showLyricDialog() {
		hideVideoList();
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_dialog_lyric, null);
		lyricDialog = new Dialog(this, R.style.CustomDialog);
		lyricDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lyricDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		lyricDialog.setContentView(dialogView);
		layoutLyrics = (LinearLayout) lyricDialog
				.findViewById(R.id.layout_lyrics);
		edtSearchLyric = (EditText) lyricDialog
				.findViewById(R.id.edittext_search_lyric);
		tvLyrics = (TextView) lyricDialog.findViewById(R.id.tv_lyrics);
		tvSongName = (TextView) lyricDialog.findViewById(R.id.tv_songName);
		tvSongLyric = (TextView) lyricDialog.findViewById(R.id.tv_song_lyric);
		tvInfoLyrics = (TextView) lyricDialog.findViewById(R.id.tv_info_lyrics);
		relayTextViewLyric = (RelativeLayout) lyricDialog
				.findViewById(R.id.relay_textview_lyric);
		relayListViewLyric = (RelativeLayout) lyricDialog
				.findViewById(R.id.relay_listview_lyric);
		imgBackLyric = (ImageView) lyricDialog.findViewById(R.id.img_back_lyric);
		imgCloseLyric = (ImageView) lyricDialog
				.findViewById(R.id.img_close_lyric);
		imgSearchLyric = (ImageView) lyricDialog
				.findViewById(R.id.img_search_lyric);
		progressBar = (ProgressBar) lyricDialog.findViewById(R.id.progressBar);

		relayTextViewLyric.setVisibility(View.GONE);

		lvSongs = (ListView) lyricDialog.findViewById(R.id.listview_lyrics);
		adapterLyrics = new LyricsAdapter(context);
		lvSongs.setAdapter(adapterLyrics);

		searchLyrics(getCurrentVideo().getTitle());

		edtSearchLyric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent keyEvent) {
				lyricQuery = edtSearchLyric.getText().toString();
				searchLyrics(lyricQuery);
				edtSearchLyric.setHint("Search lyrics here");
				imm.hideSoftInputFromWindow(edtSearchLyric.getWindowToken(), 0);
				return true;
			}
		});

		imgBackLyric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLyricDetailLayout) {
					lyricDialog.dismiss();
					isOverlayLayoutVisibility = false;
				} else {
					backToLyricSearch();
				}
			}
		});

		imgCloseLyric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lyricDialog.dismiss();
				isOverlayLayoutVisibility = false;
				closeLyricPanel();
			}
		});

		imgSearchLyric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lyricQuery = edtSearchLyric.getText().toString();
				searchLyrics(lyricQuery);
				edtSearchLyric.setHint("Search lyrics here");
				imm.hideSoftInputFromWindow(edtSearchLyric.getWindowToken(), 0);
			}
		});

		isOverlayLayoutVisibility = true;
		lyricDialog.show();
	}

	private BackgroundTask lyricTask;
	private String lyricSongName = "";

	/**
	 * Cancels any running lyric task first, so a late result from an older query does not
	 * overwrite the new one. The background step fills infoResult and the main-thread step shows
	 * it.
	 */
	public void searchLyrics(final String query) {
		tvSongName.setText("Lyric for '" + query + "'");
		progressBar.setVisibility(View.VISIBLE);

		if (isLyricDetailLayout) {
			closeLyricPanel();
		}

		if (lyricTask != null) {
			lyricTask.cancel();
		}

		lyricTask = new BackgroundTask(IOActivity.this) {
			@Override
			protected void doInBackground() {
				infoResult = fetchLyrics(query);
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				showLyricResults();
			}
		};
		lyricTask.start();
	}

	/**
	 * Turns spaces into dashes, appends the query to a base address decoded by AppUtils, and
	 * parses the JSON array reply. The response keys song, artist, album, snippet, thumb and url
	 * go into id, name, image, description, date and url. An exception partway leaves the items
	 * parsed so far.
	 */
	public ArrayList<TrackInfo> fetchLyrics(String name) {
		ArrayList<TrackInfo> result = new ArrayList<TrackInfo>();
		String validQuery = AppUtils.spacesToDashes(name);
		try {
			String url = AppUtils
					.decodeBase64Marked("aHR0cDovL2RhdGFhcHBtb2JpLmNvWa8SbS9zOC9wcm94eS9nZXRMeXJpYy9MaXN0THlyaWM/dHJhY2s9")
					+ validQuery;
			String response = HttpHelper.httpGet(url, null);

			if (!TextUtils.isEmpty(response)) {
				JSONArray results = new JSONArray(response);
				for (int i = 0; i < results.length(); i++) {
					JSONObject json = results.getJSONObject(i);
					TrackInfo item = new TrackInfo();
					item.setId(json.getString("song"));
					item.setName(json.getString("artist"));
					item.setImage(json.getString("album"));
					item.setDescription(json.getString("snippet"));
					item.setDate(json.getString("thumb"));
					item.setUrl(json.getString("url"));
					result.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	String artistAlbumText = "";

	/**
	 * Reuses lyricTask so backToLyricSearch can cancel this fetch; lyricText is cleared first, so
	 * a failed fetch shows no lyric text.
	 */
	private void fetchLyricDetail(final String urlLyric) {
		lyricText = "";
		lyricTask = new BackgroundTask(IOActivity.this) {
			@Override
			protected void doInBackground() {
				try {
					String url = AppUtils
							.decodeBase64Marked("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zWa8SOC9wcm94eS9nZXRMeXJpYy9EZXRhaWxzTHlyaWM/dXJsPQ==")
							+ urlLyric;
					String response = HttpHelper.httpGet(url, null);

					if (!TextUtils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						lyricText = json.getString("lyric");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				showLyricText();
			}
		};
		lyricTask.start();
	}

	/**
	 * No results shows the message panel; otherwise the list. A click fetches the detail and
	 * builds the info line from name and image, which hold the artist and album.
	 */
	public void showLyricResults() {
		progressBar.setVisibility(View.GONE);
		if (infoResult.size() == 0) {
			relayTextViewLyric.setVisibility(View.VISIBLE);
			relayTextViewLyric.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation.setDuration(500);
			relayTextViewLyric.setAnimation(animation);
			relayTextViewLyric.animate();
			animation.start();
			tvSongLyric.setText("No result please try with other name");
			tvSongLyric.setGravity(Gravity.CENTER);
			tvInfoLyrics.setText("");
			tvLyrics.setText("");
		} else {
			relayTextViewLyric.setVisibility(View.GONE);
			relayListViewLyric.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation.setDuration(500);
			relayListViewLyric.setAnimation(animation);
			relayListViewLyric.animate();
			animation.start();
			adapterLyrics.setLyrics(infoResult);
			lvSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							fetchLyricDetail(infoResult.get(position).getUrl());
							showLyricDetail();
							lyricSongName = infoResult.get(position).getId();
							artistAlbumText = infoResult.get(position).getName() + " on Album "
									+ infoResult.get(position).getImage();
						}
					});
			lvSongs.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * True while a single song's lyric is shown instead of the result list.
	 */
	private boolean isLyricDetailLayout = false;

	/**
	 * Cancels the detail fetch and brings the result list back with the dialog cancelable again.
	 */
	private void backToLyricSearch() {
		lyricTask.cancel();
		progressBar.setVisibility(View.GONE);
		isLyricDetailLayout = false;
		lyricDialog.setCancelable(true);
		relayTextViewLyric.setVisibility(View.GONE);
		relayListViewLyric.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_right_to_left);
		animation2.setDuration(500);
		relayTextViewLyric.setAnimation(animation2);
		relayTextViewLyric.animate();
		animation2.start();
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_right_to_left);
		animation.setDuration(500);
		relayListViewLyric.setAnimation(animation);
		relayListViewLyric.animate();
		animation.start();
	}
	
	/**
	 * Returns to the list state and empties the results without animation; the player-side
	 * handlers use it to reset the dialog.
	 */
	private void closeLyricPanel() {
		isLyricDetailLayout = false;
		lyricDialog.setCancelable(true);
		relayTextViewLyric.setVisibility(View.GONE);
		relayListViewLyric.setVisibility(View.VISIBLE);
		adapterLyrics.setLyrics(new ArrayList<TrackInfo>());
	}

	/**
	 * Makes the dialog non-cancelable while the detail is shown, so the system back key does not
	 * dismiss it; the back image steps back instead.
	 */
	public void showLyricDetail() {
		lyricDialog.setCancelable(false);
		isLyricDetailLayout = true;
		relayListViewLyric.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_right_to_left);
		animation.setDuration(500);
		relayListViewLyric.setAnimation(animation);
		relayListViewLyric.animate();
		animation.start();
		progressBar.setVisibility(View.VISIBLE);
	}

	public void showLyricText() {
		relayTextViewLyric.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_right_to_left);
		animation.setDuration(500);
		relayTextViewLyric.setAnimation(animation);
		relayTextViewLyric.animate();
		animation.start();
		tvSongLyric.setText(lyricSongName);
		tvInfoLyrics.setText(artistAlbumText + "\n");
		tvLyrics.setText("\n" + lyricText);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Offers the same actions as the options menu, themed for the player. Delete-cache shows only
	 * for saved videos, and the favorite title follows the current state.
	 */
	public void showPopup(View v) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(context,
				R.style.NewStyle);
		popupmenu = new PopupMenu(wrapper, v);
		popupmenu.getMenuInflater().inflate(R.menu.menu_main_2,
				popupmenu.getMenu());
		MenuItem deleteCache = popupmenu.getMenu().findItem(R.id.actionDelCache);
		MenuItem addFavoriteItem = popupmenu.getMenu().findItem(R.id.actionAddFavorite);

		popupmenu.show();
		isOverlayLayoutVisibility = true;
		
		if (videoStore.isSaved(getCurrentVideo().getVideoId())) {
			deleteCache.setVisible(true);
		} else {
			deleteCache.setVisible(false);
		}

		if (videoStore.isFavorite(getCurrentVideo()
				.getVideoId())) {
			addFavoriteItem.setTitle("Remove from Favorite");
		} else {
			addFavoriteItem.setTitle("Add to Favorite");
		}

		popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				isOverlayLayoutVisibility = false;
				hideCount = 0;
				switch (item.getItemId()) {
				case R.id.actionLyrics:
					if (!TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
						showLyricDialog();
					}
					break;

				case R.id.actionAddFavorite:
					PlaylistDialogs.toggleBookmark(context, getCurrentVideo());
					break;

				case R.id.actionShare:
					PlaylistDialogs.shareVideo(context, getCurrentVideo());
					break;

				case R.id.actionDownRingtone:
					PlaylistDialogs.openPromoSite(context);
					break;

				// Goes through the app's own remove.file broadcast, restricted to this package,
				// which the receiver turns into removeVideoFromCache.
				case R.id.actionDelCache:
					ArrayList<VideoEntry> list = new ArrayList<VideoEntry>();
					list.add(getCurrentVideo());
					Intent intent = new Intent("ase.intent.remove.file");
					intent.putParcelableArrayListExtra("listRemove", list);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
					break;
				default:
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * The only child while logged out; any click in group 0 then starts login.
	 */
	private ArrayList<Genre> getLoginItems() {
		ArrayList<Genre> result = new ArrayList<Genre>();
		result.add(new Genre(0, "Login Youtube", "", 0));
		return result;
	}

	/**
	 * onChildClick matches these names as strings, so a rename must be made in both places.
	 */
	private ArrayList<Genre> getAccountItems() {
		ArrayList<Genre> result = new ArrayList<Genre>();
		result.add(new Genre(0, "What To Watch", "", 0));
		result.add(new Genre(0, "Watch Later", "", 0));
		result.add(new Genre(0, "Uploaded", "", 0));
		result.add(new Genre(0, "Liked Videos", "", 0));
		result.add(new Genre(0, "History", "", 0));
		result.add(new Genre(0, "My Playlists", "", 0));
		result.add(new Genre(0, "Subscriptions", "", 0));
		result.add(new Genre(0, "Logout", "", 0));
		return result;
	}

	/**
	 * Needs the stores and the drawer list in place before loadGroups starts the worker.
	 */
	private void initStores() {
		artistStore = new ArtistRepository(context);
		genreStore = new GenreRepository(context);
		expandListview = (ExpandableListView) findViewById(R.id.expandListview);
		expandListview.setOnChildClickListener(this);
		mainProgress = (ProgressBar) findViewById(R.id.progressMain);
		mainProgress.setVisibility(View.GONE);
		loadGroups();
	}

	private void loadGroups() {
		childItems = new HashMap<String, List<Genre>>();
		loadDrawerData();
	}

	/**
	 * The collection entries are fixed. Genres and artists come from the local tables when
	 * present, otherwise from MusicService, and are stored for next time unless empty. The lists
	 * are written on the worker thread and read on the UI thread after message 0.
	 */
	private void loadDrawerData() {
		genreItems = new ArrayList<Genre>();
		artistItems = new ArrayList<Genre>();
		collectionItems = new ArrayList<Genre>();

		collectionItems.add(new Genre(0, "Favorites", "", 0));
		collectionItems.add(new Genre(0, "History", "", 0));
		collectionItems.add(new Genre(0, "Playlists", "", 0));

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (genreStore.hasGenres()) {
					genreItems = genreStore.getAll();
				} else {
					genreItems = MusicService.getGenres(context);
					if (genreItems.size() > 0) {
						genreStore.insertAll(genreItems);
					}
				}

				if (artistStore.hasArtists()) {
					artistItems = artistStore.getAll();
				} else {
					artistItems = MusicService.getArtists(context);
					if (artistItems.size() > 0) {
						artistStore.insertAll(artistItems);
					}
				}

				sendMessageWithCode(0);
			}
		});
		thread.start();
	}

	/**
	 * Builds four expanded groups; the first shows login items or account items depending on the
	 * connection state.
	 */
	private void refreshDrawer() {
		groupTitles = new ArrayList<String>();
		if (!settings.isConnected()) {
			groupTitles.add("My Account");
		} else {
			groupTitles.add(settings.getName());
		}
		groupTitles.add("My Collection");
		groupTitles.add("Genres");
		groupTitles.add("Artists");

		if (!settings.isConnected()) {
			childItems.put(groupTitles.get(0), getLoginItems());
		} else {
			childItems.put(groupTitles.get(0), getAccountItems());
		}

		childItems.put(groupTitles.get(1), collectionItems);
		childItems.put(groupTitles.get(2), genreItems);
		childItems.put(groupTitles.get(3), artistItems);

		adapter = new DrawerAdapter(context, groupTitles, childItems);
		expandListview.setAdapter(adapter);
		expandListview.setGroupIndicator(null);

		for (int i = 0; i < groupTitles.size(); i++)
			expandListview.expandGroup(i);
	}

	/**
	 * Looks up the item by the group's title and acts by group position. Groups 2 and 3 both open
	 * the shared list fragment for the item's id with mode 1. It returns false.
	 */
	@Override
	public boolean onChildClick(ExpandableListView listView, View childView, int groupPosition,
			int childPosition, long id) {
		Genre item = childItems.get(groupTitles.get(groupPosition)).get(childPosition);
		switch (groupPosition) {
		case 0:
			drawerLayout.closeDrawers();
			if (settings.isConnected()) {
				if (item.getName().toString().equals("What To Watch")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("What To Watch", 0);
					setTitle("What To Watch");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("Watch Later")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("Watch Later", 0);
					setTitle("Watch Later");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("Uploaded")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("Uploaded", 0);
					setTitle("Uploaded");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("Liked Videos")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("Liked Videos", 0);
					setTitle("Liked Videos");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("Favorites")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("Favorites", 0);
					setTitle("Favorites");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("History")) {
					fragmentTrans.replaceFragment(youtubeFragment, false);
					youtubeFragment.loadVideos("History", 0);
					setTitle("History");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("My Playlists")) {
					fragmentTrans.replaceFragment(myPlaylistsFragment, false);
					myPlaylistsFragment.loadPlaylists();
					setTitle("My Playlists");
					optionItem.setVisible(false);
					newItem.setVisible(true);
					playlistMode = false;
				} else if (item.getName().toString().equals("Subscriptions")) {
					fragmentTrans.replaceFragment(subscriptionsFragment, false);
					subscriptionsFragment.loadSubscriptions();
					setTitle("Subscriptions");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				} else if (item.getName().toString().equals("Logout")) {
					confirmLogout();
				}
			} else {
				requestLogin();
			}
			break;
		case 1:
			drawerLayout.closeDrawers();
			if (item.getName().toString().equals("Favorites")) {
				fragmentTrans.replaceFragment(favoritesFragment, false);
				favoritesFragment.loadVideos(0);
				setTitle("Favorites");
				newItem.setVisible(false);
				optionItem.setVisible(false);
			} else if (item.getName().toString().equals("History")) {
				fragmentTrans.replaceFragment(historyFragment, false);
				historyFragment.loadVideos(0);
				setTitle("History");
				newItem.setVisible(false);
				optionItem.setVisible(false);
			} else if (item.getName().toString().equals("Playlists")) {
				fragmentTrans.replaceFragment(playlistsFragment, false);
				setTitle("Playlists");
				optionItem.setVisible(false);
				newItem.setVisible(true);
				playlistMode = true;
			}
			break;

		case 2:
			drawerLayout.closeDrawers();
			fragmentTrans.replaceFragment(playlistFragment, false);
			playlistFragment.loadVideos(item.getId(), 1);
			newItem.setVisible(false);
			optionItem.setVisible(false);
			setTitle(item.getName());
			break;
		case 3:
			drawerLayout.closeDrawers();
			fragmentTrans.replaceFragment(playlistFragment, false);
			playlistFragment.loadVideos(item.getId(), 1);
			setTitle(item.getName());
			optionItem.setVisible(false);
			newItem.setVisible(false);
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Replacing each fragment into the container in turn attaches each one, and playlistFragment,
	 * the last, is left in the container.
	 */
	public void initFragments() {
		playlistFragment = new VideoListFragment2();
		favoritesFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		searchFragment = new VideoSearchFragment();
		playlistsFragment = new PlaylistFragment();
		youtubeFragment = new CategoryVideoFragment();
		myPlaylistsFragment = new PlaylistFragment3();
		subscriptionsFragment = new SubscriptionFragment();
		fragmentTrans = new FragmentTransactionHelper(this, R.id.root);

		fragmentTrans.replaceFragment(favoritesFragment, false);
		fragmentTrans.replaceFragment(historyFragment, false);
		fragmentTrans.replaceFragment(playlistsFragment, false);
		fragmentTrans.replaceFragment(youtubeFragment, false);
		fragmentTrans.replaceFragment(myPlaylistsFragment, false);
		fragmentTrans.replaceFragment(subscriptionsFragment, false);
		fragmentTrans.replaceFragment(playlistFragment, false);
	}

	public void setSearchMode(boolean enabled) {
		searchFilter = enabled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	ArrayList<VideoEntry> listRemove = new ArrayList<VideoEntry>();
	private boolean isShowHints = false;

	private boolean addAccountVideo = false;

	private String temp = "";
	String name = "";

	int tickCount = 0;
	int tickIndex = 0;
	int tickTotal = 0;
	long tickStart = 0L;
	long tickEnd = 0L;
	long tickElapsed = 0L;

	/**
	 * Unwinds one level per press: drawer, then queue, then full-window player to floating, then
	 * video info, then the fragments' own back handling, and finally closing search or asking to
	 * exit.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(leftLayout)) {
			drawerLayout.closeDrawer(leftLayout);
		} else if (isListVideoOpen) {
			hideVideoList();
			if (isLyricDetailLayout) {
				closeLyricPanel();
			}
		} else if (fullScreenWindow) {
			fullScreenWindow = false;
			optionItem.setVisible(false);
			if (!isSearchOpened
					&& !searchFilter) {
				unlockDrawer();
			}
			if (!searchFilter) {
				showSearchView();
			}
			if (beforePlayerTitle.equals("Playlists")
					|| beforePlayerTitle.equals("My Playlists")) {
				newItem.setVisible(true);
			}
			updateLayout();
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			setTitle(beforePlayerTitle);
		} else {
			if (fromVideoInfo) {
				closeVideoInfo();
			} else if (isVideoInfo) {
				fullScreenWindow = true;
				updateLayout();
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				hideVideoInfo();
			} else {
				// The handlers run in order and the && chain stops at the first false; only when
				// all four return true does search close or the exit dialog appear.
				if (searchFragment.handleBack()
						&& playlistsFragment.handleBackPress()
						&& myPlaylistsFragment.onBackPressed()
						&& subscriptionsFragment.onBackPressed()) {
					if (isSearchOpened) {
						unlockDrawer();
						fragmentTrans.popFragment();
						setTitle(beforeSearchTitle);
						if (beforeSearchTitle.equals("Playlists")
								|| beforeSearchTitle.equals("My Playlists")) {
							newItem.setVisible(true);
						}
						isSearchOpened = false;
					} else {
						confirmExit();
					}
				}
			}
		}
	}

	public void setActionTitle(String title) {
		searchItem.collapseActionView();
		setTitle(title);
	}

	/**
	 * A null current focus throws inside the try and is swallowed.
	 */
	public void hideKeyboard() {
		try {
			if (imm != null)
				if (imm.isActive())
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	public void hideSearchView() {
		searchItem.collapseActionView();
		searchItem.setVisible(false);
		searchView.setVisibility(View.GONE);
	}

	public void showSearchView() {
		searchItem.collapseActionView();
		searchItem.setVisible(true);
		searchView.setVisibility(View.VISIBLE);
	}

	public void showNewButton() {
		newItem.setVisible(true);
	}

	public void hideNewButton() {
		newItem.setVisible(false);
	}

	/**
	 * 1 while an exit dialog is open; onResume and the dialog buttons set it back to 0.
	 */
	private int dialogPending = 0;

	private void registerActions() {
		IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
		filter.addAction("ase.intent.item.clickplay");
		filter.addAction("ase.intent.play.this");
		filter.addAction("ase.intent.internet.error");
		filter.addAction("ase.intent.feedback");
		filter.addAction("ase.intent.send.pause.close");
		filter.addAction("ase.intent.message.show");
		filter.addAction("ase.intent.remove.file");
		filter.addAction("ase.intent.screen.off");
		filter.addAction("ase.intent.screen.on");
		filter.addAction("ase.intent.buffer.update");
		filter.addAction("ase.intent.seekbar.update");
		filter.addAction("ase.intent.send.infovideo");
		filter.addAction("ase.intent.update.seekbar");
		filter.addAction("ase.intent.play.loading");
		filter.addAction("ase.intent.ready.play");
		filter.addAction("ase.intent.video.successed");
		filter.addAction("ase.intent.add.video.account");
		filter.addAction("ase.intent.end.video.account");
		filter.addAction("ase.intent.start.video.account");
		filter.addAction("ase.intent.remove.video.account");
		filter.addAction("ase.intent.reload.video.account");
		filter.addAction("ase.intent.add.subscription.account");
		filter.addAction("ase.intent.remove.subscription.account");
		filter.addAction(AuthConfig.LOGIN_SUCCESS_ACTION);
		filter.addAction("ase.intent.signin.account");
		filter.addAction("ase.intent.view.video.info");
		filter.addAction("ase.intent.reload.youtube.playlist");

		// Only senders holding the app's signature permission (the app itself) reach the receiver.
		registerReceiver(receiver, filter, "com.player.media.video.permission.CONTROL", null);
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		Dialog d = (Dialog) dialog;
		int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		divider.setBackgroundColor(context.getResources().getColor(R.color.blue));
	}
	
	/**
	 * Sets the toolbar as the action bar and ties the drawer toggle to it. The navigation click
	 * follows onBackPressed's order, except that at top level it opens or closes the drawer
	 * instead of asking to exit.
	 */
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		leftLayout = findViewById(R.id.includelayoutLeft);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				syncState();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				syncState();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerToggle.syncState();

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isListVideoOpen) {
					hideVideoList();
					if (isLyricDetailLayout) {
						closeLyricPanel();
					}
				} else {
					if (fullScreenWindow) {
						fullScreenWindow = false;
						optionItem.setVisible(false);
						if (!isSearchOpened
								&& !searchFilter) {
							unlockDrawer();
						}
						if (!searchFilter) {
							showSearchView();
						}
						if (beforePlayerTitle.equals("Playlists")
								|| beforePlayerTitle.equals("My Playlists")) {
							newItem.setVisible(true);
						}
						updateLayout();
						getSupportActionBar().setDisplayShowHomeEnabled(true);
						setTitle(beforePlayerTitle);
					} else if (fromVideoInfo) {
						closeVideoInfo();
					} else if (isVideoInfo) {
						fullScreenWindow = true;
						updateLayout();
						getSupportActionBar().setDisplayShowHomeEnabled(false);
						hideVideoInfo();
					} else if (searchFragment.handleBack()
							&& playlistsFragment.handleBackPress()
							&& myPlaylistsFragment.onBackPressed()
							&& subscriptionsFragment.onBackPressed()) {
						if (isSearchOpened) {
							unlockDrawer();
							fragmentTrans.popFragment();
							setTitle(beforeSearchTitle);
							if (beforeSearchTitle.equals("Playlists")
									|| beforeSearchTitle.equals("My Playlists")) {
								newItem.setVisible(true);
							}
							isSearchOpened = false;
						} else {
							if (drawerLayout.isDrawerOpen(leftLayout)) {
								drawerLayout.closeDrawer(leftLayout);
							} else {
								drawerLayout.openDrawer(leftLayout);
							}
						}
					}
				}
			}
		});
	}

	private boolean isSearchOpened = false;

	/**
	 * Hides the drawer indicator and sets a lock mode on the drawer; unlockDrawer undoes both.
	 */
	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Wraps the text in a font tag so the action bar title renders white.
	 */
	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	/**
	 * Returns the shown title with the markup gone, so comparisons such as "Video infomation" use
	 * plain text.
	 */
	public String getActionBarTitle() {
		return getSupportActionBar().getTitle().toString();
	}

	/**
	 * Syncs the drawer indicator after the restored state is applied.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Order matters: settings come first because later steps read them, and initStores runs before
	 * loadLoginState because clearLogin rebuilds the drawer. The receiver is registered before the
	 * views it touches are found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_pro);
		context = this;

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		settings = new AppPreferences(context);
		// The fragments and adapters read the mode: 1 = hosted here, with the cache features.
		settings.setEnable(1);
		// Background play (onStop, the exit dialog's "Play in background") is this screen's own.
		settings.setHd(1);
		// A video played from a stream is also cached; the lists mark and delete cached copies.
		settings.setDownUp(1);
		playlistStore = new YouTubeDataHelper(this);
		// The connected flag starts false each launch and only a successful token refresh sets it
		// back to true.
		settings.setConnected(false);
		settings.setPlayingId("");

		setPlayer(player);
		registerActions();
		initToolbar();
		initStores();
		initFragments();

		quickListStore = new LocalPlaylistRepository(context);
		videoStore = new VideoRepository(
				context);
		musicHelper = new MusicHelper(context);

		if (quickListStore.getUserPlaylists().size() <= 0) {
			quickListStore.insert(new Playlist2(0, "Quick list", "", "", 0, ""));
		}

		lockOrientation();
		initPlayerViews();
		initVolume();
		loadLoginState();

		if (settings.getAutoEnable() == 0) {
			startAppAd = new StartAppAd(this);
			StartAppAd.init(
					IOActivity.this,
					getResources().getString(
							R.string.startapp_publisher_id),
					getResources().getString(R.string.startapp_app_id));
			showAdIfReady();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appVersion = extras.getString("strVersionApp");
		}
		checkAppVersion();

		if(!AppUtils.isNetworkConnected(IOActivity.this)) {
			Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
		}	
		
		loadCachedVideos();
	}

	/**
	 * Shows the new-app dialog once per new value: a first field of "5" with 4 stored saves 5 and
	 * shows it, and 0 or a matching value does nothing.
	 */
	private void checkAppVersion() {
		if (!TextUtils.isEmpty(appVersion)) {
			String[] versionParts = appVersion.split(";");
			if (versionParts.length > 0) {
				int version = Integer.parseInt(versionParts[0]);
				if (version != 0) {
					if (version != settings.getCurrentKey()) {
						settings.setCurrentKey(version);
						new NewAppDialogFragment(appVersion).show(getSupportFragmentManager(), "Dialog New Application");
					}
				}
			}
		}
	}

	/**
	 * When no ad is ready it loads one and shows it on arrival; after each show the next ad is
	 * loaded.
	 */
	public void showAdIfReady() {
		if (!startAppAd.isReady()) {
			// If Ad is not ready , load Ad. Then show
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
	 * Keeps the menu items in fields and wires the search view. Expanding search adds the search
	 * fragment once, saving the title and locking the drawer; collapse is always allowed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.str_main, menu);

		searchItem = menu.findItem(R.id.action_search);
		newItem = menu.findItem(R.id.action_new);
		optionItem = menu.findItem(R.id.actionOption);
		favoriteItem = menu.findItem(R.id.actionAddFavorite);
		deleteCacheItem = menu.findItem(R.id.actionDelCache);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(this);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						searchFragment.search(query);
						hideKeyboard();
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// Takes the suggestion text from the cursor's "name" column, then runs the same
				// search as a submit.
				Cursor cursor = suggestionAdapter.getCursor();
				if (cursor != null) {
					cursor.moveToPosition(position);
					String query = cursor.getString(cursor
							.getColumnIndex("name")).trim();

					searchFragment.search(query);

					hideKeyboard();
					searchView.setQuery(query, false);
					searchView.clearFocus();
				}
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(
						searchItem,
						new MenuItemCompat.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionCollapse(MenuItem item) {
								return true;
							}

							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								if (!isSearchOpened) {
									if (searchFragment != null) {
										if (!searchFragment.isVisible()) {
											fragmentTrans.addFragment(searchFragment,
													true);
											beforeSearchTitle = getActionBarTitle();
											lockDrawer();
											setTitle("Search");
											drawerLayout.closeDrawers();
											newItem.setVisible(false);
											optionItem.setVisible(false);
											isSearchOpened = true;
										}
									}
								}
								return true;
							}
						});

		newItem.setVisible(false);
		optionItem.setVisible(false);
		deleteCacheItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refreshes the favorite title and delete-cache visibility on every selection, then lets the
	 * drawer toggle claim the home button first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		updateFavoriteTitle();
		updateDeleteCacheVisibility();

		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		// Local playlist dialog after "Playlists", account playlist dialog with a privacy option
		// after "My Playlists".
		case R.id.action_new:
			if (playlistMode) {
				PlaylistDialogs.showCreatePlaylistDialog(context,
						quickListStore);
			} else {
				PlaylistDialogs.showCreatePlaylistWithPrivacyDialog(context,
						playlistStore);
			}
			break;

		case R.id.actionLyrics:
			if (!TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
				showLyricDialog();
			}
			break;

		case R.id.actionAddFavorite:
			PlaylistDialogs.toggleBookmark(context, getCurrentVideo());
			break;

		case R.id.actionShare:
			PlaylistDialogs.shareVideo(context, getCurrentVideo());
			break;

		case R.id.actionDownRingtone:
			PlaylistDialogs.openPromoSite(context);
			break;

		case R.id.actionDelCache:
			ArrayList<VideoEntry> list = new ArrayList<VideoEntry>();
			list.add(getCurrentVideo());
			Intent intent = new Intent("ase.intent.remove.file");
			intent.putParcelableArrayListExtra("listRemove", list);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Request code passed when starting IOAuthActivity.
	 */
	private static final int LOGIN_REQUEST_CODE = 123;
	/**
	 * Video waiting for an account playlist until login completes.
	 */
	private VideoEntry tempVideo = new VideoEntry();

	/**
	 * With a stored email and access token it refreshes the token; otherwise it resets to the
	 * logged-out drawer.
	 */
	private void loadLoginState() {
		accountEmail = settings.getEmail();
		if (!TextUtils.isEmpty(accountEmail) && !TextUtils.isEmpty(settings.getAccessToken())) {
			refreshTokenAsync();
		} else {
			clearLogin();
		}
	}

	private void startLoginActivity() {
		startActivityForResult(new Intent(IOActivity.this,
				IOAuthActivity.class), LOGIN_REQUEST_CODE);
	}

	/**
	 * Clears any old login before starting the login screen; offline, only a toast is shown.
	 */
	private void requestLogin() {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			clearLogin();
			try {
				startLoginActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context,
					"You don't internet connection. Please try again!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Refreshes on a worker thread. The UI thread sets connected only on success, but it
	 * broadcasts LOGIN_SUCCESS_ACTION in both cases, so the drawer and playlists reload either
	 * way.
	 */
	private void refreshTokenAsync() {
		Runnable task = new Runnable() {
			JSONObject mResult = null;

			public void run() {
				TokenClient mClient = new TokenClient();

				try {
					mResult = mClient.refreshAccessToken(AuthConfig.at(context, AuthConfig.TOKEN_URL),
							AuthConfig.CLIENT_ID, AuthConfig.CLIENT_SECRET,
							settings.getRefreshAccessToken());
					if (mResult != null) {
						settings.setAccessToken(mResult
								.getString("access_token"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				IOActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mResult != null) {
							settings.setConnected(true);
						}
						sendBroadcast(new Intent(AuthConfig.LOGIN_SUCCESS_ACTION));
					}
				});
			}
		};
		new Thread(task).start();
	}

	/**
	 * Used from onResume: stores the new token and sets connected from the worker thread, with no
	 * broadcast and no drawer rebuild.
	 */
	private void refreshTokenSilently() {
		Runnable task = new Runnable() {
			JSONObject mResult = null;

			public void run() {
				TokenClient mClient = new TokenClient();

				try {
					mResult = mClient.refreshAccessToken(AuthConfig.at(context, AuthConfig.TOKEN_URL),
							AuthConfig.CLIENT_ID, AuthConfig.CLIENT_SECRET,
							settings.getRefreshAccessToken());
					if (mResult != null) {
						settings.setAccessToken(mResult
								.getString("access_token"));
						settings.setConnected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(task).start();
	}

	private void reloadPlaylists() {
		refreshDrawer();
		loadYoutubePlaylists(playlistStore);
	}

	/**
	 * Marks the account disconnected, clears the stored user and redraws the drawer with the login
	 * entry.
	 */
	private void clearLogin() {
		settings.setConnected(false);
		settings.clearUser();
		refreshDrawer();
	}

	/**
	 * Posts the token to the revoke address from AuthConfig and then removes all WebView cookies;
	 * network errors are ignored and cookies are removed anyway.
	 */
	public void revokeAccount() {
		CookieSyncManager.createInstance(this);
		final CookieManager mCookieManager = CookieManager.getInstance();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient mClient = new DefaultHttpClient();
					HttpPost mPost = new HttpPost(
							AuthConfig.at(context, AuthConfig.REVOKE_URL) + "?token="
									+ settings.getAccessToken());
					mClient.execute(mPost);
				} catch (IOException e) {
				}
				mCookieManager.removeAllCookie();
			}
		};
		new Thread(runnable).start();
	}

	public void confirmLogout() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle("Confirm logout")
				.setMessage(
						getApplicationContext().getResources().getString(
								R.string.log_out))
				.setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								revokeAccount();
								clearLogin();
							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

		confirm.create().show();
	}

	private ArrayList<MediaItem> accountPlaylists = new ArrayList<MediaItem>();
	private String accountEmail = "";

	/**
	 * Empties the playlist list at once and replaces it when the worker finishes; a video parked
	 * before login is then offered for these playlists on the UI thread.
	 */
	private void loadYoutubePlaylists(final YouTubeDataHelper data) {
		accountPlaylists = new ArrayList<MediaItem>();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				accountPlaylists = data.loadPlaylists();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (addAccountVideo) {
							addAccountVideo = false;
							PlaylistDialogs.chooseVideoPlaylistDialog(context,
									tempVideo, data, accountPlaylists);
						}
					}
				});
			}
		};
		new Thread(runnable).start();
	}

	private VideoTabsFragment videoAccountFragment;
	/**
	 * True when info was opened from a list through a broadcast (showVideoInfoFor); isVideoInfo
	 * marks info opened from the player.
	 */
	private boolean fromVideoInfo = false;
	private String previousTitle = "";

	/**
	 * Opens info for the playing video on top of the content and drops the player to its floating
	 * window.
	 */
	private void showVideoInfo() {
		previousTitle = getActionBarTitle();

		VideoEntry video = getCurrentVideo();
		videoAccountFragment = new VideoTabsFragment(video);
		fragmentTrans.addFragment(videoAccountFragment, true);
		isVideoInfo = true;
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		optionItem.setVisible(false);
		fullScreenWindow = false;
		updateLayout();
		setTitle("Video infomation");
	}

	private boolean isVideoInfo = false;

	/**
	 * Pops the info screen only while it is visible, restoring the title saved when it opened.
	 */
	private void hideVideoInfo() {
		if (videoAccountFragment != null) {
			if (videoAccountFragment.isVisible()) {
				fragmentTrans.popFragment();
				isVideoInfo = false;
				fromVideoInfo = false;
				optionItem.setVisible(true);
				setTitle(previousTitle);
			}
		}
	}

	/**
	 * When a new video starts while info is showing, sends the new entry so the info screen can
	 * reload.
	 */
	private void reloadVideoInfo() {
		if (videoAccountFragment != null) {
			if (videoAccountFragment.isVisible()) {
				Intent reloadInfoRoot = new Intent("ase.intent.reload.info.root");
				reloadInfoRoot.putExtra("videoObject", getCurrentVideo());
				sendBroadcast(reloadInfoRoot);
			}
		}
	}

	/**
	 * Saves the title both for closing info and for leaving the player, and locks the drawer
	 * unless search or the filter is active.
	 */
	private void showVideoInfoFor(VideoEntry video) {
		previousTitle = getActionBarTitle();
		beforePlayerTitle = getActionBarTitle();

		videoAccountFragment = new VideoTabsFragment(video);
		fragmentTrans.addFragment(videoAccountFragment, true);
		if (!isSearchOpened
				&& !searchFilter) {
			lockDrawer();
			hideSearchView();
		}

		if (isSearchOpened && searchItem.isVisible()) {
			hideSearchView();
		}
		setTitle("Video infomation");
		fromVideoInfo = true;
	}

	/**
	 * Pops the info screen and restores the drawer or the search view, depending on whether search
	 * is open.
	 */
	private void closeVideoInfo() {
		if (videoAccountFragment != null) {
			if (videoAccountFragment.isVisible()) {
				fragmentTrans.popFragment();
				fromVideoInfo = false;
				if (!fullScreenWindow) {
					setTitle(previousTitle);
				}
				if (!isSearchOpened
						&& !searchFilter) {
					unlockDrawer();
				}
				if (isSearchOpened
						&& !searchFilter) {
					showSearchView();
				}
			}
		}
	}

	public ArrayList<VideoEntry> listVideoCache = new ArrayList<VideoEntry>();
	// Filled by the loading thread, changed by the receiver and the remove thread: synchronized.
	public Map<String, VideoEntry> videoCacheMap = Collections.synchronizedMap(new HashMap<String, VideoEntry>());

	/**
	 * Fills the map by video id on a worker thread; a later entry with the same id replaces an
	 * earlier one.
	 */
	private void loadCachedVideos() {
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				listVideoCache = videoStore
						.getHistoryVideos();

				for (VideoEntry item : listVideoCache) {
					videoCacheMap.put(item.getVideoId(), item);
				}
			}
		};

		new Thread(mRunnable).start();
	}

	/**
	 * A video counts as cached only when its stored download status is above 0; unknown ids give
	 * false.
	 */
	public boolean hasCachedVideo(String videoId) {
		boolean isCached = false;
		if (videoCacheMap.size() > 0) {
			VideoEntry info = videoCacheMap.get(videoId);
			if (info != null) {
				isCached = info.getDownloadStatus() > 0;
			}
		}
		return isCached;
	}

	/**
	 * drag list view
	 */
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float dragSpeed, long elapsed) {
			// Above 0.8 the speed is count / 0.001, for example 20000 for 20 items; below it is
			// linear, 0.5 giving 5.
			return dragSpeed > .8f ? adapterVideo.getCount() / 0.001f : 10.0f * dragSpeed;
		}
	};

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop back onto the same row changes nothing.
			if (from != to) {

				// Reorders the adapter, copies the order back into the queue and hands it to the
				// player. The current index is found again by id, so the playing video keeps its
				// place: moving A from 0 to 4 in A,B,C,D,E with C playing makes C index 1.
				adapterVideo.moveVideo(from, to);
				listPlayer = adapterVideo.getVideos();

				if (player != null) {
					player.setPlaylist(adapterVideo.getVideos());
					player
							.setCurrentIndex(adapterVideo.indexOfId(player
									.getCurrentEntry().getVideoId()));
				}
			}
		}
	};

	/**
	 * The queue as last received from clickplay or after a reorder; toggleVideoList builds the
	 * adapter from it.
	 */
	private ArrayList<VideoEntry> listPlayer = new ArrayList<VideoEntry>();

	private int currentIndex = 0;

}

package com.weldania.music;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerFragment;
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
import com.mobeta.android.dslv.DragSortListView.DragScrollProfile;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class IPMainActivity extends FailureRecoveryActivity implements OnClickListener, OnSeekBarChangeListener,
		OnFullscreenListener, OnTouchListener, OnChildClickListener, OnGroupClickListener, OnItemClickListener {

	/**
	 * Skip step in milliseconds for the two 15-second buttons: seekForward adds it to the current
	 * position and seekBackward subtracts it, so a position of 40000 ms becomes 55000 or 25000.
	 */
	private static int seekStepMs = 15000;
 
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private SearchView searchView;
	private ActionBarDrawerToggle drawerToggle;
	private View leftLayout;
	/**
	 * Raw version text from the launching intent's "strVersionApp" extra; checkAppVersion splits
	 * it on ';' and reads the first field as an integer code.
	 */
	private String appVersionInfo = "";
	/**
	 * True while the search fragment is pushed on top by expanding the search item; back and the
	 * navigation icon pop it and restore lastSearchTitle only while this is set.
	 */
	private boolean searchActive = false;
	/**
	 * Mirrors the settled drawer state from the toggle callbacks; onBackPressed closes the drawer
	 * first whenever it is true.
	 */
	private boolean drawerOpen = false;

	// player
	private RelativeLayout playerLayout;
	/**
	 * The container that is resized and moved: full width when maximized, a dragWidth-wide box
	 * placed by its left and top margins when minimized.
	 */
	private LinearLayout rootPlayerLayout;
	private ImageView maximizeImage, closeImage;
	private Button nextButton, backButton, playPauseButton, next15Button,
			back15Button;
	private Button repeatButton, randomButton, shareButton, favoriteButton,
			ringToneButton;
	private Button addPlaylistButton, listVideoButton;
	private LinearLayout bottomLayout, topLayout;
	private TextView currentTimeView, totalTimeView;
	private SeekBar progressSeekBar;

	private LinearLayout dragLayout;
	private ViewGroup rootLayout;
	/**
	 * Mini player size and screen size in pixels, refreshed by applyPlayerLayout and
	 * positionMiniPlayer; they are still zero when initDragLayout first copies them into the
	 * layout params.
	 */
	int dragWidth, dragHeight, screenWidth, screenHeight ;
	/**
	 * Distance from the finger to the mini player's top-left margin, recorded on ACTION_DOWN so
	 * ACTION_MOVE keeps the same grip point during a drag.
	 */
	private int touchOffsetX, touchOffsetY;
	/**
	 * Reassigned by applyPlayerLayout and positionMiniPlayer; onTouch reads its width and height
	 * for the drag bounds, so a drag relies on one of those having run.
	 */
	DisplayMetrics displayMetrics;
	private View backgroundView;
	private PlayerStateListener stateListener;
	private PlaybackListener playbackListener;
	private AudioManager audioManager;
	private SeekBar volumeSeekBar;
	/**
	 * lastTitle is the toolbar title restored when the maximized player is minimized;
	 * lastSearchTitle is the one restored when search is closed.
	 */
	String lastTitle = "", lastSearchTitle = "";
	private ProgressBar progressBar;
 
	private EditText lyricSearchEdit;
	private TextView lyricsTextView, songNameView, songLyricView,
			infoLyricsView;
	private RelativeLayout textLyricLayout, listLyricLayout;
	private ImageView searchLyricImage, backLyricImage, closeLyricImage;
	private ListView lyricListView;
	private ProgressBar lyricProgressBar;
	private Dialog lyricDialog;

	// menu
	private MenuItem searchItem, newItem, optionItem;
	private YouTubeDataHelper dbHelper;
	/**
	 * Local playlists; onCreate makes sure at least one, the "Quick list", exists.
	 */
	private LocalPlaylistRepository quickListStore;
	/**
	 * Saved videos, used for favorites and for the play record that toggleFavorite writes.
	 */
	private VideoRepository videoStore;
	private AppPreferences settings;

	private GenreRepository genreRepository;
	private ArtistRepository artistRepository;
	private ExpandableListView expandListView;
	private DrawerAdapter expandAdapter;
	/**
	 * Group titles in a fixed order: account, collection, genres, artists. onChildClick and
	 * logoutLocal use positions 0 to 3, so this order must match theirs.
	 */
	private List<String> groupTitles;
	/**
	 * Child lists keyed by group title; the account key is "My Account" or the user's name,
	 * depending on the connected flag at the last rebuild.
	 */
	private HashMap<String, List<Genre>> childrenMap;

	/**
	 * Swaps fragments in the R.id.root container: replaceFragment for drawer screens, addFragment
	 * with popFragment for the search and video-info overlays.
	 */
	private FragmentTransactionHelper fragmentHelper;
	
	private VideoListFragment2 collectionFragment;
	private BookmarkFragment bookmarkFragment;
	private HistoryFragment historyFragment;
	private VideoSearchFragment videoSearchFragment;
	private PlaylistFragment playlistFragment;
	private CategoryVideoFragment categoryVideoFragment;
	private PlaylistFragment3 playlistFragment3;
	private SubscriptionFragment subscriptionFragment;
	private YouTubePlayerFragment youTubePlayerFragment;
	private YouTubePlayer youTubePlayer;
	private InputMethodManager inputManager;

	private VideoTabsFragment videoInfoFragment;
 	/**
 	 * Created only when the queue dialog opens with a non-empty queue; dropListener,
 	 * dragScrollProfile and the onLoading highlight all call into it.
 	 */
 	PlaylistAdapter playlistAdapter;
 	//Lyrics app
 	 public ArrayList<TrackInfo> lyricResults;
	 public LyricsAdapter lyricAdapter;
	// end lyrics app
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			int message1 = msg.getData().getInt("message1");
			if (message1 == 0) {
				if (artistGroup.size() > 1) {
					setTitle("" + artistGroup.get(1).getName());

				}
				refreshExpandList();
			}
		}
	};

	/**
	 * Drawer child lists; loadMenuData replaces all three, the genre and artist lists from its
	 * worker thread, and the UI thread reads them after notifyHandler(0).
	 */
	private ArrayList<Genre> genreGroup = new ArrayList<Genre>();
	private ArrayList<Genre> artistGroup = new ArrayList<Genre>();
	private ArrayList<Genre> collectionGroup = new ArrayList<Genre>();

	private Context appContext;
	/**
	 * Makes the next logoutLocal move the screen away from the account lists; see logoutLocal.
	 */
	private boolean accountScreenRequested = false;
	/**
	 * Chooses which dialog the "new" action opens: true on the local Playlists screen, false on
	 * the account My Playlists screen.
	 */
	private boolean playlistMode = false;
	/**
	 * Set from outside through setInVideoInfo; while true, minimizing the player or closing info
	 * leaves the drawer locked and the search view hidden.
	 */
	private boolean inVideoInfo = false;
	/**
	 * The single receiver for every action added in registerReceivers; it runs on the main thread
	 * and touches optionItem, searchItem and progressBar, so it expects the options menu to have
	 * been created.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Starts a new queue: list and start index come from the extras, and the index is
			// re-sent as a play.this broadcast, which this same receiver then handles to load the
			// video.
			if (action.equals("ase.intent.item.clickplay")) {
				playerLayout.setVisibility(View.VISIBLE);
				// Replaces the whole queue with the sender's list; currentIndex from the same
				// intent must be valid for it before playIndex reads it.
				playQueue = intent
						.getParcelableArrayListExtra("listPlayss");
				currentIndex = intent.getIntExtra("this.Position",
						0);
				Intent i = new Intent("ase.intent.play.this");
				i.putExtra("this.Position", currentIndex);
				sendBroadcast(i);

				// The new queue always opens in the maximized player, with the drawer locked and
				// search hidden.
				playerMaximized = true;
				optionItem.setVisible(true);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				lockDrawer();
				hideSearchView();
				// The title is kept for minimizing unless it is the video-info title or info came
				// from an intent, so minimizing goes back to a list screen rather than to the info
				// title.
				if (!videoInfoFromIntent && !getTitleText().equals("Video infomation")) {
					 lastTitle = getTitleText();
				}
               
				applyPlayerLayout();
				// Pops an open info overlay so it is not left above the maximized player;
				// hideVideoInfo does nothing when no info fragment is visible.
				hideVideoInfo();

			} else if ("ase.intent.play.this".equals(action)) {
				// Jumps within the current queue; with no player yet, currentIndex is still stored
				// but nothing loads.
				currentIndex = intent.getIntExtra("this.Position",
						0);
				if (youTubePlayer != null) {
					playIndex(currentIndex);
				}
			} else if ("ase.intent.removed.bookmark".equals(action)) {
				// Both bookmark broadcasts refresh the favorite button from videoStore for the
				// current video.
				updateFavoriteButton();
			} else if ("ase.intent.added.bookmark".equals(action)) {
				updateFavoriteButton();
			} else if ("ase.intent.add.video.account".equals(action)) {
				VideoEntry video = intent
						.getParcelableExtra("videoObject");
				// When connected, the chooser gets the account playlists held from the last
				// loadAccountPlaylist.
				if (settings.isConnected()) {
					PlaylistDialogs.chooseVideoPlaylistDialog(context, video,
							dbHelper, accountPlaylistEntries);
				} else {
					// If not logged in, the add is remembered. After a successful login, the
					// LOGIN_SUCCESS_ACTION broadcast leads to reloadAccountData and
					// loadAccountPlaylist, which opens the chooser for this video.
					pendingAccountAdd = true;
					pendingVideo = video;
					requireLogin();
				}

			} else if ("ase.intent.start.video.account".equals(action)) {
				// Busy indicator for account operations done elsewhere: start shows progressBar,
				// end and reload hide it.
				progressBar.setVisibility(View.VISIBLE);
			} else if ("ase.intent.end.video.account".equals(action)) {
				progressBar.setVisibility(View.GONE);
			} else if ("ase.intent.reload.video.account".equals(action)) {
			 
				progressBar.setVisibility(View.GONE);
			} else if (action.equals("ase.intent.remove.video.account")) {
				VideoEntry video = intent
						.getParcelableExtra("videoObject");
				// Asks for confirmation before the video is deleted through dbHelper.
				PlaylistDialogs.confirmDeleteVideo(context, dbHelper, video);
			} else if (AuthConfig.LOGIN_SUCCESS_ACTION.equals(action)) {
				// Also sent by refreshTokenAsync after its attempt, whatever the result; rebuilds
				// the drawer for the current connected flag and reloads the account playlists.
				reloadAccountData();
			} else if ("ase.intent.signin.account".equals(action)) {
				requireLogin();
			} else if ("ase.intent.view.video.info".equals(action)) {
				VideoEntry video = intent
						.getParcelableExtra("videoObject");
				// Opens the info overlay from a list screen; videoInfoFromIntent is then set, so
				// back closes it through closeVideoInfo.
				showVideoInfoFromIntent(video);
			} else if ("ase.intent.reload.youtube.playlist".equals(action)) {
				loadAccountPlaylist(dbHelper);
			}
		}
	};
	/**
	 * With pendingVideo, the video waiting for the account playlist chooser once a login succeeds.
	 */
	private boolean pendingAccountAdd = false;
	private VideoEntry pendingVideo;
	/**
	 * Set by playIndex to the queue entry being loaded; most readers go through getCurrentVideo,
	 * which reads playQueue instead.
	 */
	private VideoEntry currentVideo = new VideoEntry();
	 
	/**
	 * playerMaximized selects the layout in applyPlayerLayout and the meaning of back; playing
	 * keeps the progress loop alive; dragHintShown limits the drag toast to once per activity
	 * instance.
	 */
	private boolean playerMaximized = false, playing = false,
			dragHintShown = false;
	/**
	 * Position in playQueue of the entry loaded last; playIndex brings it back into range before
	 * use.
	 */
	private int currentIndex = 0;
	private ArrayList<VideoEntry> playQueue = new ArrayList<VideoEntry>();
	/**
	 * Main-thread handler that carries the once-per-second progress runnable.
	 */
	final Handler playerHandler = new Handler();
	/**
	 * True while the queue dialog is shown, so onLoading moves the dialog's highlight to the new
	 * video.
	 */
	private boolean queueDialogOpen = false;
	private DropListener dropListener = new DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop onto the same row changes nothing. Otherwise the queue follows the adapter's
			// new order, and currentIndex follows the playing entry.
			if (from != to) {
				// The playing entry is captured by reference before the move, so indexOf can find
				// it wherever the reorder put it.
				VideoEntry playingEntry = playQueue.get(currentIndex);
				playlistAdapter.moveVideo(from, to);
				// The queue is read back from the adapter so later next, previous and index jumps
				// follow the new order.
				playQueue = playlistAdapter.getVideos();
				currentIndex = playQueue.indexOf(playingEntry);
			}
		}
	};
	/**
	 * Edge-scroll speed while dragging: above 0.8 it is count / 0.001, which is 1000 times the row
	 * count (50 rows give 50000); otherwise ten times the drag speed (0.5 gives 5).
	 */
	private DragScrollProfile dragScrollProfile = new DragScrollProfile() {
		@Override
		public float getSpeed(float dragSpeed, long elapsed) {
			if (dragSpeed > 0.8f)
				return playlistAdapter.getCount() / 0.001f;
			else
				return 10f * dragSpeed;
		}
	};
	/**
	 * Text last submitted from the lyric search field.
	 */
	private String lyricQuery = "";

	 
	/**
	 * Lyric body filled by loadLyricDetail's task; it is reset to "" before each load, so a failed
	 * load shows an empty text.
	 */
	private String lyricText = "";

	/**
	 * Song name and artist/album line of the tapped result, shown by showLyricDetail.
	 */
	private String lyricSongName = "";

	String artistAlbumText = "";

	/**
	 * The lyric task in flight; searchLyric cancels it before starting another, and showLyricList
	 * cancels it when going back to the list.
	 */
	private BackgroundTask lyricTask;

	/**
	 * True from showLyricLoading until showLyricList or hideLyricResults; the dialog's back icon
	 * closes the dialog only while it is false.
	 */
	private boolean lyricDetailShown = false;

	private String accountEmail = "";

	/**
	 * Replaced by an empty list at the start of each load and by the loaded list when the worker
	 * finishes; a chooser opened in between gets the empty list.
	 */
	private ArrayList<MediaItem> accountPlaylistEntries = new ArrayList<MediaItem>();

	/**
	 * Set by showVideoInfo, which is opened from the player's menu; while set, back returns to the
	 * maximized player.
	 */
	private boolean videoInfoShown=false;
	/**
	 * Set by showVideoInfoFromIntent; while set, back closes the overlay and returns to the list
	 * screen.
	 */
	private boolean videoInfoFromIntent = false;
	
	/**
	 * Title saved before either info overlay opens and restored when it closes.
	 */
	private String previousTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_nopro);
		appContext = this;
	 
		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		settings = new AppPreferences(appContext);
		// The fragments read the mode: 0 = hosted here.
		settings.setEnable(0);
		// Each launch starts disconnected with no playing id; restoreSession can set the flag
		// again through a token refresh.
		settings.setConnected(false);
		settings.setPlayingId("");
		dbHelper = new YouTubeDataHelper(this);
		// Registered early; onDestroy unregisters it.
		registerReceivers();
		// init menu
		setupToolbar();
		// init main
		initViews();
		// init fragment
		initFragments();

		quickListStore = new LocalPlaylistRepository(appContext);
		videoStore = new VideoRepository(appContext);
		// Makes sure at least one local playlist exists for the add-to-playlist chooser.
		if (quickListStore.getUserPlaylists().size() <= 0) {
			quickListStore.insert(new Playlist2(0, "Quick list", "", "", 0, ""));
		}

		// init player
		initPlayerViews();
		initDragLayout();
		initVolume();
		restoreSession();
		// Ads are set up only when getAutoEnable() returns 0; confirmExit checks the same value
		// before it touches startAppAd, which stays null otherwise.
		if (settings.getAutoEnable() == 0) {
			startAppAd = new StartAppAd(this);
			StartAppAd
					.init(this,
							getResources().getString(
									R.string.startapp_publisher_id),
							getResources().getString(
									R.string.startapp_app_id));
			loadAd();
		}
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			appVersionInfo = extra.getString("strVersionApp");
		}
		// Runs after the extra is read, since it parses appVersionInfo.
		checkAppVersion();
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(appContext,
					"No Network Available. Please check your internet",
					Toast.LENGTH_SHORT).show();
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		searchItem = menu.findItem(R.id.action_search);
		newItem = menu.findItem(R.id.action_new);
		optionItem = menu.findItem(R.id.actionOption);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(
				this);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// A submitted query goes to videoSearchFragment, which was pushed on top when the
			// search item expanded; the keyboard is then hidden.
			public boolean onQueryTextSubmit(String query) {
				videoSearchFragment.search(query);
				hideKeyboard();
				return true;
			}

			public boolean onQueryTextChange(String query) {
				// Returning false leaves text changes to the SearchView's own handling.
				return false;
			}
		});

		searchView
				.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					@Override
					public boolean onSuggestionSelect(int position) {
						return false;
					}

					@Override
					public boolean onSuggestionClick(int position) {
						// Reads the tapped row's "name" column from the adapter's cursor, trims
						// it, searches it and puts it in the field without submitting again
						// (false).
						Cursor cursor = suggestionAdapter
								.getCursor();
						if (cursor != null) {
							cursor.moveToPosition(position);
							String suggestion = cursor.getString(cursor
									.getColumnIndex("name")).trim();
							videoSearchFragment.search(suggestion);
							hideKeyboard();
							searchView.setQuery(suggestion, false);
							searchView.clearFocus();
						}
						// Returns true even when the cursor is null, so the SearchView never
						// applies its default suggestion handling.
						return true;
					}
				});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Allows the collapse; search state is undone by back or the navigation icon, not
				// here.
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Pushes the search fragment only once: searchActive and isVisible keep a second
				// expand from pushing it again. The title before search is saved for restoring on
				// back.
				if (!searchActive) {
					if (videoSearchFragment != null && !videoSearchFragment.isVisible()) {
						fragmentHelper.addFragment(videoSearchFragment, true);
						lastSearchTitle = getTitleText();
						lockDrawer();
						setTitle("Search");
						drawerLayout.closeDrawers();
						newItem.setVisible(false);
						optionItem.setVisible(false);
						searchActive = true;
					}
				}

				return true;
			}
		});

		// New and option items start hidden; each screen shows the ones it needs.
		newItem.setVisible(false);
		optionItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	public void hideKeyboard() {
		try {
			// With no focused view getCurrentFocus returns null; the exception that follows is
			// caught and ignored.
			if (inputManager!=null && inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {

		}
	}

	public void hideSearchView() {
		// Collapses any open search first so a hidden item is not left with an expanded action
		// view.
		searchItem.collapseActionView();
		searchItem.setVisible(false);
		searchView.setVisibility(View.GONE);
	}

	public void showSearchView() {
		searchItem.collapseActionView();
		searchItem.setVisible(true);
		searchView.setVisibility(View.VISIBLE);
	}

	public void setBarTitle(String title) {
		searchItem.collapseActionView();
		setTitle(title);
	}

	public void showNewButton() {
		newItem.setVisible(true);
	}

	public void hideNewButton() {
		newItem.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle is asked first; it consumes the home click only while its drawer
		// indicator is enabled, so with a back arrow the click falls through to onBackPressed.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_new:
			// playlistMode picks a local playlist dialog for the Playlists screen or an account
			// playlist dialog with privacy choice for My Playlists.
			if (playlistMode) {
				PlaylistDialogs.showCreatePlaylistDialog(appContext,
						quickListStore);
			} else {
				PlaylistDialogs.showCreatePlaylistWithPrivacyDialog(appContext,
						dbHelper);
			}
			return true;
		case R.id.actionShowInfo:
			showVideoInfo(getCurrentVideo());
			return true;
		case R.id.actionLyrics:
			// Opens lyrics only when a video is loaded; getCurrentVideo yields an empty entry when
			// the queue is empty or the player is not ready.
			if(!TextUtils.isEmpty(getCurrentVideo().getVideoId())){
			showLyricDialog();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setToolbarHidden(boolean offScreen) {
		if (toolbar != null) {
			if (offScreen) {
				toolbar.setVisibility(View.GONE);
			} else {
				toolbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Last title passed to setTitle; getTitleText reads the action bar instead.
	 */
	private CharSequence titleText;

	/** Setup toolbar */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		titleText = getTitle();

		leftLayout = findViewById(R.id.includelayoutLeft);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The overrides keep drawerOpen in step with the settled state and resync the indicator
		// each time.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				drawerOpen = false;
				syncState();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerOpen = true;
				syncState();

			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// allows the home icon to function as a home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerToggle.syncState();
		// Follows the same chain as onBackPressed, except that at the end the icon toggles the
		// drawer instead of asking to exit; a change to one chain usually needs the same change in
		// the other.
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(playerMaximized)
				{
					// Minimizes the player and restores the screen it covered, including its
					// title.
					playerMaximized = false;
					optionItem.setVisible(false);
				 
					// The drawer is unlocked only outside search and outside the info screen,
					// where the back arrow must stay.
					if (!searchActive && !inVideoInfo) {
						unlockDrawer();
					}
					 if(!inVideoInfo){
							showSearchView();
						}
					// The new-playlist button belongs to both playlist screens, so it returns when
					// going back to either.
					if (lastTitle.equals("Playlists") || lastTitle.equals("My Playlists")) {
						newItem.setVisible(true);
					}
					applyPlayerLayout();
					// Repositions the mini player after 50 ms, reading the container's measured
					// height then.
					delayedRefresh(50);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
					setTitle(lastTitle);
				}
				else if(videoInfoFromIntent)
				{
					closeVideoInfo();
				}
				else if(videoInfoShown )
				{
				 
					// Info was opened from the player, so going back restores the maximized player
					// and pops the info fragment.
					playerMaximized = true;
					applyPlayerLayout();
					getSupportActionBar().setDisplayShowHomeEnabled(false);
					hideVideoInfo();
				}
				else if (videoSearchFragment.handleBack()
						&& playlistFragment.handleBackPress()
						&& playlistFragment3.onBackPressed()
						&&
						subscriptionFragment
								.onBackPressed()) {
				  
					if (searchActive) {
						unlockDrawer();
						fragmentHelper.popFragment();
						 
						setTitle(lastSearchTitle);
						if (lastSearchTitle.equals("Playlists") 
								|| lastSearchTitle.equals("My Playlists")) {
							newItem.setVisible(true);
						}
						searchActive = false;
					} else {
						// With nothing to unwind, the icon opens or closes the drawer.
						if (drawerLayout.isDrawerOpen(leftLayout))
							drawerLayout.closeDrawer(leftLayout);
						else
							drawerLayout.openDrawer(leftLayout);
					}
				}
			}
		});

	}

	public void lockDrawer() {
		// Swaps the drawer icon for a back arrow; clicks on it then reach the navigation listener
		// above.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		drawerLayout.setDrawerLockMode(8);
		drawerToggle.syncState();
	}

	public void unlockDrawer() {
		// Brings back the drawer icon and lets the drawer be swiped open again.
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.syncState();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every title goes through this override, which wraps it in a font tag so the action bar
		// shows it in white; the plain text is kept in titleText.
		titleText = title;
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	public String getTitleText() {
		// Returns the shown text without the font markup, so checks against plain titles such as
		// "Playlists" still match.
		return getSupportActionBar().getTitle().toString();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator once the activity's restored state has been applied.
		drawerToggle.syncState();
	}

	public void notifyHandler(int value) {

		// Packs the value under "message1" and posts it to uiHandler so the drawer rebuild runs on
		// the main thread; loadMenuData's worker calls it.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", value);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	// expand list
	private void initViews() {
		genreRepository = new GenreRepository(appContext);
		artistRepository = new ArtistRepository(appContext);
		expandListView = (ExpandableListView) findViewById(R.id.expandListview);
		expandListView.setOnChildClickListener(this);
		expandListView.setOnGroupClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressMain);
		progressBar.setVisibility(View.GONE);
		// Creates the child map and starts loading the menu lists.
		initAdapterMap();

	}

	private void initAdapterMap() {
		// The map must exist before refreshExpandList fills it.
		childrenMap = new HashMap<String, List<Genre>>();
		loadMenuData();
	}

	 
	
	private void loadMenuData()
	{
		// Collection items are fixed and set at once; genres and artists are loaded from the local
		// database if it has any, otherwise fetched through MusicService, and a non-empty fetch is
		// stored for next time.
		genreGroup = new ArrayList<Genre>();
		artistGroup = new ArrayList<Genre>();
		collectionGroup = new ArrayList<Genre>();
		collectionGroup.add(new Genre(0, "Favorites", "", 0));
		collectionGroup.add(new Genre(0, "History", "", 0));
		collectionGroup.add(new Genre(0, "Playlists", "", 0));

		new Thread(new Runnable() { // Khởi tạo thread

					public void run() {
						if (genreRepository.hasGenres()) {
							genreGroup = genreRepository.getAll();
						} else {
							genreGroup = MusicService
									.getGenres(appContext);
							if (genreGroup.size() > 0) {
								genreRepository.insertAll(genreGroup);
							}
						}

						if (artistRepository.hasArtists()) {
							artistGroup = artistRepository.getAll();
						} else {
							artistGroup = MusicService.getArtists(appContext);
							if (artistGroup.size() > 0) {
								artistRepository.insertAll(artistGroup);
							}
						}

						// Posted whether or not the lists are empty; an empty group still shows
						// its header.
						notifyHandler(0);
					}
				}).start();
	}

	
	/**
	 * The only item shown while disconnected; clicking any group-0 item while disconnected calls
	 * requireLogin.
	 */
	private ArrayList<Genre> loginMenuItems() {
		ArrayList<Genre> groups = new ArrayList<Genre>();
		groups.add(new Genre(0, "Login Youtube", "", 0));
		return groups;
	}

	/**
	 * These names are matched by string in onChildClick, so renaming one needs the same change
	 * there.
	 */
	private ArrayList<Genre> accountMenuItems() {
		ArrayList<Genre> groups = new ArrayList<Genre>();
		groups.add(new Genre(0, "What To Watch", "", 0));
		groups.add(new Genre(0, "Watch Later", "", 0));
		groups.add(new Genre(0, "Uploaded", "", 0));
		groups.add(new Genre(0, "Liked Videos", "", 0));
		groups.add(new Genre(0, "History", "", 0));
		groups.add(new Genre(0, "My Playlists", "", 0));
		groups.add(new Genre(0, "Subscriptions", "", 0));
		groups.add(new Genre(0, "Logout", "", 0));
		return groups;
	}

	private void refreshExpandList() {
		// Rebuilds the adapter from scratch and expands every group, so it reflects the connected
		// flag and the current child lists each time it runs.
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
			childrenMap.put(groupTitles.get(0), loginMenuItems());
		} else {
			childrenMap.put(groupTitles.get(0), accountMenuItems());
		}
		childrenMap.put(groupTitles.get(1), collectionGroup);
		childrenMap.put(groupTitles.get(2), genreGroup);
		childrenMap.put(groupTitles.get(3), artistGroup);
		expandAdapter = new DrawerAdapter(appContext, groupTitles, childrenMap);
		expandListView.setAdapter(expandAdapter);
		expandListView.setGroupIndicator(null);

		for (int i = 0; i < groupTitles.size(); i++) {
			expandListView.expandGroup(i);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		switch (groupPosition) {
		case 0:
			Genre accountItem = childrenMap.get(groupTitles.get(groupPosition)).get(
					childPosition);
			drawerLayout.closeDrawers();
			// Set for any account click, connected or not; logoutLocal uses it to leave the
			// account screen.
			accountScreenRequested =true;
			if (settings.isConnected()) {
				
				if(accountItem.getName().toString().equals("What To Watch"))
				{
					// The account lists share categoryVideoFragment, with the list name passed as
					// the key to load.
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("What To Watch", 0);
					setTitle("What To Watch");
					newItem.setVisible(false);
					optionItem.setVisible(false);
					 
				} 
				else if(accountItem.getName().toString().equals("Watch Later"))
				{
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("Watch Later", 0);
					setTitle("Watch Later");
					newItem.setVisible(false);
					optionItem.setVisible(false);
					 
				} 
				else if(accountItem.getName().toString().equals("Uploaded"))
				{
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("Uploaded", 0);
					setTitle("Uploaded");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				}
				else if(accountItem.getName().toString().equals("Liked Videos"))
				{
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("Liked Videos", 0);
					setTitle("Liked Videos");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				}
				else if(accountItem.getName().toString().equals("Favorites"))
				{
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("Favorites", 0);
					setTitle("Favorites");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				}
				else if(accountItem.getName().toString().equals("History"))
				{
					fragmentHelper.replaceFragment(categoryVideoFragment, false);
					categoryVideoFragment.loadVideos("History", 0);
					setTitle("History");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				}
				else if(accountItem.getName().toString().equals("My Playlists"))
				{
					fragmentHelper.replaceFragment(playlistFragment3, false);
					playlistFragment3.loadPlaylists();
					setTitle("My Playlists");
					 optionItem.setVisible(false);
					// playlistMode false makes the new action create an account playlist.
					newItem.setVisible(true);
					playlistMode = false;
				}
				else if (accountItem.getName().toString().equals("Subscriptions")) {
					fragmentHelper.replaceFragment(subscriptionFragment, false);
					subscriptionFragment.loadSubscriptions();
					setTitle("Subscriptions");
					newItem.setVisible(false);
					optionItem.setVisible(false);
				}else if (accountItem.getName().toString().equals("Logout")) {
					// Logs out only after the user confirms.
					confirmLogout();
				}
				
			} else {
				requireLogin();
			}
			break;
		case 1:
			Genre collectionItem = childrenMap.get(groupTitles.get(groupPosition)).get(
					childPosition);
			drawerLayout.closeDrawers();
			if (collectionItem.getName().toString().equals("Favorites")) {
				fragmentHelper.replaceFragment(bookmarkFragment, false);
				bookmarkFragment.loadVideos(0);
				  setTitle("Favorites");
				newItem.setVisible(false);
				optionItem.setVisible(false);
			} else if (collectionItem.getName().toString().equals("History")) {
				fragmentHelper.replaceFragment(historyFragment, false);
				historyFragment.loadVideos(0);
				setTitle("History");
				newItem.setVisible(false);
				optionItem.setVisible(false);
			} 
			else if (collectionItem.getName().toString().equals("Playlists")) {
				fragmentHelper.replaceFragment(playlistFragment, false);
				setTitle("Playlists");
				optionItem.setVisible(false);
				newItem.setVisible(true);
				// playlistMode true makes the new action create a local playlist.
				playlistMode = true;
			}
			
			break;
		case 2:
			Genre genre = childrenMap.get(groupTitles.get(groupPosition)).get(
					childPosition);
			drawerLayout.closeDrawers();
			// Genres and artists share collectionFragment; only the id and the title differ.
			fragmentHelper.replaceFragment(collectionFragment, false);
			collectionFragment.loadVideos(genre.getId(), 1);
			newItem.setVisible(false);
			optionItem.setVisible(false);
			  setTitle(genre.getName());

			break;
		case 3:
			Genre artist = childrenMap.get(groupTitles.get(groupPosition))
					.get(childPosition);
			drawerLayout.closeDrawers();
			fragmentHelper.replaceFragment(collectionFragment, false);
			collectionFragment.loadVideos(artist.getId(), 1);
			setTitle(artist.getName());
			optionItem.setVisible(false);
			newItem.setVisible(false);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}

	 
	public void initFragments() {
		// Each screen fragment is created once and reused; drawer clicks only swap and reload
		// them.
		collectionFragment = new VideoListFragment2();
		bookmarkFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		videoSearchFragment = new VideoSearchFragment();
		playlistFragment = new PlaylistFragment();
		categoryVideoFragment =  new CategoryVideoFragment();
		playlistFragment3 = new PlaylistFragment3(); 
		subscriptionFragment = new SubscriptionFragment();
		fragmentHelper = new FragmentTransactionHelper(this,
				R.id.root);
		// Every drawer fragment goes through replaceFragment once at startup, collectionFragment
		// last; videoSearchFragment is left out and enters only through addFragment when search
		// expands.
		fragmentHelper.replaceFragment(bookmarkFragment, false);
		fragmentHelper.replaceFragment(historyFragment, false);
		fragmentHelper.replaceFragment(playlistFragment, false);
		fragmentHelper.replaceFragment(categoryVideoFragment, false);
		fragmentHelper.replaceFragment(playlistFragment3, false);
		fragmentHelper.replaceFragment(subscriptionFragment, false);
		fragmentHelper.replaceFragment(collectionFragment, false);
	}

	public void setInVideoInfo(boolean value) {
		inVideoInfo = value;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onBackPressed() {

		if (drawerOpen) {
			drawerLayout.closeDrawer(leftLayout);
		} else if (playerMaximized) {
			playerMaximized = false;
			optionItem.setVisible(false);
			 
			if (!searchActive && !inVideoInfo) {
				unlockDrawer();
			}
			if(!inVideoInfo){
				showSearchView();
			}
			if (lastTitle.equals("Playlists") || lastTitle.equals("My Playlists")) {
				newItem.setVisible(true);
			}
			applyPlayerLayout();
			delayedRefresh(50);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			setTitle(lastTitle);
		} else if(videoInfoFromIntent)
		{
			// Info came from a list screen, so closing it returns there rather than to the player.
			closeVideoInfo();
		}else if(videoInfoShown)
		{
			playerMaximized = true;
			applyPlayerLayout();
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			hideVideoInfo();
		} 
	else if (videoSearchFragment.handleBack()
				&& playlistFragment.handleBackPress() 
				&& playlistFragment3.onBackPressed()
				&&
				subscriptionFragment.onBackPressed()) {
	  

			if (searchActive) {
				unlockDrawer();
				// Pops the search fragment pushed on expand and restores the title from before
				// search.
				fragmentHelper.popFragment();
				setTitle(lastSearchTitle);
				if (lastSearchTitle.equals("Playlists") || lastSearchTitle.equals("My Playlists")) {
					newItem.setVisible(true);
				}
				searchActive = false;

			} else {
				confirmExit();
			}
		}
	}

	private void registerReceivers() {
		// Every action that onReceive compares against must be added here, or it never reaches the
		// receiver.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("ase.intent.item.clickplay");
		filter.addAction("ase.intent.play.this");
		filter.addAction("ase.intent.removed.bookmark");
		filter.addAction("ase.intent.added.bookmark");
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
		// On API 33 and later, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this
		// app and the system. Earlier levels lack that flag: the app's signature permission does it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter, "com.player.media.video.permission.CONTROL", null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering throws if the receiver is not registered; the error is only logged. The
		// stored playing id is then cleared so it does not outlast the activity.
		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		settings.setPlayingId("");
	}

	/** Initializes the views */
	private void initPlayerViews() {
		// Listeners are created before the player so onInitializationSuccess can attach them.
		stateListener = new PlayerStateListener();
		playbackListener = new PlaybackListener();
		progressSeekBar = (SeekBar) findViewById(R.id.sbPlayer);
		progressSeekBar.setOnSeekBarChangeListener(this);

		currentTimeView = (TextView) findViewById(R.id.tvCurrentTime);
		totalTimeView = (TextView) findViewById(R.id.tvTotalTime);

		currentTimeView.setText("00:00");
		totalTimeView.setText("00:00");

		// The Android API YouTube player fragment
		youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager()
				.findFragmentById(R.id.youtube_player_fragment);
		// Initialization is asynchronous; youTubePlayer stays null until onInitializationSuccess,
		// which is why most player calls here check for null.
		youTubePlayerFragment.initialize(settings.getRandomApiKey(), this);
		nextButton = (Button) findViewById(R.id.btNext);
		backButton = (Button) findViewById(R.id.btBack);
		playPauseButton = (Button) findViewById(R.id.btPlayPause);
		next15Button = (Button) findViewById(R.id.btNext15);
		back15Button = (Button) findViewById(R.id.btBack15);

		repeatButton = (Button) findViewById(R.id.btRepeat);
		randomButton = (Button) findViewById(R.id.btRandom);
		shareButton = (Button) findViewById(R.id.btShare);
		favoriteButton = (Button) findViewById(R.id.btFavorite);
		ringToneButton = (Button) findViewById(R.id.btRingTone);

		addPlaylistButton = (Button) findViewById(R.id.btAddPlaylist);
		listVideoButton = (Button) findViewById(R.id.btListVideo);
		backgroundView = findViewById(R.id.viewBG);

		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		next15Button.setOnClickListener(this);
		back15Button.setOnClickListener(this);

		repeatButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		ringToneButton.setOnClickListener(this);

		addPlaylistButton.setOnClickListener(this);
		listVideoButton.setOnClickListener(this);
		// Clicks on the background behind the maximized player reach onClick, whose default case
		// ignores them, so they stop there.
		backgroundView.setOnClickListener(this);

		dragLayout = (LinearLayout) findViewById(R.id.layout_dragview);
		bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
		topLayout = (LinearLayout) findViewById(R.id.layout_top);
		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		rootPlayerLayout = (LinearLayout) findViewById(R.id.layout_root_player);
		rootPlayerLayout.setOnClickListener(this);

		maximizeImage = (ImageView) findViewById(R.id.img_maximum);
		closeImage = (ImageView) findViewById(R.id.img_closes);

		maximizeImage.setOnClickListener(this);
		closeImage.setOnClickListener(this);

	}

	private void initDragLayout() {
		// get onscreen view to bounds
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);

		// Sets the mini player's starting size and margins from the drag fields and installs
		// onTouch for dragging; applyPlayerLayout later replaces these params.
		LayoutParams layoutParams = (LayoutParams) rootPlayerLayout
				.getLayoutParams();
		layoutParams.height = dragHeight;
		layoutParams.width = dragWidth;
		layoutParams.setMargins(screenWidth, screenHeight, 0, 0);
		rootPlayerLayout.setLayoutParams(layoutParams);
		rootPlayerLayout.setOnTouchListener(this);
	}

	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		// Keeps the player and attaches listeners only on a fresh initialization; a restored one
		// leaves the fields as they were.
		if (!wasRestored) {
			youTubePlayer = player;
			player.addFullscreenControlFlag(8);
		 
			player.setPlayerStateChangeListener(stateListener);
			player.setPlaybackEventListener(playbackListener);
			player.setOnFullscreenListener(this);
			player.setFullscreenControlFlags(player.getFullscreenControlFlags() | 2);
		}
	}

	@Override
	protected Provider getYouTubePlayerProvider() {
		// Supplies the player fragment as the provider to the superclass.
		return youTubePlayerFragment;
	}

	 
	
	/** Plays the previous video in the playlist */
	private void playPrevious() {
		// With random on, any index from 0 to size - 1 may be chosen, the current one included;
		// otherwise the index steps back, and playIndex wraps -1 to the last entry (5 entries: 0
		// becomes 4).
		if (settings.isRandom()) {
			currentIndex = randomIndex(0, playQueue.size() - 1);
		} else {
			--currentIndex;
		}
		playIndex(currentIndex);
	}

	/** Play the next video in the playlist */
	private void playNext() {
		// With random on an index is drawn as in playPrevious; otherwise it steps forward, and
		// playIndex wraps past the end to 0 (5 entries: 4 becomes 0).
		if (settings.isRandom()) {
			currentIndex = randomIndex(0, playQueue.size() - 1);
		} else {
			++currentIndex;
		}
		playIndex(currentIndex);
	}

	private void seekForward() {
		if (youTubePlayer != null) {
			// The new position is passed to the player as computed, near either end of the video
			// as well.
			youTubePlayer.seekToMillis(youTubePlayer.getCurrentTimeMillis()+seekStepMs);
		}
	}

	private void seekBackward() {
		if (youTubePlayer != null) {
			youTubePlayer.seekToMillis(youTubePlayer.getCurrentTimeMillis()-seekStepMs);
		}
	}

	/** Plays the at the specified index in the playlist */
	private void playIndex(int index) {
		// Wraps an out-of-range index: size or more becomes 0, negative becomes the last; with 3
		// entries, 3 becomes 0 and -1 becomes 2.
		if (index >= playQueue.size()) {
			index = 0;
		} else if (index < 0) {
			index = playQueue.size() - 1;
		}
		currentIndex = index;
		// playing is set true only when a player exists to load the video; the network toast comes
		// after the load request.
		playing = false;
		currentVideo = playQueue.get(index);
		String videoId =playQueue.get(index).getVideoId() ;
		if(youTubePlayer!=null){
		youTubePlayer.loadVideo(videoId);
		playing = true;
		}
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(appContext,
					"No Network Available. Please check your internet",
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Starts a new thread to keep track of the player progress */
	private void startProgressUpdates() {
		 // Posts a runnable that reschedules itself every 1000 ms while the player exists and
		 // playing is true; once playing turns false, the next tick ends the chain without
		 // rescheduling.
		 try {
		        playerHandler.postDelayed(new Runnable() {
		            /** the runnable which gets responsible for
		             * tracking the video progress */

		            @Override
		            public void run() {
		                if (youTubePlayer != null && playing) {
		                	// The next tick is queued only while the first reading stays at or
		                	// below the second. Otherwise the chain removes itself and calls pause()
		                	// on the player.
		                	if (youTubePlayer.getCurrentTimeMillis() <= youTubePlayer.getDurationMillis()) {
		                       playerHandler.postDelayed(this, 1000);
		                		// Progress is in milliseconds, the scale onPlaying set as the
		                		// bar's maximum; the label shows the same reading formatted.
		                		progressSeekBar.setProgress(youTubePlayer
		                                .getCurrentTimeMillis());
		                        currentTimeView
		                                .setText(TimeUtils.formatDurationMillis(youTubePlayer.getCurrentTimeMillis()));
		                	 }
		                	else{
		                		playerHandler.removeCallbacks(this);
		                		youTubePlayer.pause();
		                	 
		                	}
		                
		                }
		            }
		        }, 1000);

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Uniform integer from min to max inclusive: n = max - min + 1 choices, so 0..4 gives n = 5
	 * and nextInt returns 0 to 4.
	 */
	private int randomIndex(int min, int max) {
		Random rand = new Random();
		int n = max - min + 1;
		int i = rand.nextInt(n);
		return min + i;
	}

	public VideoEntry getCurrentVideo() {
		// Returns the queue's own entry at currentIndex, or a new empty entry when the queue is
		// empty or the player is not yet initialized, so callers always get a non-null entry.
		VideoEntry videoEntry = new VideoEntry();
		if (playQueue.size() > 0 && youTubePlayer!=null) {
			videoEntry = playQueue
					.get(currentIndex);
		}
		return videoEntry;
	}

	/**
	 * Runs from onVideoStarted each time a video starts.
	 */
	public void toggleFavorite() {
		// Stamps the current entry with the running counter, then saves or updates it in
		// videoStore and advances the counter. For example, a counter of 7 gives the entry 7
		// and leaves 8.
		getCurrentVideo().setHistoryCount(settings.getCountH());
		// A video already stored under its id is updated rather than saved again.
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
		 
		 // Maximizes the mini player with the same steps as the clickplay broadcast, except that
		 // the title becomes the current video's and newItem is hidden.
		 case R.id.img_maximum: {
			 
			 playerMaximized = true;
				optionItem.setVisible(true);
				newItem.setVisible(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				lockDrawer();
				hideSearchView();
				 if (!videoInfoFromIntent && !getTitleText().equals("Video infomation")) {
					 lastTitle = getTitleText();
				}
			
				hideVideoInfo();
				applyPlayerLayout();
				setTitle(getCurrentVideo().getTitle());
			 break;
		 }
		 case R.id.img_closes:{
		 
			 // Hides and pauses the player but keeps the queue and index; the playing id is
			 // cleared and play.started is sent so its receivers pick up the empty id.
			 playerMaximized = false;
			 playerLayout.setVisibility(View.GONE);
				if (youTubePlayer!=null) {
					youTubePlayer.pause();
					settings.setPlayingId("");
						sendBroadcast(new Intent(
						"ase.intent.play.started"));
				}
			 break;
		 }
		case R.id.btRepeat: {
			toggleRepeat();
			break;
		}
		case R.id.btRandom: {
			toggleRandom();
			break;
		}
		case R.id.btShare: {
			PlaylistDialogs.shareVideo(appContext, getCurrentVideo());
			break;
		}
		case R.id.btFavorite: {
			PlaylistDialogs.toggleBookmark(appContext, getCurrentVideo());
			break;
		}
		case R.id.btRingTone: {
			// make ringtone
			PlaylistDialogs.openPromoSite(appContext);
			break;
		}
		case R.id.btAddPlaylist: {
			// Local playlists use videoStore as the target store.
			showAddDialog(getCurrentVideo(), videoStore);
			break;
		}
		case R.id.btListVideo: {
			showPlaylistDialog();
			// The drag hint toast is shown once per activity instance.
			if (!dragHintShown) {
				AppUtils.showToast(appContext,
						"Drag item to Change Order");
				dragHintShown = true;
			}
			break;
		}
		// main buttons
		case R.id.btBack15: {
			seekBackward();
			break;
		}
		case R.id.btBack: {
			playPrevious();
			break;
		}
		case R.id.btPlayPause: {
			togglePlayPause();
			break;
		}
		case R.id.btNext: {
			playNext();
			break;
		}
		case R.id.btNext15: {
			seekForward();
			break;
		}
		default:
			break;
		}
	}

	 
	/**
	 * Item 0 adds getCurrentVideo() to a local playlist; item 1 adds entry to an account playlist
	 * and, when disconnected, parks it as pendingVideo before asking for login.
	 */
	public void showAddDialog(final VideoEntry entry,	final VideoRepository videoRepo) {
		CharSequence[] items = { "Add to Playlists", "Add Account Playlists" };

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("Choose Playlist");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					PlaylistDialogs.chooseAddToPlaylistDialog(appContext,
							getCurrentVideo(), videoRepo);
					break;
				case 1:
					if (settings.isConnected()) {
						PlaylistDialogs.chooseVideoPlaylistDialog(
								appContext, entry, dbHelper,
								accountPlaylistEntries);
					} else {
						pendingAccountAdd = true;
						pendingVideo = entry;
						requireLogin();
					}
					break;
				default:
					break;
				}
			}
		});

		builder.setNegativeButton("Cancel", null);

		// create alert dialog
		builder.create().show();

	}

	/**
	 * Queue dialog with a drag-sort list: a long press starts a drag, dropListener reorders the
	 * queue and dragScrollProfile sets the edge-scroll speed. With an empty queue the list gets no
	 * adapter and the close icon no listener.
	 */
	private void showPlaylistDialog()
	{
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_listview_play, null);
		final Dialog alert = new Dialog(this, R.style.CustomDialog);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		alert.setContentView(layout);
		
		DragSortListView listViewPlay = (DragSortListView) alert
				.findViewById(R.id.lvVideos);
		DragSortController controller = new DragSortController(listViewPlay);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		
		listViewPlay.setDragEnabled(true);
		listViewPlay.setFloatViewManager(controller);
		listViewPlay.setOnTouchListener(controller);
		listViewPlay.setDropListener(dropListener);
		listViewPlay.setDragScrollProfile(dragScrollProfile);
		
		ImageView imgClose = (ImageView) alert.findViewById(R.id.img_close);
		queueDialogOpen = true;
		if (playQueue.size() > 0) {
			playlistAdapter = new PlaylistAdapter(appContext);
			listViewPlay.setAdapter(playlistAdapter);
			playlistAdapter.setVideos(playQueue);
			// The playing video's row is marked from the current id.
			playlistAdapter.setSelectedId(getCurrentVideo().getVideoId());
			listViewPlay.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tapped row goes through the play.this broadcast, the same path other
					// senders use, instead of calling playIndex directly.
					Intent intent = new Intent("ase.intent.play.this");
					intent.putExtra("this.Position", position);
					sendBroadcast(intent);
					alert.dismiss();
					queueDialogOpen = false;
				}
			});
			imgClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
					queueDialogOpen = false;
				}
			});
		}
		alert.show();
	}
	private void togglePlayPause() {
		// Decides from the player's own isPlaying rather than the playing field; onPlaying and
		// onPaused set the same icons when the player reports back.
		if (youTubePlayer!=null ) {
			if (youTubePlayer.isPlaying()) {
				youTubePlayer.pause();
				playPauseButton
						.setBackgroundResource(R.drawable.icon_selector_ic_play);
			} else {
				youTubePlayer.play();
				playPauseButton
						.setBackgroundResource(R.drawable.icon_selector_ic_pause);
			}
		}
	}

	private void resetPlayButton() {
		playPauseButton
				.setBackgroundResource(R.drawable.icon_selector_ic_play);
	}

	// playlist button logic
	private void toggleRepeat() {
		// Cycles the stored mode 0 to 1 to 2 and back to 0; onVideoEnded treats 1 as replay the
		// same video and 2 as go on with wrap-around.
		if (settings.getRepeat() == 2) {
			settings.setRepeat(0);
		} else if (settings.getRepeat() == 1) {
			settings.setRepeat(2);
		} else {
			settings.setRepeat(1);
		}
		updateRepeatRandomButtons();
	}

	private void toggleRandom() {
		if (settings.isRandom()) {
			settings.setRandom(false);
		} else {
			settings.setRandom(true);
		}
		updateRepeatRandomButtons();
	}

	/** Updates the state of the repeat and random buttons */
	private void updateRepeatRandomButtons() {
		// Random shows as the button's selected state.
		if (settings.isRandom()) {
			randomButton.setSelected(true);
		} else {
			randomButton.setSelected(false);
		}
		// Mode 2 shows the repeat icon, mode 1 the repeat-one icon, any other value the normal
		// icon.
		if (settings.getRepeat() == 2) {
			repeatButton
					.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (settings.getRepeat() == 1) {
			repeatButton
					.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	/** Updates the state of the favorite button */
	private void updateFavoriteButton() {
		// The selected state follows videoStore.isFavorite for the current id; with an empty queue
		// that is the id of a fresh empty entry.
		if (videoStore.isFavorite(getCurrentVideo()
				.getVideoId())) {
			favoriteButton.setSelected(true);
		} else {
			favoriteButton.setSelected(false);
		}
	}

	/**
	 * Keeps the playing field and the play/pause icon in step with the player's events; onPlaying
	 * also starts the progress loop.
	 */
	private final class PlaybackListener implements PlaybackEventListener {

		@Override
		public void onPlaying() {
			// The seek bar's maximum comes from the same getDurationMillis() value that the progress
			// loop compares against, so progress and max share one scale.
			progressSeekBar.setMax(youTubePlayer.getDurationMillis());
			playing = true;
			startProgressUpdates();
			playPauseButton
					.setBackgroundResource(R.drawable.icon_selector_ic_pause);
		}

		@Override
		public void onBuffering(boolean buffering) {
			// Buffering counts as playing whether it starts or ends, so the progress loop keeps
			// going through a stall.
			playing = true;
		}

		@Override
		public void onStopped() {
			// With playing false the progress loop stops at its next tick.
			playing = false;
		}

		@Override
		public void onPaused() {
			playing = false;
			resetPlayButton();
		}

		@Override
		public void onSeekTo(int newPositionMillis) {
		}
	}

	/**
	 * Reacts to each video load: titles the maximized player, refreshes buttons, stores the
	 * playing id and sends play.started; after a video ends it picks what plays next.
	 */
	private final class PlayerStateListener implements PlayerStateChangeListener {

		@Override
		public void onLoading() {
			// Only the maximized player takes the video's title; the mini player leaves the screen
			// title alone.
			if (playerMaximized) {
				if (!TextUtils.isEmpty(getCurrentVideo().getTitle())) {
					setTitle(getCurrentVideo().getTitle());
				 
				}
			}
			updateFavoriteButton();
			updateRepeatRandomButtons();
			// Moves the queue dialog's highlight to the video now loading.
			if (queueDialogOpen) {
				playlistAdapter.setSelectedId(getCurrentVideo().getVideoId());
			}
			// The playing id and the play.started broadcast are sent on both onLoading and
			// onLoaded.
			settings
					.setPlayingId(getCurrentVideo().getVideoId());
			sendBroadcast(new Intent("ase.intent.play.started"));
		}

		@Override
		public void onLoaded(String videoId) {
			// Resets the time labels and seek bar for the new video; the total comes from
			// getDurationMillis once loaded.
			currentTimeView.setText("00:00");
			totalTimeView.setText(TimeUtils.formatDurationMillis(youTubePlayer.getDurationMillis()));
			progressSeekBar.setProgress(0);
			if (playerMaximized){
				if (!TextUtils.isEmpty(getCurrentVideo().getTitle())) {
					setTitle(getCurrentVideo().getTitle());
				 
				}
			}
			settings
					.setPlayingId(getCurrentVideo().getVideoId());
			sendBroadcast(new Intent("ase.intent.play.started"));
			// Refreshes an open info overlay with the video just loaded.
			reloadVideoInfo();
		}

		@Override
		public void onAdStarted() {

		}

		@Override
		public void onVideoStarted() {
			// Stores the video in videoStore with the next count each time a video starts.
			toggleFavorite();
		}

		@Override
		public void onVideoEnded() {
			// Repeat mode 1 replays the same index. Repeat off ends with the last entry. Otherwise
			// playNext wraps at the end and picks randomly when random is on.
			if (settings.getRepeat() == 1) {
				playIndex(currentIndex);
			} else if (settings.getRepeat() == 2 || settings.isRandom()
					|| currentIndex < playQueue.size() - 1) {
				playNext();
			}
		}

		@Override
		public void onError(ErrorReason reason) {
			playing = false;
			resetPlayButton();
			AppUtils.showToast(getApplicationContext(), "Error : " + reason);
			// For these three reasons the error only stops playback and reports it; any other
			// reason moves on with playNext, which wraps or picks at random.
			if (reason.equals(ErrorReason.PLAYER_VIEW_TOO_SMALL)
					|| reason.equals(ErrorReason.NETWORK_ERROR)
					|| reason.equals(ErrorReason.UNAUTHORIZED_OVERLAY)) {

			} else {
				playNext();
			}

		}
	}

	// Media player controls
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	 

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks only when the user lets go of the thumb, so a drag does not seek at every step;
		// progress is in milliseconds, the same scale as the bar's maximum.
		switch (seekBar.getId()) {
		case R.id.sbPlayer:
			if (youTubePlayer != null) {
				youTubePlayer.seekToMillis(seekBar.getProgress());
			}
			break;
		}
	}

	// Override orientation change and bring video player to full screen
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// setFullscreen(true) is followed by applyPlayerLayout, which sets it back to false in
		// portrait, so only landscape keeps the maximized player fullscreen; the mini player is
		// repositioned at once.
		if (youTubePlayer != null) {
			if (playerMaximized) {
				youTubePlayer.setFullscreen(true);
				applyPlayerLayout();
			} else {
				youTubePlayer.setFullscreen(false);
				delayedRefresh(0);
			}
		}

	}

	public void confirmExit() {
		// Non-cancelable yes/no prompt; yes shows a ready ad when ads are on, then finishes the
		// activity.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Confirm exit");
		// set dialog message
		alertDialogBuilder
				.setMessage(
						getApplicationContext().getResources().getString(
								R.string.exit_app))
				.setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// startAppAd exists only when getAutoEnable() is 0, so this check
								// has to come before using it.
								if (settings.getAutoEnable() == 0) {
									if (startAppAd.isReady()) {
										startAppAd.showAd();
										startAppAd.loadAd();
									}
								}
								finish();

							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		// show it
		alertDialogBuilder.create().show();
	}

	
	
	// Drag the mini player around the screen
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Moves the mini player by changing its left and top margins; only while minimized, and
		// returning false when maximized lets the touch go on to other handlers.
		final int rawX = (int) event.getRawX();
		final int rawY = (int) event.getRawY();
		if (!playerMaximized) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LayoutParams lParams = (LayoutParams) v
						.getLayoutParams();
				// Offset from finger to view: a touch at (400, 900) with margins (300, 800) gives
				// (100, 100).
				touchOffsetX = rawX - lParams.leftMargin;
				touchOffsetY = rawY - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				LinearLayout.LayoutParams layoutParams = (LayoutParams) v
						.getLayoutParams();
				// The new margins keep that offset: moving the finger to (500, 1000) sets margins
				// (400, 900).
				layoutParams.leftMargin = rawX - touchOffsetX;
				layoutParams.topMargin = rawY - touchOffsetY;
				layoutParams.rightMargin = -250;
				layoutParams.bottomMargin = -250;

				// Clamps left to 0..width - dragWidth and top to 0..height minus the view, action
				// bar and status bar; with width 1080 and dragWidth 400, left is at most 680.
				if (layoutParams.leftMargin < 0) {
					layoutParams.leftMargin = 0;
				}
				if (layoutParams.leftMargin > displayMetrics.widthPixels
						- dragWidth) {
					layoutParams.leftMargin = displayMetrics.widthPixels
							- dragWidth;
				}
				if (layoutParams.topMargin < 0) {
					layoutParams.topMargin = 0;
				}
				if (layoutParams.topMargin > displayMetrics.heightPixels
						- v.getHeight()
						- AppUtils.getActionBarHeight(appContext)
						- AppUtils.getStatusBarHeight(appContext)) {
					layoutParams.topMargin = displayMetrics.heightPixels
							- v.getHeight()
							- AppUtils.getActionBarHeight(appContext)
							- AppUtils.getStatusBarHeight(appContext);
				}
				v.setLayoutParams(layoutParams);
				break;
			}
			// Redraws the parent after the margin change.
			rootLayout.invalidate();
			return true;
		} else {
			return false;
		}
	}

	public void initVolume() {
		 
		// Binds the bar to the music stream: range 0 to the stream's maximum, starting at the
		// current level, one step per key press.
		volumeSeekBar = (SeekBar) findViewById(R.id.sbVolume);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Sets hardware volume controls to music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Adjusting volume via seekbar
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Writes the level straight to the stream with no flags, so no system volume panel
				// is shown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys change the music stream by one step and then sync the bar; setProgress fires
		// the bar's listener, which writes the same level back.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			return true;
		// Menu is consumed; back goes through onBackPressed so it follows the same unwind order.
		case KeyEvent.KEYCODE_MENU:

			return true;
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		}
		return false;
	}
 

	/**
	 * Lays out the player by playerMaximized: maximized fills the width (the whole screen in
	 * landscape, with window fullscreen and toolbar hidden) and shows the controls; minimized uses
	 * the MINIMAL style at a default corner. It also refreshes the size fields onTouch reads.
	 */
	private void applyPlayerLayout() {
		LayoutParams layoutParams = (LayoutParams) rootPlayerLayout
				.getLayoutParams();
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
		screenHeight = AppUtils.getScreenHeight(this);
		screenWidth = AppUtils.getScreenWidth(this);
		if (playerMaximized) {
			try {
				// Each branch runs inside try; before onInitializationSuccess youTubePlayer is
				// null, so the first call throws and the rest of the branch is skipped.
				youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);
				dragLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.VISIBLE);
				// Landscape hides both control bars and the toolbar and switches the window flags
				// to fullscreen; portrait shows them and reverses the flags.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Display Full Screen Rotate
					layoutParams.width = LayoutParams.MATCH_PARENT;
					layoutParams.height = LayoutParams.MATCH_PARENT;
					layoutParams.setMargins(0, 0, 0, 0);
					bottomLayout.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
					if (youTubePlayer != null) {
						youTubePlayer.setFullscreen(true);
					}
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					setToolbarHidden(true);
				} else {

					layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					bottomLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					layoutParams.setMargins(0, 0, 0, 0);
					if (youTubePlayer != null) {
						youTubePlayer.setFullscreen(false);
					}
					getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					getWindow()
							.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					setToolbarHidden(false);
				}
				 
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				youTubePlayer.setPlayerStyle(PlayerStyle.MINIMAL);
				dragLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				if (youTubePlayer != null) {
					youTubePlayer.setFullscreen(false);
				}
				setToolbarHidden(false);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Default corner: y = screenHeight - dragHeight - action bar - status bar -
				// screenHeight/50 - 100; with 1920, 300, 168 and 72 that is 1920 - 300 - 168 - 72
				// - 38 - 100 = 1242.
				int defaultYc = screenHeight
						- dragHeight
						- AppUtils.getActionBarHeight(appContext)
						- AppUtils.getStatusBarHeight(appContext)-screenHeight/50-100;
				// x leaves 5 pixels at the right: width 1080 and dragWidth 400 give 675.
				int defaultXc = screenWidth - dragWidth- 5;
				LayoutParams params = new LayoutParams(
						dragWidth, RelativeLayout.
						LayoutParams.WRAP_CONTENT);
				params.setMargins(defaultXc, defaultYc, 0, 0);
				rootPlayerLayout.setLayoutParams(params);
			}

			catch (Exception e) {
			}
		}

	}

	public void delayedRefresh(int delay) {
		// A positive delay sleeps on a plain thread and then runs positionMiniPlayer on the UI
		// thread, giving the layout time to settle; zero or less runs it at once.
		if (delay > 0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							positionMiniPlayer();
						}
					});
				}
			}).start();
		} else {
			positionMiniPlayer();
		}
	}

	/**
	 * Places the minimized player at the bottom-right using its measured height; does nothing
	 * while maximized.
	 */
	private void positionMiniPlayer() {
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		if (!playerMaximized) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
			screenHeight = AppUtils.getScreenHeight(this);
			screenWidth = AppUtils.getScreenWidth(this);
			int currentHeight = rootPlayerLayout.getHeight();
			// A height below dragHeight, such as 0 before measuring, is replaced by dragHeight +
			// 20.
			if (currentHeight < dragHeight) {
				currentHeight = dragHeight + 20;
			}
			// With screen 1920, height 320, bars 168 and 72: y = 1920 - 320 - 168 - 72 - 5 = 1355.
			int defaultYc = screenHeight - currentHeight
							- AppUtils.getActionBarHeight(appContext)
								- AppUtils.getStatusBarHeight(appContext)-5;
			int defaultXc = screenWidth - dragWidth-5;
			LayoutParams params = new LayoutParams(
					dragWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(defaultXc, defaultYc, 0, 0);
			rootPlayerLayout.setLayoutParams(params);
			setToolbarHidden(false);
		}
	}

	
	// Lyrics app
	private void showLyricDialog() {
		// Builds a new dialog on each call and stores its views in fields, which the other lyric
		// methods use; it starts searching for the current video's title right away.
		View layout = getLayoutInflater().inflate(
				R.layout.layout_dialog_lyric, null);
		lyricDialog = new Dialog(this, R.style.CustomDialog);
		lyricDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lyricDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		lyricDialog.setContentView(layout);
		
		lyricSearchEdit = (EditText) lyricDialog
				.findViewById(R.id.edittext_search_lyric);
		lyricsTextView = (TextView) lyricDialog
				.findViewById(R.id.tv_lyrics);
		songNameView = (TextView) lyricDialog
				.findViewById(R.id.tv_songName);
		songLyricView = (TextView) lyricDialog
				.findViewById(R.id.tv_song_lyric);
		infoLyricsView = (TextView) lyricDialog
				.findViewById(R.id.tv_info_lyrics);
		textLyricLayout = (RelativeLayout) lyricDialog
				.findViewById(R.id.relay_textview_lyric);
		listLyricLayout = (RelativeLayout) lyricDialog
				.findViewById(R.id.relay_listview_lyric);
		
		searchLyricImage = (ImageView) lyricDialog
				.findViewById(R.id.img_search_lyric);
		backLyricImage = (ImageView) lyricDialog.findViewById(R.id.img_back_lyric);
		closeLyricImage = (ImageView) lyricDialog
				.findViewById(R.id.img_close_lyric);
		lyricProgressBar = (ProgressBar) lyricDialog
				.findViewById(R.id.progressBar);
		// Starts on the result list; the text area is for the detail view or the no-result
		// message.
		textLyricLayout.setVisibility(View.GONE);

		lyricListView = (ListView) lyricDialog
				.findViewById(R.id.listview_lyrics);
		lyricAdapter = new LyricsAdapter(appContext);
		lyricListView.setAdapter(lyricAdapter);
		
		searchLyric(getCurrentVideo().getTitle());
		
		lyricSearchEdit
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action, such as the keyboard's search or enter, submits the current
				// text.
				lyricQuery = lyricSearchEdit.getText()
						.toString();
				searchLyric(lyricQuery);
				lyricSearchEdit.setHint("Search lyrics here");
				inputManager.hideSoftInputFromWindow(lyricSearchEdit
						.getWindowToken(), 0);
				return true;
			}
		});

		backLyricImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the detail view the back icon returns to the list; from the list it closes
				// the dialog.
				if (!lyricDetailShown) {
					lyricDialog.dismiss();
					queueDialogOpen = false;
				} else {
					showLyricList();
				}

			}
		});

		closeLyricImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lyricDialog.dismiss();
				queueDialogOpen = false;
				hideLyricResults();
			}
		});

		searchLyricImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lyricQuery = lyricSearchEdit.getText().toString();
				searchLyric(lyricQuery);
				lyricSearchEdit.setHint("Search lyrics here");
				inputManager.hideSoftInputFromWindow(lyricSearchEdit
						.getWindowToken(), 0);
			}
		});
		
		lyricDialog.show();
	}

	public void searchLyric(final String query) {
		// Shows the query and spinner, returns from detail to the list, cancels any running task,
		// then runs searchLyrics in the task's doInBackground with showLyricResults in
		// onPostExecute.
		songNameView.setText("Lyric for '" + query + "'");
		
		lyricProgressBar.setVisibility(View.VISIBLE);
		if (lyricDetailShown) {
			hideLyricResults();
		}
		if (lyricTask != null) {
			lyricTask.cancel();
		}
		lyricTask = new BackgroundTask(this) {
			protected void doInBackground() {
				lyricResults = searchLyrics(query);

			}

			protected void onPostExecute() {
				super.onPostExecute();
				showLyricResults();
			}
		};
		lyricTask.start();

	}

	/**
	 * Spaces become dashes and the query is appended to the endpoint prefix that
	 * AppUtils.decodeBase64Marked returns. Each JSON array item maps song to id, artist to name,
	 * album to image, snippet to description, thumb to date and url to url.
	 */
	public ArrayList<TrackInfo> searchLyrics(String query) {
		ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
		String validQuery = AppUtils.spacesToDashes(query);
		try {
			String url = AppUtils
					.decodeBase64Marked("aHR0cDovL2RhdGFhcHBtb2JpLmNvWa8SbS9zOC9wcm94eS9nZXRMeXJpYy9MaXN0THlyaWM/dHJhY2s9")
					+ validQuery;
			String response = HttpHelper.httpGet(url, null);
			// An empty response returns an empty list; an exception returns the entries parsed
			// before it.
			if (!TextUtils.isEmpty(response)) {
				JSONArray results = new JSONArray(response);
				for (int i = 0; i < results.length(); i++) {
					JSONObject lyricEntry = results.getJSONObject(i);
					TrackInfo track = new TrackInfo();
					track.setId(lyricEntry.getString("song"));
					track.setName(lyricEntry.getString("artist"));
					track.setImage(lyricEntry.getString("album"));
					track.setDescription(lyricEntry.getString("snippet"));
					track.setDate(lyricEntry.getString("thumb"));
					track.setUrl(lyricEntry.getString("url"));
					list.add(track);

				}

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Fetches one song's lyric by appending the result's url to a second endpoint; lyricText stays
	 * "" on any failure, and showLyricDetail runs afterwards either way.
	 */
	private void loadLyricDetail(String url) {
		lyricText = "";
		lyricTask = new BackgroundTask(this) {
			protected void doInBackground() {
				try {
					String lyricUrl = AppUtils
							.decodeBase64Marked("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zWa8SOC9wcm94eS9nZXRMeXJpYy9EZXRhaWxzTHlyaWM/dXJsPQ==")
							+ url;
					String data = HttpHelper.httpGet(lyricUrl, null);
					if (!TextUtils.isEmpty(data)) {
						JSONObject lyricJson = new JSONObject(data);
						lyricText = lyricJson.getString("lyric");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			protected void onPostExecute() {
				super.onPostExecute();
				showLyricDetail();
			}
		};
		lyricTask.start();

	}

	/**
	 * No results shows a retry message in the text area; otherwise the list is filled, and a
	 * tapped row starts a detail load with that row's song name and artist/album line.
	 */
	public void showLyricResults() {
		lyricProgressBar.setVisibility(View.GONE);
		if (lyricResults.size() == 0) {
			textLyricLayout.setVisibility(View.VISIBLE);
			textLyricLayout.setVisibility(View.VISIBLE);
			Animation animation2 = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation2.setDuration(500);
			textLyricLayout.setAnimation(animation2);
			textLyricLayout.animate();
			animation2.start();
			songLyricView.setText("No result please try with other name");
			songLyricView.setGravity(Gravity.CENTER);
			infoLyricsView.setText("");
			lyricsTextView.setText("");
		}

		else {
			textLyricLayout.setVisibility(View.GONE);
			listLyricLayout.setVisibility(View.VISIBLE);
			Animation animation2 = AnimationUtils.loadAnimation(this,
					R.anim.animation_in_right_to_left);
			animation2.setDuration(500);
			listLyricLayout.setAnimation(animation2);
			listLyricLayout.animate();
			animation2.start();
			lyricAdapter.setLyrics(lyricResults);
			lyricListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					loadLyricDetail(lyricResults.get(position).getUrl());
					showLyricLoading();
					lyricSongName = lyricResults.get(position).getId()
					;
					// An artist X and album Y give "X on Album Y".
					artistAlbumText = lyricResults.get(position)
							.getName()
							+ " on Album "
							+ lyricResults.get(position)
									.getImage();
				}
			});
			lyricListView.setOnTouchListener(new View.OnTouchListener() {
				// Returns false so the list still handles its own touches and scrolls.
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	private void showLyricList() {
		// lyricTask is set here, since the detail view is only reached after loadLyricDetail;
		// cancelling it drops a detail load still running.
		lyricTask.cancel();
		lyricDetailShown = false;
		textLyricLayout.setVisibility(View.GONE);
		listLyricLayout.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_right_to_left);
		animation2.setDuration(500);
		textLyricLayout.setAnimation(animation2);
		textLyricLayout.animate();
		animation2.start();

		Animation animation1 = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_right_to_left);
		animation1.setDuration(500);
		listLyricLayout.setAnimation(animation1);
		listLyricLayout.animate();
		animation1.start();

	}

	private void hideLyricResults() {
		// Back to an empty list view, with the dialog cancelable again.
		lyricDetailShown = false;
		lyricDialog.setCancelable(true);
		textLyricLayout.setVisibility(View.GONE);
		listLyricLayout.setVisibility(View.VISIBLE);
		lyricAdapter.setLyrics(new ArrayList<TrackInfo>());
	}

	public void showLyricLoading() {
		// The dialog is not cancelable while a detail loads, so leaving goes through the dialog's
		// own icons.
		lyricDialog.setCancelable(false);
		lyricDetailShown = true;
		listLyricLayout.setVisibility(View.GONE);

		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.animation_out_right_to_left);
		animation2.setDuration(500);
		listLyricLayout.setAnimation(animation2);
		listLyricLayout.animate();
		animation2.start();
		lyricProgressBar.setVisibility(View.VISIBLE);

	}

	public void showLyricDetail() {
		// Fills the detail texts from the fields set at the row tap and the loaded lyric.
		textLyricLayout.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.animation_in_right_to_left);
		animation2.setDuration(500);
		textLyricLayout.setAnimation(animation2);
		textLyricLayout.animate();
		animation2.start();
		songLyricView.setText(lyricSongName);
		infoLyricsView.setText(artistAlbumText + "\n");
		lyricsTextView.setText("\n" + lyricText);
		lyricProgressBar.setVisibility(View.GONE);

	}

	// end lyrics app

	
	private void checkAppVersion() {
		// Reads the first ';' field as a version code; when non-zero and different from the stored
		// one, it is stored and the new-app dialog is shown, so "12;..." with 11 stored shows it
		// once. A non-numeric first field throws NumberFormatException.
		int currentAppVersionCode = 0;
		String[] strVersionApp = null;
		if (!TextUtils.isEmpty(appVersionInfo)) {
			strVersionApp = appVersionInfo.split(";");
			if (strVersionApp.length > 0) {
				currentAppVersionCode = Integer.parseInt(strVersionApp[0]);
				if (currentAppVersionCode != 0) {
					if (currentAppVersionCode != settings.getCurrentKey()) {
						settings.setCurrentKey(currentAppVersionCode);
						new NewAppDialogFragment(appVersionInfo).show(this.getSupportFragmentManager(),
								"Dialog New Application");
					}
				}
			}
		}
	}

	private void restoreSession() {
		// With a stored email and access token, the refresh runs in the background and its
		// broadcast rebuilds the drawer; otherwise the local login is cleared.
		accountEmail = settings.getEmail();
		if (!TextUtils.isEmpty(accountEmail)
				&& !TextUtils.isEmpty(settings.getAccessToken())) {
			// passive refresh in background for stored logins
			refreshTokenAsync();
		} else {
			logoutLocal();
		}
	}

	private void startLoginActivity() {
		// Opens IOAuthActivity with request code 123.
		Intent i = new Intent(IPMainActivity.this, IOAuthActivity.class);
		startActivityForResult(i, 123);
	}

	private void requireLogin() {
		// Clears the local login before opening the login screen, so the drawer shows the login
		// item meanwhile; offline it only shows a toast.
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			logoutLocal();
			try {
				startLoginActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(
					appContext,
					"You don't internet connection. Please try again!",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Exchanges the stored refresh token for a new access token on a worker thread; a non-null
	 * response stores it and marks connected. The login success broadcast is then sent from the UI
	 * thread whatever the result.
	 */
	private void refreshTokenAsync() {
		new Thread(new Runnable() {
			JSONObject jsonResponse = null;

			@Override
			public void run() {
				TokenClient tokenClient = new TokenClient();
				try {
					jsonResponse = tokenClient.refreshAccessToken(
							AuthConfig.at(appContext, AuthConfig.TOKEN_URL), AuthConfig.CLIENT_ID,
							AuthConfig.CLIENT_SECRET,
							settings.getRefreshAccessToken());
					if (jsonResponse != null) {
						settings
								.setAccessToken(jsonResponse
										.getString("access_token"));
						settings.setConnected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(
								AuthConfig.LOGIN_SUCCESS_ACTION);
						sendBroadcast(intent);
					}
				});
			}
		}).start();
	}

	/**
	 * The same refresh without the broadcast, used from onResume: token and connected flag change
	 * but the drawer is not rebuilt.
	 */
	private void refreshTokenSilently() {
		new Thread(new Runnable() {
			JSONObject jsonResponse = null;

			@Override
			public void run() {
				TokenClient tokenClient = new TokenClient();
				try {
					jsonResponse = tokenClient.refreshAccessToken(
							AuthConfig.at(appContext, AuthConfig.TOKEN_URL), AuthConfig.CLIENT_ID,
							AuthConfig.CLIENT_SECRET,
							settings.getRefreshAccessToken());
					if (jsonResponse != null) {
						settings
								.setAccessToken(jsonResponse
										.getString("access_token"));
						settings.setConnected(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void reloadAccountData() {
		// Drawer first, so the account group matches the new connected flag, then the account
		// playlists.
		refreshExpandList();
		loadAccountPlaylist(dbHelper);
	}

	private void logoutLocal() {
		// Marks the account disconnected, clears the stored user and rebuilds the drawer with the
		// login item.
		settings.setConnected(false);
		settings.clearUser();
		refreshExpandList();
		// accountScreenRequested is set by any click in the account group. The next logoutLocal then
		// moves the screen to the second Artists entry, when that group holds at least two items.
		if (accountScreenRequested && childrenMap.get(groupTitles.get(3)).size() > 1) {
			// groupTitles.get(3) is "Artists", so index 1 is the second artist, the same one
			// uiHandler titles the screen with.
			Genre artist = childrenMap.get(groupTitles.get(3)).get(
					1);
			fragmentHelper.replaceFragment(collectionFragment, false);
			collectionFragment.loadVideos(artist.getId(), 1);
			setTitle(artist.getName());
			optionItem.setVisible(false);
			newItem.setVisible(false);
			accountScreenRequested = false;
		}
	}

	/** Confirms logout of user */
	public void confirmLogout() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Confirm logout");
		// set dialog message
		alertDialogBuilder
				.setMessage(
						getApplicationContext().getResources().getString(
								R.string.log_out))
				.setCancelable(false)
				.setPositiveButton(
						getApplicationContext().getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Revocation starts on its own thread; logoutLocal clears local
								// state right away without waiting for it.
								revokeGoogleToken();
								logoutLocal();

							}
						})
				.setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialogBuilder.create().show();
	}

	public void revokeGoogleToken() {
		// createInstance is called before CookieManager is used, which older platform versions
		// need.
		CookieSyncManager.createInstance(this);
		final android.webkit.CookieManager cookieManager = android.webkit.CookieManager
				.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("deprecation")
					HttpClient httpclient = new DefaultHttpClient();
					// The access token goes as a query parameter to AuthConfig's revoke URL;
					// network errors are ignored and the cookies are cleared after the request
					// either way.
					HttpPost httppost = new HttpPost(
							AuthConfig.at(appContext, AuthConfig.REVOKE_URL) + "?token="
									+ settings.getAccessToken());
					httpclient.execute(httppost);
				} catch (IOException e) {
				}

				cookieManager.removeAllCookie();
			}
		}).start();
	}

	/**
	 * Loads account playlists on a worker thread through dbHelper.loadPlaylists, then opens the
	 * chooser on the UI thread if an add is pending.
	 */
	private void loadAccountPlaylist(final YouTubeDataHelper dbHelper) {
		accountPlaylistEntries = new ArrayList<MediaItem>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				accountPlaylistEntries = dbHelper.loadPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pending add is consumed once, for the video it was asked for.
						if (pendingAccountAdd) {
							pendingAccountAdd = false;
							PlaylistDialogs.chooseVideoPlaylistDialog(
									appContext, pendingVideo, dbHelper,
									accountPlaylistEntries);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Pushes a new info fragment, saves the title and minimizes a maximized player so the info can
	 * be seen; videoInfoShown then makes back return to the player.
	 */
	private void showVideoInfo(VideoEntry videoEntry) {
		previousTitle = getTitleText();
		videoInfoFragment = new VideoTabsFragment(
				videoEntry);
		fragmentHelper.addFragment(videoInfoFragment, true);
		videoInfoShown = true;
		 optionItem.setVisible(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		if (playerMaximized) {
			playerMaximized = false;
			applyPlayerLayout();
			delayedRefresh(50);
		}
		setTitle("Video infomation");
	}

	private void hideVideoInfo() {
		// Acts only while the info fragment is visible: pops it, clears both info flags, shows the
		// option item and restores previousTitle.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.popFragment();
			videoInfoShown = false;
			videoInfoFromIntent = false;
			optionItem.setVisible(true);
			setTitle(previousTitle);
		}
	}

	private void closeVideoInfo() {
		// For info opened from a list: pops it, restores the title unless the player is maximized,
		// and shows search again unless inVideoInfo is set; the drawer is unlocked only outside
		// search.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			fragmentHelper.popFragment();
			videoInfoFromIntent = false;
			if(!playerMaximized){
				setTitle(previousTitle);
			}
			if (!searchActive && !inVideoInfo) {
				unlockDrawer();
				showSearchView();
			}
			if(searchActive && !inVideoInfo){
				showSearchView();
			}
		}
	}
	/**
	 * Saves the title into both previousTitle and lastTitle, so closing info or minimizing the
	 * player later returns to the list screen.
	 */
	private void showVideoInfoFromIntent(VideoEntry videoEntry) {
		previousTitle = getTitleText();
		lastTitle = getTitleText();
		videoInfoFragment = new VideoTabsFragment(
				videoEntry);
		fragmentHelper.addFragment(videoInfoFragment, true);
		// The drawer is locked and search hidden outside search; inside search only the visible
		// search item is hidden.
		if (!searchActive && !inVideoInfo) {
			lockDrawer();
			hideSearchView();
		}
		if (searchActive && searchItem.isVisible()) {
			hideSearchView();
		}
		setTitle("Video infomation");
		videoInfoFromIntent =true;
	}

	private void reloadVideoInfo() {
		// Sends the new current video to the open info fragment; nothing is sent when none is
		// visible.
		if (videoInfoFragment != null && videoInfoFragment.isVisible()) {
			Intent intent = new Intent("ase.intent.reload.info.root");
			intent.putExtra("videoObject", getCurrentVideo());
			sendBroadcast(intent);
		}
	}
	// for startapp
	private StartAppAd startAppAd;

	public void loadAd() {
		// Shows an ad as soon as one arrives, or at once if one is ready, and each time asks for
		// the next one.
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
	@Override
	public void onFullscreen(boolean isFullscreen) {
		
	}
	
	@Override
	protected void onResume() {
		// With stored credentials, each resume refreshes the token without rebuilding the drawer.
		super.onResume();
		accountEmail = settings.getEmail();
		if (!TextUtils.isEmpty(accountEmail)
				&& !TextUtils.isEmpty(settings.getAccessToken())) {
			refreshTokenSilently();
		}
	}
}

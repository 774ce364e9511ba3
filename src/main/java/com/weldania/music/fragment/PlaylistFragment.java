/*
 * Shows the locally stored playlists in a drag-sortable list and opens a chosen one in a detail
 * screen. initViews builds the helpers, wires the list's drag controller, drop listener and scroll
 * profile, registers refreshReceiver and calls reloadPlaylists, which reads the repository on a
 * BackgroundTask and hands the result to the adapter. Taps and the load-details broadcast both go
 * through openPlaylist, which adds one of three detail fragments and changes the host activity's
 * drawer, search view, title and button. handleBackPress reverses those changes and pops the
 * fragment. modeChecker.getEnable() decides whether every host call casts to IPMainActivity (value
 * 0) or IOActivity (any other value), so the host activity must match that setting.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.adapters.PlaylistAdapter2;
import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.Playlist2;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private ProgressBar progressBar;
	private TextView emptyText;
	private DragSortListView listView;
	private PlaylistAdapter2 playlistAdapter;
	/**
	 * Replaced by an empty list as soon as reloadPlaylists runs, and by the repository result when
	 * the load finishes; the adapter keeps its own list in between.
	 */
	private ArrayList<Playlist2> playlists;
	private LocalPlaylistRepository playlistRepo;
	/**
	 * The newest load; reloadPlaylists cancels it before starting another.
	 */
	private BackgroundTask loadTask;
	private AppPreferences modeChecker;
	/**
	 * Created in initViews on the activity's R.id.root container; every detail screen is added to
	 * it and popped from it.
	 */
	private FragmentTransactionHelper navigator;
	/**
	 * The last opened detail screen of each kind, kept so handleBackPress can tell whether one of
	 * them is visible.
	 */
	private ChannelDetailsFragment channelFragment;
	private VideoListFragment3 subPlaylistFragment;
	private PlaylistFragment2 itemFragment;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		openPlaylist(pos);
	}

	/**
	 * Picks the screen from which ids the playlist has. With neither id it opens PlaylistFragment2
	 * over the playlist itself. A playlist id wins even when a channel id is also set and opens
	 * VideoListFragment3. Only a channel id with no playlist id opens ChannelDetailsFragment.
	 * TextUtils.isEmpty counts null and "" alike as no id.
	 */
	private void openPlaylist(int pos) {
		// The rows shown, which a reload replaces only when it ends.
		Playlist2 playlist = playlistAdapter.getPlaylists().get(pos);
		// set fragment
		if (TextUtils.isEmpty(playlist.getPlaylistId())
				&& TextUtils.isEmpty(playlist.getChannelId())) {
			itemFragment = new PlaylistFragment2(playlist);
			navigator.addFragment(itemFragment, true);
			// Both branches make the same host changes except the last call: setInVideoInfo(true)
			// on IPMainActivity and setSearchMode(true) on IOActivity; handleBackPress sets each
			// back to false.
			if (modeChecker.getEnable() == 0) {
				((IPMainActivity) activity).lockDrawer();
				((IPMainActivity) activity).hideSearchView();
				((IPMainActivity) activity).setTitle(playlist.getName());
				((IPMainActivity) activity).hideNewButton();
				((IPMainActivity) activity).setInVideoInfo(true);
			} else {
				((IOActivity) activity).lockDrawer();
				((IOActivity) activity).hideSearchView();
				((IOActivity) activity).setTitle(playlist.getName());
				((IOActivity) activity).hideNewButton();
				((IOActivity) activity).setSearchMode(true);
			}
		} else if (!TextUtils.isEmpty(playlist.getPlaylistId())) {
			// The MediaItem carries the playlist id in its image field and the playlist name in
			// its id field, and the title is read back from that id, so VideoListFragment3 has to
			// read them the same way.
			MediaItem mediaItem = new MediaItem();
			mediaItem.setImage(playlist.getPlaylistId());
			mediaItem.setId(playlist.getName());
			subPlaylistFragment = new VideoListFragment3(mediaItem);
			navigator.addFragment(subPlaylistFragment, true);
			if (modeChecker.getEnable() == 0) {
				((IPMainActivity) activity).lockDrawer();
				((IPMainActivity) activity).hideSearchView();
				((IPMainActivity) activity).setTitle(mediaItem.getId());
				((IPMainActivity) activity).hideNewButton();
				((IPMainActivity) activity).setInVideoInfo(true);
			} else {
				((IOActivity) activity).lockDrawer();
				((IOActivity) activity).hideSearchView();
				((IOActivity) activity).setTitle(mediaItem.getId());
				((IOActivity) activity).hideNewButton();
				((IOActivity) activity).setSearchMode(true);
			}
		} else if (!TextUtils.isEmpty(playlist.getChannelId())) {
			// Channels are packed the same way: the VideoInfo thumbnail holds the channel id and
			// its id holds the playlist name used as the title.
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setThumbnail(playlist.getChannelId());
			videoInfo.setId(playlist.getName());
			channelFragment = new ChannelDetailsFragment(videoInfo);
			navigator.addFragment(channelFragment, true);
			if (modeChecker.getEnable() == 0) {
				((IPMainActivity) activity).lockDrawer();
				((IPMainActivity) activity).hideSearchView();
				((IPMainActivity) activity).setTitle(videoInfo.getId());
				((IPMainActivity) activity).hideNewButton();
				((IPMainActivity) activity).setInVideoInfo(true);
			} else {
				((IOActivity) activity).lockDrawer();
				((IOActivity) activity).hideSearchView();
				((IOActivity) activity).setTitle(videoInfo.getId());
				((IOActivity) activity).hideNewButton();
				((IOActivity) activity).setSearchMode(true);
			}

		}
	}

	@Override
	protected void initViews(View v) {
		// Registered before the views exist, so a refresh broadcast can call reloadPlaylists once
		// initViews has finished building the adapter; onDestroy unregisters it.
		registerReceiver();
		navigator = new FragmentTransactionHelper(
				
				getActivity(), R.id.root);
		modeChecker = new AppPreferences(getActivity());
		playlistAdapter = new PlaylistAdapter2(activity);
		playlistRepo = new LocalPlaylistRepository(activity);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		emptyText = (TextView) v.findViewById(R.id.tvNodata);
		emptyText.setText("");
		listView = (DragSortListView) v.findViewById(R.id.lvVideo);
		// Dragging starts only on a long press, so a short tap still reaches onItemClick and opens
		// the playlist.
		DragSortController floatManager = new DragSortController(
				listView);
		floatManager.setSortEnabled(true);
		floatManager.setDragInitMode(DragSortController.ON_LONG_PRESS);

		listView.setDragEnabled(true);
		listView.setFloatViewManager(floatManager);
		listView.setOnTouchListener(floatManager);
		listView.setDropListener(dropListener);
		listView.setDragScrollProfile(dragScrollProfile);
		listView.setOnItemClickListener(this);
		listView.setAdapter(playlistAdapter);
		// First load; later loads come from the refresh broadcast or outside callers of this
		// public method.
		reloadPlaylists();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.local_playlist_fragment;
	}

	/**
	 * Starts a fresh load, cancelling any load still running, and fills the list only when the new
	 * load reaches onMainThread.
	 */
	public void reloadPlaylists() {
		playlists = new ArrayList<>();
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundTask(activity) {
			// Kept here until onMainThread: a cancelled older load that ends later replaces nothing.
			private ArrayList<Playlist2> found = playlists;

			@Override
			protected void doInBackground() {
				// Runs on the worker thread; the repository result is kept in the task's own field
				// until the main-thread step publishes it.
				found = playlistRepo.getAllPlaylists();
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				playlists = found;
				// An empty result shows "No data", any other clears the text; the adapter gets the
				// list in both cases, so it can become empty.
				if (playlists.size() > 0) {
					emptyText.setText("");
				} else {
					emptyText.setText("No data");
				}
				playlistAdapter.setPlaylists(playlists);
			}
		};
		loadTask.start();
	}

	private void registerReceiver() {
		// ACTION_TIME_TICK matches neither branch in onReceive, so those broadcasts do nothing
		// here.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("ase.intent.refresh.playlist");
		filter.addAction("ase.intent.load.details");
		getActivity().registerReceiver(refreshReceiver, filter);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ase.intent.refresh.playlist")) {
				reloadPlaylists();
			} else if (action.equals("ase.intent.load.details")) {
				// A missing extra gives 0, which opens the first row when there is one; any
				// position outside the adapter's count is ignored, so openPlaylist's get() stays
				// in range.
				int position = intent.getIntExtra("this.Position", 0);
				if (position >= 0 && position < playlistAdapter.getCount()) {
					openPlaylist(position);
				}
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception is printed and ignored, for example the IllegalArgumentException
		// unregisterReceiver throws when the receiver is not registered.
		try {
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false when it used the back press and true when none of its detail screens is
	 * visible, leaving the press to the caller. When the channel screen handles back itself, the
	 * host state and the fragment stack are left unchanged.
	 */
	public boolean handleBackPress() {
		if ((subPlaylistFragment != null && subPlaylistFragment.isVisible())
				|| (channelFragment != null && channelFragment.isVisible())
				|| (itemFragment != null && itemFragment.isVisible())) {
			// if channel video popped, show search button & unlock drawer
			if (channelFragment != null && channelFragment.isVisible()
					&& channelFragment.handleBackPress()) {
				return false;
			}
			if (modeChecker.getEnable() == 0) {
				((IPMainActivity) activity).showNewButton();
				((IPMainActivity) activity).showSearchView();
				((IPMainActivity) activity).unlockDrawer();
				((IPMainActivity) activity).setTitle("Playlists");
				((IPMainActivity) activity).setInVideoInfo(false);

			} else {
				((IOActivity) activity).showSearchView();
				((IOActivity) activity).showNewButton();
				((IOActivity) activity).setTitle("Playlists");
				((IOActivity) activity).unlockDrawer();
				((IOActivity) activity).setSearchMode(false);
			}
			// Pops only after restoring the host, so the title is already "Playlists" when the
			// list comes back.
			navigator.popFragment();
			return false;
		}
		return true;

	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop at its start position changes nothing, so the adapter is not asked to move.
			if (from != to) {
				playlistAdapter.movePlaylist(from, to);
			}
		}
	};

	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// With 20 playlists and w = 0.9 the speed is 20 / 0.001 = 20000; with w = 0.5 it is
			// 10.0 × 0.5 = 5.0, so scrolling grows slowly up to 0.8 and jumps above it.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return playlistAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};
}

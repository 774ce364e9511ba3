/*
 * Shows the user's playlists in a paged list: loadPlaylists fetches a first page from
 * YouTubeDataHelper on a BackgroundTask and gives it to PlaylistAdapter4, and an idle scroll at
 * the bottom calls loadMorePlaylists to append the next page. Both loads, the click handler and a
 * broadcast receiver share the playlists field, the adapter and the footer flags. Tapping a row,
 * or a load-details broadcast, pushes a PlaylistVideoFragment through FragmentTransactionHelper
 * and adjusts the host activity's toolbar, and onBackPressed reverses both steps. initViews must
 * run first, since neither load fetches anything until it sets viewReady.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.adapters.PlaylistAdapter4;
import com.weldania.music.database.MediaItem;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.PlaylistDialogs;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistFragment3 extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private TextView noDataText;

	private PlaylistAdapter4 playlistAdapter;
	private YouTubeDataHelper playlistDao;
	/**
	 * Set true at the end of initViews; both loads check it because they touch views that exist
	 * only after that.
	 */
	private boolean viewReady = false;
	/**
	 * The latest fetch; each new load calls cancel() on the previous task before replacing it.
	 */
	private BackgroundTask loadTask;
	/**
	 * Tracks whether loadMoreView is attached as a list footer, so it is added and removed at most
	 * once each.
	 */
	private boolean loadMoreShown = false;
	private View loadMoreView;
	/**
	 * Rewritten on every onScroll callback and read once scrolling stops.
	 */
	private boolean atBottom = false;
	/**
	 * Keeps page fetches from overlapping: cleared when loadMorePlaylists starts and set again
	 * only when a fetch finishes.
	 */
	private boolean canLoadMore = false;
	private ProgressBar progressBar;
	private PlaylistVideoFragment detailFragment;
	private FragmentTransactionHelper navigator;
	private AppPreferences settings;
	private ArrayList<MediaItem> playlists;
	/**
	 * Public; set both by a row tap and by the load-details broadcast, and its getId() becomes the
	 * toolbar title.
	 */
	public MediaItem selectedPlaylist;

	@Override
	protected void initViews(View rootView) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.root);
		settings = new AppPreferences(activity);
		playlistAdapter = new PlaylistAdapter4(activity);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		listView = (ListView) rootView.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(playlistAdapter);
		noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
		noDataText.setText("");
		// The helper is created once and reused if initViews runs again for a rebuilt view.
		if (playlistDao == null) {
			playlistDao = new YouTubeDataHelper(activity);
		}
		// Unregistered in onDestroy.
		registerRefreshReceiver();
		viewReady = true;

	}

	/**
	 * Replaces the list with a fresh first page. Called before initViews, it only resets the field
	 * and fetches nothing.
	 */
	public void loadPlaylists() {
		playlists = new ArrayList<MediaItem>();
		if (viewReady) {
			// Empties the adapter and shows the progress bar, so old rows are gone while the fetch
			// runs.
			resetList();
			if (loadTask != null)
				loadTask.cancel();
			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// Runs off the main thread, so no views are touched here; the result lands in
					// the shared field that onItemClick and the receiver index into.
					playlists = playlistDao.loadPlaylists();

				}

				@Override
				protected void onMainThread() {
					super.onMainThread();
					progressBar.setVisibility(View.GONE);
					playlistAdapter.setPlaylists(playlists);
					// Paging is enabled only once the first page has arrived.
					canLoadMore = true;
					if (playlists.size() > 0) {
						noDataText.setText("");
					} else {
						noDataText.setText("No data");
					}
					// Example: 25 playlists adds the footer, 24 leaves none; a bottom scroll can
					// still call loadMorePlaylists, which compares against the total itself.
					if (playlists.size() >= 25) {
						showLoadMore();
					}

				}

			};
			loadTask.start();
		}
	}

	/**
	 * canLoadMore is cleared first, so when the total is already reached it stays false and no
	 * further page is requested until loadPlaylists runs again.
	 */
	public void loadMorePlaylists() {

		canLoadMore = false;

		if (viewReady) {
			if (playlistDao != null) {
				// Load only while the total is greater than the current item count
				if (playlistDao.getTotalResults() > playlistAdapter
						.getCount()) {

					if (loadTask != null)
						loadTask.cancel();
					loadTask = new BackgroundTask(activity) {
						private ArrayList<MediaItem> morePlaylists = new ArrayList<MediaItem>();

						@Override
						protected void doInBackground() {
							// Kept in the task's own field and handed to the adapter only on the
							// main thread.
							morePlaylists = playlistDao.loadNextPlaylists();
						}

						@Override
						protected void onMainThread() {
							super.onMainThread();
							playlistAdapter.addPlaylists(morePlaylists);				
							canLoadMore = true;
							// Example: total 60 with 50 rows shown keeps the footer; after 10 more
							// arrive, 60 <= 60 removes it.
							if (playlistDao.getTotalResults() <= playlistAdapter
									.getCount()) {
								hideLoadMore();
							}

						}

					};
					loadTask.start();
				}

			}
		}
	}

	/**
	 * Always ends with no footer attached: showLoadMore leaves loadMoreShown true, so the closing
	 * hideLoadMore removes it. The progress bar stays visible until a first page arrives.
	 */
	private void resetList() {
		progressBar.setVisibility(View.VISIBLE);
		noDataText.setText("");
		showLoadMore();
		playlists = new ArrayList<MediaItem>();
		if (playlistAdapter != null) {
			listView.setAdapter(playlistAdapter);
			playlistAdapter.setPlaylists(playlists);
		}
		hideLoadMore();
	}

	/**
	 * The inflated view is kept in loadMoreView so hideLoadMore removes the same instance.
	 */
	public void showLoadMore() {
		if (loadMoreShown) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = inflater.inflate(R.layout.layout_load_more, null, false);
		listView.addFooterView(loadMoreView);

		loadMoreShown = true;
	}

	public void hideLoadMore() {
		if (loadMoreShown) {
			listView.removeFooterView(loadMoreView);
			loadMoreShown = false;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.root_main_fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes the playlists field that loadPlaylists filled. The load-more footer
		// row, past it, opens nothing.
		if (!isPlaylistPosition(position)) {
			return;
		}
		selectedPlaylist = playlists.get(position);

		// The same push and toolbar steps also run for the load-details broadcast in
		// refreshReceiver.
		detailFragment = new PlaylistVideoFragment(selectedPlaylist);
		navigator.addFragment(detailFragment, true);

		// mode 0 runs inside IPMainActivity, any other mode inside IOActivity
		if (settings.getEnable() == 0) {
			((IPMainActivity) activity).lockDrawer();
			((IPMainActivity) activity).hideSearchView();
			((IPMainActivity) activity).setTitle(selectedPlaylist.getId());
			((IPMainActivity) activity).hideNewButton();
			((IPMainActivity) activity).setInVideoInfo(true);
		} else {
			((IOActivity) activity).lockDrawer();
			((IOActivity) activity).hideVideoList();
			((IOActivity) activity).setTitle(selectedPlaylist.getId());
			((IOActivity) activity).hideNewButton();
			((IOActivity) activity).setSearchMode(true);
		}

	}

	/**
	 * Example: first visible 20, 5 visible and 25 in total gives 25 == 25, so atBottom is true; an
	 * attached footer counts in totalItemCount.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// check if at bottom of the listview
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Waits for the list to come to rest at the bottom, so a fling past the end asks for one
		// page, not one per scroll callback.
		if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (canLoadMore)
				loadMorePlaylists();
		}
	}

	private void registerRefreshReceiver() {
		// ACTION_TIME_TICK matches no branch in refreshReceiver, so those broadcasts arrive and
		// are ignored.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		intentFilter
				.addAction("ase.intent.delete.youtube.playlist");
		intentFilter.addAction("ase.intent.edit.youtube.playlist");
		intentFilter
				.addAction("ase.intent.reload.youtube.playlist");
		intentFilter
				.addAction("ase.intent.enable.youtube.progress");
		intentFilter.addAction("ase.intent.load.details");
		intentFilter.addAction("ase.intent.reload.video.account");

		// Registered on the activity, so it keeps receiving until onDestroy unregisters it.
		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Caught because unregisterReceiver throws when the receiver is not registered, for
			// instance if initViews never ran.
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Refresh Fragment Receiver
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		// The position-based actions read "this.Position", which defaults to 0 when missing, and
		// return early when isPlaylistPosition rejects it.
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("ase.intent.reload.youtube.playlist")) {

				loadPlaylists();

			} else if (action
					.equals("ase.intent.edit.youtube.playlist")) {

				int pos = intent.getIntExtra("this.Position", 0);
				if (!isPlaylistPosition(pos)) {
					return;
				}
				PlaylistDialogs.showEditPlaylistDialog(context, playlistDao,
						playlists.get(pos));

			} else if (action
					.equals("ase.intent.delete.youtube.playlist")) {

				int pos = intent.getIntExtra("this.Position", 0);
				if (!isPlaylistPosition(pos)) {
					return;
				}
				PlaylistDialogs.confirmDeletePlaylistInfo(context, playlistDao,
						playlists.get(pos));

			} else if (action.equals("ase.intent.reload.video.account")) {

				loadPlaylists();

			} else if (action
					.equals("ase.intent.enable.youtube.progress")) {

				// Only clears the list and shows the progress bar; no fetch is started for this
				// action.
				resetList();

			} else if (action.equals("ase.intent.load.details")) {

				int pos = intent.getIntExtra("this.Position", 0);
				if (!isPlaylistPosition(pos)) {
					return;
				}
				selectedPlaylist = playlists.get(pos);

				detailFragment = new PlaylistVideoFragment(selectedPlaylist);
				navigator.addFragment(detailFragment, true);

				// Casts the receiver's context rather than the activity field to reach the host
				// activity.
				if (settings.getEnable() == 0) {
					((IPMainActivity) context).lockDrawer();
					((IPMainActivity) context).hideSearchView();
					((IPMainActivity) context).setTitle(selectedPlaylist
							.getId());
					((IPMainActivity) context).hideNewButton();
					((IPMainActivity) context).setInVideoInfo(true);
				} else {
					((IOActivity) context).lockDrawer();
					((IOActivity) context).hideVideoList();
					((IOActivity) context).setTitle(selectedPlaylist.getId());
					((IOActivity) context).hideNewButton();
					((IOActivity) context).setSearchMode(true);
				}
			}
		}
	};

	/**
	 * Shared bounds check: a null list, a negative index or one past the end gives false. Example:
	 * with 3 playlists, 0 to 2 pass and the footer row at 3 is rejected.
	 */
	private boolean isPlaylistPosition(int pos) {
		return playlists != null && pos >= 0 && pos < playlists.size();
	}

	public boolean onBackPressed() {

		// Only a detail fragment that is currently visible is closed here.
		if (detailFragment != null && detailFragment.isVisible()) {

			if (settings.getEnable() == 0) {
				((IPMainActivity) activity).showNewButton();
				((IPMainActivity) activity).showSearchView();
				((IPMainActivity) activity).unlockDrawer();
				((IPMainActivity) activity).setInVideoInfo(false);
				((IPMainActivity) activity).setTitle("My Playlists");
			} else {
				((IOActivity) activity).showNewButton();
				((IOActivity) activity).showSearchView();
				((IOActivity) activity).unlockDrawer();
				((IOActivity) activity).setSearchMode(false);
				((IOActivity) activity).setTitle("My Playlists");
			}
			// Returns false after the detail page is popped and the toolbar restored; true means
			// there was no visible detail page to close.
			navigator.popFragment();
			return false;

		} else {
			return true;
		}
	}

}

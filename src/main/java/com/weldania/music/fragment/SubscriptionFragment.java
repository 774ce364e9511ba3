/*
 * Lists the user's subscribed channels with the same paging scheme as the playlist screen:
 * loadSubscriptions fetches a first page from YouTubeDataHelper on a BackgroundTask, and an idle
 * scroll at the bottom calls loadMoreSubscriptions to append more rows to ChannelAdapter2. A row
 * tap or a load-details broadcast opens a ChannelDetailsFragment and adjusts the host activity's
 * toolbar. onBackPressed first offers the press to that fragment and only then restores the
 * toolbar and pops it. Nothing is fetched until initViews has set viewReady.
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
import com.weldania.music.adapters.ChannelAdapter2;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class SubscriptionFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private TextView noDataText;

	private ChannelAdapter2 subscriptionAdapter;
	/**
	 * Created once and reused if initViews runs again for a rebuilt view.
	 */
	private YouTubeDataHelper subscriptionDao;
	private boolean viewReady = false;
	/**
	 * The latest fetch; each new load calls cancel() on the previous task before replacing it.
	 */
	private BackgroundTask loadTask;
	private boolean loadMoreShown = false;
	private View loadMoreView;
	private boolean atBottom = false;
	/**
	 * Cleared at the start of each loadMoreSubscriptions call and set again only when a fetch
	 * completes, so at most one page is requested at a time.
	 */
	private boolean canLoadMore = false;
	private ProgressBar progressBar;
	private ArrayList<VideoInfo> subscriptions;
	private FragmentTransactionHelper navigator;
	private ChannelDetailsFragment detailFragment;
	private AppPreferences settings;

	@Override
	protected void initViews(View rootView) {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.root);
		settings = new AppPreferences(activity);
		subscriptionAdapter = new ChannelAdapter2(activity);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		listView = (ListView) rootView.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(subscriptionAdapter);
		noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
		noDataText.setText("");
		if (subscriptionDao == null) {
			subscriptionDao = new YouTubeDataHelper(activity);
		}

		viewReady = true;
		// Unregistered in onDestroy through the activity field.
		registerRefreshReceiver();
	}

	/**
	 * Called before initViews, this only replaces the field and fetches nothing.
	 */
	public void loadSubscriptions() {
		subscriptions = new ArrayList<VideoInfo>();
		if (viewReady) {
			resetList();
			if (loadTask != null)
				loadTask.cancel();
			loadTask = new BackgroundTask(activity) {
				private ArrayList<VideoInfo> firstPage = new ArrayList<VideoInfo>();

				@Override
				protected void doInBackground() {
					// Runs off the main thread, so the result goes to the task's own field and not
					// to subscriptions.
					firstPage = subscriptionDao.loadSubscriptions();
				}

				@Override
				protected void onMainThread() {
					super.onMainThread();
					// Taken over only here: a cancelled older fetch never replaces the list that
					// onItemClick reads.
					subscriptions = firstPage;
					progressBar.setVisibility(View.GONE);
					subscriptionAdapter.setChannels(subscriptions);
					// Paging is enabled only once the first page has arrived.
					canLoadMore = true;
					if (subscriptions.size() > 0) {
						noDataText.setText("");
					} else {
						noDataText.setText("No data");
					}
					// Example: 25 channels adds the footer, 24 leaves none.
					if (subscriptions.size() >= 25) {
						showLoadMore();
					}
				}

			};
			loadTask.start();
		}
	}

	/**
	 * When a condition below fails, canLoadMore stays false, so further scrolling requests nothing
	 * until loadSubscriptions runs again.
	 */
	public void loadMoreSubscriptions() {

		canLoadMore = false;

		if (viewReady) {
			// Example: helper count 25, total 40 and 25 rows shown gives 40 > 25, so the next page
			// is fetched.
			if (subscriptionDao != null) {
				// Load only after a full page and while the total is greater
				// than the current item count
				if (25 <= subscriptionDao.getCount()
						&& subscriptionDao.getTotalResults() > subscriptionAdapter
						.getCount()) {
					if (loadTask != null)
						loadTask.cancel();
					loadTask = new BackgroundTask(activity) {
						private ArrayList<VideoInfo> moreSubscriptions = new ArrayList<VideoInfo>();

						@Override
						protected void doInBackground() {
							moreSubscriptions = subscriptionDao
									.loadNextSubscriptions();
						}

						@Override
						protected void onMainThread() {
							super.onMainThread();
							subscriptionAdapter.addChannels(moreSubscriptions);
							canLoadMore = true;
							// Example: total 40 with 40 rows shown removes the footer; 39 rows
							// keep it.
							if (subscriptionDao.getTotalResults() <= subscriptionAdapter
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
	 * Always ends with no footer attached and the adapter emptied and re-set on the list; the
	 * progress bar stays visible until a first page arrives.
	 */
	private void resetList() {
		progressBar.setVisibility(View.VISIBLE);
		noDataText.setText("");
		showLoadMore();
		subscriptions = new ArrayList<VideoInfo>();
		if (subscriptionAdapter != null) {
			listView.setAdapter(subscriptionAdapter);
			subscriptionAdapter.setChannels(subscriptions);
		}
		hideLoadMore();
	}

	public void showLoadMore() {
		// One footer at a time: a second would replace the reference hideLoadMore removes.
		if (loadMoreShown)
			return;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = inflater.inflate(R.layout.layout_load_more, null, false);
		listView.addFooterView(loadMoreView);

		loadMoreShown = true;
	}

	/**
	 * Does nothing when no footer is attached.
	 */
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
		// The load-more footer row is no channel: it opens nothing.
		if (view == loadMoreView)
			return;
		// position is used directly as an index into subscriptions.
		VideoInfo selectedChannel = subscriptions.get(position);

		detailFragment = new ChannelDetailsFragment(selectedChannel);
		navigator.addFragment(detailFragment, true);

		// mode 0 runs inside IPMainActivity, any other mode inside IOActivity
		if (settings.getEnable() == 0) {
			((IPMainActivity) activity).lockDrawer();
			((IPMainActivity) activity).hideSearchView();
			((IPMainActivity) activity).setTitle(selectedChannel.getId());
			((IPMainActivity) activity).setInVideoInfo(true);
		} else {
			((IOActivity) activity).lockDrawer();
			((IOActivity) activity).hideVideoList();
			((IOActivity) activity).setTitle(selectedChannel.getId());
			((IOActivity) activity).setSearchMode(true);
		}
	}

	/**
	 * Example: first visible 20, 5 visible and 25 in total gives 25 == 25, so atBottom is true.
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
		// Waits for the scroll to come to rest at the bottom, so one gesture asks for at most one
		// page.
		if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (canLoadMore)
				loadMoreSubscriptions();
		}
	}

	private void registerRefreshReceiver() {
		// Only load-details is handled; ACTION_TIME_TICK matches no branch and is ignored.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_TIME_TICK);
		intentFilter
				.addAction("ase.intent.load.details");

		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	// Refresh Fragment Receiver
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action
					.equals("ase.intent.load.details")) {

				int pos = intent.getIntExtra("this.Position", 0);
				// A missing extra reads as 0, so with an empty or null list the broadcast is
				// dropped here.
				if (subscriptions == null || pos < 0 || pos >= subscriptions.size()) {
					return;
				}
				VideoInfo selectedChannel = subscriptions.get(pos);		

				detailFragment = new ChannelDetailsFragment(selectedChannel);
				navigator.addFragment(detailFragment, true);
				
				
				// Casts the receiver's context to the host activity type the setting selects,
				// whereas onItemClick casts the activity field.
				if (settings.getEnable() == 0) {
					((IPMainActivity) context).lockDrawer();
					((IPMainActivity) context).hideSearchView();
					((IPMainActivity) context).setTitle(selectedChannel.getId());
					((IPMainActivity) context).setInVideoInfo(true);
				} else {
					((IOActivity) context).lockDrawer();
					((IOActivity) context).hideVideoList();
					((IOActivity) context).setTitle(selectedChannel.getId());
					((IOActivity) context).setSearchMode(true);
				}

			}

		}

	};

	public boolean onBackPressed() {

		if(detailFragment != null && detailFragment.isVisible()) {

			// The detail fragment gets the press first; when it reports the press handled, nothing
			// is popped and the method still returns false below.
			if(!detailFragment.handleBackPress()) {
			if (settings.getEnable() == 0) {
				((IPMainActivity) activity).showSearchView();
				((IPMainActivity) activity).unlockDrawer();
				((IPMainActivity) activity).setInVideoInfo(false);
				((IPMainActivity) activity).setTitle("Subscriptions");
			} else {
				((IOActivity) activity).showSearchView();
				((IOActivity) activity).unlockDrawer();
				((IOActivity) activity).setTitle("Subscriptions");
				((IOActivity) activity).setSearchMode(false);
			}
			navigator.popFragment();
			return false;
			}

		} else {
			// No visible detail page, so nothing here is closed.
			return true;
		}

		// Reached only when the detail fragment handled the press itself.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Caught because unregisterReceiver throws when the receiver is not registered, for
			// instance if initViews never ran.
			activity.unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

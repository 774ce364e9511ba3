/*
 * Lists bookmarked videos from VideoRepository.getFavorites in a drag-to-reorder list and keeps
 * the list current through broadcasts. initViews registers the receiver, wires up the
 * DragSortListView and sets initialized, and loadVideos does nothing until that flag is set.
 * Broadcasts for adding, removing or refreshing bookmarks reload the list, while removal-success,
 * video-success and play-started broadcasts only redraw the rows. Tapping a row broadcasts the
 * adapter's list and the tapped position for playback.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.VideoAdapter;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment implements OnItemClickListener {

	private DragSortListView videoList;
	private TextView emptyText;
	private VideoAdapter adapter;
	private VideoRepository videoStore;
	private BackgroundTask loadTask;
	private ProgressBar progressBar;
	private ArrayList<VideoEntry> videos;
	private boolean initialized = false;

	@Override
	protected int getLayoutId() {
		return R.layout.layout_history_fragment;
	}

	@Override
	protected void initViews(View rootView) {
		registerReceiver();
		adapter = new VideoAdapter(activity);
		videoStore = new VideoRepository(activity);
		videoList = (DragSortListView) rootView.findViewById(R.id.lvVideo);
		// A drag starts on a long press. The controller is also set as the list's touch listener,
		// so it receives the gestures it needs to start and track a drag.
		DragSortController floatViewManager = new DragSortController(videoList);
		floatViewManager.setSortEnabled(true);
		floatViewManager.setDragInitMode(DragSortController.ON_LONG_PRESS);
		videoList.setDragEnabled(true);
		videoList.setFloatViewManager(floatViewManager);
		videoList.setOnTouchListener(floatViewManager);
		videoList.setDropListener(dragListener);
		videoList.setDragScrollProfile(dragScrollProfile);
		videoList.setOnItemClickListener(this);
		videoList.setAdapter(adapter);

		emptyText = (TextView) rootView.findViewById(R.id.tvNodata);
		emptyText.setText("");
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		initialized = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		// Sends the adapter's current list, which is the same list the list view indexes, so
		// position picks out the tapped row.
		Intent playIntent = new Intent("ase.intent.item.clickplay");
		playIntent.putParcelableArrayListExtra("listPlayss", adapter.getVideos());
		playIntent.putExtra("this.Position", position );
		getActivity().sendBroadcast(playIntent);
	}

	/**
	 * mode 0 shows the progress bar while loading, and any other value, such as the 1 used by the
	 * receiver, reloads without it. Before initViews has run, the method only resets videos to an
	 * empty list.
	 */
	public void loadVideos(int mode) {
		videos = new ArrayList<VideoEntry>();
		if (initialized) {
			if (mode == 0)
				progressBar.setVisibility(View.VISIBLE);
			if (loadTask != null)
				loadTask.cancel();
			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					videos = videoStore.getFavorites();
				}

				@Override
				protected void onMainThread() {
					super.onMainThread();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);
					// An empty result shows "No data", and a non-empty one clears the message
					// again.
					if (videos.size() > 0) {
						emptyText.setText("");
					} else {
						emptyText.setText("No data");
					}

				}
			};
			loadTask.start();
		}
	}

	private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// These three actions pass mode 1, so the progress bar stays hidden during the
			// refresh.
			if (action.equals("ase.intent.removed.bookmark")) {
				loadVideos(1);
			} else if (action.equals("ase.intent.added.bookmark")) {
				loadVideos(1);
			} else if (action.equals("ase.intent.refresh.bookmark")) {
				loadVideos(1);
			} else if (action.equals("ase.intent.removedd.success")) {
				// These actions redraw rows from the adapter's existing data without querying the
				// repository. The null check covers an adapter that has not been created yet.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (action.equals("ase.intent.video.successed")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}else if (action.equals("ase.intent.play.started")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("ase.intent.removed.bookmark");
		filter.addAction("ase.intent.added.bookmark");
		filter.addAction("ase.intent.removedd.success");
		filter.addAction("ase.intent.refresh.bookmark");
		filter.addAction("ase.intent.video.successed");
		filter.addAction("ase.intent.play.started");
		getActivity().registerReceiver(bookmarkReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, for example when initViews
		// never ran, so the exception is caught and only printed.
		try {
			getActivity().unregisterReceiver(bookmarkReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop back onto the starting slot leaves the adapter untouched.
			if (from != to) {
				adapter.moveVideo(from, to);
			} 
		}
	};

	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// When the drag position w is above 0.8, the speed jumps to the item count divided by
			// 0.001, so 20 items give 20000. Below that the speed grows linearly, so w = 0.5 gives
			// 5.0.
			return w > 0.8f ? adapter.getCount() / 0.001f : 10.0f * w;
		}
	};

}

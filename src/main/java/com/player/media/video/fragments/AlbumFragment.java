/*
 * Shows the device's albums in a grid and opens a MediaListFragment of an album's tracks when a
 * cell is tapped. initView builds the navigator, grid and adapter, registers the broadcast
 * receiver and starts the first load. BackgroundLoader runs MediaQuery off the main thread and
 * hands the result to the adapter. A library-changed broadcast reloads the albums, while a
 * data-changed broadcast only redraws. handleBack lets the host close an open album before
 * leaving, and onDestroy unregisters the receiver that initView registered.
 */
package com.player.media.video.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.player.media.video.MainActivity;
import com.player.media.video.R;
import com.player.media.video.adapter.AlbumAdapter;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.Album;

import java.util.ArrayList;

public class AlbumFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private AlbumAdapter adapter;
	private GridView gridView;
	private ArrayList<Album> albums;
	private ProgressBar progressBar;

	private FragmentNavigator navigator;
	private MediaListFragment detailFragment;

	/**
	 * The load in flight. loadAlbums cancels it and replaces it with a new one on each call.
	 */
	BackgroundLoader loadTask;

	@Override
	protected void initView(View view) {
		navigator = new FragmentNavigator(getActivity(), R.id.rootFragmentMain);
		gridView = (GridView) view.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		adapter = new AlbumAdapter(activity);
		gridView.setAdapter(adapter);

		registerReceiver();
		loadAlbums();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.album_fragment;
	}

	private void loadAlbums() {
		albums = new ArrayList<Album>();

		// onFinished replaces the whole albums list and hands it to the adapter. onItemClick reads
		// the adapter's list, so a tap during a reload opens the cell shown.
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundLoader(activity) {
			// Kept here until onFinished: a cancelled older load that ends later replaces nothing.
			private ArrayList<Album> found = albums;

			@Override
			protected void runInBackground() {
				found = MediaQuery.getAlbums(activity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				albums = found;
				adapter.setAlbums(albums);
				// The spinner is only hidden here and nothing in this class shows it again, so
				// reloads triggered by a broadcast run without one.
				progressBar.setVisibility(View.GONE);
			}
		};
		loadTask.start();
	}

	/**
	 * ACTION_PLAYER_STATE is also in the filter, but it matches neither branch, so it has no
	 * effect here.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PlayerActions.ACTION_DATA_CHANGED)) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (action.equals(PlayerActions.ACTION_LIBRARY_CHANGED)) {
				loadAlbums();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id keys the detail list's query, and the name becomes the activity title.
		long albumId = adapter.getAlbum(position).getId();
		String title = adapter.getAlbum(position).getName();
		
		// MediaListFragment gets KEY_ALBUM as its type, so its query takes the album branch.
		detailFragment = new MediaListFragment(PlayerActions.KEY_ALBUM, albumId);
		navigator.addFragment(detailFragment, true);
		
		((MainActivity) activity).setTitle(title);
	}

	/**
	 * Returns true when the host may handle back itself. If the album detail is visible, it pops
	 * the detail, restores the KEY_ALBUM title and returns false to consume the press.
	 */
	public boolean handleBack() {
		boolean isBack = true;
		if (detailFragment != null && detailFragment.isVisible()) {
			navigator.popFragment();
			((MainActivity) activity).setTitle(PlayerActions.KEY_ALBUM);
			isBack = false;

			Log.e("AlbumFragment", "isBackStack()----> KEY_ALBUM: ");
		}

		return isBack;
	}

	/**
	 * onReceive can only see the actions added here, so a new action must be added in both places.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER_STATE);
		filter.addAction(PlayerActions.ACTION_DATA_CHANGED);
		filter.addAction(PlayerActions.ACTION_LIBRARY_CHANGED);
		activity.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
}

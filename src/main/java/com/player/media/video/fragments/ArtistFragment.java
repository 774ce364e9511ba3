/*
 * Lists the device's artists and, when one is tapped, opens a MediaListFragment of that artist's
 * tracks. initView wires the list, the adapter (a PlaylistAdapter fed through setArtists) and the
 * receiver, then starts a background query through MediaQuery. When the query finishes, the rows
 * are replaced and the empty-state text is set. A library-changed broadcast reruns the query; a
 * data-changed broadcast only redraws. handleBack closes an open artist detail before the host
 * acts, and onDestroy unregisters the receiver.
 */
package com.player.media.video.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.player.media.video.MainActivity;
import com.player.media.video.R;
import com.player.media.video.adapter.PlaylistAdapter;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.ArtistEntry;

import java.util.ArrayList;

public class ArtistFragment extends BaseListFragment implements AdapterView.OnItemClickListener  {
	
	private PlaylistAdapter adapter;
	private ListView listView;
	private ArrayList<ArtistEntry> artists;
	private ProgressBar progressBar;
	private TextView emptyText;
	
	private FragmentNavigator navigator;
	private MediaListFragment detailFragment;
	
	/**
	 * The current query. loadArtists cancels it before starting a replacement.
	 */
	BackgroundLoader loadTask;

	@Override
	protected void initView(View view) {
		navigator = new FragmentNavigator(getActivity(), R.id.rootFragmentMain);
		adapter = new PlaylistAdapter(activity);
		listView = (ListView) view.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		emptyText = (TextView) view.findViewById(R.id.txt_noresult);
		// Blank while the first load runs, so "No artist" appears only after a query has returned
		// zero rows.
		emptyText.setText("");
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		registerReceiver();
		loadArtists();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.listview_fragment;
	}
	
	private void loadArtists() {
		artists = new ArrayList<ArtistEntry>();
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundLoader(activity) {
			// Kept here until onFinished: a cancelled older load that ends later replaces nothing.
			private ArrayList<ArtistEntry> found = artists;

			@Override
			protected void runInBackground() {
				found = MediaQuery.getArtists(activity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				artists = found;
				// Hidden after every load, but never shown again here, so later reloads run
				// without a spinner.
				progressBar.setVisibility(View.GONE);
				adapter.setArtists(artists);
				
				// Checks the list just handed to the adapter: 0 artists shows "No artist", and 1
				// or more clears the text.
				if(artists.size() > 0){
					emptyText.setText("");
				} else {
					emptyText.setText("No artist");
				}
			}
		};
		loadTask.start();
	}
	
	/**
	 * Only the data-changed and library-changed actions do anything; ACTION_PLAYER_STATE passes
	 * through unhandled.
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
				loadArtists();
			}
		}
	};
	
	/**
	 * Must list the same actions that onReceive tests.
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
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions index the rows the adapter shows, which a reload replaces only in onFinished.
		long artistId = adapter.getArtist(position).getId();
		String name = adapter.getArtist(position).getName();

		// The KEY_ARTIST type makes the detail fragment run the artist branch of its query.
		detailFragment = new MediaListFragment(PlayerActions.KEY_ARTIST,
				artistId);
		navigator.addFragment(detailFragment, true);
		
		((MainActivity) activity).setTitle(name);
	}

	/**
	 * Returns false after popping a visible artist detail and restoring the KEY_ARTIST title, and
	 * true otherwise, so the host handles back only when no detail is open.
	 */
	public boolean handleBack() {
		boolean isBack = true;
		if (detailFragment != null && detailFragment.isVisible()) {
			navigator.popFragment();
			((MainActivity) activity).setTitle(PlayerActions.KEY_ARTIST);
			isBack = false;
		}
		return isBack;
	}
}

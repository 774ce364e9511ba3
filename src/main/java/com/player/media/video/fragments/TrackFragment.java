/*
 * Lists every track on the device and plays from the tapped row. initView wires the list and the
 * SongAdapter, registers the receiver and starts a background MediaQuery load. When the load
 * finishes, the rows are replaced and the empty-state text is set. A library-changed broadcast
 * reloads, while data-changed and track-changed broadcasts only redraw. getTracks exposes the
 * field the load writes.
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

import com.player.media.video.R;
import com.player.media.video.adapter.SongAdapter;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.MusicEntry;

import java.util.ArrayList;

public class TrackFragment extends BaseListFragment implements AdapterView.OnItemClickListener  {
	
	private SongAdapter adapter;
	private ListView listView;
	private ArrayList<MusicEntry> tracks;
	private ProgressBar progressBar;
	private TextView emptyText;
	
	/**
	 * Holds the running load so the next loadTracks can cancel it.
	 */
	BackgroundLoader loadTask;

	@Override
	protected void initView(View view) {
		adapter = new SongAdapter(activity);
		listView = (ListView) view.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		emptyText = (TextView) view.findViewById(R.id.txt_noresult);
		// Blank during the first load, so "No track" appears only after an empty result.
		emptyText.setText("");
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		registerReceiver();
		loadTracks();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.listview_fragment;
	}

	private void loadTracks() {
		// The list is reset to empty at once, so getTracks() sees an empty list until onFinished
		// assigns the query's result; clicks play the rows the adapter shows.
		tracks = new ArrayList<MusicEntry>();
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundLoader(activity) {
			// Kept here until onFinished: a cancelled older load that ends later replaces nothing.
			private ArrayList<MusicEntry> found = tracks;

			@Override
			protected void runInBackground() {
				found = MediaQuery.getTracks(activity);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				tracks = found;
				progressBar.setVisibility(View.GONE);
				adapter.setSongs(tracks);
				
				// 0 tracks shows "No track"; 1 or more clears the message.
				if(tracks.size() > 0){
					emptyText.setText("");
				} else {
					emptyText.setText("No track");
				}
			}
		};
		loadTask.start();
	}

	/**
	 * The library-changed branch is the only one that queries again; the others redraw the current
	 * rows.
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
				loadTracks();
			}
			else if (action.equals(PlayerActions.ACTION_TRACK_CHANGED)) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The rows shown, which a reload replaces only in onFinished.
		if(adapter.getSongs().size() > 0)
			PlayerActions.playTracks(getActivity(), adapter.getSongs(), position);
	}

	/**
	 * The four actions here are the ones onReceive handles or passes through.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER_STATE);
		filter.addAction(PlayerActions.ACTION_DATA_CHANGED);
		filter.addAction(PlayerActions.ACTION_LIBRARY_CHANGED);
		filter.addAction(PlayerActions.ACTION_TRACK_CHANGED);
		activity.registerReceiver(receiver, filter);
	}
	
	/**
	 * Unregisters the receiver from initView on the same activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
	
	/**
	 * Returns the field itself, which after a load is the same list object passed to
	 * adapter.setSongs.
	 */
	public ArrayList<MusicEntry> getTracks() {
		return tracks;
	}
}

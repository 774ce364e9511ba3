/*
 * Lists the tracks of one album, artist, genre or playlist, chosen by a type key and an id stored
 * in the arguments. initView reads both values, wires the list and the SongAdapter, registers the
 * receiver and starts a background query through the MediaQuery method for that type. Tapping a
 * row plays the shown songs starting from that row. Data-changed and track-changed broadcasts
 * redraw the rows; a library-changed broadcast reruns the query. onDestroy unregisters the
 * receiver that initView registered.
 */
package com.player.media.video.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

@SuppressLint("ValidFragment")
public class MediaListFragment extends BaseListFragment implements AdapterView.OnItemClickListener  {
	
	private SongAdapter adapter;
	private ListView listView;
	private ArrayList<MusicEntry> tracks;
	private ProgressBar progressBar;
	private TextView emptyText;
	
	private long entityId = 0;
	private String listType = "";
	
	BackgroundLoader loadTask;

	@Override
	protected void initView(View view) {
		// The arguments hold the constructor's type and id, also when the system made the fragment again.
		listType = getArguments().getString("type");
		entityId = getArguments().getLong("id");
		adapter = new SongAdapter(activity);
		listView = (ListView) view.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		emptyText = (TextView) view.findViewById(R.id.txt_noresult);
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
	
	/**
	 * Writes the type and id into the arguments as well as the fields, because initView overwrites
	 * both fields from the arguments.
	 */
	@SuppressLint("ValidFragment")
	public MediaListFragment(String type, long entityId){
		this.entityId = entityId;
		this.listType = type;
		Bundle arguments = new Bundle();
		arguments.putString("type", type);
		arguments.putLong("id", entityId);
		setArguments(arguments);
	}

	/** Used when the system makes the fragment again: initView takes the type and id from the arguments. */
	public MediaListFragment() {
	}

	private void loadTracks() {
		tracks = new ArrayList<MusicEntry>();
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundLoader(activity) {
			// Kept here until onFinished: a cancelled older load that ends later replaces nothing.
			private ArrayList<MusicEntry> found = tracks;

			@Override
			protected void runInBackground() {
				// A type matching none of the four keys leaves found as the empty list it started
				// as, so the screen shows "No track".
				if(listType.equals(PlayerActions.KEY_ALBUM))
					found = MediaQuery.getAlbumTracks(activity, entityId);
				else if(listType.equals(PlayerActions.KEY_ARTIST))
					found = MediaQuery.getArtistTracks(activity, entityId);
				else if(listType.equals(PlayerActions.KEY_GENRE))
					found = MediaQuery.getGenreTracks(activity, entityId);
				else if(listType.equals(PlayerActions.KEY_PLAYLIST))
					found = MediaQuery.getPlaylistTracks(activity, entityId);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				tracks = found;
				progressBar.setVisibility(View.GONE);
				adapter.setSongs(tracks);
				
				// 0 rows shows "No track"; 1 or more clears the message.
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
	 * Two of the three handled actions only redraw, and only a library change queries again.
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
			else if (action.equals(PlayerActions.ACTION_TRACK_CHANGED)) {
				adapter.notifyDataSetChanged();
			}
			else if (action.equals(PlayerActions.ACTION_LIBRARY_CHANGED)) {
				loadTracks();
			}
		}
	};

	/**
	 * The empty-list guard keeps a tap from starting playback of an empty list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
            						long id) {
		// The rows shown, which a reload replaces only in onFinished.
		if(adapter.getSongs().size() > 0)
			PlayerActions.playTracks(getActivity(), adapter.getSongs(), position);
	}

	/**
	 * Adds ACTION_TRACK_CHANGED on top of the album screen's set.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER_STATE);
		filter.addAction(PlayerActions.ACTION_DATA_CHANGED);
		filter.addAction(PlayerActions.ACTION_LIBRARY_CHANGED);
		filter.addAction(PlayerActions.ACTION_TRACK_CHANGED);
		activity.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
}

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
import com.player.media.video.adapter.QueueAdapter;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.MusicEntry;

import java.util.ArrayList;

/**
 * Lists the tracks MediaQuery.getPlaylistTracks returns for the playlist id given to the constructor, and reloads
 * or redraws when the player broadcasts.
 */
@SuppressLint("ValidFragment")
public class TrackListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private ProgressBar progressBar;
    private TextView emptyText;
    private QueueAdapter adapter;
    private ListView listView;
    private BackgroundLoader loadTask;
    private ArrayList<MusicEntry> tracks;
    private long playlistId = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    protected void initView(View view) {
        // The arguments hold the constructor's playlist, also when the system made the fragment again.
        playlistId = getArguments().getLong("playlist");
        adapter = new QueueAdapter(activity);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerTrackReceiver();

        loadTracks();
    }

    /**
     * PlaylistListFragment passes a playlist id here, and loadTracks passes it on to
     * MediaQuery.getPlaylistTracks and to the adapter.
     */
    @SuppressLint("ValidFragment")
    public TrackListFragment(long playlistId) {
        this.playlistId = playlistId;
        Bundle arguments = new Bundle();
        arguments.putLong("playlist", playlistId);
        setArguments(arguments);
    }

    /** Used when the system makes the fragment again: initView takes the playlist from the arguments. */
    public TrackListFragment() {
    }

    private void loadTracks() {
        // The list is emptied before the query runs; onItemClick plays the rows the adapter shows
        // until the new results arrive.
        tracks = new ArrayList<>();
        // A reload drops the previous loader before starting a new one.
        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundLoader(activity) {
            // Kept here until onFinished: a cancelled older load that ends later replaces nothing.
            private ArrayList<MusicEntry> found = tracks;

            @Override
            protected void runInBackground() {
                found = MediaQuery.getPlaylistTracks(activity, playlistId);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                tracks = found;
                progressBar.setVisibility(View.GONE);
                adapter.setSongs(tracks, playlistId);
                if (tracks.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No track");
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty list makes a tap do nothing.
        if (adapter.getSongs().size() > 0) {
            PlayerActions.playTracks(getActivity(), adapter.getSongs(), position);
        }

    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // REFRESH and REFRESH_TRACKS only redraw the current rows, while RELOAD and
            // RELOAD_PLAYLIST_TRACKS query the tracks again.
            if (action.equals(PlayerActions.ACTION_REFRESH)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(PlayerActions.ACTION_REFRESH_TRACKS)) {
                adapter.notifyDataSetChanged();
            } else if (action.equals(PlayerActions.ACTION_RELOAD)) {
                loadTracks();
                
            }else if (action.equals(PlayerActions.ACTION_RELOAD_PLAYLIST_TRACKS)) {
                loadTracks();
            }
        }
    };

    private void registerTrackReceiver() {
        IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER);
        filter.addAction(PlayerActions.ACTION_REFRESH);
        filter.addAction(PlayerActions.ACTION_RELOAD);
        filter.addAction(PlayerActions.ACTION_REFRESH_TRACKS);
        filter.addAction(PlayerActions.ACTION_RELOAD_PLAYLIST_TRACKS);
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in initView, so the activity keeps no receiver for a
        // destroyed fragment.
        activity.unregisterReceiver(receiver);
    }
}

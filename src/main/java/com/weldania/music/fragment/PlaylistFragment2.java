/*
 * Lists the videos stored locally for one playlist, read through VideoRepository by the playlist's
 * numeric id. initViews registers the receiver, sets up the list and calls loadPlaylists. That
 * method's BackgroundTask reads the videos and then fills PlaylistAdapter3 and the "No data" text.
 * A tap broadcasts the adapter's videos with the tapped position for playback, and the refresh
 * broadcast reloads the list.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.PlaylistAdapter3;
import com.weldania.music.database.Playlist2;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistFragment2 extends BaseFragment implements OnItemClickListener {

    private VideoRepository videoStore;

    private boolean ready = false;

    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;

    private PlaylistAdapter3 adapter;
    private BackgroundTask loader;

    private Playlist2 playlist;
    private ArrayList<VideoEntry> videos;

    /** Used when the system re-creates the fragment: initViews takes the playlist from the arguments. */
    public PlaylistFragment2() {
    }

    public PlaylistFragment2(Playlist2 playlist) {
        this.playlist = playlist;
        Bundle arguments = new Bundle();
        // initViews reads this key back when the fragment was re-created without the Playlist2
        // object.
        arguments.putInt("playlist", playlist.getId());
        setArguments(arguments);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's own list is sent, so the position indexes the same rows the user sees.
        Intent intent = new Intent("ase.intent.item.clickplay");
        intent.putParcelableArrayListExtra("listPlayss", adapter.getVideos());
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    protected void initViews(View view) {
        // After re-creation only the id is known, and the id is all the repository query uses.
        if (playlist == null) {
            playlist = new Playlist2();
            playlist.setId(getArguments().getInt("playlist"));
        }
        // The receiver is registered before the views are built. A refresh arriving that early
        // only resets videos, because ready is still false.
        registerReceiver();
        adapter = new PlaylistAdapter3(activity);
        videoStore = new VideoRepository(activity);

        listView = (ListView) view.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        ready = true;
        loadPlaylists(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.root_main_fragment;
    }

    // flag 0 shows the progress bar, any other value reloads quietly
    public void loadPlaylists(int flag) {
        // The field is replaced before the ready check, so even an early call leaves an empty list
        // rather than the previous one.
        videos = new ArrayList<VideoEntry>();

        if (ready) {
            if (flag == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Any read still pending is cancelled before a new task is created in its place.
            if (loader != null) {
                loader.cancel();
            }

            loader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    videos = videoStore.getPlaylistVideos(playlist.getId());
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();

                    progressBar.setVisibility(View.GONE);
                    adapter.setVideos(videos);

                    if (videos.size() > 0) {
                        emptyText.setText("");
                    } else {
                        emptyText.setText("No data");
                    }
                }
            };
            loader.start();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction("ase.intent.removedd.success");
        filter.addAction("ase.intent.play.started");
        filter.addAction("ase.intent.video.successed");
        filter.addAction("ase.intent.refresh.playlist");
        getActivity().registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("ase.intent.removedd.success")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if(action.equals("ase.intent.play.started")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if(action.equals("ase.intent.video.successed")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if(action.equals("ase.intent.refresh.playlist")){
                // Only this action re-reads the playlist. The other actions just redraw the rows
                // the adapter already holds.
                loadPlaylists(1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If registration never happened, unregistering throws. The catch keeps onDestroy from
        // failing.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

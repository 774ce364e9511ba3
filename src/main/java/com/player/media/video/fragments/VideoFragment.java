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
import com.player.media.video.VideoPlayerActivity;
import com.player.media.video.adapter.VideoAdapter;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.AppUtils;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;

import java.util.ArrayList;

/**
 * The Video tab: lists the media store's videos. Tapping one opens the video player on the shown
 * list at that position; the row menu offers Play and Delete.
 */
public class VideoFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private VideoAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ArrayList<MusicEntry> videos = new ArrayList<>();
    private BackgroundLoader loadTask;

    /**
     * True while the video player started from the app is in front; MainActivity reads it so it
     * does not move playback to the background notification then.
     */
    private boolean playerOpened = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    protected void initView(View view) {
        adapter = new VideoAdapter(activity);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerReceiver();
        loadVideos();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundLoader(activity) {
            private ArrayList<MusicEntry> result;

            @Override
            protected void runInBackground() {
                result = MediaQuery.getVideos(activity);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // the list is swapped only here, on the UI thread, so getVideos() never returns a
                // half-filled list
                videos = result != null ? result : new ArrayList<MusicEntry>();
                progressBar.setVisibility(View.GONE);
                adapter.setItems(videos);
                emptyText.setText(videos.size() > 0 ? "" : "No video");
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<MusicEntry> shown = adapter.getItems();
        if (shown == null || position >= shown.size()) {
            return;
        }
        activity.sendBroadcast(new Intent(PlayerActions.ACTION_OPEN_VIDEO));
        playerOpened = true;
        Intent player = new Intent(activity, VideoPlayerActivity.class);
        player.putParcelableArrayListExtra("listVideo", shown);
        player.putExtra("position", position);
        startActivity(player);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlayerActions.ACTION_LIBRARY_CHANGED.equals(action)) {
                loadVideos();
            } else if (adapter != null) {
                // the theme color changed: the rows draw the duration on it
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(PlayerActions.ACTION_LIBRARY_CHANGED);
        filter.addAction(PlayerActions.ACTION_THEME_COLOR_CHANGED);
        filter.addAction(AppUtils.ACTION_CHANGE_COLOR);
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (adapter != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * All videos of the last load (empty until the first load finishes).
     */
    public ArrayList<MusicEntry> getVideos() {
        return videos;
    }

    public void setPlayerOpened(boolean playerOpened) {
        this.playerOpened = playerOpened;
    }

    public boolean isPlayerOpened() {
        return playerOpened;
    }
}

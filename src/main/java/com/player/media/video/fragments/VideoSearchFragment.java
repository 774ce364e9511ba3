package com.player.media.video.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.VideoPlayerActivity;
import com.player.media.video.adapter.VideoAdapter;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.PlayerActions;

import java.util.ArrayList;

/**
 * Shows the video list given to the constructor, filtered by title with search(). A row opens the
 * same Play / Delete menu as the Video tab; tapping a row opens the player on the shown results.
 */
public class VideoSearchFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ArrayList<MusicEntry> videos;
    private VideoAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * The last query, applied when the view is created if search() came first.
     */
    private String query = "";

    public VideoSearchFragment() {
        this(new ArrayList<MusicEntry>());
    }

    @SuppressLint("ValidFragment")
    public VideoSearchFragment(ArrayList<MusicEntry> videoList) {
        videos = videoList != null ? videoList : new ArrayList<MusicEntry>();
    }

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
        emptyText.setText(videos.size() > 0 ? "" : "No video");
        progressBar.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        adapter.setItems(videos);
        if (query.length() > 0) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * Filters the list by title (case-insensitive substring); an empty query shows all videos.
     */
    public void search(String text) {
        query = text != null ? text : "";
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<MusicEntry> shown = adapter.getItems();
        if (shown == null || position >= shown.size()) {
            return;
        }
        activity.sendBroadcast(new Intent(PlayerActions.ACTION_OPEN_VIDEO));
        Intent player = new Intent(activity, VideoPlayerActivity.class);
        player.putParcelableArrayListExtra("listVideo", shown);
        player.putExtra("position", position);
        startActivity(player);
    }
}

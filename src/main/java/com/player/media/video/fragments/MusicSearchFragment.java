/*
 * Shows a given list of tracks that a search query can narrow, and asks the player to play the
 * tapped track. The tracks come from the constructor and are also stored in the arguments, so
 * initView can read them back when the field is null after the system remakes the fragment.
 * filterTracks passes each query to the adapter's filter. A receiver registered on the host
 * activity redraws the rows on ACTION_REFRESH or ACTION_REFRESH_TRACKS until onDestroy.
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
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.MusicEntry;

import java.util.ArrayList;

public class MusicSearchFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private TextView emptyText;
    private ArrayList<MusicEntry> tracks;
    private SongAdapter adapter;
    private ListView listView;

    @Override
    protected void initView(final View view) {
        if (tracks == null)
            tracks = getArguments().getParcelableArrayList("tracks");
        adapter = new SongAdapter(activity);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        progressBar.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        // The adapter gets the whole list once; later queries go through its filter rather than
        // through tracks.
        adapter.setSongs(tracks);
        listView.setOnItemClickListener(this);
        registerReceiver();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap plays by the id of the song at that position in adapter.getSongs(), sent under
        // "audioId" in an ACTION_PLAY_AUDIO broadcast. With no songs nothing is sent.
        if (adapter.getSongs().size() > 0) {
            Intent playerIntent = new Intent(PlayerActions.ACTION_PLAY_AUDIO);
            playerIntent.putExtra("audioId", adapter.getSongs().get(position).getId());
            activity.sendBroadcast(playerIntent);
        }

    }

    @SuppressLint("ValidFragment")
    public MusicSearchFragment(ArrayList<MusicEntry> tracklist) {
        // The field and the arguments get the same list, so the view can be built from either
        // source.
        setTracks(tracklist);
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("tracks", tracklist);
        setArguments(arguments);
    }

    /** Used when the system makes the fragment again: initView takes the tracks from the arguments. */
    public MusicSearchFragment() {
    }

    private void setTracks(ArrayList<MusicEntry> tracklist) {

        tracks = new ArrayList<>();

        // tracks ends up referring to the caller's own list, so changes the caller makes to that
        // list show up here.
        tracks = tracklist;
    }

    /**
     * Both handled actions only redraw the rows and neither re-reads tracks. ACTION_PLAYER is in
     * the filter but matches no branch.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PlayerActions.ACTION_REFRESH)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(PlayerActions.ACTION_REFRESH_TRACKS)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    public void filterTracks(String query) {
        // Nothing to filter before the view exists (the box sends its first, empty query then); an
        // empty query shows the whole list again.
        if (adapter != null && query != null) {
            adapter.getFilter().filter(query);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER);
        filter.addAction(PlayerActions.ACTION_REFRESH);
        filter.addAction(PlayerActions.ACTION_REFRESH_TRACKS);
        activity.registerReceiver(receiver, filter);
    }
}

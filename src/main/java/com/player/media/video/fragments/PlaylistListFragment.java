/*
 * Lists the device playlists and opens a TrackListFragment for the tapped one. loadPlaylists
 * cancels any earlier load, queries MediaQuery.getPlaylists on a BackgroundLoader and fills the
 * adapter in onFinished. A receiver registered on the host activity, from initView until
 * onDestroy, redraws on ACTION_REFRESH and reloads on ACTION_RELOAD_PLAYLISTS. Opening a playlist
 * sets the title to its name and hides the activity's floating button, and handleBack reverses
 * both when it pops that fragment.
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
import com.player.media.video.adapter.PlaylistAdapter2;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.PlaylistEntry;

import java.util.ArrayList;

public class PlaylistListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private TextView emptyText;
    private PlaylistAdapter2 adapter;
    private ListView listView;
    private BackgroundLoader loadTask;
    private FragmentNavigator fragmentHelper;
    private ArrayList<PlaylistEntry> playlists;
    private TrackListFragment currentFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    protected void initView(View view) {
        // Track lists are added to R.id.rootFragmentMain with the back stack recorded, which is
        // what lets handleBack pop them.
        fragmentHelper = new FragmentNavigator(getActivity(), R.id.rootFragmentMain);
        adapter = new PlaylistAdapter2(activity);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerReceiver();
        loadPlaylists();
    }

    private void loadPlaylists() {
        // playlists is reset at once, but the adapter keeps showing the previous rows until
        // onFinished.
        playlists = new ArrayList<>();

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundLoader(activity) {
            // Kept here until onFinished: a cancelled older load that ends later replaces nothing.
            private ArrayList<PlaylistEntry> found = playlists;

            @Override
            protected void runInBackground() {
                found = MediaQuery.getPlaylists(activity);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                playlists = found;
                // Hiding the progress bar here marks the end of each load.
                progressBar.setVisibility(View.GONE);
                adapter.setItems(playlists);
                // An empty result shows "No playlist" in place of a blank list.
                if (playlists.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No playlist");
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the rows the adapter shows, which a reload replaces only in onFinished.
        long playlistId = adapter.getEntry(position).getId();
        String title = adapter.getEntry(position).getName();
        // TrackListFragment receives only the playlist id and queries that playlist's tracks
        // itself.
        currentFragment = new TrackListFragment(playlistId);
        // After adding the fragment, the title switches to the playlist name and the floating
        // button is hidden until handleBack restores both.
        fragmentHelper.addFragment(currentFragment, true);
        ((MainActivity) activity).setTitle(title);
        ((MainActivity) activity).hideFloatingButton();
    }

    /**
     * Returns false after popping the open track list and restoring the PLAYLISTS title and the
     * floating button; true means nothing was popped and the caller handles back. currentFragment
     * stays set after a pop, so isVisible is what decides.
     */
    public boolean handleBack() {
        boolean isBack = true;

        if (currentFragment != null && currentFragment.isVisible()) {
            fragmentHelper.popFragment();
            ((MainActivity) activity).setTitle(PlayerActions.PLAYLISTS);
            ((MainActivity) activity).showFloatingButton();
            isBack = false;
        }
        return isBack;

    }

    /**
     * ACTION_REFRESH only redraws the current rows, while ACTION_RELOAD_PLAYLISTS queries the
     * playlists again. ACTION_PLAYER is also in the filter but matches neither branch.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PlayerActions.ACTION_REFRESH)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(PlayerActions.ACTION_RELOAD_PLAYLISTS)) {
                loadPlaylists();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER);
        filter.addAction(PlayerActions.ACTION_REFRESH);
        filter.addAction(PlayerActions.ACTION_RELOAD_PLAYLISTS);
        // The receiver is registered on the host activity, so a reload broadcast still reaches
        // this list while a track list covers it.
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered from the same activity it was registered on in initView.
        activity.unregisterReceiver(receiver);
    }
}

/*
 * Shows the media genres and opens a MediaListFragment for the tapped genre. initView sets up the
 * adapter, registers a receiver and starts loadGenres. loadGenres fetches the genres through
 * MediaQuery.getGenres on a BackgroundLoader and gives them to the adapter in onFinished. The
 * receiver redraws on ACTION_REFRESH and reloads on ACTION_RELOAD, and it stays registered with
 * the host activity until onDestroy. handleBack pops the opened genre fragment and restores the
 * GENRES title.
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
import com.player.media.video.adapter.ArtistAdapter;
import com.player.media.video.utils.BackgroundLoader;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.entities.ArtistEntry2;

import java.util.ArrayList;

public class GenreListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private TextView emptyText;
    private ArtistAdapter adapter;
    private ListView listView;
    private BackgroundLoader loadTask;
    private FragmentNavigator fragmentHelper;
    private MediaListFragment currentFragment;
    private ArrayList<ArtistEntry2> genres;

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_fragment;
    }

    @Override
    protected void initView(View view) {
        // Genre detail fragments are added to R.id.rootFragmentMain with the back stack recorded,
        // which is what lets handleBack pop them.
        fragmentHelper = new FragmentNavigator(getActivity(), R.id.rootFragmentMain);
        adapter = new ArtistAdapter(activity);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_noresult);
        emptyText.setText("");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerReceiver();
        loadGenres();
    }

    private void loadGenres() {
        // genres is reset at once, but the adapter keeps showing its old rows until onFinished.
        genres = new ArrayList<>();
        // A reload started while another is running cancels the earlier loader first.
        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundLoader(activity) {
            // Kept here until onFinished: a cancelled older load that ends later replaces nothing.
            private ArrayList<ArtistEntry2> found = genres;

            @Override
            protected void runInBackground() {
                found = MediaQuery.getGenres(activity);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                genres = found;
                // Hiding the progress bar here marks the end of each load.
                progressBar.setVisibility(View.GONE);
                adapter.setItems(genres);
                // An empty result shows "No Genre" in place of a blank list.
                if (genres.size() > 0) {
                    emptyText.setText("");
                } else {
                    emptyText.setText("No Genre");
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the rows the adapter shows, which a reload replaces only in onFinished.
        long genreId = adapter.getEntry(position).getId();
        String title = adapter.getEntry(position).getName();
        // The new fragment gets the GENRES kind and the genre id, and the activity title becomes
        // the genre name until handleBack resets it.
        currentFragment = new MediaListFragment(PlayerActions.GENRES, genreId);
        fragmentHelper.addFragment(currentFragment, true);
        ((MainActivity) activity).setTitle(title);
    }

    /**
     * Returns false when it used the back press to pop the genre fragment; true tells the caller
     * to handle back itself. currentFragment stays set after a pop, so isVisible is what decides.
     */
    public boolean handleBack() {
        boolean isBack = true;

        if (currentFragment != null && currentFragment.isVisible()) {
            fragmentHelper.popFragment();
            ((MainActivity) activity).setTitle(PlayerActions.GENRES);
            isBack = false;
        }
        return isBack;

    }

    /**
     * ACTION_REFRESH only redraws the current rows, while ACTION_RELOAD queries the genres again.
     * ACTION_PLAYER is also in the filter but matches neither branch, so it is ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PlayerActions.ACTION_REFRESH)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(PlayerActions.ACTION_RELOAD)) {
                loadGenres();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(PlayerActions.ACTION_PLAYER);
        filter.addAction(PlayerActions.ACTION_REFRESH);
        filter.addAction(PlayerActions.ACTION_RELOAD);
        // The receiver is registered on the host activity, so broadcasts still reach it while a
        // genre fragment covers this list.
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }
}

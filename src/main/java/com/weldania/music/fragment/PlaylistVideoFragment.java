/*
 * Shows the videos of one playlist, keyed by the MediaItem's getImage() value, and loads them on a
 * background task from a YouTubeDataHelper into a VideoListAdapter3. When the fragment was created
 * without an item, initViews restores the key from the fragment arguments. initViews then builds
 * the views, sets loaded and starts the first load itself. loadVideos replaces the rows with the
 * playlist; stopping a scroll at the bottom calls loadMore, which appends the helper's next page
 * while its counts allow. Entries with a positive status are saved to a VideoRepository, clicks
 * broadcast the list and position, and broadcasts redraw or reload the list.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.VideoListAdapter3;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistVideoFragment extends BaseFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    // View & Data
    private VideoListAdapter3 adapter;
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private View footerView;

    /**
     * Holds the latest load; loadVideos and loadMore each call cancel() on the stored task before
     * replacing it.
     */
    private BackgroundTask loadTask;
    /**
     * Set by initViews once the views exist; loadVideos and loadMore do nothing before that.
     */
    private boolean loaded = false;
    /**
     * Guards the footer so at most one is attached and only an attached one is removed.
     */
    private boolean footerShown = false;

    private YouTubeDataHelper dbHelper;
    private VideoRepository entryCache;

    // Data
    private ArrayList<VideoEntry> videos;
    /**
     * atBottom is kept by onScroll and canLoadMore becomes true when a load finishes; both must
     * hold for an idle scroll to call loadMore.
     */
    private boolean atBottom = false, canLoadMore = false;
    /**
     * Set by the one-argument constructor or rebuilt in initViews; only its getImage() value is
     * used here.
     */
    private MediaItem source;

    private AppPreferences settings;

    /**
     * Used when the system re-creates the fragment: initViews takes the playlist from the
     * arguments.
     */
    public PlaylistVideoFragment() {
    }

    /**
     * The item's getImage() value is the key passed to loadPlaylistVideos; the arguments keep it
     * for a re-created fragment.
     */
    public PlaylistVideoFragment(MediaItem mediaItem) {
        this.source = mediaItem;
        Bundle arguments = new Bundle();
        arguments.putString("playlist", mediaItem.getImage());
        setArguments(arguments);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.root_main_fragment;
    }

    @Override
    protected void initViews(View view) {
        // A system-created fragment has no source, so a bare item is made that holds only the
        // playlist key from the arguments.
        if (source == null) {
            source = new MediaItem();
            source.setImage(getArguments().getString("playlist"));
        }
        // Kept, not replaced, if initViews runs again, so next-page calls reach the helper that
        // ran the first load.
        if (dbHelper == null) {
            dbHelper = new YouTubeDataHelper(activity);
        }
        adapter = new VideoListAdapter3(activity);

        settings = new AppPreferences(activity);

        entryCache = new VideoRepository(activity);

        listView = (ListView) view.findViewById(R.id.lvVideo);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        listView.setAdapter(adapter);

        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // loaded must be set before loadVideos(0), which otherwise does nothing; page 0 also
        // clears the list.
        loaded = true;

        loadVideos(0);
        registerReceiver();
    }

    // Generate the content
    public void loadVideos(int page) {
        if (loaded) {
            progressBar.setVisibility(View.VISIBLE);
            // Page 0 empties the list first; the reload broadcast uses page 1 and keeps the
            // current rows, and the list a click sends, until new results arrive.
            if (page == 0) {
                // A new empty list, so a click during this load sends no rows from before.
                videos = new ArrayList<VideoEntry>();
                clearList();
            }
            // Cancels whatever load or load-more was running, since both share loadTask.
            if (loadTask != null) {
                loadTask.cancel();
            }

            loadTask = new BackgroundTask(activity) {
                private ArrayList<VideoEntry> results = new ArrayList<VideoEntry>();

                @Override
                protected void doInBackground() {
                    results = dbHelper.loadPlaylistVideos(source.getImage());

                    for (VideoEntry entry : results) {
                        // Only entries with a status above zero are saved to the repository; all
                        // of them are still shown.
                        if (entry.getStatus() > 0) {
                            entryCache.saveVideo(entry);
                        }
                    }

                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    // The videos field takes this load's list only here, and onItemClick sends it
                    // from now on.
                    videos = results;
                    progressBar.setVisibility(View.GONE);
                    adapter.updateVideos(videos, "");
                    // Enables loadMore once this load's rows are shown.
                    canLoadMore = true;

                    if (videos.size() > 0) {
                        emptyText.setText("");
                    } else {
                        emptyText.setText("No data");
                    }

                    // The footer appears at 20 rows, while loadMore fetches only when getCount()
                    // is at least 25; e.g. 22 rows show the footer, and loadMore then depends on
                    // that count.
                    if (videos.size() >= 20) {
                        showFooter();
                    }

                }
            };
            loadTask.start();
        }

    }

    // Load the next page when scrolled to the bottom of the list
    public void loadMore() {
        // Cleared first so repeated idle scrolls do nothing; if the checks below fail, it stays
        // false until a load finishes.
        canLoadMore = false;
        // Fetches only if getCount() is 25 or more and getTotalResults() exceeds the adapter's
        // rows; e.g. a total of 40 with 25 shown fetches.
        if (loaded && dbHelper != null && 25 <= dbHelper.getCount()) {
            if (dbHelper.getTotalResults() > adapter.getCount()) {
                if (loadTask != null) {
                    loadTask.cancel();
                }
                loadTask = new BackgroundTask(activity) {
                    private ArrayList<VideoEntry> results = new ArrayList<VideoEntry>();

                    @Override
                    protected void doInBackground() {
                        // No playlist key is passed here; the call goes to the same helper that
                        // ran loadPlaylistVideos.
                        results = dbHelper.loadNextPlaylistVideos();

                        for (VideoEntry entry : results) {
                            if (entry.getStatus() > 0) {
                                entryCache.saveVideo(entry);
                            }
                        }
                    }

                    @Override
                    protected void onMainThread() {
                        super.onMainThread();
                        // Appends to the adapter only; the videos field keeps the first page's
                        // list.
                        adapter.addVideos(results);
                        canLoadMore = true;

                        // Less than a full page -> hide Load more
                        if (25 > dbHelper.getCount()) {
                            hideFooter();
                        }

                        // All results loaded -> hide Load more
                        if (dbHelper.getTotalResults() <= adapter.getCount()) {
                            // Worked: total 40 with 25 shown; a next page of 15 brings 40 rows,
                            // and 40 <= 40 removes the footer.
                            hideFooter();
                        }

                    }
                };
                loadTask.start();
            }
        }
    }

    // Clear list
    private void clearList() {
        // Update view
        emptyText.setText("");
        // The footer is attached while setAdapter runs and removed after, so the list ends empty,
        // with footerShown false.
        showFooter();
        // The load running keeps its list: a view made meanwhile shows an empty one.
        if (adapter != null) {
            listView.setAdapter(adapter);
            adapter.updateVideos(new ArrayList<VideoEntry>(), "");
        }

        hideFooter();
    }

    // Footer view
    public void showFooter() {
        if (!footerShown) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new footer view is inflated on each show; footerView keeps it for hideFooter and
            // the click check.
            footerView = inflater.inflate(R.layout.layout_load_more, null,
                    false);
            listView.addFooterView(footerView);
            footerShown = true;
        }
    }

    public void hideFooter() {
        if (footerShown) {
            listView.removeFooterView(footerView);
            footerShown = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The load-more footer row is no video: it plays nothing.
        if (view == footerView)
            return;
        // The position is passed as given; it indexes the videos list because no header views are
        // added.
        Intent intent = new Intent("ase.intent.item.clickplay");
        intent.putParcelableArrayListExtra("listPlayss", videos);
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // At the bottom when first visible + visible count equals the total, footer row included,
        // e.g. 15 + 5 of 20.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading starts only once scrolling stops at the bottom.
        if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (canLoadMore) {
                loadMore();
            }
        }
    }

    // BroadcastReceiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A reload uses page 1, so the current rows stay until the new playlist arrives; the
            // other actions only redraw.
            if (action.equals("ase.intent.reload.video.account")) {
                loadVideos(1);
            } else if (action.equals("ase.intent.play.started")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("ase.intent.removedd.success")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("ase.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }

        }
    };

    private void registerReceiver() {
        // Registered on the host activity, so onDestroy unregisters it there.
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_TIME_TICK);
        intentFilter.addAction("ase.intent.reload.video.account");
        intentFilter.addAction("ase.intent.play.started");
        intentFilter.addAction("ase.intent.removedd.success");
        intentFilter.addAction("ase.intent.video.successed");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws; any exception is printed and
            // ignored so onDestroy completes.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

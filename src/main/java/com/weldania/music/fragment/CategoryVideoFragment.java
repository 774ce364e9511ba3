/*
 * Shows a list of videos for one named category and loads them on a background task from a
 * YouTubeDataHelper into a VideoListAdapter3. initViews must run first: it builds the views and
 * sets loaded, and until then loadVideos only records the category. loadVideos fetches the first
 * page with the helper loader whose name matches the category string. Stopping a scroll at the
 * bottom calls loadMore, which appends the helper's next page while the helper's counts say more
 * exist. Each loaded entry with a positive status is saved to a VideoRepository, clicks broadcast
 * the list and position for playback, and received broadcasts redraw or reload the list.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.VideoListAdapter3;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.YouTubeDataHelper;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class CategoryVideoFragment extends BaseFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    // View & Data
    private VideoListAdapter3 adapter;
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private View footerView;

    /**
     * Holds the latest load, and loadVideos and loadMore share it: each new load calls cancel() on
     * the one stored here before replacing it.
     */
    private BackgroundTask loadTask;
    /**
     * Set once initViews has found the views; before that, loadVideos and loadMore leave the views
     * alone.
     */
    private boolean loaded = false;
    /**
     * Tracks whether footerView is attached, so showFooter never adds a second footer and
     * hideFooter only removes one that is there.
     */
    private boolean footerShown = false;

    private YouTubeDataHelper dbHelper;
    private VideoRepository entryCache;
    // Data
    private ArrayList<VideoEntry> videos;
    /**
     * atBottom comes from onScroll, and canLoadMore is false while a load runs;
     * onScrollStateChanged needs both to call loadMore.
     */
    private boolean atBottom = false, canLoadMore = false;
    /**
     * Matched against fixed names in loadVideos and loadMore and read by the receiver; it stays
     * null until loadVideos is first called.
     */
    private String category;


    @Override
    protected int getLayoutId() {
        return R.layout.root_main_fragment;
    }

    @Override
    protected void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        adapter = new VideoListAdapter3(activity);

        entryCache = new VideoRepository(activity);

        listView = (ListView) view.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        listView.setAdapter(adapter);

        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");

        // Created once and kept on later initViews calls, so the loadNext* calls in loadMore use
        // the same helper as the loads before them.
        if (dbHelper == null) {
            dbHelper = new YouTubeDataHelper(activity);
        }

        // No load starts here: rows appear only after loadVideos is called with a category.
        loaded = true;

        clearList();
        registerReceiver();
    }


    // Generate the content
    public void loadVideos(final String category, int page) {
        // Stored before the loaded check, so the category is kept even when the views are not
        // ready and nothing loads.
        this.category = category;
        // A fresh list that doInBackground replaces with the helper's list; if the category
        // matches none of the names, it stays empty and the view shows No data.
        videos = new ArrayList<>();

        if (loaded) {
            progressBar.setVisibility(View.VISIBLE);
            // Cleared so that idle scrolls cannot start loadMore until this load's onMainThread
            // sets it again.
            canLoadMore = false;
            // Page 0 empties the view at once; other pages, such as page 1 from the reload
            // broadcast, keep the old rows until updateVideos replaces them.
            if (page == 0) {
                clearList();
            }
            if (loadTask != null) {
                loadTask.cancel();
            }

            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    if (CategoryVideoFragment.this.category.equals("What To Watch")) {
                        videos = dbHelper.loadActivities();
                    } else if (CategoryVideoFragment.this.category.equals("Watch Later")) {
                        videos = dbHelper.loadWatchLater();
                    } else if (CategoryVideoFragment.this.category.equals("Uploaded")) {
                        videos = dbHelper.loadUploads();
                    } else if (CategoryVideoFragment.this.category.equals("Liked Videos")) {
                        videos = dbHelper.loadLikes();
                    } else if (CategoryVideoFragment.this.category.equals("Favorites")) {
                        videos = dbHelper.loadFavorites();
                    } else if (CategoryVideoFragment.this.category.equals("History")) {
                        videos = dbHelper.loadWatchHistory();
                    }

                    // Only entries whose status is above zero are written to the repository; every
                    // entry still goes to the adapter.
                    for (VideoEntry entry : videos) {
                        if (entry.getStatus() > 0) {
                            entryCache.saveVideo(entry);
                        }
                    }

                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    progressBar.setVisibility(View.GONE);
                    // Replaces the adapter's rows with this load's list and passes the category
                    // along with them.
                    adapter.updateVideos(videos, CategoryVideoFragment.this.category);
                    canLoadMore = true;
                    if (videos.size() > 0) {
                        emptyText.setText("");
                    } else {
                        emptyText.setText("No data");
                    }

                    // A first page of 25 or more rows gets the footer, the same number loadMore
                    // checks against getCount(); with 24 rows no footer is added.
                    if (videos.size() >= 25) {
                        showFooter();
                    }
                }
            };
            loadTask.start();
        }

    }

    // Load the next page when scrolled to the bottom of the list
    public void loadMore() {
        // Cleared first so that further idle scrolls do nothing; if the checks below fail, it
        // stays false and scrolling cannot retry until loadVideos finishes again.
        canLoadMore = false;
        // More rows load only when getCount() is at least 25 and getTotalResults() is larger than
        // the rows already shown.
        if (loaded && dbHelper != null && 25 <= dbHelper.getCount()) {
            // For example, a total of 60 with 25 rows shown fetches another page, while 60 rows
            // shown fetches nothing.
            if (dbHelper.getTotalResults() > adapter.getCount()) {
                if (loadTask != null) {
                    loadTask.cancel();
                }
                loadTask = new BackgroundTask(activity) {
                    private ArrayList<VideoEntry> results = new ArrayList<VideoEntry>();

                    @Override
                    protected void doInBackground() {
                        // Uses the same category names as loadVideos, but each calls the helper's
                        // next-page loader; an unmatched name leaves results empty.
                        if (CategoryVideoFragment.this.category.equals("What To Watch")) {
                            results = dbHelper.loadNextActivities();
                        } else if (CategoryVideoFragment.this.category.equals("Watch Later")) {
                            results = dbHelper.loadNextWatchLater();
                        } else if (CategoryVideoFragment.this.category.equals("Uploaded")) {
                            results = dbHelper.loadNextUploads();
                        } else if (CategoryVideoFragment.this.category.equals("Liked Videos")) {
                            results = dbHelper.loadNextLikes();
                        } else if (CategoryVideoFragment.this.category.equals("Favorites")) {
                            results = dbHelper.loadNextFavorites();
                        } else if (CategoryVideoFragment.this.category.equals("History")) {
                            results = dbHelper.loadNextWatchHistory();
                        }

                        for (VideoEntry entry : results) {
                            if (entry.getStatus() > 0) {
                                entryCache.saveVideo(entry);
                            }
                        }

                    }

                    @Override
                    protected void onMainThread() {
                        super.onMainThread();
                        // Appends to the adapter only; the videos field still holds the list from
                        // loadVideos, which onItemClick sends.
                        adapter.addVideos(results);
                        canLoadMore = true;

                        // All results loaded -> hide Load more
                        if (dbHelper.getTotalResults() <= adapter.getCount()) {
                            // Worked: with a total of 60, reaching 50 rows keeps the footer; the
                            // next append reaches 60, and 60 <= 60 removes it.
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
        // The footer stays attached while setAdapter runs below and is removed afterwards, so the
        // list ends empty with no footer and footerShown false.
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
            // Each show inflates a new footer view and keeps it in footerView for hideFooter.
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Sends the whole videos list with the clicked position, which indexes into that list
        // because no header views are added. The load-more footer row, past the list, plays nothing.
        if (position >= videos.size()) {
            return;
        }
        // Playback is requested by broadcast, with the list under listPlayss and the index under
        // this.Position.
        Intent intent = new Intent("ase.intent.item.clickplay");
        intent.putParcelableArrayListExtra("listPlayss", videos);
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last row, footer included, e.g. 20 + 5 visible of
        // 25 total; an empty list, 0 + 0 == 0, also counts as at the bottom.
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
            // The first three actions only redraw the rows from the adapter's current data.
            if (action.equals("ase.intent.removedd.success")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("ase.intent.video.successed")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if (action.equals("ase.intent.play.started")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("ase.intent.reload.video.account")) {
                // What To Watch is not reloaded on this broadcast; other categories reload with
                // page 1, so the current rows stay until the new list arrives.
                if (!CategoryVideoFragment.this.category.equals("What To Watch")) {
                    loadVideos(category, 1);
                }
            }
        }
    };

    private void registerReceiver() {
        // Registered on the host activity, which is why onDestroy unregisters it from there.
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_TIME_TICK);
        intentFilter.addAction("ase.intent.removedd.success");
        intentFilter.addAction("ase.intent.video.successed");
        intentFilter.addAction("ase.intent.play.started");
        intentFilter.addAction("ase.intent.reload.video.account");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws; any exception here is
            // printed and ignored, and destruction goes on.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

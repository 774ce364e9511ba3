/*
 * Shows a paged list of songs for a category fetched by MusicService.getSongs, starting at
 * category 16, page 1. loadVideos replaces the list and loadMoreVideos appends one page. Both
 * store entries with a positive status in VideoRepository and then move page on by one. Another
 * page is requested when scrolling stops at the bottom, canLoadMore is set and
 * settings.getAvailable() returns 0. Taps broadcast the list and position for playback, and a
 * receiver redraws the rows on three app broadcasts.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.VideoListAdapter2;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.MusicService;
import com.player.media.video.R;

import java.util.ArrayList;

public class VideoListFragment2 extends BaseFragment implements OnScrollListener, OnItemClickListener {

    private AppPreferences settings;
    private VideoRepository videoStore;

    private boolean ready = false;

    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;

    private VideoListAdapter2 adapter;
    private BackgroundTask loader;

    private View footer;

    /**
     * These fields hold the category and the next page to request. page starts at -1 and becomes 2
     * after the first load in initViews.
     */
    private int categoryId = 16;
    private int page = -1;
    /**
     * onScroll keeps atBottom up to date. canLoadMore is cleared when a page is requested and set
     * again when any load finishes.
     */
    private boolean atBottom = false;
    private boolean canLoadMore = false;
    private ArrayList<VideoEntry> videos;
    private ArrayList<VideoEntry> moreVideos;

    @Override
    protected void initViews(View view) {
        adapter = new VideoListAdapter2(activity);
        settings = new AppPreferences(activity);
        videoStore = new VideoRepository(activity);
        listView = (ListView) view.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Adding the footer before setAdapter makes the ListView wrap the adapter so footers can
        // be changed later. loadVideos removes it again at once.
        showFooter();
        listView.setAdapter(adapter);

        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        ready = true;
        loadVideos(categoryId, 1);
        registerReceiver();
    }

    /**
     * Resets to the given category and page, empties the adapter and fetches that page. The footer
     * is removed first and added back only if 20 or more entries arrive.
     */
    public void loadVideos(int categoryId, int page) {
        hideFooter();
        this.categoryId = categoryId;
        this.page = page;
        videos = new ArrayList<VideoEntry>();
        adapter.setVideos(videos);
        if (ready) {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setText("");
            if (loader != null) {
                loader.cancel();
            }

            loader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Inside the task, page is the method parameter, while categoryId is read from
                    // the field set above.
                    videos = MusicService.getSongs(VideoListFragment2.this.activity, VideoListFragment2.this.categoryId, page);
                    for (VideoEntry video : videos) {
                        if (video.getStatus() > 0) {
                            videoStore.saveVideo(video);
                        }
                    }
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();

                    progressBar.setVisibility(View.GONE);
                    // The parameter shadows the field here, so the field becomes the next page to
                    // request. For example, loading page 1 leaves page at 2 for loadMoreVideos.
                    VideoListFragment2.this.page = page + 1;
                    adapter.setVideos(videos);
                    // canLoadMore is set even after a short page. The getAvailable check in
                    // onScrollStateChanged still has to pass before another page is fetched.
                    canLoadMore = true;

                    if (videos.size() >= 20) {
                        showFooter();
                    }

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

    /**
     * Appends the given page. The adapter appends to videos itself, so click positions index it.
     */
    public void loadMoreVideos(int categoryId, int page) {
        this.categoryId = categoryId;
        this.page = page;
        // Cleared at once so that no further page starts while this one is pending.
        canLoadMore = false;
        moreVideos = new ArrayList<VideoEntry>();
        if (ready) {
            if (loader != null) {
                loader.cancel();
            }
            loader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    moreVideos = MusicService.getSongs(VideoListFragment2.this.activity, VideoListFragment2.this.categoryId, page);

                    for (VideoEntry video : moreVideos) {
                        if (video.getStatus() > 0) {
                            videoStore.saveVideo(video);
                        }
                    }
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    // For example, requesting page 2 leaves page at 3 for the next stop at the
                    // bottom.
                    VideoListFragment2.this.page = page + 1;
                    adapter.addVideos(moreVideos);
                    canLoadMore = true;
                    // When getAvailable is 1, the footer is removed after the append. The same
                    // value also makes onScrollStateChanged start no further pages.
                    if (settings.getAvailable() == 1) {
                        hideFooter();
                    }
                }
            };
            loader.start();
        }
    }


    /**
     * Each call inflates and adds a new footer. Only the latest is kept in footer, and that is the
     * one hideFooter removes.
     */
    public void showFooter() {
        footer = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_load_more, null, false);
        listView.addFooterView(footer);
    }

    /**
     * No flag guards this call. Removing a footer view that is not attached leaves the list
     * unchanged.
     */
    public void hideFooter() {
        listView.removeFooterView(footer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.root_main_fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("ase.intent.item.clickplay");
        intent.putParcelableArrayListExtra("listPlayss", videos);
        intent.putExtra("this.Position", position);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The last row is visible when first plus visible equals total, and the total includes the
        // footer. For example, first 15, visible 5 and total 20 set atBottom.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // All four conditions must hold. The call passes the stored category and the next page
        // number kept in page.
        if (atBottom == true
                && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && settings.getAvailable() == 0
                && canLoadMore) {
            loadMoreVideos(categoryId, page);

        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction("ase.intent.removedd.success");
        filter.addAction("ase.intent.video.successed");
        filter.addAction("ase.intent.play.started");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Each handled action only redraws the rows. Any other action received has no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("ase.intent.removedd.success")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else if(action.equals("ase.intent.video.successed")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if(action.equals("ase.intent.play.started")){
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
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

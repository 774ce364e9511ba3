/*
 * Shows the videos of one playlist in a paged list and hands playback off by broadcast. initViews
 * rebuilds the playlist from its arguments when needed, then calls loadVideos, which searches
 * through MusicHelper on a BackgroundTask with a key from AppPreferences, stores entries whose
 * cache state is above zero in VideoRepository and fills VideoListAdapter2. An idle scroll at the
 * bottom calls loadMoreVideos, which uses the helper's index and video total to decide whether to
 * fetch another batch. A row tap broadcasts the whole list with the tapped position, and the
 * receiver only redraws rows when other broadcasts arrive.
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
import com.weldania.music.adapters.VideoListAdapter2;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class VideoListFragment3 extends BaseFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView noDataText;

    private VideoListAdapter2 videoAdapter;
    private MusicHelper videoDao;
    /**
     * Set in initViews just before loadVideos; neither load fetches while it is false.
     */
    private boolean viewReady = false;
    private BackgroundTask loadTask;
    private boolean loadMoreShown = false;
    private View loadMoreView;
    private boolean atBottom = false;
    /**
     * Cleared when loadMoreVideos starts and restored only after a fetch completes; when that
     * method decides not to fetch, it stays false until loadVideos runs again.
     */
    private boolean canLoadMore = false;
    private ProgressBar progressBar;

    /**
     * Sent whole with every row tap; filled on the background thread by loadVideos.
     */
    private ArrayList<VideoEntry> videos;
    /**
     * Only getImage() is read from it, as the playlist argument to the search.
     */
    private MediaItem playlist;
    private VideoRepository videoCache;
    private AppPreferences settings;


    /**
     * Used when the system re-creates the fragment: initViews takes the playlist from the
     * arguments.
     */
    public VideoListFragment3() {
    }

    /**
     * The item is only stored here. Its getImage() value is what loadVideos passes as the playlist
     * to search; the arguments keep it for a re-created fragment.
     */
    public VideoListFragment3(MediaItem playlist) {
        this.playlist = playlist;
        Bundle arguments = new Bundle();
        arguments.putString("playlist", playlist.getImage());
        setArguments(arguments);
    }

    @Override
    protected void initViews(View rootView) {
        // Re-created fragment: only the image value was kept in the arguments, so the rebuilt item
        // carries nothing else.
        if (playlist == null) {
            playlist = new MediaItem();
            playlist.setImage(getArguments().getString("playlist"));
        }
        videoDao = new MusicHelper(activity);
        videoAdapter = new VideoListAdapter2(activity);
        settings = new AppPreferences(activity);
        videoCache = new VideoRepository(activity);


        listView = (ListView) rootView.findViewById(R.id.lvVideo);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(videoAdapter);
        noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
        noDataText.setText("");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Hidden here; resetList inside loadVideos shows it again until the first batch arrives.
        progressBar.setVisibility(View.GONE);
        viewReady = true;

        // Must come after viewReady = true, or loadVideos would skip the fetch.
        loadVideos();
        registerRefreshReceiver();
    }

    public void loadVideos() {
        videos = new ArrayList<VideoEntry>();
        if (viewReady) {
           resetList();
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Runs off the main thread: the search and the cache writes both finish before
                    // any row is shown, and settings supplies the key on each request.
                    videos = videoDao.searchPlaylistVideos(playlist.getImage(), settings.getRandomApiKey());
                    for(VideoEntry entry : videos){
                        // Only entries with a cache state above zero are written to the
                        // repository; all entries are still shown.
                        if(entry.getCacheState()>0) {
                            videoCache.saveVideo(entry);
                        }
                    }

                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    progressBar.setVisibility(View.GONE);
                    videoAdapter.setVideos(videos);
                    canLoadMore = true;
                    if (videos.size() > 0) {
                        noDataText.setText("");
                    } else {
                        noDataText.setText("No data");
                    }
                    // Example: 20 videos with a total of 57 adds the footer and keeps it; 20 with
                    // a total of 20 adds it, and the check below removes it at once.
                    if (videos.size() >= 20) {
                        showLoadMore();
                    }
                    if (videoDao.getVideoTotal() <= videoAdapter
                            .getCount()) {
                        hideLoadMore();
                    }

                }

            };
            loadTask.start();
        }
    }

    /**
     * If the helper's index is under 20 or the adapter already holds the total, the footer is
     * hidden and canLoadMore stays false; otherwise the next batch is fetched.
     */
    public void loadMoreVideos() {
       canLoadMore = false;
        if (viewReady) {
            if (videoDao != null) {
                // Example: index 12 makes no request and removes the footer.
                if (20 > videoDao.getIndex()) {
                    hideLoadMore();
                } else
                    // Check if total item is greater than the current item
                    if (videoDao.getVideoTotal() <= videoAdapter
                            .getCount()) {
                        hideLoadMore();
                    } else {
                        if (loadTask != null)
                            loadTask.cancel();
                        loadTask = new BackgroundTask(activity) {
                            private ArrayList<VideoEntry> moreVideos = new ArrayList<VideoEntry>();

                            @Override
                            protected void doInBackground() {
                                // Written to the task's own field off the main thread; the adapter
                                // receives it only in onMainThread.
                                moreVideos = videoDao
                                        .loadMorePlaylistItems(settings.getRandomApiKey());
                                for(VideoEntry entry : moreVideos){
                                    if(entry.getCacheState()>0){
                                        videoCache.saveVideo(entry);
                                    }
                                }
                            }

                            @Override
                            protected void onMainThread() {
                                super.onMainThread();
                                // After appending, any of three checks removes the footer: an
                                // empty batch, an index under 20, or the row count reaching the
                                // total. Example: total 45, 40 shown, 5 arrive, 45 <= 45 removes
                                // it.
                                videoAdapter.addVideos(moreVideos);
                                canLoadMore = true;
                                if (moreVideos.size() <= 0) {
                                    hideLoadMore();
                                }

                                // Check if the loaded item is the max set
                                // if not then hide the button because there is
                                // no more video to load
                                if (20 > videoDao
                                        .getIndex()) {
                                    hideLoadMore();
                                }
                                // Check if total item is greater than the
                                // current item
                                if (videoDao.getVideoTotal() <= videoAdapter
                                        .getCount()) {
                                    hideLoadMore();
                                }

                            }

                        };
                        loadTask.start();
                    }

            }
        }
    }

    /**
     * Always ends with no footer attached: showLoadMore sets loadMoreShown, so the closing
     * hideLoadMore removes it. The adapter is then emptied and re-set.
     */
    private void resetList() {
        progressBar.setVisibility(View.VISIBLE);
        noDataText.setText("");
        showLoadMore();
        videos = new ArrayList<VideoEntry>();
        if (videoAdapter != null) {
            listView.setAdapter(videoAdapter);
            videoAdapter.setVideos(videos);
        }
        hideLoadMore();
    }

    /**
     * Each call inflates and attaches a new footer; loadMoreView keeps only the latest one, which
     * is the one hideLoadMore removes.
     */
    public void showLoadMore() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflater.inflate(R.layout.layout_load_more, null, false);
        listView.addFooterView(loadMoreView);

        loadMoreShown = true;
    }

    public void hideLoadMore() {
        if (loadMoreShown) {
            listView.removeFooterView(loadMoreView);
            loadMoreShown = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.root_main_fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The load-more footer row is no video: it plays nothing.
        if (view == loadMoreView)
            return;

        // The full list travels as a parcelable extra, so VideoEntry must be Parcelable; the
        // tapped position is sent as given.
        Intent playItemVideo = new Intent("ase.intent.item.clickplay");
        playItemVideo
                .putParcelableArrayListExtra("listPlayss", videos);
        playItemVideo.putExtra("this.Position", position);
        getActivity().sendBroadcast(playItemVideo);

    }

    /**
     * Example: first visible 20, 5 visible and 25 in total gives 25 == 25, so atBottom is true.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // check if at bottom of the listview
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Waits for the scroll to come to rest at the bottom, so one gesture asks for at most one
        // batch.
        if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (canLoadMore)
                loadMoreVideos();
        }
    }
    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_TIME_TICK);
        intentFilter.addAction("ase.intent.removedd.success");
        intentFilter.addAction("ase.intent.video.successed");
        intentFilter.addAction("ase.intent.play.started");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Caught because unregisterReceiver throws when the receiver is not registered, for
            // instance if initViews never ran.
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Refresh Fragment Receiver
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Each handled action has the adapter redraw its current rows; the videos list is not
        // reloaded.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("ase.intent.removedd.success")) {

                if (videoAdapter != null) {

                    videoAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("ase.intent.video.successed")) {

                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }

            } else if (action.equals("ase.intent.play.started")) {

                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }

            }
        }
    };
}

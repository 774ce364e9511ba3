/*
 * Shows one channel's content in two tabs, a video list and a playlist list, switched by a
 * segmented radio group whose selection sets mode. Each list is filled by a BackgroundTask: its
 * doInBackground queries MusicHelper, and its onMainThread fills the adapter, hides the progress
 * bar and sets the "No data" text. Video results with a positive status are also saved through
 * VideoRepository. Stopping a scroll at the end of a list calls loadMoreVideos or
 * loadMorePlaylists, gated by canLoadMore, which each load-more clears and each finished load sets
 * again. Tapping a video broadcasts the list to play, tapping a playlist stacks VideoListFragment3
 * on top, and handleBackPress pops it.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.SegmentedRadioGroup;
import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.PlaylistListAdapter;
import com.weldania.music.adapters.VideoListAdapter2;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class ChannelDetailsFragment extends BaseFragment implements OnClickListener, OnScrollListener, OnItemClickListener, OnCheckedChangeListener {

    private MusicHelper database;
    private VideoRepository videoStore;
    private AppPreferences settings;

    /**
     * Set only at the end of initViews. Until then the load methods start no query, because the
     * views and helpers they use do not exist yet.
     */
    private boolean ready = false;

    private RelativeLayout rootLayout;

    private SegmentedRadioGroup tabGroup;

    private ListView videoList, playlistList;
    private TextView emptyText;
    private ProgressBar progressBar;

    private VideoListAdapter2 videoAdapter;
    private PlaylistListAdapter playlistAdapter;
    private BackgroundTask videoLoader;
    private View videoFooter, playlistFooter;
    private int mode = 1;  //   1->Videos, 2->Playlists
    /**
     * Constant values compared against mode. During initViews, mode also holds 0 for a short time.
     */
    private int videosMode = 1;
    private int playlistsMode = 2;

    /**
     * Each flag records whether its list currently carries a load-more footer, so the matching
     * hide method removes a footer only when one was added.
     */
    private boolean videoFooterShown = false;
    private boolean playlistFooterShown = false;
    /**
     * onScroll keeps atBottom up to date. canLoadMore is cleared when a load-more starts and set
     * again when a load finishes, so further stops at the bottom do not start another page while
     * one is pending.
     */
    private boolean atBottom = false;
    private boolean canLoadMore = false;
    private ArrayList<VideoEntry> videos;
    public ArrayList<MediaItem> playlists;
    private BackgroundTask playlistLoader;
    private VideoListFragment3 detailFragment;
    private FragmentTransactionHelper navigator;
    /**
     * Queries use the channel's thumbnail field as the channel id. Its id field is the title
     * restored by handleBackPress.
     */
    private VideoInfo channel;

    public ChannelDetailsFragment() {
    }

    /**
     * The channel's id and name are kept in the arguments too: the system makes the fragment again
     * through the empty constructor and hands them back.
     */
    public ChannelDetailsFragment(VideoInfo channel) {
        this.channel = channel;
        Bundle args = new Bundle();
        args.putString("channelId", channel.getThumbnail());
        args.putString("channelName", channel.getId());
        setArguments(args);
    }

    @Override
    protected void initViews(View view) {
        // After re-creation channel is null. It is rebuilt from the two argument strings, which
        // are put back into the same fields the constructor read them from.
        if (channel == null) {
            channel = new VideoInfo();
            channel.setThumbnail(getArguments().getString("channelId"));
            channel.setId(getArguments().getString("channelName"));
        }
        // Playlist detail fragments opened from playlist rows are placed in the R.id.root
        // container through this helper.
        navigator = new FragmentTransactionHelper(getActivity(), R.id.root);
        videoAdapter = new VideoListAdapter2(activity);
        settings = new AppPreferences(activity);
        database = new MusicHelper(activity);
        videoStore = new VideoRepository(activity);
        rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        rootLayout.setOnClickListener(this);
        videoList = (ListView) view.findViewById(R.id.lvVideo);
        videoList.setOnItemClickListener(this);
        videoList.setOnScrollListener(this);
        videoList.setAdapter(videoAdapter);

        emptyText = (TextView) view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        tabGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        tabGroup.setOnCheckedChangeListener(this);
        videos = new ArrayList<VideoEntry>();
        playlists = new ArrayList<MediaItem>();
        playlistAdapter = new PlaylistListAdapter(activity);
        playlistList = (ListView) view.findViewById(R.id.lvPlaylist);
        playlistList.setOnItemClickListener(this);
        playlistList.setOnScrollListener(this);
        playlistList.setAdapter(playlistAdapter);
        // The check below reaches onCheckedChanged when it changes the selection, and that sets
        // mode to the videos mode. Because ready is still false, any loadVideos call made from
        // there only resets the videos field.
        mode = 0;
        tabGroup.check(R.id.rb_videos);
        // These two calls match the tab and the visible list to whatever mode the check left.
        updateTabs();
        updateListVisibility();
        ready = true;
        // The real first query starts here, once ready is set. The receiver is registered last and
        // is unregistered in onDestroy.
        loadVideos();
        registerReceiver();
    }

    /**
     * Any mode other than 1 or 2 leaves the tab selection unchanged.
     */
    private void updateTabs() {
        if (mode == videosMode) {
            tabGroup.check(R.id.rb_videos);
        } else if (mode == playlistsMode) {
            tabGroup.check(R.id.rb_playlists);
        }
    }

    /**
     * Empties the video list and fetches the first page for the channel, after cancelling any
     * video load still pending. The views are updated only if the videos tab is still selected
     * when the result arrives. Otherwise the result stays in videos but is not shown, and the
     * adapter stays empty, so the next switch back to the tab reloads.
     */
    public void loadVideos() {
        videos = new ArrayList<VideoEntry>();
        if (ready) {
            resetLists();
            if (videoLoader != null) {
                videoLoader.cancel();
            }

            videoLoader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // The query is keyed by the channel's thumbnail field plus a key from
                    // settings.getRandomApiKey(). Only entries with a positive status are stored
                    // locally.
                    videos = database.searchPlaylistVideos(channel.getThumbnail(), settings.getRandomApiKey());

                    for (VideoEntry video : videos) {

                        if (video.getStatus() > 0) {
                            videoStore.saveVideo(video);
                        }

                    }
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();

                    if (mode == videosMode) {
                        progressBar.setVisibility(View.GONE);
                        videoAdapter.setVideos(videos);
                        // canLoadMore is set even when fewer than 20 results came back. The checks
                        // inside loadMoreVideos decide whether another page is actually fetched.
                        canLoadMore = true;

                        if (videos.size() > 0) {
                            emptyText.setText("");

                        } else {
                            emptyText.setText("No data");
                        }
                        // A page of 20 or more results gets the load-more footer. With 12 results,
                        // no footer is added.
                        if (videos.size() >= 20L) {
                            showVideoFooter();
                        }
                    }
                }
            };
            videoLoader.start();
        }
    }

    /**
     * Fetches the next page only when database.getIndex() is at least 20 and getVideoTotal()
     * exceeds the rows already in the adapter. For example, a total of 45 with 40 rows loads once
     * more, and the resulting 45 rows then remove the footer. If either check fails, canLoadMore
     * stays false, so later stops at the bottom start nothing until another load completes.
     */
    public void loadMoreVideos() {
        canLoadMore = false;
        if (ready) {
            if (database != null && 20L <= database.getIndex()) {
                if (database.getVideoTotal() > videoAdapter.getCount()) {
                    if (videoLoader != null) {
                        videoLoader.cancel();
                    }
                    videoLoader = new BackgroundTask(activity) {
                        private ArrayList<VideoEntry> entries = new ArrayList<VideoEntry>();

                        @Override
                        protected void doInBackground() {
                            // No channel id is passed here. The channel and position it continues
                            // from come from this MusicHelper instance, which searchPlaylistVideos
                            // used before.
                            entries = database.loadMorePlaylistVideos(settings.getRandomApiKey());

                            for (VideoEntry video : entries) {
                                if (video.getStatus() > 0) {
                                    videoStore.saveVideo(video);
                                }
                            }

                        }

                        @Override
                        protected void onMainThread() {
                            super.onMainThread();
                            // Entries are appended to the adapter with no mode check. The footer
                            // is dropped when getIndex falls below 20 or when the adapter already
                            // holds getVideoTotal rows.
                            videoAdapter.addVideos(entries);
                            canLoadMore = true;
                            if (20L > database.getIndex()) {
                                hideVideoFooter();
                            }
                            if (database.getVideoTotal() <= videoAdapter.getCount()) {
                                hideVideoFooter();
                            }
                        }
                    };
                    videoLoader.start();
                }
            }
        }
    }


    /**
     * Follows the same flow as loadVideos for the playlists tab. The channel id is first converted
     * by AppUtils.toUcChannelId, and results are shown only if the playlists tab is still
     * selected.
     */
    private void loadPlaylists() {
        if (ready) {
            playlists = new ArrayList<MediaItem>();
            resetLists();

            if (playlistLoader != null) {
                playlistLoader.cancel();
            }

            playlistLoader = new BackgroundTask(activity) {

                @Override
                protected void doInBackground() {
                    playlists = database.searchPlaylistsByChannel(AppUtils.toUcChannelId(channel.getThumbnail()),
                            settings.getRandomApiKey());
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();

                    if (mode == playlistsMode) {
                        progressBar.setVisibility(View.GONE);
                        playlistAdapter.setPlaylists(playlists);
                        canLoadMore = true;

                        if (playlists.size() > 0) {
                            emptyText.setText("");
                        } else {
                            emptyText.setText("No data");
                        }

                        if (playlists.size() >= 20L) {
                            showPlaylistFooter();
                        }

                    }
                }

            };
            playlistLoader.start();
        }
    }

    /**
     * Continues the playlist search while getSearchTotal() exceeds the adapter's rows. Both
     * loaders are cancelled, so a pending video load is stopped as well.
     */
    private void loadMorePlaylists() {
        if (ready) {
            canLoadMore = false;
            if (database != null && database.getSearchTotal() > playlistAdapter.getCount()) {
                if (videoLoader != null) {
                    videoLoader.cancel();
                }
                if (playlistLoader != null) {
                    playlistLoader.cancel();
                }

                playlistLoader = new BackgroundTask(activity) {
                    ArrayList<MediaItem> items = new ArrayList<MediaItem>();

                    @Override
                    protected void doInBackground() {
                        items = database.loadMorePlaylistsByChannel(settings.getRandomApiKey());
                    }

                    @Override
                    protected void onMainThread() {
                        super.onMainThread();
                        playlistAdapter.addPlaylists(items);
                        canLoadMore = true;
                        // For example, a total of 30 with 20 rows fetches more, and once 30 rows
                        // are in, the footer is removed.
                        if (database.getSearchTotal() <= playlistAdapter.getCount()) {
                            hidePlaylistFooter();
                        }
                    }
                };

                playlistLoader.start();
            }
        }
    }

    /**
     * Every mode other than the playlists mode shows the video list, including the 0 used during
     * initViews.
     */
    private void updateListVisibility() {
        if (mode == playlistsMode) {
            videoList.setVisibility(View.GONE);
            playlistList.setVisibility(View.VISIBLE);
        } else {
            videoList.setVisibility(View.VISIBLE);
            playlistList.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the current tab into a loading state: the progress bar is shown, the empty text
     * cleared, and the list for the current mode emptied. When mode is neither 1 nor 2, only the
     * first three steps happen.
     */
    private void resetLists() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setText("");
        updateListVisibility();
        if (mode == videosMode && videoAdapter != null) {
            // A footer added before setAdapter makes the ListView wrap the adapter so that footers
            // can be added and removed later, which older Android versions require. The footer is
            // removed right after, leaving an empty list.
            showVideoFooter();
            videos = new ArrayList<VideoEntry>();
            videoList.setAdapter(videoAdapter);
            videoAdapter.setVideos(videos);
            hideVideoFooter();
        }
        if (mode == playlistsMode && playlistAdapter != null) {
            showPlaylistFooter();
            playlists = new ArrayList<MediaItem>();
            playlistList.setAdapter(playlistAdapter);
            playlistAdapter.setPlaylists(playlists);
            hidePlaylistFooter();
        }
    }

    /**
     * Each call inflates and adds a new footer view. Only the latest one is kept in videoFooter,
     * and that is the one hideVideoFooter removes.
     */
    public void showVideoFooter() {
        videoFooter = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_load_more, null, false);
        videoList.addFooterView(videoFooter);
        videoFooterShown = true;
    }

    /**
     * The flag makes this a no-op when no footer is attached, so it can safely follow any load.
     */
    public void hideVideoFooter() {
        if (videoFooterShown) {
            videoList.removeFooterView(videoFooter);
            videoFooterShown = false;
        }
    }

    /**
     * Same as showVideoFooter, for the playlist list and its own footer field.
     */
    public void showPlaylistFooter() {
        playlistFooter = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_load_more, null, false);
        playlistList.addFooterView(playlistFooter);
        playlistFooterShown = true;
    }

    public void hidePlaylistFooter() {
        if (playlistFooterShown) {
            playlistList.removeFooterView(playlistFooter);
            playlistFooterShown = false;
        }
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    protected int getLayoutId() {
        return R.layout.child_details_channel;
    }

    /**
     * Video rows broadcast the whole list and the tapped position. Playlist rows open
     * VideoListFragment3 on top of R.id.root. The load-more footer row, past the list, opens nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mode == videosMode && position < videos.size()) {
            Intent intent = new Intent("ase.intent.item.clickplay");
            intent.putParcelableArrayListExtra("listPlayss", videos);
            intent.putExtra("this.Position", position);
            getActivity().sendBroadcast(intent);
        } else if (mode == playlistsMode && position < playlists.size()) {
            MediaItem item = playlists.get(position);
            detailFragment = new VideoListFragment3(item);
            navigator.addFragment(detailFragment, true);
            // The value of getEnable decides which activity class activity is cast to for setting
            // the title. 0 means IPMainActivity, and any other value means IOActivity.
            if (settings.getEnable() == 0) {
                ((IPMainActivity) activity).setTitle(item.getId());
            } else {
                ((IOActivity) activity).setTitle(item.getId());
            }
        }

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
        // A load-more starts only when scrolling stops at the bottom. The mode picks which list
        // grows.
        if (atBottom == true
                && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && canLoadMore) {
            if (mode == videosMode) {
                loadMoreVideos();
            } else if (mode == playlistsMode) {
                loadMorePlaylists();
            }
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
     * Each of the three handled actions only redraws the video rows. Any other action received
     * matches no branch and has no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("ase.intent.removedd.success")){
                if (videoAdapter != null){
                    videoAdapter.notifyDataSetChanged();
                }
            } else if(action.equals("ase.intent.video.successed")){
                if (videoAdapter != null){
                    videoAdapter.notifyDataSetChanged();
                }
            }
            else if(action.equals("ase.intent.play.started")){
                if (videoAdapter != null){
                    videoAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, for example when initViews
        // did not run. The catch keeps onDestroy from failing in that case.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {
        // A tab switch reloads a list only when its adapter is empty. Switching back and forth
        // therefore keeps rows that were already loaded.
        if (group == tabGroup) {
            if (checkId == R.id.rb_videos) {
                mode = videosMode;
                updateListVisibility();
                if (videoAdapter.getCount() <= 0) {
                    loadVideos();
                }
            } else if (checkId == R.id.rb_playlists) {
                mode = playlistsMode;
                updateListVisibility();
                if (playlistAdapter.getCount() <= 0) {
                    loadPlaylists();
                }
            }
        }

    }

    /**
     * Returns true after popping the playlist detail opened from this fragment and restoring the
     * channel title, which tells the caller the press was handled. Returns false when no detail is
     * visible.
     */
    public boolean handleBackPress() {
        if (detailFragment != null && detailFragment.isVisible()) {
            navigator.popFragment();
            if (settings.getEnable() == 0) {
                ((IPMainActivity) activity).setTitle(channel.getId());
            } else {
                ((IOActivity) activity).setTitle(channel.getId());
            }
            return true;
        }
        return false;
    }
}

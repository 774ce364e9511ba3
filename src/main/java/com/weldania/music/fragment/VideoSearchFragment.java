/*
 * Runs a search screen that queries in one of five modes, three video sort orders plus playlists
 * and channels, and shows every mode's results in one ListView by swapping its adapter. search
 * resets the list for the current mode and starts a first-page load; scrolling to the bottom then
 * starts further pages until the helper's reported total is reached. asyncTask holds the single
 * load in flight, and loadingMore blocks overlapping page requests. Tapping a row either
 * broadcasts the video list with the position or opens a playlist or channel detail fragment,
 * which handleBack later closes. The host activity class is chosen by prefs.getEnable(), so every
 * call into the host is made in two forms.
 */
package com.weldania.music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.SegmentedRadioGroup;
import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.ChannelAdapter;
import com.weldania.music.adapters.PlaylistListAdapter;
import com.weldania.music.adapters.VideoListAdapter2;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

/**
 * Registers itself as the click, scroll, item-click and segment listener in initViews, so each
 * callback below runs on the UI thread for this one list.
 */
public class VideoSearchFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private ListView videoList;
    private VideoListAdapter2 videoAdapter;
    private AppPreferences prefs;
    private ArrayList<VideoEntry> videoEntries;

    private TextView noDataText;
    private ProgressBar progressBar;
    private MusicHelper dataHelper;
    /**
     * Each load method cancels the task held here before it replaces it, so a newer request
     * supersedes an older one rather than running beside it.
     */
    private BackgroundTask asyncTask;
    /**
     * Holds one of the MODE_* values below and starts at 1 (relevance); it picks the adapter, the
     * loader and the item-click behaviour.
     */
    private int searchMode = 1;

    private SegmentedRadioGroup segmentGroup;
    private PlaylistListAdapter playlistAdapter;
    private ChannelAdapter channelAdapter;
    private ArrayList<MediaItem> playlistItems;
    private ArrayList<VideoInfo> channelItems;
    /**
     * Set only at the end of initViews. search does nothing while it is false, so a search
     * attempted before the views and adapters exist is dropped.
     */
    private boolean viewsReady = false;
    private View footerView;
    private FragmentTransactionHelper navigator;
    private VideoListFragment3 playlistDetail;
    private ChannelDetailsFragment channelDetail;
    /**
     * The last text passed to search. onCheckedChanged reruns it when the segment changes, and
     * handleBack puts it back into the bar title.
     */
    private String searchQuery = "";
    /**
     * Tracks whether footerView is attached, so hideFooter removes it only when it is attached.
     */
    private boolean footerShown = false;
    private VideoRepository videoStore;
    /**
     * Each of the three custom actions just redraws the video rows. ACTION_TIME_TICK is also in
     * the filter, but it matches no branch, so a tick does nothing here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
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
    /**
     * Set while a first page loads and by every loadMore* call that starts a page, cleared when
     * its task finishes and by a new search (whose lists start over). While it is true,
     * onScrollStateChanged starts no further page.
     */
    boolean loadingMore = false;
    boolean pending = false;
    /**
     * Values 1 to 3 also serve as the sortMode that loadVideos passes to searchVideos.
     */
    private int MODE_RELEVANCE = 1;
    private int MODE_PUBLISHED = 2;
    private int MODE_VIEW_COUNT = 3;
    private int MODE_PLAYLIST = 4;
    private int MODE_CHANNEL = 5;
    /**
     * Written by onScroll on every scroll event and read by onScrollStateChanged when scrolling
     * stops.
     */
    private boolean atBottom = false;
    private LinearLayout rootLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.icon_view_search;
    }

    @Override
    protected void initViews(View v) {
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver();
        navigator = new FragmentTransactionHelper(getActivity(), R.id.root);
        rootLayout = (LinearLayout) v.findViewById(R.id.rootView);
        rootLayout.setOnClickListener(this);
        prefs = new AppPreferences(getActivity());
        dataHelper = new MusicHelper(activity);
        videoStore = new VideoRepository(activity);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        videoList = (ListView) v.findViewById(R.id.lvVideo);
        noDataText = (TextView) v.findViewById(R.id.tvNodata);
        noDataText.setText("");
        segmentGroup = (SegmentedRadioGroup) v.findViewById(R.id.segment_text);

        segmentGroup.setOnCheckedChangeListener(this);

        videoEntries = new ArrayList<VideoEntry>();
        playlistItems = new ArrayList<MediaItem>();
        channelItems = new ArrayList<VideoInfo>();
        videoAdapter = new VideoListAdapter2(getActivity());
        playlistAdapter = new PlaylistListAdapter(getActivity());
        channelAdapter = new ChannelAdapter(getActivity());

        videoList.setAdapter(videoAdapter);

        // check may fire onCheckedChanged, which calls search. viewsReady is still false at this
        // point, so no request starts during setup.
        updateSortSelection();
        videoList.setOnItemClickListener(this);
        videoList.setOnScrollListener(this);
        // Must remain the last step: search relies on every view, adapter and list above being in
        // place.
        viewsReady = true;
    }

    /**
     * Each call inflates a new view and overwrites footerView, so hideFooter can remove only the
     * most recently added one. Callers rely on showFooter and hideFooter being paired.
     */
    public void showFooter() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.layout_load_more, null, false);
        videoList.addFooterView(footerView);
        footerShown = true;
    }

    public void hideFooter() {
        if (footerShown) {
            videoList.removeFooterView(footerView);
            footerShown = false;
        }
    }

    /**
     * Resets the list for the current mode, then dispatches on searchMode. Empty or null text
     * makes no request and shows "No data". In both places the host is IPMainActivity when
     * prefs.getEnable() is 0 and IOActivity otherwise.
     */
    public void search(String text) {
        if (viewsReady) {
            if (prefs.getEnable() == 0)
                ((IPMainActivity) activity).hideKeyboard();
            else
                ((IOActivity) activity).hideKeyboard();
            searchQuery = text;
            loadingMore = false;
            hideFooter();
            // Attaches the adapter for the current mode with an empty list straight away, so
            // results from a previous mode or query vanish before the new ones arrive.
            resetList();

            if (!TextUtils.isEmpty(text)) {
                if (prefs.getEnable() == 0)
                    ((IPMainActivity) activity).setBarTitle("Search for '" + text + "'");
                else
                    ((IOActivity) activity).setActionTitle("Search for '" + text + "'");
                if (searchMode == MODE_RELEVANCE) {
                    loadVideos(text, searchMode);
                } else if (searchMode == MODE_PUBLISHED) {
                    loadVideos(text, searchMode);
                } else if (searchMode == MODE_VIEW_COUNT) {
                    loadVideos(text, searchMode);
                } else if (searchMode == MODE_PLAYLIST) {
                    loadPlaylists(text);
                } else if (searchMode == MODE_CHANNEL) {
                    loadChannels(text);
                }

            } else {
                // resetList has just made the bar visible; it is hidden again because no load will
                // clear it.
                progressBar.setVisibility(View.GONE);
                noDataText.setText("No data");

            }

        }
    }

    private void registerReceiver() {
        // Creating the filter with ACTION_TIME_TICK and then adding actions makes the receiver
        // listen to all four.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);

        filter.addAction("ase.intent.removedd.success");
        filter.addAction("ase.intent.video.successed");
        filter.addAction("ase.intent.play.started");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. The catch prints it so that super.onDestroy still runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Makes the segmented control match searchMode. The rb_chennels id is spelled as in the layout
     * resources.
     */
    private void updateSortSelection() {
        if (searchMode == MODE_RELEVANCE) {
            segmentGroup.check(R.id.rb_relevance);
        } else if (searchMode == MODE_PUBLISHED) {
            segmentGroup.check(R.id.rb_published);
        } else if (searchMode == MODE_VIEW_COUNT) {
            segmentGroup.check(R.id.rb_view_count);
        } else if (searchMode == MODE_PLAYLIST) {
            segmentGroup.check(R.id.rb_playlist);
        } else if (searchMode == MODE_CHANNEL) {
            segmentGroup.check(R.id.rb_chennels);
        }
    }

    /**
     * Shows the progress bar and puts the current mode's adapter on the list with a fresh empty
     * list. It ends with the footer removed; the first-page loader adds it again when 20 or more
     * items come back.
     */
    private void resetList() {
        progressBar.setVisibility(View.VISIBLE);
        noDataText.setText("");
        showFooter();
        // The three video modes share videoAdapter and videoEntries and differ only in the sort
        // value sent to the helper.
        if (searchMode == MODE_PUBLISHED || searchMode == MODE_RELEVANCE ||
                searchMode == MODE_VIEW_COUNT) {
            videoEntries = new ArrayList<VideoEntry>();
            if (videoAdapter != null) {
                videoList.setAdapter(videoAdapter);
                videoAdapter.setVideos(videoEntries);
            }

        }

        if (searchMode == MODE_PLAYLIST) {
            if (playlistAdapter != null) {
                playlistItems = new ArrayList<MediaItem>();
                videoList.setAdapter(playlistAdapter);
                playlistAdapter.setPlaylists(playlistItems);
            }
        }

        if (searchMode == MODE_CHANNEL) {
            if (channelAdapter != null) {
                channelItems = new ArrayList<VideoInfo>();
                videoList.setAdapter(channelAdapter);
                channelAdapter.setChannels(channelItems);
            }
        }
        hideFooter();
    }

    public void loadPlaylists(final String query) {
        // Resets the total that loadMorePlaylists and loadMoreChannels both compare against, so a
        // stale total from the previous query cannot trigger paging.
        dataHelper.clearSearchTotal();
        loadingMore = true;
        if (asyncTask != null) {
            asyncTask.cancel();
        }
        asyncTask = new BackgroundTask(activity) {
            // This field carries the result from doInBackground to onMainThread. It starts empty,
            // so if the helper call is never reached, onMainThread still sees a list.
            ArrayList<MediaItem> items = new ArrayList<>();

            @Override
            protected void doInBackground() {
                items = dataHelper.searchPlaylists(query, prefs.getRandomApiKey());
            }

            @Override
            protected void onMainThread() {
                super.onMainThread();
                // onItemClick looks up the tapped playlist in playlistItems by list position.
                playlistItems = items;
                loadingMore = false;
                playlistAdapter.setPlaylists(playlistItems);
                progressBar.setVisibility(View.GONE);
                if (playlistItems.size() > 0)
                    noDataText.setText("");
                else noDataText.setText("No data");

                // Offers paging only after a first page of at least 20 items. For example, 20
                // results add the footer, while 19 leave the list without one.
                if (playlistItems.size() >= 20) {
                    showFooter();
                }
            }
        };
        asyncTask.start();
    }

    /**
     * Loads the next page only while the helper's total exceeds the rows shown. With a total of 45
     * and 40 rows it loads; once rows reach 45 or more, the footer is removed. When the condition
     * fails, nothing starts and loadingMore stays false.
     */
    public void loadMorePlaylists() {
        if (asyncTask != null) {
            asyncTask.cancel();
        }

        // getCount is taken from the inner adapter, so the footer row, which the ListView adds
        // around it, is not counted.
        if (dataHelper.getSearchTotal() > playlistAdapter.getCount()) {
            loadingMore = true;
            asyncTask = new BackgroundTask(activity) {
                ArrayList<MediaItem> items = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    items = dataHelper.loadMorePlaylists(prefs.getRandomApiKey());
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    playlistAdapter.addPlaylists(items);
                    loadingMore = false;

                    if (dataHelper.getSearchTotal() <= playlistAdapter.getCount()) {
                        hideFooter();
                    }
                }
            };
            asyncTask.start();
        }
    }

    /**
     * Works the same way as loadPlaylists, with the channel helper call, channelItems and
     * channelAdapter, and it shares the same search total.
     */
    public void loadChannels(final String query) {
        dataHelper.clearSearchTotal();
        loadingMore = true;
        if (asyncTask != null) {
            asyncTask.cancel();
        }
        asyncTask = new BackgroundTask(activity) {
            ArrayList<VideoInfo> channels = new ArrayList<>();

            @Override
            protected void doInBackground() {
                channels = dataHelper.searchChannels(query, prefs.getRandomApiKey());
            }

            @Override
            protected void onMainThread() {
                super.onMainThread();
                // onItemClick looks up the tapped channel in channelItems by list position.
                channelItems = channels;
                loadingMore = false;
                channelAdapter.setChannels(channelItems);
                progressBar.setVisibility(View.GONE);
                if (channelItems.size() > 0)
                    noDataText.setText("");
                else noDataText.setText("No data");
                if (channelItems.size() >= 20) {
                    showFooter();
                }
            }
        };
        asyncTask.start();
    }

    /**
     * Same paging rule as loadMorePlaylists. Here loadingMore is cleared after the footer check
     * rather than before, which makes no difference on the UI thread.
     */
    public void loadMoreChannels() {
        if (asyncTask != null) {
            asyncTask.cancel();
        }

        if (dataHelper.getSearchTotal() > channelAdapter.getCount()) {
            loadingMore = true;
            asyncTask = new BackgroundTask(activity) {
                ArrayList<VideoInfo> channels = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    channels = dataHelper.loadMoreChannels(prefs.getRandomApiKey());
                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    channelAdapter.addChannels(channels);
                    if (dataHelper.getSearchTotal() <= channelAdapter.getCount()) {
                        hideFooter();
                    }

                    loadingMore = false;
                }
            };
            asyncTask.start();
        }
    }


    public void loadVideos(final String query, final int sortMode) {
        // Videos keep their own total, separate from the playlist and channel search total, and
        // loadMoreVideos compares against it.
        dataHelper.clearVideoTotal();
        loadingMore = true;
        if (asyncTask != null) {
            asyncTask.cancel();
        }
        asyncTask = new BackgroundTask(activity) {
            ArrayList<VideoEntry> videos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // sortMode is searchMode at the moment search ran, so it is always 1, 2 or 3 here.
                videos = dataHelper.searchVideos(query, prefs.getRandomApiKey(), sortMode);
                // entries flagged with a positive value are stored locally
                for (VideoEntry video : videos) {
                    if (video.getSaveFlag() > 0) {
                        videoStore.saveVideo(video);
                    }
                }

            }

            @Override
            protected void onMainThread() {
                super.onMainThread();
                // The result replaces the videoEntries field only here, which a cancelled older
                // search never reaches. onItemClick broadcasts that same list, so clicks refer to
                // the latest search.
                videoEntries = videos;
                loadingMore = false;
                videoAdapter.setVideos(videoEntries);
                progressBar.setVisibility(View.GONE);
                if (videoEntries.size() > 0)
                    noDataText.setText("");
                else noDataText.setText("No data");
                // Same 20-item threshold as the other first-page loaders: 25 videos show the
                // footer, 12 do not.
                if (videoEntries.size() >= 20) {
                    showFooter();
                }
            }
        };
        asyncTask.start();
    }

    private void loadMoreVideos() {
        if (asyncTask != null) {
            asyncTask.cancel();
        }

        // Example: with a video total of 100 and 40 rows this loads. When a later page brings the
        // rows to 100 or more, the check below removes the footer.
        if (dataHelper.getVideoTotal() > videoAdapter.getCount()) {
            loadingMore = true;
            asyncTask = new BackgroundTask(activity) {
                ArrayList<VideoEntry> videos = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    videos = dataHelper.loadMoreVideos(prefs.getRandomApiKey());
                    // Applies the same rule as the first page: only entries with a positive save
                    // flag are stored, and this happens before the UI is updated.
                    for (VideoEntry video : videos) {
                        if (video.getSaveFlag() > 0) {
                            videoStore.saveVideo(video);
                        }
                    }

                }

                @Override
                protected void onMainThread() {
                    super.onMainThread();
                    // Appends to the adapter; the videoEntries field itself is not replaced here.
                    videoAdapter.addVideos(videos);
                    if (dataHelper.getVideoTotal() <= videoAdapter.getCount()) {
                        hideFooter();
                    }

                    loadingMore = false;
                }
            };
            asyncTask.start();
        }
    }

    /**
     * The body is empty, but setOnClickListener in initViews made rootLayout clickable, so taps on
     * its background are consumed there.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each segment sets the mode and reruns the last query. Before any query has been made,
        // searchQuery is empty, so the list just shows "No data".
        if (group == segmentGroup) {
            if (checkedId == R.id.rb_relevance) {
                searchMode = MODE_RELEVANCE;
                search(searchQuery);
            } else if (checkedId == R.id.rb_published) {
                searchMode = MODE_PUBLISHED;
                search(searchQuery);
            } else if (checkedId == R.id.rb_view_count) {
                searchMode = MODE_VIEW_COUNT;
                search(searchQuery);
            } else if (checkedId == R.id.rb_playlist) {
                searchMode = MODE_PLAYLIST;
                search(searchQuery);
            } else if (checkedId == R.id.rb_chennels) {
                searchMode = MODE_CHANNEL;
                search(searchQuery);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible row 15, 6 visible rows and 21 rows in total gives 21 == 21, so
        // the list is at the bottom. The total includes the footer row when it is attached.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pages only when the list has reached the bottom, the scroll has come to rest and no load
        // is in flight. The mode picks the matching loader.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && !loadingMore) {
            if (searchMode == MODE_RELEVANCE) {
                loadMoreVideos();
            } else if (searchMode == MODE_PUBLISHED) {
                loadMoreVideos();
            } else if (searchMode == MODE_VIEW_COUNT) {
                loadMoreVideos();
            } else if (searchMode == MODE_PLAYLIST) {
                loadMorePlaylists();
            } else if (searchMode == MODE_CHANNEL) {
                loadMoreChannels();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The load-more footer row is no result: it opens nothing.
        if (view == footerView)
            return;
        if (searchMode == MODE_RELEVANCE || searchMode == MODE_PUBLISHED
                || searchMode == MODE_VIEW_COUNT) {
            // Sends the whole current video list and the tapped position in one broadcast instead
            // of a single video.
            Intent playIntent = new Intent("ase.intent.item.clickplay");
            playIntent.putParcelableArrayListExtra("listPlayss", videoEntries);
            playIntent.putExtra("this.Position", position);
            getActivity().sendBroadcast(playIntent);

        } else if (searchMode == MODE_PLAYLIST) {
            // A row's "View Details" comes here too, as a click on that row.
            MediaItem playlist = playlistItems.get(position);
            // Opens the playlist detail through navigator; handleBack later pops it and restores
            // the search bar.
            playlistDetail = new VideoListFragment3(playlist);
            navigator.addFragment(playlistDetail, true);
            // Adjusts the host for a detail page: it locks the drawer, hides the search view,
            // shows the playlist id as the title, and hides the toolbar or sets search mode.
            // handleBack reverses these steps.
            if (prefs.getEnable() == 0) {

                ((IPMainActivity) activity).lockDrawer();
                ((IPMainActivity) activity).hideSearchView();
                ((IPMainActivity) activity).setTitle(playlist.getId());
                ((IPMainActivity) activity).setToolbarHidden(true);

            } else {

                ((IOActivity) activity).lockDrawer();
                ((IOActivity) activity).hideSearchView();
                ((IOActivity) activity).setTitle(playlist.getId());
                ((IOActivity) activity).setSearchMode(true);

            }
        } else if (searchMode == MODE_CHANNEL) {
            // Mirrors the playlist branch, using the channel at the tapped position and a
            // ChannelDetailsFragment.
            VideoInfo channel = channelItems.get(position);
            channelDetail = new ChannelDetailsFragment(channel);
            navigator.addFragment(channelDetail, true);

            if (prefs.getEnable() == 0) {

                ((IPMainActivity) activity).lockDrawer();
                ((IPMainActivity) activity).hideSearchView();
                ((IPMainActivity) activity).setTitle(channel.getId());
                ((IPMainActivity) activity).setToolbarHidden(true);

            } else {

                ((IOActivity) activity).lockDrawer();
                ((IOActivity) activity).hideSearchView();
                ((IOActivity) activity).setTitle(channel.getId());
                ((IOActivity) activity).setSearchMode(true);

            }
        }

    }

    // Returns true only when no detail page was open, i.e. the back press leaves the search screen.
    public boolean handleBack() {
        // Stays true only on the last branch, where no detail fragment is visible.
        boolean leavesScreen = true;
        if ((playlistDetail != null && playlistDetail.isVisible()) ||
                (channelDetail != null && channelDetail.isVisible())) {
            leavesScreen = false;
            if (channelDetail != null && channelDetail.isVisible()) {
                // A visible channel detail gets the back press first. When its handleBackPress
                // returns true, it has handled the press itself, and this page stays open.
                if (channelDetail.handleBackPress()) {
                    leavesScreen = false;
                } else {
                    leavesScreen = false;
                    if (prefs.getEnable() == 0) {
                        ((IPMainActivity) activity).showSearchView();
                        ((IPMainActivity) activity).setBarTitle("Search for '" + searchQuery + "'");
                        ((IPMainActivity) activity).setToolbarHidden(false);

                    } else {
                        ((IOActivity) activity).showSearchView();
                        ((IOActivity) activity).setActionTitle("Search for '" + searchQuery + "'");
                        ((IOActivity) activity).setSearchMode(false);

                    }

                    // Pops the channel detail only after the search bar and title have been
                    // restored for the search screen.
                    navigator.popFragment();
                }
            } else {

                if (prefs.getEnable() == 0) {
                    ((IPMainActivity) activity).showSearchView();
                    ((IPMainActivity) activity).setBarTitle("Search for '" + searchQuery + "'");
                    ((IPMainActivity) activity).setToolbarHidden(false);

                } else {
                    ((IOActivity) activity).showSearchView();
                    ((IOActivity) activity).setActionTitle("Search for '" + searchQuery + "'");
                    ((IOActivity) activity).setSearchMode(false);

                }
                // A visible playlist detail has no inner back handling, so it is always popped
                // here.
                navigator.popFragment();
            }
        } else {
            try {
                // With no detail visible, anything left in the navigator is popped. Any exception
                // is printed, and the method still reports that the screen is left.
                navigator.popFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return leavesScreen;
    }
}

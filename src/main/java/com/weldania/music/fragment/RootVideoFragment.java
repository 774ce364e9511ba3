/*
 * Shows a paged list of one channel's videos and broadcasts a play request when a row is tapped. A
 * reload broadcast carrying a video sets the channel, which clears the list and starts a fetch
 * through dbHelper. The first result fills the adapter and, at 20 rows or more, adds a load-more
 * footer. Stopping a scroll at the end then calls loadMore, which appends further results until
 * getVideoTotal() rows are shown. Entries with a positive status are saved to historyStore as they
 * arrive, and each new fetch cancels the task held in loadTask.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.SimpleVideoAdapter;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.BackgroundTask;
import com.player.media.video.R;

import java.util.ArrayList;

public class RootVideoFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
    
	private ProgressBar progressBar;
	private TextView emptyText;
	private ListView listView;
	
	private View footerView;
	/**
	 * Guards showFooter and hideFooter, so footerView is added at most once and removed only while
	 * present.
	 */
	private boolean footerShown = false;
	/**
	 * Set by onScroll when the last row, footer included, is on screen; read when scrolling stops.
	 */
	private boolean scrolledToEnd =false;
	/**
	 * False until a first fetch finishes, and cleared at the start of loadMore, so a scroll stop
	 * while a page loads starts no second page.
	 */
	private boolean canLoadMore = false;
	
	private SimpleVideoAdapter adapter;
	private BackgroundTask loadTask;
	private VideoRepository historyStore;
	private ArrayList<VideoEntry> videoList;
	private AppPreferences session;
	private MusicHelper dbHelper;
	
	/**
	 * True once initViews has found the views; before that loadVideos does nothing, so a channel
	 * set earlier is stored but not fetched.
	 */
	private boolean viewsReady = false;
	/**
	 * Starts empty, so the first channel id that is not empty differs from it and triggers a load.
	 */
	private String currentChannelId = "";
	
	@Override
	protected void initViews(final View v) {
		adapter = new SimpleVideoAdapter(activity);
		session = new AppPreferences(activity);
		// Created only when absent, so a helper from an earlier view is reused when the fragment
		// instance survives; the adapter and preferences are rebuilt each time.
		if (dbHelper == null) {
			dbHelper = new MusicHelper(activity);
		}
		
		historyStore = new VideoRepository(activity);
		
		listView = (ListView) v.findViewById(R.id.lvVideo);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		
		emptyText = (TextView) v.findViewById(R.id.tvNodata);
		emptyText.setText("");
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
                
		// Set before registerReceivers, so a reload broadcast arriving afterwards can start a
		// fetch.
		viewsReady = true;
		registerReceivers();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.root_main_fragment;
	}
	
	/**
	 * Passing the current channel id again does nothing, so a repeated reload broadcast for the same
	 * channel does not restart the fetch.
	 */
	public void setChannelId(String channelId) {
        if (!currentChannelId.equals(channelId)) {
            this.currentChannelId = channelId;
            loadVideos();
        }
    }
	
	public void loadVideos() {
	        // Cleared first, so a tap on the emptied list fails the position check in onItemClick
	        // and plays nothing.
	        videoList = new ArrayList<VideoEntry>();
                if (viewsReady) {
                    resetList();
                    // Any earlier task, first page or load-more, is cancelled before the new one
                    // replaces the reference.
                    if(loadTask != null){
                        loadTask.cancel();
                    }
                    loadTask = new BackgroundTask(activity) {

                    @Override
                    protected void doInBackground() {
                            // The channel id passes through AppUtils.toUuChannelId before the
                            // search, and a random key from the preferences is fetched for this
                            // request.
                            videoList = dbHelper.searchPlaylistVideos(AppUtils.toUuChannelId(currentChannelId),session.getRandomApiKey());
                            for (VideoEntry video : videoList){
                                    // Only entries with a status above zero are stored in
                                    // historyStore; all entries are still shown.
                                    if (video.getStatus() > 0) {
                                    historyStore.saveVideo(video);
                                    }
                            }
                    } 

                    @Override
                    protected void onMainThread() {
                            super.onMainThread();
                            progressBar.setVisibility(View.GONE);
                            adapter.setVideos(videoList);
                            // Enables paging only once the first page is on screen.
                            canLoadMore = true;
                            if(videoList.size() > 0){
                                emptyText.setText("");
                            }else{
                                emptyText.setText("No data");
                            }
                            // With e.g. 12 results no footer is added and the list stays as is;
                            // with 20 or more the footer marks that a further page may follow.
                            if(videoList.size() >= 20) showFooter();
                    }
                    };
                    loadTask.start();
                }
	}
	
	public void loadMore() {
	    // Cleared before the checks, so an early return leaves paging off until loadVideos
	    // completes again.
	    canLoadMore = false;
	    if(!viewsReady || dbHelper == null) {
	        return;
	    }
	    // Stops when getIndex() is below 20 or the adapter already holds getVideoTotal() rows or
	    // more; e.g. a total of 45 with 40 rows shown lets a page load, while 45 shown returns.
	    if(20 > dbHelper.getIndex() || dbHelper.getVideoTotal() <= adapter.getCount()) {
	        return;
	    }
	    if(loadTask != null) {
	        loadTask.cancel();
	    }
	    loadTask = new BackgroundTask(activity) {
	    	// Starts empty, so onMainThread appends nothing if doInBackground did not assign it.
	    	private ArrayList<VideoEntry>  moreVideos = new ArrayList<VideoEntry>();
	        @Override
	        protected void doInBackground() {
	        	moreVideos = dbHelper.loadMorePlaylistVideos(session.getRandomApiKey());
            	for (VideoEntry video : moreVideos){
            		if (video.getStatus() > 0) {
                            historyStore.saveVideo(video);
                    }
            	} 
	        }
	        @Override
	        protected void onMainThread() {
	        	super.onMainThread();
	        	adapter.addVideos(moreVideos);
	        	// Re-enabled here, so the next scroll stop at the end can ask for another page.
	        	canLoadMore = true;
	        	// Either stop condition from the start of loadMore now holding removes the footer;
	        	// the next scroll stop then returns early.
	        	if(20 > dbHelper.getIndex()) hideFooter();
	        	if(dbHelper.getVideoTotal() <= adapter.getCount()) hideFooter();
	        }
	    };
	    loadTask.start();
	}

	private void resetList(){
		// Shows the spinner and empties the adapter; calling showFooter and then hideFooter leaves
		// footerShown false whatever it was, so a later showFooter inflates a fresh footer.
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText("");
		showFooter();
		videoList = new ArrayList<VideoEntry>();
                
                if (adapter != null) {
                    listView.setAdapter(adapter);
                    adapter.setVideos(videoList);
                }
                hideFooter();
	}
	
	public void showFooter(){
		if (footerShown) {
			return;
		}
		// A new footer view is inflated, without a parent, on each show and kept in footerView for
		// hideFooter to remove.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.layout_load_more, null, false);
		listView.addFooterView(footerView);
		footerShown = true;
        }

        public void hideFooter(){
        	if(footerShown == true){
    			listView.removeFooterView(footerView);
    			footerShown = false;
        	}
        }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Receivers read the whole current list under "listPlayss" and the tapped row under
		// "this.Position". The load-more footer row, past the list, plays nothing.
		if (position >= videoList.size()) {
			return;
		}
		Intent playIntent = new Intent("ase.intent.item.clickplay");
		playIntent.putParcelableArrayListExtra("listPlayss", videoList);
		playIntent.putExtra("this.Position", position);
		getActivity().sendBroadcast(playIntent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer row; e.g. first visible 12 and 8 visible of 20 gives
		// 12 + 8 = 20, so the end counts as reached.
		if(firstVisibleItem + visibleItemCount == totalItemCount) {
            scrolledToEnd = true;
        }else {
            scrolledToEnd = false;
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// All three must hold: the end is visible, scrolling has stopped, and no page is in
		// progress.
		if(scrolledToEnd && scrollState == OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
            loadMore();
        }
	}
	
	/**
	 * Three actions only redraw the rows from the adapter's current data; the reload action reads
	 * a VideoEntry under "videoObject" and switches to its channel.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
        	String action = intent.getAction();
        	if(action.equals("ase.intent.removedd.success")){
        		if(adapter != null) adapter.notifyDataSetChanged();
        	}else if(action.equals("ase.intent.video.successed")){
        		if(adapter != null) adapter.notifyDataSetChanged();
        	}else if(action.equals("ase.intent.play.started")){
        		if(adapter != null) adapter.notifyDataSetChanged();
        	}else if(action.equals("ase.intent.reload.info.root")){
        		VideoEntry video = intent.getParcelableExtra("videoObject");
        		if (video != null && video.getChannelId() != null) {
        			setChannelId(video.getChannelId());
        		}
        	}
        }
        
    };

    private void registerReceivers() {
    	IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
    	filter.addAction("ase.intent.removedd.success");
    	filter.addAction("ase.intent.video.successed");
    	filter.addAction("ase.intent.reload.info.root");
    	filter.addAction("ase.intent.play.started");
		getActivity().registerReceiver( receiver,filter);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// unregisterReceiver throws if the receiver was never registered, as when initViews did
    	// not run; the exception is printed and destruction goes on.
    	try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
}

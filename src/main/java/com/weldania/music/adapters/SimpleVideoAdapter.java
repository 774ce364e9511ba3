/*
 * Feeds a list view with VideoEntry rows from a list set through setVideos and grown through
 * addVideos, with ListBaseAdapter supplying the layout and view holder machinery. Each bind fills
 * one row, shows a "Cached" label and a playing indicator from AppPreferences and the hosting
 * IOActivity, and wires the option button. That button opens a seven-entry menu, or an eight-entry
 * one with "Delete cached file" when caching is enabled and the video is cached; choices send
 * broadcasts or call PlaylistDialogs helpers. The context must be an IOActivity, and setVideos
 * must be given a list before addVideos is used.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.IMusicGifImageView;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.PlaylistDialogs;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class SimpleVideoAdapter extends ListBaseAdapter {

	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Keeps the caller's list itself, so addVideos appends into that same list object.
	 */
	private ArrayList<VideoEntry> videos;
	
	private VideoRepository favoriteStore;
	private AppPreferences playerPrefs;

	public SimpleVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		favoriteStore = new VideoRepository(context);
	    playerPrefs = new AppPreferences(context);
	}

	public int getCount() {
		// Treats a missing list as empty so the list view requests no rows.
		return getVideos() == null ? 0 : getVideos().size();
	}

	public Object getItem(int position) {
		// Callers must pass a position below getCount; a larger one makes ArrayList throw.
		return getVideos().get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so they are not stable when the list changes.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		// The ids in initViews must all exist in this layout, or bind meets null views.
		return R.layout.items_listview_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new SimpleViewHolder();
	}
	
	public ArrayList<VideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoEntry> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends into the list last given to setVideos and throws NullPointerException if that list
	 * is null or the argument is null. One notifyDataSetChanged after the loop redraws once for
	 * the whole batch, e.g. three added videos raise getCount from 10 to 13 in a single refresh.
	 */
	public void addVideos(ArrayList<VideoEntry> videos){
		for(VideoEntry video : videos){
			this.videos.add(video);
		}
		notifyDataSetChanged();
	}

	private class SimpleViewHolder implements ViewHolder {
		
		public ImageView optionButton;
		public ImageView thumbView;
		public TextView nameView;
		public TextView authorView;
		public TextView durationView;
		public TextView cacheView;
		public TextView viewCountView;
		public IMusicGifImageView gifView;

		
		/**
		 * Resolves the row's child views once so later binds reuse them.
		 */
		@Override
		public void initViews(View v){
			optionButton = (ImageView)v.findViewById(R.id.imgOption);
			thumbView = (ImageView)v.findViewById(R.id.imgThumb);
			nameView = (TextView)v.findViewById(R.id.tvName);
			authorView = (TextView)v.findViewById(R.id.tvAuthor);
			durationView = (TextView)v.findViewById(R.id.tvDuration);
			cacheView = (TextView)v.findViewById(R.id.tvCache);
			viewCountView = (TextView)v.findViewById(R.id.tvViewcount);
			gifView = (IMusicGifImageView)v.findViewById(R.id.imgGif);
		}

		/**
		 * Sets every field of the row from the entry at position, so a row shown before for
		 * another entry keeps none of its old text or indicator.
		 */
		@Override
		public void bind(final int position){
			final VideoEntry video = (VideoEntry) getItem(position);
			imageLoader.displayImage(video.getThumbnailUrl(), thumbView);
			nameView.setText(video.getTitle());
			authorView.setText(video.getAuthor());
			cacheView.setText("Cached");

			durationView.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
			viewCountView.setText("Views :" + TimeUtils.formatNumber(video.getViewCount()));

			// Shows "Cached" only when both preferences equal 1 and the activity has this id
			// cached; any other case blanks the label. The preference checks come first, so
			// hasCachedVideo is skipped unless both are 1.
			if(playerPrefs.getEnable() == 1 && playerPrefs.getDownUp()==1){
				if ( ((IOActivity) context).hasCachedVideo(video.getVideoId()) ){
					cacheView.setText("Cached");
				} else {
					cacheView.setText("");
				}
			} else {
				cacheView.setText("");
			}

			// getVideoId must not be null. A null playing id hides the indicator.
			if (video.getVideoId().equals(playerPrefs.getPlayingId())) {
				gifView.setVisibility(View.VISIBLE);
			} else {
				gifView.setVisibility(View.GONE);
			}
			
			
			// Setting the listener on each bind replaces the earlier one, so the menu opens for
			// the video captured here. hasCachedVideo is asked only once enable equals 1.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					if(playerPrefs.getEnable() == 1 && ((IOActivity) context).hasCachedVideo(video.getVideoId()) && playerPrefs.getDownUp()==1){
							showCachedOptionsDialog(video,position);
					} else {
							showOptionsDialog(video, position);
					}

				}
			});
		}
	}
	
	/**
	 * Seven entries, with the tapped index fed straight to the switch: adding or moving an entry
	 * means renumbering the cases to match. The favorite label is fixed when the menu is built
	 * from favoriteStore.isFavorite.
	 */
	public void showOptionsDialog(final VideoEntry video, final int position) {

		final Context mContext = getContext();
		final CharSequence[] items = {"Play",
				"Add to Playlists",
				"Add Account Playlists",
				(favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
				"Share video",
				"Download ringtone",
				"Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item){
		    	
		    	case 0:
                    Intent iPlay = new Intent("ase.intent.item.clickplay");
                    // Passes the full list and the tapped position, so a receiver can tell which
                    // entry of the list was chosen.
                    iPlay.putParcelableArrayListExtra("listPlayss", videos);
                    iPlay.putExtra("this.Position",position);
                    mContext.sendBroadcast(iPlay);

		    		break;
		    	case 1:
                    PlaylistDialogs.chooseAddToPlaylistDialog(mContext, video, favoriteStore);
		    		break;
		    	case 2:
                    //Add Account Playlists
                    Intent iAdd = new Intent("ase.intent.add.video.account");
                    iAdd.putExtra("videoObject",video);
                    mContext.sendBroadcast(iAdd);

		    		break;
			    case 3:
                    PlaylistDialogs.toggleBookmark(mContext, video);
			    	break;
		    	case 4:
                    PlaylistDialogs.shareVideo(mContext, video);
		    		break;
		    	case 5:
                    PlaylistDialogs.openPromoSite(mContext);
                    break;
		    	// Index 6 is "Cancel"; the dismiss below closes the menu.
		    	case 6:

		    		break;
		    }
		    dialog.dismiss();
		}

		});

		builder.show();



	}


	/**
	 * Eight entries: "Delete cached file" takes index 4, pushing "Share video" from 4 to 5,
	 * "Download ringtone" from 5 to 6 and "Cancel" from 6 to 7 compared with showOptionsDialog.
	 */
	public void showCachedOptionsDialog(final VideoEntry video, final int position) {
		final Context mContext = getContext();
		final CharSequence[] items = {"Play",
				"Add to Playlists",
				"Add Account Playlists",
				(favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
				"Delete cached file",
				"Share video",
				"Download ringtone",
				"Cancel" };
					
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item){
		    	
		    	case 0:
                    Intent iPlay = new Intent("ase.intent.item.clickplay");
                    iPlay.putParcelableArrayListExtra("listPlayss", videos);
                    iPlay.putExtra("this.Position",position);
                    mContext.sendBroadcast(iPlay);

		    		break;
		    	case 1:
                    PlaylistDialogs.chooseAddToPlaylistDialog(mContext, video, favoriteStore);
		    		break;
		    	case 2:
                    //Add Account Playlists
                    Intent iAdd = new Intent("ase.intent.add.video.account");
                    iAdd.putExtra("videoObject",video);
                    mContext.sendBroadcast(iAdd);

		    		break;
			    case 3:
                    PlaylistDialogs.toggleBookmark(mContext, video);
			    	break;
		    	case 4:
                    // The removal broadcast takes a list under "listRemove", so the one video is
                    // wrapped in a single-element list.
                    ArrayList<VideoEntry> removedVideos = new ArrayList<VideoEntry>();
                    removedVideos.add(video);
                    Intent iRemove = new Intent("ase.intent.remove.file");
                    iRemove.putParcelableArrayListExtra("listRemove",removedVideos);
                    mContext.sendBroadcast(iRemove);

		    		break;
		    	case 5:
                    PlaylistDialogs.shareVideo(mContext, video);
		    		break;
		    	case 6:
                    PlaylistDialogs.openPromoSite(mContext);
		    		break;
		    	case 7:
		    		
		    		break;
		    		
		    }
		    // Runs after every case, whichever entry was tapped.
		    dialog.dismiss();
		}

		});
		builder.show();
	}
			
}

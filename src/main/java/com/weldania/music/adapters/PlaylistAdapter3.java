/*
 * Feeds a list view with rows of VideoEntry items held in a list given through setVideos, using
 * the layout and holder that ListBaseAdapter asks for through getLayoutId and createViewHolder.
 * Each bind fills a row from one entry, shows a "Cached" label and a playing indicator from
 * AppPreferences and the hosting IOActivity, and hooks the row's option button. The button opens
 * one of two menus, the larger one only when caching is enabled and the activity reports the video
 * as cached, and each choice either sends a broadcast or calls a PlaylistDialogs helper. The
 * context passed in must be an IOActivity, since bind and the button both cast it.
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

public class PlaylistAdapter3 extends ListBaseAdapter {

	/**
	 * The loader, repository and preferences are each built once per adapter from the same context
	 * and shared by every row and both menus.
	 */
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Holds the very reference passed to setVideos, not a copy, so edits the caller makes to that
	 * list show here after the next notifyDataSetChanged; null until setVideos runs.
	 */
	private ArrayList<VideoEntry> videos;
	
	private VideoRepository favoriteStore;
	private AppPreferences playerPrefs;

	public PlaylistAdapter3(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		favoriteStore = new VideoRepository(context);
		playerPrefs = new AppPreferences(context);
	}

	public int getCount() {
		// A null list counts as zero rows, so the list asks for no items before setVideos is
		// called.
		return getVideos() == null ? 0 : getVideos().size();
	}

	public Object getItem(int position) {
		// No bounds or null check here: position must be below getCount, otherwise ArrayList
		// throws IndexOutOfBoundsException.
		return getVideos().get(position);
	}

	public long getItemId(int position) {
		// The id is just the row position, so it shifts when entries are inserted or removed and
		// is not tied to a video.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		// Every id looked up in initViews must exist in this layout; findViewById returns null for
		// a missing one and bind would then throw.
		return R.layout.items_listview_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlaylistViewHolder();
	}
	
	public ArrayList<VideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoEntry> videos) {
		this.videos = videos;
		// Notifying right away makes a new list, or null, take effect on the next redraw.
		notifyDataSetChanged();
	}

	private class PlaylistViewHolder implements ViewHolder {
		
		public ImageView optionButton;
		public ImageView thumbView;
		public TextView nameView;
		public TextView authorView;
		public TextView durationView;
		public TextView cacheView;
		public TextView viewCountView;
		public IMusicGifImageView gifView;

		
		/**
		 * Looks up each child view once so bind can reuse the references instead of searching the
		 * row each time.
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
		 * Reads the entry through getItem and sets every field of the row, so nothing from an
		 * entry shown earlier in the same row can remain.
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

			// The label reads "Cached" only when the enable and down-up preferences both equal 1
			// and the activity reports this id as cached; every other case blanks it, replacing
			// the text set above. hasCachedVideo is not called when either preference differs from
			// 1.
			if(playerPrefs.getEnable() == 1 && playerPrefs.getDownUp() == 1){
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
			
			
			// Replaces any listener from an earlier bind, so the button acts on the video and
			// position captured in this call. The same three conditions as the label pick the
			// menu, but in another order, so hasCachedVideo runs whenever enable is 1.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){

							if (playerPrefs.getEnable() == 1 && ((IOActivity) context).hasCachedVideo(video.getVideoId()) && playerPrefs.getDownUp() == 1) {
								showCachedOptionsDialog(video, position);
							} else {
								showOptionsDialog(video, position);
							}
						

						}
			});
		}
	}
	
	/**
	 * Builds a nine-entry menu titled with the video title; the tapped index goes straight into
	 * the switch, so the items array and the case numbers must change together. The favorite label
	 * is chosen once, when the menu is built, and is not refreshed after toggleBookmark.
	 */
	public void showOptionsDialog(final VideoEntry video, final int position) {

		final Context mContext = getContext();
		final CharSequence[] items = {"Play",
				"Add to Playlists",
				"Add Account Playlists",
				(favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
				"Delete from Playlist",
				"Video info",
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
                    // Sends the whole current list plus the tapped row's position rather than the
                    // single video; a receiver finds them only under these exact extra keys.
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

                    PlaylistDialogs.confirmRemoveFromPlaylist(mContext, video);
		    		break;
			    case 5:
                    //Video info
                    Intent iGet = new Intent("ase.intent.view.video.info");
                    iGet.putExtra("videoObject",video);
                    mContext.sendBroadcast(iGet);

			    	break;
		    	case 6:
                    PlaylistDialogs.shareVideo(mContext, video);
		    		break;
		    	case 7:
                    PlaylistDialogs.openPromoSite(mContext);
                    break;
		    	// "Cancel" has no action of its own; the dismiss after the switch closes the menu
		    	// as for every other choice.
		    	case 8:
		    		
		    		break;
		    }
		    // Runs after every case, including any index that matches no case.
		    dialog.dismiss();
		}

		});

		builder.show();



	}


	/**
	 * Same menu with "Delete cached file" inserted at index 4, so every later entry moves one
	 * place: "Delete from Playlist" is case 5 here but case 4 in showOptionsDialog, and "Cancel"
	 * moves from 8 to 9.
	 */
	public void showCachedOptionsDialog(final VideoEntry video, final int position) {
		final Context mContext = getContext();
		
		final CharSequence[] items = {"Play",
				"Add to Playlists",
				"Add Account Playlists",
				(favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
				"Delete cached file",
				"Delete from Playlist",
				"Video info",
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
                    // Wraps the one video in a single-element list because the removal broadcast
                    // carries a parcelable list under "listRemove".
                    ArrayList<VideoEntry> removedVideos = new ArrayList<VideoEntry>();
                    removedVideos.add(video);
                    Intent iRemove = new Intent("ase.intent.remove.file");
                    iRemove.putParcelableArrayListExtra("listRemove",removedVideos);
                    mContext.sendBroadcast(iRemove);
		    		break;
                case 5:
                    PlaylistDialogs.confirmRemoveFromPlaylist(mContext, video);
		    		break;
		    	case 6:
                    //Video info
                    Intent iGet = new Intent("ase.intent.view.video.info");
                    iGet.putExtra("videoObject",video);
                    mContext.sendBroadcast(iGet);
		    		break;
		    	case 7:
                    PlaylistDialogs.shareVideo(mContext, video);
		    		break;
		    	case 8:
                    PlaylistDialogs.openPromoSite(mContext);
		    		break;
		    	case 9:
		    		
		    		break;
		    		
		    }
		    dialog.dismiss();
		}

		});
		builder.show();
	}
			
}

/*
 * Lists VideoEntry records as video rows with a thumbnail, a title, an author, a duration, a view
 * count, a cache marker and a now-playing indicator. Each row's option icon opens one of two
 * menus; the second adds a delete-cached-file choice. Which menu opens depends on two preference
 * flags and on whether the IOActivity context holds a cached copy. Menu choices mostly broadcast
 * intents or call PlaylistDialogs, and history changes go through VideoRepository. moveVideo
 * reorders entries by trading their history times and saving each one, then moves the entry in the
 * in-memory list.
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

public class VideoListAdapter extends ListBaseAdapter implements View.OnClickListener {
	private Context context;
	private AppPreferences preferences;
	private ImageLoader imageLoader;
	private VideoRepository videoDb;
	/**
	 * Held by reference from setVideos. The play choice sends this whole list along with the
	 * chosen position.
	 */
	private ArrayList<VideoEntry> videos;

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	public VideoListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
		this.videoDb = new VideoRepository(context);
		this.preferences = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		return getVideos() == null ? 0 : getVideos().size();
	}

	/**
	 * Needs a non-null list and a position in range.
	 */
	public VideoEntry getVideo(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return this.context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.items_listview_videos;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new VideoHolder();
	}

	private class VideoHolder implements ViewHolder {
		public ImageView optionButton, thumb;
		public TextView name, author, duration, viewCount, cacheStatus;
		public IMusicGifImageView gifView;

		@Override
		public void initViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.imgOption);
			thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			name = (TextView) convertView.findViewById(R.id.tvName);
			author = (TextView) convertView.findViewById(R.id.tvAuthor);
			duration = (TextView) convertView.findViewById(R.id.tvDuration);
			cacheStatus = (TextView) convertView.findViewById(R.id.tvCache);
			viewCount = (TextView) convertView.findViewById(R.id.tvViewcount);
			gifView = (IMusicGifImageView) convertView.findViewById(R.id.imgGif);
		}

		@Override
		public void bind(int position) {
			final VideoEntry video = getVideos().get(position);
			imageLoader.displayImage(video.getThumbnailUrl(), thumb);
			name.setText(video.getTitle());
			author.setText(video.getAuthor());
			duration.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
			viewCount.setText("Views :" + TimeUtils.formatNumber(video.getViewCount()));
			// This first value is always overwritten. The marker only stays "Cached" when
			// getEnable and getDownUp are both 1 and the activity reports a cached copy; every
			// other path clears it.
			cacheStatus.setText("Cached");
			if (preferences.getEnable() == 1) {
				if (preferences.getDownUp() == 1) {
					// The context is cast to IOActivity only on this path, so other contexts work
					// while either flag is not 1.
					if (((IOActivity) context).hasCachedVideo(video.getVideoId())) {
						cacheStatus.setText("Cached");
					} else {
						cacheStatus.setText("");
					}
				} else {
					cacheStatus.setText("");
				}
			} else {
				cacheStatus.setText("");
			}
			// Only the row whose id equals the stored playing id shows the animated indicator.
			// getVideoId must not return null here.
			if (video.getVideoId().equals(preferences.getPlayingId())) {
				gifView.setVisibility(View.VISIBLE);
			} else {
				gifView.setVisibility(View.GONE);
			}
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (preferences.getEnable() == 1) {
						// hasCachedVideo runs before the getDownUp test, so a click casts the
						// context to IOActivity whenever getEnable is 1.
						if (((IOActivity) context).hasCachedVideo(video.getVideoId())
								&& preferences.getDownUp() == 1) {
							showCachedVideoMenu(video, position);
						} else {
							showVideoMenu(video, position);
						}
					} else {
						showVideoMenu(video, position);
					}
				}
			});
		}
	}

	public ArrayList<VideoEntry> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoEntry> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void showVideoMenu(final VideoEntry video, final int position) {
		CharSequence[] menus;
		// The favourite state only changes the label at index 3. Both labels lead to
		// toggleBookmark.
		if (videoDb.isFavorite(video.getVideoId())) {
			menus = new CharSequence[] { "Play",
					"Add to Playlists",
					"Add Account Playlists",
					"Delete from Favorite",
					"Delete from History", 
					"Video info", 
					"Share video",
					"Download ringtone", 
					"Long Click to Change Order",
					"Cancel" };
		} else {
			menus = new CharSequence[] { "Play",
					"Add to Playlists",
					"Add Account Playlists",
					"Add to Favorite",
					"Delete from History", 
					"Video info",
					"Share video",
					"Download ringtone", 
					"Long Click to Change Order", 
					"Cancel" };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Indices 8 and 9, the reorder hint and Cancel, have no case and only dismiss.
				switch (which) {
				case 0: {
					Intent intent = new Intent("ase.intent.item.clickplay");
					intent.putParcelableArrayListExtra("listPlayss", videos);
					intent.putExtra("this.Position", position);
					// Only the play broadcast is limited to the app's own package; the other
					// broadcasts set no package.
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
					break;
				}
				case 1: 
					PlaylistDialogs.chooseAddToPlaylistDialog(context, video, videoDb);
					break;
				case 2: {
					Intent intent = new Intent("ase.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				}
				case 3: 
					PlaylistDialogs.toggleBookmark(context, video);
					break;
				case 4:
					// Saves a history time of 0 for the video, then broadcasts a history refresh.
					video.setHistoryTime(0);
					videoDb.updateHistory(video);
					context.sendBroadcast(new Intent("ase.intent.refresh.history"));
					break;
				case 5: {
					Intent intent = new Intent("ase.intent.view.video.info");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				}
				case 6: 
					PlaylistDialogs.shareVideo(context, video);
					break;
				case 7: 
					PlaylistDialogs.openPromoSite(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showCachedVideoMenu(final VideoEntry video, final int position) {
		CharSequence[] menus;
		// Same as showVideoMenu, but with "Delete cached file" inserted at index 5. As a result,
		// info, share and openPromoSite move to 6, 7 and 8, and indices 9 and 10 only dismiss.
		if (videoDb.isFavorite(video.getVideoId())) {
			menus = new CharSequence[] { "Play",
					"Add to Playlists",
					"Add Account Playlists",
					"Delete from Favorite",
					"Delete from History", 
					"Delete cached file",
					"Video info", 
					"Share video", 
					"Download ringtone",
					"Long Click to Change Order",
					"Cancel" };
		} else {
			menus = new CharSequence[] { "Play",
					"Add to Playlists",
					"Add Account Playlists",
					"Add to Favorite",
					"Delete from History", 
					"Delete cached file", 
					"Video info",
					"Share video",
					"Download ringtone", 
					"Long Click to Change Order", 
					"Cancel" };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					Intent intent = new Intent("ase.intent.item.clickplay");
					intent.putParcelableArrayListExtra("listPlayss", videos);
					intent.putExtra("this.Position", position);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
					break;
				}
				case 1: 
					PlaylistDialogs.chooseAddToPlaylistDialog(context, video,videoDb);
					break;
				case 2: {
					Intent intent = new Intent("ase.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				}
				case 3: 
					PlaylistDialogs.toggleBookmark(context, video);
					break;
				case 4:
					video.setHistoryTime(0);
					videoDb.updateHistory(video);
					context.sendBroadcast(new Intent(
							"ase.intent.refresh.history"));
					break;
				case 5: {
					// The remove broadcast carries a list extra, so the one video is wrapped in a
					// single-element list.
					ArrayList<VideoEntry> removedVideos = new ArrayList<VideoEntry>();
					removedVideos.add(video);
					Intent intent = new Intent("ase.intent.remove.file");
					intent.putParcelableArrayListExtra("listRemove", removedVideos);
					context.sendBroadcast(intent);
					break;
				}
				case 6: {
					Intent intent = new Intent("ase.intent.view.video.info");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				}
				case 7: 
					PlaylistDialogs.shareVideo(context, video);
					break;
				case 8: 
					PlaylistDialogs.openPromoSite(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void moveVideo(int fromPosition, int toPosition) {
		// A null or empty list makes this a no-op. Otherwise both positions must be valid indexes.
		if (videos != null && videos.size() > 0) {
			VideoEntry videoFrom = videos.get(fromPosition);
			// Swap history values step by step so the moved entry takes the target slot's value
			if (fromPosition > toPosition) {
				// Moving up walks the neighbours from just above the old slot down to the target.
				for (int i = fromPosition - 1; i >= toPosition; i--) {
					int time = videoFrom.getHistoryTime();
					VideoEntry videoTo = videos.get(i);
					videoFrom.setHistoryTime(videoTo.getHistoryTime());
					videoTo.setHistoryTime(time);
					// Each neighbour is saved as soon as its time is final. The moved entry
					// changes at every step, so it is saved once, after the loop.
					videoDb.updateHistory(videoTo);
				}
			} else {
				// Example: times 300, 200, 100 sit at positions 0 to 2 and the move is from 0 to
				// 2. The moved entry trades times with each neighbour and ends with 100, while the
				// others take 300 and 200. After the reorder, the times by position still read
				// 300, 200, 100.
				for (int i = fromPosition + 1; i <= toPosition; i++) {
					int time = videoFrom.getHistoryTime();
					VideoEntry videoTo = videos.get(i);
					videoFrom.setHistoryTime(videoTo.getHistoryTime());
					videoTo.setHistoryTime(time);
					videoDb.updateHistory(videoTo);
				}
			}
			videoDb.updateHistory(videoFrom);
			// The refresh broadcast goes out once all times are saved, before the local list is
			// reordered.
			context.sendBroadcast(new Intent("ase.intent.refresh.history"));
			// remove(Object) drops the first element equal to the moved entry, which is then
			// inserted at toPosition.
			videos.remove(videoFrom);
			videos.add(toPosition, videoFrom);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
	}
}

/*
 * Lists MediaItem records as playlist rows with a thumbnail, a title, a subtitle, a video count
 * and an option icon. The icon opens showOptionsDialog, which either replays a tap on the row
 * inside its list or passes the item to PlaylistDialogs.addPlaylist. The list is held by
 * reference; setPlaylists replaces it and addPlaylists extends it, and each refreshes the rows.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.MediaItem;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.PlaylistDialogs;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class PlaylistListAdapter extends ListBaseAdapter {
	private Context context;
	private ArrayList<MediaItem> playlists;
	private ImageLoader imageLoader;

	public PlaylistListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylists().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.items_listview_playlist;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlaylistListHolder();
	}

	private class PlaylistListHolder implements ViewHolder {
		public ImageView optionButton, thumb;
		public TextView name, author,videoCount;

		@Override
		public void initViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.imgOption);
			thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			name = (TextView) convertView.findViewById(R.id.tvName);
			author = (TextView) convertView.findViewById(R.id.tvAuthor);
			videoCount = (TextView) convertView.findViewById(R.id.tvNumberVideo);
		}

		@Override
		public void bind(int position) {
			final MediaItem playlist = getPlaylists().get(position);
			// The image address comes from getUrl, the name from getId and the subtitle from
			// getTitle.
			imageLoader.displayImage(playlist.getUrl(), thumb);
			name.setText(playlist.getId());
			author.setText(playlist.getTitle());
			// getDuration serves as the video count. Only values above 1 take "videos", so a value
			// of 1 reads "1 video".
			if (playlist.getDuration()> 1) {
				videoCount.setText(TimeUtils.formatNumber(playlist.getDuration()) + " videos");
			} else {
				videoCount.setText(TimeUtils.formatNumber(playlist.getDuration()) + " video");
			}
			// Rebinding replaces the listener, so a recycled row acts on its current item and
			// position.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionsDialog(playlist,position,v);
				}
			});
		}
	}

	public ArrayList<MediaItem> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(ArrayList<MediaItem> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	public void addPlaylists(ArrayList<MediaItem> playlists) {
		// setPlaylists must first have stored a non-null list. That same list object, the one the
		// caller passed in, receives the new items.
		for (MediaItem item : playlists) {
			this.playlists.add(item);
		}
		notifyDataSetChanged();
	}
	
	public void showOptionsDialog(final MediaItem playlist,
			final int position, final View anchor) {
		CharSequence[] menus = new CharSequence[] { "View Details",
				"Add as Playlist", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(playlist.getId());
		builder.setCancelable(true);
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Cancel, at index 2, has no case and only reaches the dismiss.
				switch (which) {
				case 0:
					// Opens the row as a tap on it does, in the list that shows it.
					View row = anchor;
					// Climbs from the option icon through its parents until the next parent is an
					// AdapterView, so the icon must sit inside a row of such a list. The position
					// is passed again as the row id, which matches getItemId.
					while (!(row.getParent() instanceof AdapterView))
						row = (View) row.getParent();
					((AdapterView<?>) row.getParent()).performItemClick(row, position, position);
					break;
				case 1:
					PlaylistDialogs.addPlaylist(context, playlist);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
}

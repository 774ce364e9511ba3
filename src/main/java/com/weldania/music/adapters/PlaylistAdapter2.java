/*
 * Shows saved playlists as rows with a name, a video count and an option icon, and lets the user
 * act on them or reorder them. The option icon opens showPlaylistMenu, whose choices either
 * broadcast a details request or hand off to PlaylistDialogs for delete and rename against the
 * shared LocalPlaylistRepository. movePlaylist reorders by trading ids between neighbouring
 * playlists in the repository. It then moves the object in the in-memory list and refreshes the
 * rows.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.Playlist2;
import com.weldania.music.utils.PlaylistDialogs;
import com.player.media.video.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter2 extends ListBaseAdapter {
	private Context context;
	/**
	 * A single repository instance serves both the menu actions and movePlaylist.
	 */
	private LocalPlaylistRepository playlistDb;
	private ArrayList<Playlist2> playlists;

	public PlaylistAdapter2(Context context) {
		this.context = context;
		playlistDb = new LocalPlaylistRepository(context);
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
		return R.layout.items_myplaylist;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlaylistHolder();
	}

	private class PlaylistHolder implements ViewHolder {
		public TextView title, videoCount;
		public ImageView optionButton;

		@Override
		public void initViews(View convertView) {
			title = (TextView) convertView.findViewById(R.id.tvName);
			videoCount = (TextView) convertView.findViewById(R.id.tvNumberVideo);
			optionButton = (ImageView) convertView.findViewById(R.id.imgOption);
		}

		@Override
		public void bind(final int position) {
			title.setText(playlists.get(position).getName());
			// Only counts above 1 get the plural, so 0 and 1 both read "video".
			if (playlists.get(position).getVideoCount() > 1) {
				videoCount.setText(playlists.get(position).getVideoCount() + " videos");
			} else {
				videoCount.setText(playlists.get(position).getVideoCount() + " video");
			}
			// A new listener is set on each bind, so a recycled row's icon acts on the position it
			// was last bound to.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPlaylistMenu(playlists.get(position), position);
				}
			});
		}
	}

	public ArrayList<Playlist2> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(ArrayList<Playlist2> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	public void showPlaylistMenu(final Playlist2 playlist, final int position) {
		CharSequence[] menus = new CharSequence[] { "View Details", "Delete" ,"Rename","Long Click to Change Order", "Cancel" };
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setCancelable(true);
		builder.setTitle(playlist.getName());
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the first three choices do anything. The reorder hint and Cancel have no
				// case and fall through to the dismiss below.
				switch (which) {
				case 0:
					Intent intent = new Intent("ase.intent.load.details");
					intent.putExtra("this.Position", position);
					intent.putExtra("PlaylistId", playlist.getId());
					intent.putExtra("PlaylistName", playlist.getName());
					context.sendBroadcast(intent);
					break;
				case 1:
					PlaylistDialogs.confirmDeletePlaylist(context, playlistDb, playlist);
					break;
				case 2:
					PlaylistDialogs.showRenamePlaylistDialog(context,playlist ,playlistDb);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void movePlaylist(int fromPosition, int toPosition) {
		// A null or empty list makes this a no-op. Otherwise both positions must be valid indexes.
		if (playlists != null && playlists.size() > 0) {
			Playlist2 playlistFrom = playlists.get(fromPosition);
			// The rows between the two positions change Ids; their songs are parked meanwhile.
			List<Playlist2> renumbered = new ArrayList<>(playlists.subList(
					Math.min(fromPosition, toPosition), Math.max(fromPosition, toPosition) + 1));
			playlistDb.parkSongs(renumbered, true);
			// Swap ids step by step so the moved playlist takes the target slot's id
			if (fromPosition > toPosition) {
				// Moving up walks the neighbours from just above the old slot down to the target.
				// For example, ids 10, 20, 30 with a move from 2 to 0 end up as 10, 20, 30 by
				// position after the reorder.
				for (int i = fromPosition - 1; i >= toPosition; i--) {
					int fromId = playlistFrom.getId();
					Playlist2 toPlaylist = playlists.get(i);
					playlistFrom.setId(toPlaylist.getId());
					toPlaylist.setId(fromId);
					// Each neighbour is saved as soon as its id is final. The moved playlist's id
					// changes at every step, so it is saved only once, after the loop.
					playlistDb.updateId(toPlaylist);
				}
			} else {
				// Example: ids 10, 20, 30 sit at positions 0 to 2 and the move is from 0 to 2. The
				// moved playlist trades ids with each neighbour in turn and ends with 30, while
				// the others become 10 and 20. After the list reorder, the ids still rise 10, 20,
				// 30 by position.
				for (int i = fromPosition + 1; i <= toPosition; i++) {
					int fromId = playlistFrom.getId();
					Playlist2 toPlaylist = playlists.get(i);
					playlistFrom.setId(toPlaylist.getId());
					toPlaylist.setId(fromId);
					playlistDb.updateId(toPlaylist);
				}
			}
			playlistDb.updateId(playlistFrom);
			playlistDb.parkSongs(renumbered, false);
			context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
			// remove(Object) drops the first element equal to the moved playlist. The playlist is
			// then inserted at toPosition, in line with its new id.
			playlists.remove(playlistFrom);
			playlists.add(toPosition, playlistFrom);
			notifyDataSetChanged();
		}
	}
}

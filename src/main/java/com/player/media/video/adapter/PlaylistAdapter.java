/*
 * List adapter showing ArtistEntry items in the row_audio layout. Each row shows the name, a track
 * count and a thumbnail background in the current theme color. Rows are bound through
 * BaseEntryAdapter's holder flow from the list given to setArtists. The row menu sends the entry's
 * id with TYPE_ARTIST to PlayerActions.
 */
package com.player.media.video.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.ArtistEntry;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseEntryAdapter {
	
	/**
	 * Null until setArtists is called; every read goes through getArtists.
	 */
	private ArrayList<ArtistEntry> artists;

	private Context context;

    private PlayerSettings settings;
	
	@Override
	public Object getItem(int position) {
		return getArtist(position);
	}

	public PlaylistAdapter(Context context) {
		this.context = context;
        // Settings are read at bind time, so a changed theme color shows up on the next redraw.
        this.settings = new PlayerSettings(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setArtists.
		return (getArtists() == null) ? 0 : getArtists().size();
	}

	public ArtistEntry getArtist(int position) {
		// No bounds check, so position must be below getCount.
		return getArtists().get(position);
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
		return R.layout.row_audio;
	}

	@Override
	protected ViewHolder createHolder() {
		return new PlaylistViewHolder();
	}

	public ArrayList<ArtistEntry> getArtists() {
		return artists;
	}

	/**
	 * Keeps the given list and triggers a redraw.
	 */
	public void setArtists(ArrayList<ArtistEntry> artists) {
		this.artists = artists;
		notifyDataSetChanged();
	}

    private class PlaylistViewHolder implements ViewHolder {

        ImageView thumbImage;

        TextView nameText;

        TextView artistText;

        ImageView thumbBackground;

        ImageView menuButton;

        @Override
        public void initViews(View view) {
            thumbImage = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            artistText = (TextView) view.findViewById(R.id.txt_artist);
            thumbBackground = (ImageView) view.findViewById(R.id.img_thumb_background);
            menuButton = (ImageView) view.findViewById(R.id.img_menu);
        }

        @Override
        public void bind(int index) {
            final ArtistEntry artist = artists.get(index);

            nameText.setText("" + artist.getName());
            // Set on every bind, so recycled rows take the current theme color.
            thumbBackground.setBackgroundColor(settings.getThemeColor());

            // Only counts above 1 get the plural, e.g. 3 shows "3 tracks", while 1 and 0 show "1
            // track" and "0 track".
            if (artist.getTrackCount() > 1)
                artistText.setText(""+artist.getTrackCount() + " tracks");
            else
                artistText.setText(""+artist.getTrackCount() + " track");

            // The listener is rebound each time, so a recycled row acts on its current entry.
            menuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOptions(context, artist);
                }
            });
        }
    }

    public void showOptions(Context context, final ArtistEntry artist) {

        // Positions 0 to 3 match the cases in the switch below.
        final CharSequence[] items = {"Shuffle", "Play Next", "Add to Queue", "Add to Playlist"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(artist.getName());

        builder.setCancelable(true);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        PlayerActions.shuffle(context, artist.getId(),
                                PlayerActions.TYPE_ARTIST);
                        break;
                    case 1:
                        PlayerActions.playNext(context, artist.getId(),
                                PlayerActions.TYPE_ARTIST);
                        break;
                    case 2:
                        PlayerActions.addToQueue(context, artist.getId(),
                                PlayerActions.TYPE_ARTIST);
                        break;
                    case 3:
                        PlayerActions.addToPlaylist(context, artist.getId(),
                                PlayerActions.TYPE_ARTIST);
                        break;
                }
                // The dialog is dismissed after any choice, including an index that no case
                // handles.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

}

/*
 * Adapter for the songs of a queue or playlist, with search by title. songs is the list on screen
 * and allSongs the full list from setSongs; the filter builds a subset of allSongs and swaps it
 * into songs. Each row marks the song whose id matches the stored playing-song id. The row menu
 * hands the song and the stored playlist id to MediaQuery.
 */
package com.player.media.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.MusicEntry;
import com.player.media.video.utils.MediaQuery;
import com.player.media.video.utils.PlayerSettings;
import pl.droidsonroids.gif.GifImageView;

import java.util.ArrayList;

public class QueueAdapter extends BaseEntryAdapter implements Filterable {

	private Activity activity;

	private ArrayList<MusicEntry> songs;

	/**
	 * The filter always searches this full list, not the filtered one, so a shorter search text
	 * can widen the results again.
	 */
	private ArrayList<MusicEntry> allSongs;

	private QueueFilter songFilter;

	/**
	 * Stays 0 until setSongs supplies an id.
	 */
	private long playlistId = 0;

    private PlayerSettings settings;
	
	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	public QueueAdapter(Activity activity) {
		this.activity = activity;
        this.settings = new PlayerSettings(activity);

		// Creates the filter at construction; later getFilter calls return the same instance.
		getFilter();
	}

	@Override
	public int getCount() {
		return (getSongs() == null) ? 0 : getSongs().size();
	}

	public MusicEntry getSong(int position) {
		return getSongs().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return activity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_audio;
	}

	@Override
	protected ViewHolder createHolder() {
		return new QueueViewHolder();
	}

	public ArrayList<MusicEntry> getSongs() {
		return songs;
	}

	/**
	 * Both lists point to the same new list, which drops any active filter until the filter runs
	 * again.
	 */
	public void setSongs(ArrayList<MusicEntry> songs, long playlistId) {
		this.songs = songs;
		this.allSongs = songs;
		this.playlistId = playlistId;
		notifyDataSetChanged();
	}

    @Override
    public Filter getFilter() {
        if (null == songFilter) {
            songFilter = new QueueFilter();
        }
        return songFilter;
    }

    private class QueueViewHolder implements ViewHolder {

        ImageView thumbImage;

        TextView nameText;

        TextView artistText;

        ImageView thumbBackground;

        ImageView menuButton;

        public GifImageView gifView;


        @Override
        public void initViews(View view) {
            thumbImage = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            artistText = (TextView) view.findViewById(R.id.txt_artist);
            thumbBackground = (ImageView) view.findViewById(R.id.img_thumb_background);
            menuButton = (ImageView) view.findViewById(R.id.img_menu);
            gifView = (GifImageView)view.findViewById(R.id.imgGif);
        }

        @Override
        public void bind(int index) {

            final MusicEntry song = songs.get(index);

            nameText.setText("" + song.getTitle());
            artistText.setText("" + song.getArtist());

            thumbBackground.setBackgroundColor(settings.getThemeColor());

            // The playing row gets theme-colored text and a visible animation. Every other row
            // gets the normal text color and a hidden animation. Both branches set all three, so a
            // recycled row never keeps an old highlight.
            if(song.getId() == settings.getPlayingSongId()){
                nameText.setTextColor(settings.getThemeColor());
                artistText.setTextColor(settings.getThemeColor());

                gifView.setVisibility(View.VISIBLE);
            }
            else{
                nameText.setTextColor(settings.getTextColor());
                artistText.setTextColor(settings.getTextColor());

                gifView.setVisibility(View.GONE);
            }

            menuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The playlist id given to setSongs is passed along with the song.
                    MediaQuery.showQueueSongOptions(activity, song, playlistId);
                }
            });
        }
    }

	private class QueueFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Lowercasing the search text here and each title below makes the match
			// case-insensitive.
			constraint = constraint.toString().toLowerCase();

			FilterResults result = new FilterResults();

			// Empty search text returns the full list.
			if (null != constraint && constraint.toString().length() > 0) {
				ArrayList<MusicEntry> filteredItems = new ArrayList<MusicEntry>();

				for (int i = 0, l = allSongs.size(); i < l; i++) {
					MusicEntry entry = allSongs.get(i);
					// Substring match on the title, e.g. "lo" matches "Hello".
					if (entry.getTitle().toLowerCase().contains(constraint))
						filteredItems.add(entry);
				}

				result.count = filteredItems.size();
				result.values = filteredItems;

			} else {
				synchronized (this) {
					result.values = allSongs;
					result.count = allSongs.size();
				}
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Now we have to inform the adapter about the new list filtered
			songs = (ArrayList<MusicEntry>) results.values;
			// Filter delivers results on the UI thread, so replacing songs and redrawing here
			// happens on the same thread as binding.
			notifyDataSetChanged();

		}

	}

}

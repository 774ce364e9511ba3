/*
 * Lists TrackInfo records as rows with a thumbnail, a title line, a combined singer line and a
 * snippet. The text of one chosen row is coloured red and the rest white. setLyrics swaps in the
 * whole list and refreshes, and LyricsHolder binds each row from that list.
 */
package com.weldania.music.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.TrackInfo;
import com.weldania.music.utils.ImageLoader;
import com.player.media.video.R;

import java.util.ArrayList;

public class LyricsAdapter extends ListBaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private ArrayList<TrackInfo> lyrics;
	/**
	 * Position that bind draws in red. The value -1 matches no row, so at this value every row
	 * keeps white text.
	 */
	private int selectedPosition =-1;

	public LyricsAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return getLyrics() == null ? 0 : getLyrics().size();
	}

	@Override
	public Object getItem(int position) {
		return getLyrics().get(position);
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
		return R.layout.item_listview_lyrics;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new LyricsHolder();
	}

	private class LyricsHolder implements ViewHolder {
		public ImageView thumb;
		public TextView videoName, singer, snippet;
		@Override
		public void initViews(View convertView) {
			thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			videoName = (TextView) convertView.findViewById(R.id.tvVideoName);
			singer = (TextView) convertView.findViewById(R.id.tvSinger);
			snippet = (TextView) convertView.findViewById(R.id.tvSnippet);
		}

		@Override
		public void bind(int position) {
			TrackInfo track = getLyrics().get(position);
			videoName.setText(track.getId());
			// Joins getName and getImage around " on ", so a name A and an image B read "A on B".
			singer.setText(track.getName()+" on " +track.getImage());
			// A null or empty description shows a fixed placeholder instead of a blank snippet.
			if(TextUtils.isEmpty(track.getDescription()))
			{
				snippet.setText("No lyric for Song");
			}
			else
			{
				snippet.setText(track.getDescription());
			}
			// Both branches set all three colours, so a recycled row that was once red turns white
			// again when it is rebound at another position.
			if(selectedPosition==position)
			{
				videoName.setTextColor(context.getResources().getColor(R.color.red));
				singer.setTextColor(context.getResources().getColor(R.color.red));
				snippet.setTextColor(context.getResources().getColor(R.color.red));
			}
			else
			{
				videoName.setTextColor(context.getResources().getColor(R.color.white));
				singer.setTextColor(context.getResources().getColor(R.color.white));
				snippet.setTextColor(context.getResources().getColor(R.color.white));
			}
			// The thumbnail address comes from getDate.
			imageLoader.displayImage(track.getDate(), thumb);
		}
	}

	public ArrayList<TrackInfo> getLyrics() {
		return lyrics;
	}

	public void setLyrics(ArrayList<TrackInfo> lyrics) {
		this.lyrics = lyrics;
		notifyDataSetChanged();
	}
}

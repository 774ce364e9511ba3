/*
 * Fills list rows from a list of VideoInfo records, one row per record, each with a thumbnail, a
 * name line, an author line, a video-count line and a subscriber line, and with the option icon
 * hidden. The list is held by reference. setChannels replaces it and addChannels extends it, and
 * both call notifyDataSetChanged so that ChannelHolder binds the rows again.
 */
package com.weldania.music.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.VideoInfo;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class ChannelAdapter2 extends ListBaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Held by reference, not copied, so addChannels appends to the same list object the caller
	 * passed to setChannels. While the list is null, getCount reports zero rows.
	 */
	private ArrayList<VideoInfo> channels;

	public ChannelAdapter2(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return getChannels() == null ? 0 : getChannels().size();
	}

	@Override
	public Object getItem(int position) {
		return getChannels().get(position);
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
		return R.layout.i_listview_channel;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new ChannelHolder();
	}

	private class ChannelHolder implements ViewHolder {
		public ImageView optionButton, thumb;
		public TextView name, author, videoCount, subscriberCount;

		@Override
		public void initViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.imgOption);
			thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			name = (TextView) convertView.findViewById(R.id.tvName);
			author = (TextView) convertView.findViewById(R.id.tvAuthor);
			videoCount = (TextView) convertView.findViewById(R.id.tvNumberVideo);
			subscriberCount = (TextView) convertView.findViewById(R.id.tvViews);
		}

		@Override
		public void bind(int position) {
			final VideoInfo channel = getChannels().get(position);
			imageLoader.displayImage(channel.getChannel(), thumb);
			name.setText(channel.getId());
			// The author line falls back to getId when getTitle is null or empty, so in that case
			// it repeats the name line.
			if(TextUtils.isEmpty(channel.getTitle()))
			{
				author.setText(channel.getId());
			}
			else
			{
				author.setText(channel.getTitle());
			}
			// Only counts above 1 take the plural. 2 shows "2 videos", while 1 and 0 show "1
			// video" and "0 video".
			if (channel.getCount() > 1) {
				videoCount.setText(TimeUtils.formatNumber(channel.getCount()) + " videos");
			} else {
				videoCount.setText(TimeUtils.formatNumber(channel.getCount()) + " video");
			}
			// The subscriber figure is read from getDuration.
			subscriberCount.setText(TimeUtils.formatNumber(channel.getDuration()) + " subscribed");
			optionButton.setVisibility(View.GONE);
		}
	}

	public ArrayList<VideoInfo> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<VideoInfo> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	public void addChannels(ArrayList<VideoInfo> channels) {
		// setChannels must first have stored a non-null list. The incoming items are appended, in
		// order, after the existing ones.
		for (VideoInfo item : channels) {
			this.channels.add(item);
		}
		notifyDataSetChanged();
	}
}

/*
 * Binds a list of FileItem rows to a row layout. Each row gets the item's name, an icon drawable
 * looked up by name each time the row is drawn, and an icon backdrop in the theme colour read from
 * PlayerSettings. The adapter keeps its own reference to the list it is given, and getItemAt and
 * getView both index that list.
 */
package com.player.media.video.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.utils.PlayerSettings;

import java.util.List;

public class FileItemAdapter extends ArrayAdapter {

	private Context context;
	private int layoutResId;
	private List<FileItem> items;
	private PlayerSettings colorSource;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * The list is raw-typed, but items is declared as List<FileItem>, so every element must be a
	 * FileItem for getItemAt and getView to work.
	 */
	public FileItemAdapter(Context context, int layoutResourceId, List items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.items = items;
		colorSource = new PlayerSettings(context);
	}

	public FileItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView is reused as is, so every field a row shows is set again
			// below.
			row = inflater.inflate(layoutResId, null);
		}
		FileItem item = items.get(position);

		if (item != null) {
			TextView title = (TextView) row.findViewById(R.id.TextView01);
			ImageView icon = (ImageView) row.findViewById(R.id.fd_Icon1);
			ImageView iconBackground = (ImageView) row.findViewById(R.id.fd_IconBackground);
			iconBackground.setBackgroundColor(colorSource.getThemeColor());
			// Builds a name such as "drawable/directory_icon" and resolves it as a resource in the
			// app's own package.
			String resourceName = "drawable" + "/" + item.getIconName();
			int iconResId = context.getResources().getIdentifier(resourceName,
					null, context.getPackageName());
			icon.setImageDrawable(context.getResources().getDrawable(iconResId));

			if (title != null) {
				title.setText(item.getName());
			}
		}
		return row;
	}
}

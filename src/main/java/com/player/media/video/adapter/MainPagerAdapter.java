/*
 * Pages through a list of BaseListFragment instances supplied by the caller, using a fixed array
 * of seven names, looked up by position, as the tab titles.
 */
package com.player.media.video.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.player.media.video.fragments.BaseListFragment;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

	private List<BaseListFragment> fragments;

	/**
	 * Titles pair with fragments by index, so the fragment list must follow this order; a position
	 * of 7 or more throws.
	 */
	private final String[] titles = { "Album", "Track", "Artist",
			"Genres", "Playlist", "Video", "Folder" };

	public MainPagerAdapter(FragmentManager fm, List<BaseListFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}

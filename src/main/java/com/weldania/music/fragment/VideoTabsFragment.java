/*
 * Shows four tabs for one video: info, related videos, more from the channel and comments, in a
 * ViewPager tied to a segmented radio group. setupTabs builds the pages and checks the matching
 * button when a page is selected; onCheckedChanged moves the pager to the checked button's page.
 * It also passes the video or channel id to the tab it opens. The ids come from infoTab.getEntry()
 * at that moment, so the other tabs follow whatever video the info tab holds now, not the entry
 * this fragment was created with.
 */
package com.weldania.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;

import com.weldania.music.SegmentedRadioGroup;
import com.weldania.music.VideoEntry;
import com.weldania.music.adapters.FragmentPageAdapter;
import com.player.media.video.R;

import java.util.ArrayList;

public class VideoTabsFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {

	private VideoEntry entry;
	private VideoInfoFragment infoTab;
	private VideoListFragment relatedTab;
	private RootVideoFragment moreTab;
	private CommentFragment commentTab;
	private ArrayList<BaseFragment> tabs;
	private SegmentedRadioGroup segmentedGroup;
	private ViewPager viewPager;
	private FragmentPageAdapter pagerAdapter;
	private InputMethodManager inputMethodManager;
	private boolean viewCreated = false;

	/** Used when the system re-creates the fragment: initViews takes the video from the arguments. */
	public VideoTabsFragment() {
	}

	/**
	 * Also stores the entry in the arguments under "entry", which initViews reads back after
	 * re-creation.
	 */
	public VideoTabsFragment(VideoEntry entry) {
		this.entry = entry;
		Bundle arguments = new Bundle();
		arguments.putParcelable("entry", entry);
		setArguments(arguments);
	}

	@Override
	protected void initViews(View v) {
		if (entry == null)
			entry = getArguments().getParcelable("entry");
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		segmentedGroup = (SegmentedRadioGroup) v.findViewById(R.id.segment_text);
		// The listener is set before setupTabs, which assigns viewPager before its first check of
		// rb_info, so onCheckedChanged has a pager to move.
		segmentedGroup.setOnCheckedChangeListener(this);
		setupTabs(v);
		viewCreated = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.info_fragment;
	}

	private void setupTabs(View v) {		
		infoTab = new VideoInfoFragment(entry);
		relatedTab = new VideoListFragment();
		
		moreTab = new RootVideoFragment();
		commentTab = new CommentFragment();
		tabs = new ArrayList<BaseFragment>();
		// The order of this list is the page index: 0 info, 1 related, 2 more, 3 comment, matching
		// onPageSelected and onCheckedChanged.
		tabs.add(infoTab);
		tabs.add(relatedTab);
		tabs.add(moreTab);
		tabs.add(commentTab);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		// A limit of 4 keeps every page's fragment alive while another page is shown.
		viewPager.setOffscreenPageLimit(tabs.size());
		pagerAdapter = new FragmentPageAdapter(
				((FragmentActivity) activity).getSupportFragmentManager(), tabs);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		segmentedGroup.check(R.id.rb_info);		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					segmentedGroup.check(R.id.rb_info);
					break;
				case 1:
					segmentedGroup.check(R.id.rb_related);
					break;
				case 2:
					segmentedGroup.check(R.id.rb_more);
					break;
				case 3:
					segmentedGroup.check(R.id.rb_comment);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Runs on every scroll callback, so the keyboard closes as soon as a swipe starts.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void hideKeyboard() {
		// Any exception is ignored, for example when getCurrentFocus() returns null because
		// nothing has focus.
		try {
			if (inputMethodManager != null
					&& inputMethodManager.isActive())
				inputMethodManager.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_info:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rb_related:
			viewPager.setCurrentItem(1);
			// The related and comment tabs get the video id and the more tab gets the channel id;
			// nothing is passed when the info tab is chosen.
			relatedTab.setVideoId(infoTab.getEntry().getVideoId());
			break;
		case R.id.rb_more:
			viewPager.setCurrentItem(2);
			moreTab.setChannelId(infoTab.getEntry().getChannelId());
			break;
		case R.id.rb_comment:
			viewPager.setCurrentItem(3);
			commentTab.setVideoId(infoTab.getEntry().getVideoId());
			break;
		}	
	}

}

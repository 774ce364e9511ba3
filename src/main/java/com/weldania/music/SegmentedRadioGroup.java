package com.weldania.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * The row of tabs (R.id.segment_text) of the search, channel and video-info screens: a
 * horizontal RadioGroup whose RadioButtons are drawn as joined segments by their style. Exactly
 * one segment is checked; the screens listen with setOnCheckedChangeListener and switch tabs
 * with check(id).
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Supplies a view pager with a fixed list of fragments. getItem returns the fragment at the
 * requested index and getCount reports the list size, so page order is list order. The list is
 * kept by reference, not copied.
 */
package com.weldania.music.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.weldania.music.fragment.BaseFragment;

import java.util.List;

public class FragmentPageAdapter extends FragmentStatePagerAdapter {
    private List<BaseFragment> pages;

    public FragmentPageAdapter(FragmentManager fm, List<BaseFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}

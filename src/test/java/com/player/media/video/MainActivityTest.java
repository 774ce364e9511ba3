package com.player.media.video;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAndSevenTabs() {
        MainActivity activity = AppHost.startMain();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Album", toolbar.getTitle().toString());
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewPagerMain)).getAdapter();
        String[] titles = {"Album", "Track", "Artist", "Genres", "Playlist", "Video", "Folder"};
        assertEquals(titles.length, tabs.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getPageTitle(i).toString());
    }
}

/*
 * Launches the main screen under Robolectric and checks that the library built from the installed
 * test music fills every tab. Each of the five pager pages is shown in turn, with the main looper
 * run after each page. The shared adapters and lists kept in LoadStaticFields are counted only
 * after that.
 */
package com.sollevel.malith.naginimusic;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheFiveTabsWithTheLibrary() throws Exception {
        MainActivity activity = TestApp.start();
        assertSame(activity, LoadStaticFields.mainActivity);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Pages are flipped without animation and idled one at a time, so every tab has been
        // brought up before the counts below are read.
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            TestApp.idle();
        }
        assertEquals(4, LoadStaticFields.listAdapter.getCount());
        // Four songs give three artist names because the untagged song is listed under Unknown.
        assertEquals(Arrays.asList("Alpha Band", "Bravo Trio", "Unknown"), LoadStaticFields.artists);
        assertEquals(3, LoadStaticFields.artistGridAdapter.getCount());
        assertEquals(3, LoadStaticFields.albumGridAdapter.getCount());
        assertEquals(3, LoadStaticFields.genreGridAdapter.getCount());
        assertEquals(3, LoadStaticFields.directoryListAdapter.getGroupCount());
    }
}

/*
 * Builds a tabbed screen: a ViewPager fed by a new MyViewPagerAdapter, linked to a TabLayout and
 * coloured from Themes. Fragment arguments can name a starting tab. The current page is kept in
 * LoadStaticFields.lastViewPagerPosition, so a rebuilt screen returns to it. The adapter is also
 * published in LoadStaticFields, and moving between pages finishes any action mode held there.
 */
package com.sollevel.malith.naginimusic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainFragment extends Fragment {
    /**
     * tab is the page index mapped from the view argument; it stays 0 when no arguments arrive or
     * the name matches no case.
     */
    int groupPosition, tab;
    boolean isShiftAutomated = false, shouldExpand = false;
    String view;

    MyViewPagerAdapter myViewPagerAdapter;
    ViewPager vp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // Without arguments the defaults hold: no forced tab, and the page comes from the saved
        // position.
        if (bundle != null) {
            isShiftAutomated = bundle.getBoolean("isShiftAutomated");
            shouldExpand = bundle.getBoolean("shouldExpand");
            groupPosition = bundle.getInt("groupPosition");
            this.view = bundle.getString("view");
            // Maps names to page indexes 0 to 4; for example "genre" gives 3.
            switch (this.view) {
                case "allSongs":
                    tab = 0;
                    break;
                case "artists":
                    tab = 1;
                    break;
                case "albums":
                    tab = 2;
                    break;
                case "genre":
                    tab = 3;
                    break;
                case "directories":
                    tab = 4;
                    break;
            }
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_screen_fragment, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        vp = view.findViewById(R.id.view_pager);
        myViewPagerAdapter = new MyViewPagerAdapter(getFragmentManager());
        // Published so other code reaches the current adapter; each view creation replaces it.
        LoadStaticFields.viewPagerAdapter = myViewPagerAdapter;

        vp.setAdapter(myViewPagerAdapter);
        // A forced tab overrides the remembered page by writing it to lastViewPagerPosition, which
        // the later setCurrentItem call reads.
        if (isShiftAutomated) {
            vp.setCurrentItem(tab);
            LoadStaticFields.lastViewPagerPosition = tab;
        }

        // Any scroll or page change finishes and clears LoadStaticFields.actionMode. A selection also
        // remembers its position.
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (LoadStaticFields.actionMode != null) {
                    LoadStaticFields.actionMode.finish();
                    LoadStaticFields.actionMode = null;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (LoadStaticFields.actionMode != null) {
                    LoadStaticFields.actionMode.finish();
                    LoadStaticFields.actionMode = null;
                }
                LoadStaticFields.lastViewPagerPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(vp);
        // Runs after setupWithViewPager and restores the remembered page with smooth scrolling;
        // when the shift was automated, it repeats the tab set above.
        vp.setCurrentItem(LoadStaticFields.lastViewPagerPosition, true);
        tabLayout.setTabTextColors(Themes.VIEWPAGER_TAB_TEXT_COLOR, Themes.VIEWPAGER_TAB_TEXT_SELECTED_COLOR);
        tabLayout.setSelectedTabIndicatorColor(Themes.VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR);
        tabLayout.setBackgroundColor(Themes.VIEWPAGER_TAB_BACKGROUND);
        View elevation = view.findViewById(R.id.elevation_imitator);
        // The imitator view is optional in the layout, so it is styled only when found.
        if (elevation != null) {
            elevation.setBackground(Themes.ELEVATION_GRADIENT);
            elevation.setVisibility(Themes.ELEVATION_IMITATOR_STATUS);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this fragment's references to the adapter and pager;
        // LoadStaticFields.viewPagerAdapter still holds the adapter.
        myViewPagerAdapter = null;
        vp = null;
    }

}

/*
 * Supplies five library tabs: All Songs, Artists, Albums, Genres and Folders, each backed by a
 * fresh ViewPagerFragment told which list to show through its "view" argument.
 */
package com.sollevel.malith.naginimusic;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class MyViewPagerAdapter extends FragmentStatePagerAdapter {

    public MyViewPagerAdapter(FragmentManager fm) {
        super(fm);
        // Registers itself in LoadStaticFields.myViewPagerAdapter, replacing any earlier instance
        // there.
        LoadStaticFields.myViewPagerAdapter = MyViewPagerAdapter.this;
    }



    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0: {
                title = "All Songs";
                break;
            }
            case 1: {
                title = "Artists";
                break;
            }
            case 2: {
                title = "Albums";
                break;
            }
            case 3: {
                title = "Genres";
                break;
            }
            case 4: {
                title = "Folders";
                break;
            }
            default:
                // Positions outside 0 to 4 fall back to "All Songs".
                title = "All Songs";
        }
        return title;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 4 returns a fragment with no arguments set.
        ViewPagerFragment f = new ViewPagerFragment();
        Bundle args = new Bundle();
        switch (position) {
            case 0: {
                args.putString("view", "allSongs");
                f.setArguments(args);
                break;
            }
            case 1: {
                args.putString("view", "artists");
                f.setArguments(args);
                break;
            }
            case 2: {
                args.putString("view", "albums");
                f.setArguments(args);
                break;
            }
            case 3: {
                args.putString("view", "genre");
                f.setArguments(args);
                break;
            }
            case 4: {
                args.putString("view", "directories");
                f.setArguments(args);
                break;
            }
        }
        return f;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Marking every page as changed makes notifyDataSetChanged rebuild all fragments instead
        // of reusing them.
        return POSITION_NONE;
    }
}

/*
 * A single callback taking a view name, a group, two positions and a flag.
 */
package com.sollevel.malith.naginimusic;

import android.view.ViewGroup;

interface ViewPagerAdapterRefresher {
    void onDataSetChanged(String view, ViewGroup group, int groupPosition, int childPosition, boolean b);
}

package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// SKELETON: to be written (issue 6)
class GridViewAdapterForFileInfo extends ArrayAdapter<String> {
    GridViewAdapterForFileInfo(Context context, List<String> names, List<String> values) { super(context, 0, names); }
}

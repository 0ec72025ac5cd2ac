/*
 * Adapter for a file-info grid. Each cell shows a property name above its value, both taken from
 * two lists at the same position. The item count comes from names, so values must be at least as
 * long as names.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One grid cell per file property: its name ("Size :") above its value, from two parallel lists.
 */
class GridViewAdapterForFileInfo extends ArrayAdapter<String> {
    Context context;
    private List<String> names;
    private List<String> values;

    GridViewAdapterForFileInfo(Context context, List<String> names, List<String> values) {
        super(context, -1, names);
        this.context = context;
        this.names = names;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled cell is given; both texts are set on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_file_info, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.fileInfoName)).setText(names.get(position));
        ((TextView) convertView.findViewById(R.id.fileInfoValue)).setText(values.get(position));
        return convertView;
    }
}

/*
 * Grid adapter that shows one icon per option, where each list element is a drawable resource id.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class MyGridViewAdapterForPlayListOptions extends ArrayAdapter<Integer> {
    Context context;
    private List<Integer> options;
    public MyGridViewAdapterForPlayListOptions(Context context,List<Integer> options) {
        // Resource -1 is passed because getView inflates its own row layout instead.
        super(context, -1,options);
        this.context=context;
        this.options=options;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused and only its icon is swapped.
        if(convertView==null){
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView=inflater.inflate(R.layout.my_grid_view_full_lock_options_row,parent,false);
        }
        ImageView imageView=(ImageView)convertView.findViewById(R.id.optionIcon);
        imageView.setImageResource(options.get(position));
        return convertView;
    }
}

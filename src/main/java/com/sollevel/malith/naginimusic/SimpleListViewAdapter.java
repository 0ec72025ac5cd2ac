/*
 * Adapts a list of strings, usually file paths, into rows that show only the last path segment of
 * each entry, optionally with an icon chosen by whether the path is a file. The constructor flags
 * decide which row layout is inflated and whether a custom text color replaces the default one,
 * and getView reads these flags on every bind.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

public class SimpleListViewAdapter extends ArrayAdapter<String> {
    List<String> items;
    Context context;

    boolean isMenu = false;
    /**
     * Zero means no custom color was given, so getView falls back to the text_primary_dark color
     * resource.
     */
    int textColor = 0;

    boolean centerContent;

    boolean showImage;

    public SimpleListViewAdapter(List<String> items, Context c) {
        // The row resource id passed here is -1 because getView inflates its own layouts and never
        // uses a row view built by the superclass.
        super(c, -1, items);
        this.items = items;
        this.context = c;
        centerContent = false;
        showImage = false;
    }

    public SimpleListViewAdapter(List<String> items, Context c, boolean centerContent) {
        super(c, -1, items);
        this.items = items;
        this.context = c;
        this.centerContent = centerContent;
        showImage = false;
    }

    public SimpleListViewAdapter(List<String> items, Context c, boolean centerContent, boolean showImage, boolean isMenu) {
        super(c, -1, items);
        this.items = items;
        this.context = c;
        this.centerContent = centerContent;
        this.showImage = showImage;
        this.isMenu = isMenu;
    }

    public SimpleListViewAdapter(List<String> items, Context c, boolean centerContent, boolean showImage, boolean isMenu, int textColor) {
        super(c, -1, items);
        this.items = items;
        this.context = c;
        this.centerContent = centerContent;
        this.showImage = showImage;
        this.isMenu = isMenu;
        this.textColor = textColor;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View child, ViewGroup parent) {
        // The layout is chosen only when a row is first inflated, and recycled rows keep it. This
        // stays consistent because the flags never change after construction. If both are set,
        // centerContent wins over isMenu.
        if (child == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (centerContent) {
                child = inflater.inflate(R.layout.simple_list_item_center, parent, false);
            } else if (isMenu) {
                child = inflater.inflate(R.layout.simple_list_item_single, parent, false);
            } else {
                child = inflater.inflate(R.layout.simple_list_item_2, parent, false);
            }
        }

        TextView textView = child.findViewById(R.id.text1);
        if (textColor == 0) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_primary_dark));
        } else {
            textView.setTextColor(textColor);
        }
        // File.getName keeps the text after the last separator, so "/music/a.mp3" shows as
        // "a.mp3", while a label with no separator, such as "In 2 Minutes", is shown unchanged.
        textView.setText(new File(items.get(position)).getName());

        if (showImage) {
            ImageView imgFolder = child.findViewById(R.id.ivWidgetButton);
            // isFile is false both for directories and for paths that do not exist, so both of
            // those get folder_gray.
            if (new File(items.get(position)).isFile()) {
                imgFolder.setImageResource(R.drawable.folder_open_white);
            } else {
                imgFolder.setImageResource(R.drawable.folder_gray);
            }
        }

        return child;
    }
}

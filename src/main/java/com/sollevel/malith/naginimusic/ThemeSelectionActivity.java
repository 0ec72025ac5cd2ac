/*
 * Dialog-styled list of theme names in which the theme saved under "theme" in the mainSettings
 * preferences is marked with a green tick. Tapping a row passes its position to Themes.setTheme,
 * repaints the background with the resulting drawable and redraws the list so the tick moves. Row
 * positions in Themes.themes are used as theme indices.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeSelectionActivity extends AppCompatActivity {

    private int selectedTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before setContentView so that the inflated layout uses it.
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);//Applying style
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//requesting a window without a title bar
        setContentView(R.layout.ra_items);
        findViewById(R.id.global_layout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

        SharedPreferences sPref = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE);
        // With nothing saved yet, theme 0 is marked as selected.
        selectedTheme = sPref.getInt("theme", 0);

        final ListView listView = (ListView) findViewById(R.id.main_listView);
        List<String> items = getThemeList();
        listView.setAdapter(new ListViewAdapter(this, items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the theme index, so the order of
                // Themes.themes decides which theme each row picks.
                selectedTheme = position;
                Themes.setTheme(getApplicationContext(), selectedTheme, false);
                // Reads the background drawable again after setTheme so that any change to it
                // shows at once.
                findViewById(R.id.global_layout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((ListViewAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });

    }

    private List<String> getThemeList() {
        // Copies into a new ArrayList so the adapter gets its own list rather than the array's
        // fixed-size view.
        return new ArrayList<>(Arrays.asList(Themes.themes));
    }

    class ListViewAdapter extends ArrayAdapter<String> {

        private List<String> items;

        ListViewAdapter(Context context, List<String> items) {
            super(context, -1, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Uses the enclosing activity's system service to inflate the row layout.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.song_shortcuts_list_row, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            TextView tv = holder.tv;
            ImageView img = holder.img;
            tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            tv.setText(items.get(position));
            // Both branches set the image and the filter, so a recycled row never keeps a tick
            // from an earlier position.
            if (position == selectedTheme) {
                img.setImageResource(R.drawable.ic_selected_theme);
                img.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP));
            } else {
                img.clearColorFilter();
                img.setImageDrawable(null);
            }
            return convertView;
        }

        /**
         * Keeps the row's title and tick image so getView does not look them up again.
         */
        class ViewHolder {
            TextView tv;
            ImageView img;

            ViewHolder(View v) {
                tv = (TextView) v.findViewById(R.id.textView17);
                img = (ImageView) v.findViewById(R.id.imageVw);
            }
        }


    }
}

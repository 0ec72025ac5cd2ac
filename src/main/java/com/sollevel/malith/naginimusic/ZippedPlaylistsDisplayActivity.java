/*
 * Reads the zipList table of the FileLists database, highest _id first, and shows each row as its
 * playlist name plus the zip's file name in a themed, dialog-styled list. A failed read is only
 * logged, so the list keeps the rows read before the failure, and the title uses the empty wording
 * when no row was read.
 */
package com.sollevel.malith.naginimusic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist zips recorded by PlayListZipActivity in FileLists.zipList, as
 * "playlist name : zip file name".
 */
public class ZippedPlaylistsDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme fields are loaded before setTheme and before the background and colour calls below
        // read them; setTheme comes before setContentView so the layout is inflated with the
        // dialog style.
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_view_with_title);
        findViewById(R.id.cover).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        findViewById(R.id.listViewWithTitleTitleBar).setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);

        List<String> items = new ArrayList<>();
        try {
            SQLiteDatabase db = MyDataBaseHelper.getDBHelper(this, "FileLists").getReadableDatabase();
            Cursor cursor = db.query("zipList", new String[]{"uri", "playlistName"}, null, null, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                String name = Uri.decode(Uri.parse(cursor.getString(0)).getLastPathSegment());
                // Keeps the text after the last '/' or ':'. A last segment of
                // "primary:Music/mix.zip" gives "mix.zip"; with neither character the index is -1,
                // so the whole name stays.
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
                items.add(cursor.getString(1) + " : " + name);
            }
            cursor.close();
        } catch (Throwable e) {
            Log.e("zip list", "" + e);
        }

        TextView title = findViewById(R.id.listViewWithTitleTitleText);
        title.setText(items.isEmpty() ? "No Zipped Playlists" : "Zipped Playlists");
        title.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        ((ListView) findViewById(R.id.selectedNameTitlesList_)).setAdapter(new SimpleListViewAdapter(items, this));
    }
}

/*
 * Runs a dialog-styled screen that adds the file paths passed in the launching intent to a user
 * playlist in the "playLists" SQLite database, and can create a new playlist first. All database
 * work runs on a WorkerThread chosen by an action code: 0 loads the playlist names, 1 inserts
 * tracks into the chosen playlist, and 2 creates a playlist. Each run posts a Message carrying
 * "result" and "action" to WorkerHandler on the main thread, which then changes the views. The
 * worker reads paths, selectedPlaylistPosition and newPlaylistName from the activity and fills its
 * two playlist lists. A successful create is followed by a fresh load, so the new playlist shows
 * in the list before any track is added.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity handles three kinds of input: the create-playlist button, taps on a list row, and
 * the SAVE button of the name dialog.
 */
public class AddTrackToPlaylistActivity extends AppCompatActivity implements DialogInterface.OnClickListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the most recently started worker; every user action starts a new one.
     */
    private WorkerThread thread;
    private WorkerHandler handler;
    /**
     * Stage 0 means the playlist names are still loading, and stage 1 means they are loaded and
     * the list is shown. The value is saved across recreation so a rebuilt activity skips the
     * database load.
     */
    private int stage = 0;
    /**
     * Index into playListsFromDb for the row the user tapped. Action 1 reads it on the worker
     * thread.
     */
    private int selectedPlaylistPosition = -1;
    /**
     * Non-null only while the text in the name dialog passes every check in PlaylistNameWatcher. A
     * null value makes SAVE do nothing.
     */
    private String newPlaylistName = null;
    private String[] paths;
    /**
     * Two parallel lists filled by action 0: index i of each list refers to the same database row.
     * The first holds the internal table names and the second the names shown to the user.
     */
    private List<String> playListsFromDb, playListDisplayNamesFromDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this call comes
        // before the loading or list layout is inflated.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        // The handler is created on the main thread, so the worker's messages are handled on that
        // thread, where views may be changed.
        handler = new WorkerHandler(this);
        // A fresh launch starts at stage 0 and reads from the database. A recreated instance
        // resumes from whatever stage was saved.
        stage = savedInstanceState == null ? 0 : savedInstanceState.getInt("stage",0);
        switch (stage){
            case 0:
                paths =  getIntent().getStringArrayExtra("paths");
                setLoadingView("Loading");
                thread = new WorkerThread(this,  0);
                thread.start();
                break;
            case 1:
                paths =  getIntent().getStringArrayExtra("paths");
                playListsFromDb = savedInstanceState.getStringArrayList("playListsFromDb");
                playListDisplayNamesFromDb = savedInstanceState.getStringArrayList("playListDisplayNamesFromDb");
                // Both lists must have survived in the saved state, because setListView needs
                // them. Otherwise the screen reports an error and closes.
                if (playListDisplayNamesFromDb == null || playListsFromDb == null) {
                    LoadStaticFields.getToast(getApplicationContext(), 2, "Error Occurred", true).show();
                    finish();
                } else {
                    setListView();
                }
                break;
        }
       ((CoordinatorLayout)findViewById(R.id.card_view)).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putInt("stage",stage);
        // The casts hold because the worker builds these lists as ArrayList, and a restored Bundle
        // returns them as ArrayList. A null list is stored as null.
        outState.putStringArrayList("playListDisplayNamesFromDb", (ArrayList<String>) playListDisplayNamesFromDb);
        outState.putStringArrayList("playListsFromDb",(ArrayList<String>) playListsFromDb);
        outState.putInt("selectedPlaylistPosition", selectedPlaylistPosition);
        super.onSaveInstanceState(outState);
    }

    private void setLoadingView(final String message) {
        setContentView(R.layout.dialog_fragment_loading);
        ((TextView)findViewById(R.id.loading_text)).setText(message);
    }

    /**
     * setContentView replaces the whole layout, so each call builds one new button in a fresh
     * container. This is why calling it again after a reload does not stack two buttons.
     */
    private void setListView() {
        setContentView(R.layout.playlist_selection);
        TextView tv = findViewById(R.id.playlist_list_placeholder);
        // Decides between the list and the placeholder text. With no user playlists, only the
        // placeholder and the create button are shown.
        final int size = playListsFromDb.size();
        if (size > 0) {
            tv.setVisibility(View.GONE);
            ((ListView)findViewById(R.id.lv)).setAdapter(new ListAdapter(this, playListDisplayNamesFromDb));
            ((ListView)findViewById(R.id.lv)).setOnItemClickListener(this);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
        ((CoordinatorLayout)findViewById(R.id.card_view)).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // Pins the floating button to the bottom corner on the end side of the card.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        final FloatingActionButton fab = new FloatingActionButton(new ContextThemeWrapper(this, Themes.FAB_STYLE));
        Drawable d = ContextCompat.getDrawable(this, R.drawable.plus_sign);
        // The drawable is tinted with the theme's filter before it is placed on the button.
        d.setColorFilter(Themes.FAB_COLOR_FILTER);
        fab.setImageDrawable(d);
        fab.setId(R.id.create_play_list_fab);
        fab.setOnClickListener(this);
        ((CoordinatorLayout)findViewById(R.id.card_view)).addView(fab, params);
    }

    @Override
    public void onClick(View v) {
        // Only the create-playlist button is wired to this listener. The id check keeps any other
        // view from opening the dialog.
        if (v.getId() == R.id.create_play_list_fab) {
            // Clears any name from an earlier dialog, so SAVE does nothing until
            // PlaylistNameWatcher accepts the new text.
            newPlaylistName = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,Themes.ALERT_DIALOG_STYLE));
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            params.topMargin = LoadStaticFields.getPx(10,getApplicationContext());
            params.leftMargin = LoadStaticFields.getPx(10,getApplicationContext());
            params.rightMargin = LoadStaticFields.getPx(10,getApplicationContext());
            LinearLayoutCompat content = new LinearLayoutCompat(this);
            content.setOrientation(LinearLayoutCompat.VERTICAL);
            AppCompatEditText et = new AppCompatEditText(this);
            et.setMaxLines(1);
            et.setLines(1);
            et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Every edit is checked as it is typed. The result is stored in newPlaylistName, not
            // read from the field when SAVE is pressed.
            et.addTextChangedListener(new PlaylistNameWatcher(this, et));
            et.setHint("Playlist Name");
            content.addView(et, params);
            builder.setView(content);
            builder.setPositiveButton("SAVE", this);
            builder.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored before the worker starts, because action 1 looks up the table
        // name by this index on its own thread.
        selectedPlaylistPosition = position;
        setLoadingView("Please Wait");
        thread = new WorkerThread(this,  1);
        thread.start();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A rejected or empty name leaves newPlaylistName null, so pressing SAVE just closes the
        // dialog without touching the database.
        if (newPlaylistName != null) {
            setLoadingView("Creating Playlist ...");
            thread = new WorkerThread(this, 2);
            thread.start();
        }
    }

    /**
     * Checks the playlist name as the user types. Both references are weak, so a listener left on
     * the field does not keep the activity or the field alive.
     */
    private static class PlaylistNameWatcher implements android.text.TextWatcher {

        private WeakReference<AppCompatEditText> editTextWeakReference;
        private WeakReference<AddTrackToPlaylistActivity> activityWeakReference;

        PlaylistNameWatcher(final AddTrackToPlaylistActivity activity, final AppCompatEditText editText){
            editTextWeakReference = new WeakReference<>(editText);
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The name is compared in its derived table-name form. So two display names that
                // map to the same table name count as a clash, even if their text differs.
                final String tableName = LoadStaticFields.getTableName(s.toString());
                if (!LoadStaticFields.validateEnteredText(s.toString())) {
                    editTextWeakReference.get().setError("Invalid Characters");
                    activityWeakReference.get().newPlaylistName = null;
                } else {
                    // The name is rejected when its table name matches a playlist loaded by action
                    // 0.
                    if (activityWeakReference.get().playListsFromDb.contains(tableName)) {
                        editTextWeakReference.get().setError("Playlist exists");
                        activityWeakReference.get().newPlaylistName = null;
                    } else if (!(tableName.equals(LoadStaticFields.getTableName("Most Played")) ||
                                 tableName.equals(LoadStaticFields.getTableName("My Favorites")) ||
                                 tableName.equals(LoadStaticFields.getTableName("Last Play List")) ||
                                 tableName.equals(LoadStaticFields.getTableName("Recently Played")) ||
                                 tableName.equals(LoadStaticFields.getTableName("Recently Added")))) {
                        // The name is accepted only after it has passed the character check, is
                        // not an existing playlist, and is none of the five built-in names.
                        activityWeakReference.get().newPlaylistName = s.toString();
                    } else {
                        editTextWeakReference.get().setError("Invalid Name");
                        activityWeakReference.get().newPlaylistName = null;
                    }
                }
            } catch (Throwable t) {
                Log.e("et", ""+t);
            }
        }
    }

    /**
     * Each row shows a playlist icon next to a display name. The resource id passed to the
     * superclass is -1 because getView inflates its own row layout.
     */
    private static class ListAdapter extends ArrayAdapter<String> {

        private List<String> items;

        ListAdapter(Context context, final List<String> o) {
            super(context, -1, o);
            // The adapter keeps its own copy of the list, and getCount and getView read from that
            // copy.
            items = new ArrayList<>(o);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle. A recycled row reuses
            // the ViewHolder stored in its tag, which saves repeated view lookups.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.custom_list_item_two_line_list_item, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.imageView.setImageResource(R.drawable.playlist_icon);
            holder.imageView.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
            holder.textView.setText(items.get(position));
            return v;
        }

        private static class ViewHolder {
            ImageView imageView;
            TextView textView;

            ViewHolder(final View v) {
                imageView = v.findViewById(R.id.list_item_icon_one_line);
                textView = v.findViewById(R.id.list_item_text);
            }
        }
    }

    /**
     * Does one unit of database work, selected by the action code, and always ends by sending a
     * Message to the activity's handler. The activity is held weakly so that a running thread does
     * not keep a closed screen in memory.
     */
    private static class WorkerThread extends Thread {

        private WeakReference<AddTrackToPlaylistActivity> activity;
        private int action;

        WorkerThread(final AddTrackToPlaylistActivity activity, final int action) {
            this.activity = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        public void run() {
            try {
                // The message is built up front, but it is sent only once the data Bundle is
                // filled in.
                final Message message = new Message();
                message.setTarget(activity.get().handler);
                Bundle b = new Bundle();
                switch (action) {
                    case 0: {
                        Cursor cursor = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists")
                                .getReadableDatabase()
                                .query("table_names", null, null, null, null, null, null);
                        // The lists are replaced only when the table_names query returns at least
                        // one row.
                        if (cursor.moveToFirst()) {
                            activity.get().playListsFromDb = new ArrayList<>();
                            activity.get().playListDisplayNamesFromDb = new ArrayList<>();
                            while (!cursor.isAfterLast()) {
                                // skip the built-in playlists
                                if (!(cursor.getString(cursor.getColumnIndex("tableName")).equals(getTableName("Most Played")) ||
                                      cursor.getString(cursor.getColumnIndex("tableName")).equals(getTableName("My Favorites")) ||
                                      cursor.getString(cursor.getColumnIndex("tableName")).equals(getTableName("Last Play List")) ||
                                      cursor.getString(cursor.getColumnIndex("tableName")).equals(getTableName("Recently Played")) ||
                                      cursor.getString(cursor.getColumnIndex("tableName")).equals(getTableName("Recently Added")))) {
                                    activity.get().playListsFromDb.add(cursor.getString(cursor.getColumnIndex("tableName")));
                                    activity.get().playListDisplayNamesFromDb.add(cursor.getString(cursor.getColumnIndex("displayName")));
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                        // Action 0 always reports success once the cursor is read, even when every
                        // row was a built-in playlist. In that case the lists are empty.
                        b.putInt("result", 0);
                        b.putInt("action", action);
                        message.setData(b);
                        message.sendToTarget();
                        break;
                    }
                    case 1: {
                        b.putInt("action", action);
                        // The tapped position is turned into the internal table name through the
                        // parallel list built by action 0.
                        final String itemName = activity.get().playListsFromDb.get(activity.get().selectedPlaylistPosition);
                        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists")
                                .getWritableDatabase();
                        Cursor c = db.query("table_names", new String[]{"mediaStoreSync", "playListId"}, "tableName =?", new String[]{itemName}, null, null, null);
                        // If no table_names row matches this name, the worker reports result 1,
                        // and the handler shows an error and closes the screen.
                        if (c.moveToFirst()) {
                            final int mediaStoreSync = c.getInt(c.getColumnIndex("mediaStoreSync"));
                            c.getInt(c.getColumnIndex("playListId"));
                            Cursor maxCursor = db.query(itemName, new String[]{"playOrder"}, null, null, null, null, "playOrder DESC", "1");
                            // New tracks go after the current highest playOrder. For example, if
                            // the highest is 4, the tracks get 5, 6 and so on; an empty playlist
                            // starts at 0.
                            int newOrder = maxCursor.moveToFirst() ? maxCursor.getInt(maxCursor.getColumnIndex("playOrder")) + 1 : 0;
                            maxCursor.close();
                            // The paths already in the playlist are collected once. Any incoming
                            // path found here is counted as already present and is not inserted.
                            List<String> existingPaths = new ArrayList<>();
                            Cursor pc = db.query(itemName, new String[]{"songPath"}, null, null, null, null, null);
                            if (pc.moveToFirst()) {
                                while (!pc.isAfterLast()) {
                                    existingPaths.add(pc.getString(pc.getColumnIndex("songPath")));
                                    pc.moveToNext();
                                }
                            }
                            pc.close();
                            int entered = 0;
                            int alreadyExists = 0;
                            ContentValues cv = new ContentValues();
                            List<String> pathList = new ArrayList<>();
                            for (final String path : activity.get().paths) {
                                if (!existingPaths.contains(path)) {
                                    cv.clear();
                                    cv.put("songPath", path);
                                    cv.put("playOrder", newOrder);
                                    // insert returns -1 on failure. The order number and the
                                    // entered count advance only on success, so a failed path
                                    // leaves no gap in playOrder.
                                    long in = db.insert(itemName, "false",cv);
                                    if (in >= 0) {
                                        pathList.add(path);
                                        newOrder = newOrder + 1;
                                        entered++;
                                    }
                                } else {
                                    alreadyExists++;
                                }
                            }
                            // Only the paths that were actually inserted are copied into this
                            // array for the MediaStore step.
                            final String[] addList = new String[pathList.size()];
                            for (int i = 0; i < pathList.size(); i++) {
                                addList[i] = pathList.get(i);
                            }
                            // Playlists flagged with mediaStoreSync = 1 also get the new tracks
                            // added to their MediaStore playlist. New playlists from action 2
                            // start with the flag set to 0.
                            if (mediaStoreSync == 1) {
                                LoadStaticFields.addToMediaStorePlayList(itemName, addList, activity.get().getApplicationContext(), true);
                            }
                            b.putInt("result", 0);
                            // The handler uses "ap" (already present) and "entered" to work out
                            // how many inserts failed.
                            b.putInt("ap", alreadyExists);
                            b.putInt("entered",entered);
                            message.setData(b);
                            message.sendToTarget();
                        } else {
                            b.putInt("result", 1);
                            message.setData(b);
                            message.sendToTarget();
                        }
                        c.close();
                        break;
                    }
                    case 2: {
                        b.putInt("action", action);
                        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists")
                                .getWritableDatabase();
                        String playListName = activity.get().newPlaylistName;
                        // The table name comes from the same getTableName mapping that
                        // PlaylistNameWatcher used when it checked the name.
                        String tableName = LoadStaticFields.getTableName(playListName);
                        ContentValues cv = new ContentValues();
                        cv.put("tableName", tableName);
                        cv.put("displayName", playListName);
                        cv.put("mediaStoreSync", 0);
                        long insert = db.insert("table_names", "false", cv);
                        // A failed insert into table_names stops before the playlist table is
                        // created, so no orphan table is left behind.
                        if (insert < 0L) {
                            b.putInt("result", 1);
                            message.setData(b);
                            message.sendToTarget();
                            break;
                        } else {
                            // Each playlist table has an integer key, the song path and its play
                            // position. These are the columns that action 1 reads and writes.
                            db.execSQL("CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY,"
                                    + "songPath TEXT,"
                                    + "playOrder INTEGER)");
                            b.putInt("result", 0);
                            message.setData(b);
                            message.sendToTarget();
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.e("worker thread", "" + t);
                // The activity is checked first, because the error message needs its handler as
                // the target.
                if (activity.get() != null) {
                    try {
                        final Message m = new Message();
                        m.setTarget(activity.get().handler);
                        Bundle b = new Bundle();
                        b.putInt("result", 1);
                        m.setData(b);
                        m.sendToTarget();
                    } catch (Throwable tt) {
                        Log.e("send error", "" + tt);
                    }
                }
            }
        }

        String getTableName(String playListName) {
            return LoadStaticFields.getTableName(playListName);
        }
    }

    /**
     * Runs on the main thread and turns each worker result into a view change, a toast, or the
     * next worker run.
     */
    private static class WorkerHandler extends Handler {

        private WeakReference<AddTrackToPlaylistActivity> activity;

        WorkerHandler(final AddTrackToPlaylistActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle b = msg.getData();
                // The default is 1, so any message without a "result" counts as a failure.
                int result = b.getInt("result", 1);
                if (result == 0) {
                    int action = b.getInt("action");
                    switch (action) {
                        case 0: {
                            // The stage is set to 1 before the list is shown, so a recreation
                            // after this point restores the saved lists instead of reloading them.
                            activity.get().stage = 1;
                            activity.get().setListView();
                            break;
                        }
                        case 1:{
                            int entered = b.getInt("entered");
                            int ap = b.getInt("ap");
                            // Any path that was neither inserted nor already present counts as
                            // failed. For example, with 5 paths, 2 already present and 2 entered,
                            // failed is 1 and an error toast is shown.
                            int failed = activity.get().paths.length - entered - ap;
                            if (failed == 0) {
                                // When every path is accounted for, a different toast type is used
                                // depending on whether some tracks were already in the playlist.
                                if (ap > 0) {
                                    String m = ap + " " + trackWord(ap) + " already present. " + entered + " new " + trackWord(entered) + " added.";
                                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 1,m, true).show();
                                } else {
                                    String m = entered + " " + trackWord(entered) + " added";
                                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 0,m, true).show();
                                }
                            } else {
                                String m = "Failed to enter " + failed + " " + trackWord(failed, false) + ". " + entered + " " + trackWord(entered) + " added";
                                LoadStaticFields.getToast(activity.get().getApplicationContext(), 2,m, true).show();
                            }
                            // A track insert ends the flow whichever message is shown, and the
                            // screen closes.
                            activity.get().finish();
                            break;
                        }
                        case 2: {
                            // The main activity is refreshed, if it exists, so that its navigation
                            // menu can pick up the new playlist. A failure there is logged and
                            // does not stop the reload.
                            if (LoadStaticFields.mainActivity != null) {
                                try {
                                    LoadStaticFields.mainActivity.onNavigationDrawerMenuItemChanged();
                                } catch (Throwable t) {
                                    Log.e("ma", ""+t);
                                }
                            }
                            // After a playlist is created, action 0 runs again. This rebuilds both
                            // lists and shows the list view with the new entry, ready for a tap.
                            activity.get().thread = new WorkerThread(activity.get(), 0);
                            activity.get().thread.start();
                            break;
                        }
                    }
                } else {
                    // Failures from every action end the same way: an error toast, then the screen
                    // closes.
                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 2,"Error Occurred", true).show();
                    activity.get().finish();
                }
            } catch (Throwable t) {
                Log.e("handler", ""+t);
            }
        }

        /**
         * Gives the singular form only for exactly 1, and the plural for every other count,
         * including 0. It can add "was" or "were" to match.
         */
        private String trackWord(int number, boolean includeWasAndWere) {
            return number == 1 ? "track " + (includeWasAndWere ? " was" : "") : "tracks " + (includeWasAndWere ? " were" : "");
        }

        /**
         * The plain overload always adds "was" or "were", as the success messages need.
         */
        private String trackWord(int number) {
            return trackWord(number, true);
        }
    }
}

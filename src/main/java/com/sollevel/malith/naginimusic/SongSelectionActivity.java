/*
 * Shows every loaded song with a checkbox so the user can add songs to the playlist named in the
 * intent. onCreate checks that songs have finished loading and that an "action" extra is present,
 * then starts MainThread event 0, which pre-checks the songs already in the playlist and signals
 * MainHandler event 0 to build the list. The done button calls performAction; for action 0 it
 * starts MainThread event 1, which writes the newly checked paths and then posts to the success or
 * the error handler, and each of those finishes the activity with a toast. The worker, the
 * handlers and the adapter reach the activity through weak references and share its checkedItems
 * map.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SongSelectionActivity extends AppCompatActivity {

    /**
     * The adapter looks up the path at the same position as the title in
     * LoadStaticFields.songsTitles, so the two lists must have the same order and length.
     */
    private List<String> paths = LoadStaticFields.songs;
    /**
     * Keys are song paths, and a path counts as checked only while it is a key; the value stored
     * is always true. The map is created on the worker thread, so it stays null until event 0
     * runs.
     */
    private HashMap<String, Boolean> checkedItems;
    private MainHandler handler;
    /**
     * Created in performAction only, so it stays null until the user taps the done button.
     */
    private MainHandler continueHandler;
    private MainHandler errorHandler;
    private String playListName;
    /**
     * -1 means the "action" extra was missing; only 0 leads to any saving work.
     */
    private int actionCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//requesting a window without a title bar
        // A status of 1 means song loading has finished; any other value closes the activity at
        // once with a toast.
        if (LoadStaticFields.status != 1) {
            finish();
            Toast toast = LoadStaticFields.getToast(this, 1, "Songs are still loading", true);
            toast.show();
        } else {
            actionCode = getIntent().getIntExtra("action", -1);
            if (actionCode == -1) {
                finish();
                Toast toast = LoadStaticFields.getToast(this, 2, "Something Went Wrong...", true);
                toast.show();
            } else {
                // The handler must exist before the worker starts, because the worker posts to it
                // when the checked set is ready.
                handler = new MainHandler(this, 0);
                setContentView(R.layout.loading_activity);
                ((TextView) findViewById(R.id.textView7)).setText("Please Wait");
                new MainThread(this, 0).start();
            }
        }

    }

    private void performAction() {
        // Putting the loading screen back removes the list, so checkboxes cannot change while the
        // worker reads checkedItems.
        setContentView(R.layout.loading_activity);
        ((TextView) findViewById(R.id.textView7)).setText("Please Wait");
        continueHandler = new MainHandler(this, 1);
        errorHandler = new MainHandler(this, 2);
        if (actionCode == 0) {
            new MainThread(this, 1).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each handler is cleared in its own try because any of them can still be null, for
        // example when onCreate finished early or performAction never ran; the resulting exception
        // is logged so the remaining handlers are still cleared.
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            continueHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        handler = null;
        errorHandler = null;
        continueHandler = null;
    }


    /**
     * Background worker selected by event: 0 builds the initial checked set, 1 saves the new
     * paths. If the activity has been collected, get() returns null and the outer catch swallows
     * the resulting exception.
     */
    static class MainThread extends Thread {

        private WeakReference<SongSelectionActivity> activity;
        private int event;

        public MainThread(SongSelectionActivity activity, int event) {
            this.activity = new WeakReference<>(activity);
            this.event = event;
        }

        @Override
        public void run() {
            try {

                switch (event) {
                    case 0:
                        // A new map is built each time event 0 runs, so earlier selections are
                        // discarded.
                        activity.get().checkedItems = new HashMap<>();
                        if (activity.get().actionCode == 0) {
                            activity.get().playListName = activity.get().getIntent().getStringExtra("playListName");
                            // Without a playlist name the activity closes without a toast, and the
                            // handler never receives a message.
                            if (activity.get().playListName == null) {
                                activity.get().finish();
                            } else {
                                String[] songs =
                                        LoadStaticFields.getSongsInPlayList(activity.get().getApplicationContext(), activity.get().playListName, false);
                                // A null result from getSongsInPlayList leaves the map empty, so
                                // every row starts unchecked.
                                if (songs != null) {
                                    for (String song : songs) {
                                        activity.get().checkedItems.put(song, true);
                                    }
                                }
                                // The message is handled by MainHandler event 0, which builds the
                                // list on the thread that created the handler in onCreate.
                                activity.get().handler.obtainMessage().sendToTarget();
                            }
                        }
                        break;
                    case 1: {
                        try {
                            MyDataBaseHelper dbH =
                                    MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists");
                            SQLiteDatabase dB = dbH.getWritableDatabase();
                            // Reads the playlist's current contents again so that only paths not
                            // yet in it are inserted. If this returns null, Arrays.asList throws
                            // and the catch below reports the error.
                            String[] paths = LoadStaticFields.getSongsInPlayList(activity.get().getApplicationContext(),
                                    activity.get().playListName, false);//getting paths of the playList
                            List<String> playListPathsList = Arrays.asList(paths);

                            List<String> addedPaths = new ArrayList<>();
                            addedPaths.addAll(activity.get().checkedItems.keySet());

                            List<String> pathsToInsert = new ArrayList<>();

                            // Example: the playlist holds A and B, and A, B and C are checked, so
                            // pathsToInsert is [C]. Unchecking a song that is already in the
                            // playlist removes nothing, because this only adds.
                            for (String path : addedPaths) {
                                if (!playListPathsList.contains(path)) {
                                    pathsToInsert.add(path);
                                }
                            }

                            // When nothing is new, no database or MediaStore write happens, but
                            // success is still reported below.
                            if (pathsToInsert.size() > 0) {
                                ContentValues values = new ContentValues();
                                Log.e("playlist name", "" + activity.get().playListName);
                                for (String path : pathsToInsert) {
                                    values.put("songPath", path);
                                    // One row per path goes into the table whose name
                                    // LoadStaticFields derives from the playlist name.
                                    dB.insert(LoadStaticFields.getTableName(activity.get().playListName), "false", values);
                                    // The same ContentValues object is reused, so it is cleared
                                    // before the next path is put in.
                                    values.clear();
                                }

                                // Copies the new paths into an array, in list order, for
                                // addToMediaStorePlayList.
                                String[] toAdd = new String[pathsToInsert.size()];
                                for (int i = 0; i < pathsToInsert.size(); i++) {
                                    toAdd[i] = pathsToInsert.get(i);
                                }

                                LoadStaticFields.addToMediaStorePlayList(activity.get().playListName, toAdd, activity.get().getApplicationContext(), false);
                            }

                            activity.get().continueHandler.obtainMessage().sendToTarget();

                        } catch (Throwable t) {
                            // Any failure in the database or MediaStore step goes to the error
                            // handler; rows inserted before the failure are not removed.
                            Log.e("Error on inserting", "" + t);
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }

                        break;
                    }
                }

            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Runs on the looper of the thread that creates it, which is the main thread in both onCreate
     * and performAction; event selects the action: 0 builds the list, 1 reports success, 2 reports
     * an error.
     */
    static class MainHandler extends Handler {

        private WeakReference<SongSelectionActivity> activity;
        private int event;

        public MainHandler(SongSelectionActivity activity, int event) {
            this.activity = new WeakReference<>(activity);
            this.event = event;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (event) {
                    case 0: {
                        // Replaces the loading layout with the song list and the done button.
                        activity.get().setContentView(R.layout.activity_song_selection);
                        RecyclerView rv = (RecyclerView) activity.get().findViewById(R.id.main_listView);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.get());
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        rv.setLayoutManager(layoutManager);
                        // The titles supply the row text, and the adapter takes the matching path
                        // from the activity's paths list at the same position.
                        final ListAdapter adapter = new ListAdapter(LoadStaticFields.songsTitles, activity.get());
                        rv.setAdapter(adapter);
                        FloatingActionButton fab = (FloatingActionButton) activity.get().findViewById(R.id.fab);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.get().performAction();
                            }
                        });
                        fab.setImageResource(R.drawable.ic_done_white_24px);

                    }
                    break;
                    case 1: {
                        activity.get().finish();
                        // The application context is passed because the activity has just been
                        // asked to finish.
                        Toast toast = LoadStaticFields.getToast(activity.get().getApplicationContext(), 0, "Songs were added to " + activity.get().playListName, true);
                        toast.show();
                    }
                    break;
                    case 2: {
                        activity.get().finish();
                        Toast toast = LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "An Error Occurred", true);
                        toast.show();
                    }
                    break;
                }
            } catch (Throwable t) {
                // Covers, for example, a collected activity whose get() returns null; the
                // exception is only logged.
                Log.e("Thread", "" + t);
            }

        }


    }

    /**
     * Binds each song title to a checkbox row whose checked state is read from and written to the
     * activity's checkedItems map.
     */
    static class ListAdapter extends RecyclerView.Adapter<ListAdapter.RVHolder> {

        private Context context;
        private WeakReference<SongSelectionActivity> activity;
        private List<String> items;

        public ListAdapter(List<String> items, SongSelectionActivity activity) {
            this.items = items;
            this.activity = new WeakReference<>(activity);
            this.context = this.activity.get();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public RVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new RVHolder(inflater.inflate(R.layout.song_selection_activity_list_row, parent, false));
        }


        @Override
        public void onBindViewHolder(@NonNull final RVHolder holder, final int position) {
            holder.textView.setText(items.get(position));
            // The path is taken by position, relying on paths and items sharing the same order.
            final String path = activity.get().paths.get(position);

            // A recycled holder still carries the listener of the row it showed before; removing
            // it stops the setChecked below from changing that other path's entry.
            holder.checkBox.setOnCheckedChangeListener(null);

            // The checkbox shows whether this row's path is currently a key in the map.
            if (activity.get().checkedItems.containsKey(path)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // The new listener captures this row's path, so checking adds it to the map and
            // unchecking removes it.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        activity.get().checkedItems.put(path, true);
                    } else {
                        if (activity.get().checkedItems.containsKey(path)) {
                            activity.get().checkedItems.remove(path);
                        }
                    }
                }
            });

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                // Tapping anywhere on the row flips the checkbox, and the listener above updates
                // the map. Example: path not in the map, so setChecked(true) runs and the listener
                // puts the path.
                @Override
                public void onClick(View v) {
                    Log.e("clicked", "" + position);
                    if (activity.get().checkedItems.containsKey(path)) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                }
            });


        }


        /**
         * Keeps the row's checkbox, title text and root view so binding does not look them up
         * again.
         */
        static class RVHolder extends RecyclerView.ViewHolder {


            AppCompatCheckBox checkBox;
            TextView textView;
            View rootView;

            public RVHolder(View itemView) {
                super(itemView);
                checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.slaChBox);
                textView = (TextView) itemView.findViewById(R.id.textView7);
                rootView = itemView;
            }

        }

    }

}

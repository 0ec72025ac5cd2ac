/*
 * Imports a playlist file, named by the "path" extra, into the app's SQLite playlist store from a
 * dialog-styled activity. The user confirms or edits a name seeded from the file name, then OK
 * swaps in a progress layout and starts a MainThread worker. The worker reports back through one
 * of three MainHandler instances: success, name already taken, or error. A name clash offers to
 * merge the file's songs into the existing playlist or to relaunch the activity to enter another
 * name. The static inProgress and paths are shared across instances and threads: inProgress turns
 * away a second importer, and paths carries the parsed entries from the first pass to the merge
 * pass.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayListImporterActivity extends AppCompatActivity {

    /**
     * Set true by the worker when a create pass starts. It is cleared by handler outcomes and by
     * onDestroy, and while it is true any new instance finishes straight away in onCreate.
     */
    private static boolean inProgress = false;
    /**
     * Static, so it outlives the instance. Only used to seed the name field.
     */
    private static String generatedPlaylistName;
    private Context contextForInnerClass;
    /**
     * Filled by the action 0 worker pass and read again by the action 1 merge pass, so a merge
     * only works after a create pass in the same process. onDestroy nulls it.
     */
    private static List<String> paths;
    /**
     * shouldRestart makes onDestroy relaunch with the same intent. closeDialogOnDismiss decides
     * whether dismissing the name-clash dialog finishes the activity.
     */
    private boolean shouldRestart = false, closeDialogOnDismiss = true, isTextValid;
    /**
     * The handlers are created in importPlayList on the UI thread, so handleMessage runs there
     * even though the worker thread sends the messages.
     */
    private MainHandler handler, alreadyPresentHandler, errorHandler;
    /**
     * Both fields are read by the worker thread through its weak reference. toBePlayListName is
     * already trimmed when set.
     */
    private String toBePlayListName, path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        // Window feature 1 is FEATURE_NO_TITLE, so the dialog shows without a title bar.
        supportRequestWindowFeature(1);
        contextForInnerClass = this;
        final String path = getIntent().getStringExtra("path");
        // The ad step is on by default and skipped for pro users or when the caller passes
        // shouldShowAd=false.
        boolean isAdVisible = getIntent().getBooleanExtra("shouldShowAd", true) && !StatusInteractor.isPro(this);
        // Hands off to AdNotifyActivity with action "importPlayList" and the same path. That
        // activity is expected to come back later with the ad step turned off.
        if (isAdVisible) {
            finish();
            Intent intent = new Intent(this, AdNotifyActivity.class).putExtra("action", "importPlayList");
            intent.putExtra("path", path);
            startActivity(intent);
            return;
        }
        
        final File file = new File(path);
        Log.e("path", "" + (path));
        if (!(inProgress)) {
            // A missing path or a file that does not exist ends the activity without any message
            // to the user.
            if (path != null && file.exists()) {
                setContentView(R.layout.import_rename_dialog);
                findViewById(R.id.diaLogBg).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                // The extension is dropped when there is one. For example, "Road Trip.m3u" gives
                // "Road Trip".
                int dotIndex = file.getName().lastIndexOf(".");
                generatedPlaylistName = dotIndex < 0 ? file.getName() : file.getName().substring(0, dotIndex);
                final AppCompatEditText editText = (AppCompatEditText) findViewById(R.id.playListName);
                AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.cancel);
                final AppCompatButton okButton = (AppCompatButton) findViewById(R.id.ok);
                new CommonStaticHandler(new CommonStaticHandlerMethod() {
                    @Override
                    public void runMethod() {
                        importPlayList(path);
                    }
                });

                new CommonStaticHandler(new CommonStaticHandlerMethod() {
                    @Override
                    public void runMethod() {
                        LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Playlist name exists", true).show();
                        finish();
                        startActivity(getIntent());
                    }
                });
                editText.setText(generatedPlaylistName);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only flags the field. The OK button validates the text again on its own
                        // and does not read isTextValid.
                        if (!LoadStaticFields.validateEnteredText(s.toString())) {
                            isTextValid = false;
                            editText.setError("Invalid");
                        } else {
                            isTextValid = true;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                });
                // The progress layout must be set before importPlayList runs, because that method
                // looks up textView15 in it. Invalid text does nothing, which leaves the rename
                // dialog in place.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LoadStaticFields.validateEnteredText(editText.getText().toString())) {
                            setContentView(R.layout.progress_dialog);
                            findViewById(R.id.diaLogBg).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                            ((TextView) findViewById(R.id.textView15)).setText("Please Wait");
                            toBePlayListName = editText.getText().toString().trim();
                            importPlayList(path);
                        }
                    }
                });
                // Every editor action, such as the keyboard's done key, acts like pressing OK.
                // Returning false lets default handling go on.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        okButton.callOnClick();
                        return false;
                    }
                });
            } else {
                Log.e("Error", "null");
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Stores the path for the worker and makes one handler per outcome code before starting the
     * worker, so each handler exists by the time the worker sends to it.
     */
    private void importPlayList(String path) {
        ((TextView) findViewById(R.id.textView15)).setText("Preparing");
        this.path = path;
        // Outcome codes: 0 success, 2 name exists, 3 error. The codes are separate from
        // MainThread's action numbers.
        handler = new MainHandler(this, 0);
        alreadyPresentHandler = new MainHandler(this, 2);
        errorHandler = new MainHandler(this, 3);
        new MainThread(this, 0).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null handler means an import was started from this instance. Only then is the
        // shared static state reset, so an instance that finished early leaves another's run
        // alone.
        if (handler != null) {
            paths = null;
            inProgress = false;
        }
        // When no import ran, the handlers are null and the resulting exception is only logged.
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            alreadyPresentHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        handler = null;
        errorHandler = null;
        alreadyPresentHandler = null;
        // Set by the Re-enter button, so the rename dialog opens again with the same extras.
        if (shouldRestart) {
            startActivity(getIntent());
        }
    }

    // action 0: create a new playlist from the file; action 1: add missing songs to the existing playlist
    static class MainThread extends Thread {
        /**
         * A weak reference, so the worker does not keep a finished activity alive. If get()
         * returns null, the NullPointerException falls to the catch blocks.
         */
        private WeakReference<PlayListImporterActivity> activity;
        private int action;

        public MainThread(PlayListImporterActivity activity, int action) {
            this.activity = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        public void run() {
            try {
                switch (action) {
                    case 0: {
                        // Create pass: reads the file, then either reports a clash or makes a new
                        // table and fills it.
                        inProgress = true;
                        paths = LoadStaticFields.getPathsFromPlayListFile(activity.get().path);
                        Log.e("size", "" + paths.size());
                        List<String> nameList = new ArrayList<>();
                        nameList.addAll(LoadStaticFields.getPlayListNames(activity.get().getApplicationContext()).keySet());
                        // Exact, case-sensitive match of the trimmed input against the existing
                        // display names. A match stops here with nothing written.
                        if (nameList.contains(activity.get().toBePlayListName)) {
                            activity.get().alreadyPresentHandler.obtainMessage().sendToTarget();
                        } else {
                            // Registers the playlist in table_names with mediaStoreSync and
                            // playListId set to 0. It then creates the playlist's own table and
                            // inserts one row per parsed path in file order, duplicates included.
                            SQLiteDatabase database = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists").getWritableDatabase();
                            String tn = LoadStaticFields.getTableName(activity.get().toBePlayListName);
                            ContentValues values = new ContentValues();
                            values.put("tableName", tn);
                            values.put("displayName", activity.get().toBePlayListName.trim());
                            values.put("mediaStoreSync", 0);
                            values.put("playListId", 0);
                            database.insert("table_names", "false", values);
                            // IF NOT EXISTS keeps this step from throwing if a table with the
                            // derived name is already there.
                            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tn + " (_id INTEGER PRIMARY KEY,songPath TEXT )";
                            Log.e("tn", tn);
                            database.execSQL(CREATE_TABLE);
                            for (String path : paths) {
                                ContentValues v = new ContentValues();
                                v.put("songPath", path);
                                database.insert(tn, "false", v);
                                v.clear();
                            }
                            values.clear();
                            activity.get().handler.obtainMessage().sendToTarget();
                        }
                        break;
                    }
                    case 1: {
                        try {
                            SQLiteDatabase database1 = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "playLists").getWritableDatabase();
                            // Merge pass: uses the paths left by the create pass and the songs
                            // already stored under the chosen name.
                            String[] playListArray = LoadStaticFields.getSongsInPlayList(activity.get().getApplicationContext(), activity.get().toBePlayListName, false);
                            List<String> playListList = Arrays.asList(playListArray);
                            String name = activity.get().toBePlayListName.trim();
                            List<String> addPathList = new ArrayList<>();
                            for (String path : paths) {
                                // Membership is checked against the list read before inserting, so
                                // a path repeated in the file is added each time. For example,
                                // stored [a] and file [a, b, b] inserts b twice.
                                if (!playListList.contains(path)) {
                                    addPathList.add(path);
                                    ContentValues vals = new ContentValues();
                                    vals.put("songPath", path);
                                    database1.insert(LoadStaticFields.getTableName(name), "false", vals);
                                    vals.clear();
                                }
                            }
                            // Only the newly added paths are also pushed to the media-store
                            // playlist. A failure here is logged and the import still reports
                            // success.
                            try {
                                String[] tbaArray = new String[addPathList.size()];
                                for (int x = 0; x < addPathList.size(); x++) {
                                    tbaArray[x] = addPathList.get(x);
                                }
                                LoadStaticFields.addToMediaStorePlayList(name, tbaArray, activity.get().getApplicationContext(), false);
                            } catch (Throwable e1) {
                                Log.e("error", "" + e1);
                            }
                            Log.e("playlist", "afterstarting thread " + playListArray.length);
                            // Success toast and finish, as for a fresh import.
                            activity.get().handler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("Error", "" + e);
                            // Any failure in the merge pass goes to the error outcome.
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                // A failure from the create pass lands here. The send is wrapped again because the
                // activity itself may already be gone.
                Log.e("Error", "" + e);
                try {
                    activity.get().errorHandler.obtainMessage().sendToTarget();
                } catch (Throwable e1) {
                    Log.e("Error", "" + e1);
                }
            }
        }
    }

    /**
     * Runs one fixed outcome per instance, chosen at construction. Messages carry no data, so
     * sending any message triggers it.
     */
    static class MainHandler extends Handler {
        private WeakReference<PlayListImporterActivity> activity;
        private int action;

        public MainHandler(PlayListImporterActivity activity, int action) {
            this.activity = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (action) {
                    // Finishes before showing the toast. The toast uses the application context,
                    // so it still appears after the activity closes.
                    case 0: {
                        inProgress = false;
                        activity.get().finish();
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), Toast.LENGTH_SHORT, "Playlist Imported Successfully", true).show();
                        try {
                            // Asks the main activity to refresh its drawer so the new playlist
                            // appears. If that fails, the failure is only logged.
                            LoadStaticFields.mainActivity.onNavigationDrawerMenuItemChanged();
                        } catch (Throwable e) {
                            Log.e("Notify error", "" + e);
                        }
                        break;
                    }
                    // Error outcome: clears the busy flag and closes with a failure toast.
                    case 3: {
                        inProgress = false;
                        activity.get().finish();
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), Toast.LENGTH_LONG, "Playlist import failed", true).show();
                        break;
                    }
                    case 2: {
                        // Clears the busy flag before asking the user. A merge started from this
                        // dialog does not set it again.
                        inProgress = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity.get(), Themes.ALERT_DIALOG_STYLE));
                        builder.setMessage("A playlist by this same name exists. Select an action. ");
                        builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing a button also dismisses the dialog. Clearing this flag
                                // keeps that dismissal from finishing the activity while the merge
                                // runs.
                                activity.get().closeDialogOnDismiss = false;
                                // The merge worker reuses the same instance's toBePlayListName and
                                // the static paths.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MainThread(activity.get(), 1).start();
                                    }
                                }).start();
                            }
                        });
                        builder.setNegativeButton("Re-enter", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dismissal that follows also calls finish, since
                                // closeDialogOnDismiss is still true. onDestroy then relaunches
                                // the activity.
                                activity.get().shouldRestart = true;
                                activity.get().finish();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button, such as with
                                // back or an outside touch, closes the activity with nothing
                                // imported.
                                if (activity.get().closeDialogOnDismiss) {
                                    activity.get().finish();
                                }
                            }
                        });
                        builder.show();
                        break;
                    }
                }
            } catch (Throwable e) {

            }
        }
    }
}

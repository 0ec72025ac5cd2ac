/*
 * Exports a playlist as a zip archive into a folder the user picks, behind a progress dialog that
 * can be hidden or cancelled. The activity checks the playlist name, may hand off to an ad screen,
 * then opens a folder picker and, on its result, starts a SaveZip worker thread. The worker writes
 * an m3u file into the folder, zips it with each song it can read under a folder named after the
 * playlist, deletes the m3u and records the zip URI in a database table. It reports through three
 * ZipHandler instances on the UI thread; when the dialog is gone those sends fail and it posts
 * notifications under the shared id 245 instead. The static saveZip and the isActive flag let a
 * recreated dialog take over a running worker.
 */
package com.sollevel.malith.naginimusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlayListZipActivity extends AppCompatActivity {

    /**
     * Targets of the worker's messages: errorHandler ends the dialog with an error toast, handler
     * with a success toast, and updateHandler sets the progress text. All three are nulled in
     * onDestroy.
     */
    private ZipHandler handler, updateHandler, errorHandler;
    /**
     * True while a worker bound to this dialog runs; it is saved across recreation and decides in
     * onDestroy whether progress moves into a notification.
     */
    private boolean isActive = false;
    private String playListName;
    private TextView tv;
    /** Static so that a dialog recreated while the worker runs can take it over. */
    private static SaveZip saveZip;
    /**
     * Destination folder set in onActivityResult: a tree document on API 21 and later, a plain
     * file wrapper below it.
     */
    DocumentFile location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        playListName = intent.getStringExtra("playlistName");
        if (playListName == null) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid playlist", false).show();
            finish();
            return;
        }
        // The ad screen is skipped when the caller passes false or the user is pro; otherwise this
        // dialog closes and AdNotifyActivity gets the playlist name and the "zipPlaylist" action.
        boolean shouldShowAd = intent.getBooleanExtra("shouldShowAd", true) && !StatusInteractor.isPro(this);
        if (shouldShowAd) {
            Intent showAd = new Intent(this, AdNotifyActivity.class).putExtra("action", "zipPlaylist");
            showAd.putExtra("playListName",playListName);
            finish();
            this.startActivity(showAd);
            return;
        }
        // Actions 0, 1 and 2 select error, success and progress in ZipHandler.handleMessage; the
        // handlers are created here on the UI thread, so their messages run there.
        errorHandler = new ZipHandler(this, 0);
        this.handler = new ZipHandler(this, 1);
        updateHandler = new ZipHandler(this, 2);

        // This local shadows the field. A saved "isActive" of true means a worker was running, so
        // the folder picker is not reopened and only the progress layout is shown. That layout
        // takes over the running worker: its progress, its end and its cancel come here, and the
        // progress notification that the old dialog left is cleared.
        boolean isActive = true;
        if (savedInstanceState != null) {
            isActive = !savedInstanceState.getBoolean("isActive");
        }
        if (isActive) {
            LoadStaticFields.getToast(getApplicationContext(), 0, "Select a folder", false).show();
            // Request code 58 marks a storage-access tree pick and 57 the in-app directory picker;
            // onActivityResult branches on these codes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent mkDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(mkDir, 58);
            } else {
                Intent dirActivity = new Intent(getApplicationContext(), DirectoryPickActivity.class);
                startActivityForResult(dirActivity, 57);
            }
        } else {
            // When saveZip is null the field isActive stays false, so closing this dialog posts no
            // progress notification.
            if (saveZip != null) {
                saveZip.activity = new WeakReference<>(this);
                this.isActive = true;
                clearNotification();
            }
            setContentView(R.layout.progress_dialog_layout);
            findViewById(R.id.dialogView).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
            tv = findViewById(R.id.message);
            tv.setText("Creating");
            TextView cancel = findViewById(R.id.cancel_progress);
            TextView hide = findViewById(R.id.progress_hide);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelThread();
                }
            });
        }
    }

    /**
     * Closes the dialog at once; the worker stops at its next check of the cancel flag.
     */
    private void cancelThread() {
        try {
            // saveZip is null when the dialog was rebuilt in a new process, and the resulting
            // exception is caught here.
            saveZip.cancel();
        } catch (Throwable e) {
            Log.e("Cancel", "" + e);
        }
        LoadStaticFields.getToast(getApplicationContext(), 1, "Cancelled", false).show();
        finish();
    }

    /**
     * Hiding only closes the dialog; the worker keeps running and, with isActive still true,
     * onDestroy moves its progress into a notification.
     */
    private void hide() {
        LoadStaticFields.getToast(getApplicationContext(), 0, "Progress is hidden", false).show();
        finish();
    }

    /**
     * Saves the field, not the local in onCreate, so a recreation while a worker runs restores the
     * progress layout instead of the picker.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isActive", isActive);
        super.onSaveInstanceState(outState);
    }

    /**
     * Id 245 is shared by the worker's progress, success and error notifications, so this removes
     * whichever of them is showing.
     */
    private void clearNotification() {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(245);
        } catch (Throwable e) {
            Log.e("clear notification", "" + e);
        }
    }

    /**
     * Each call replaces the static saveZip with a new worker bound to this dialog; the
     * application context is passed so the thread reaches the activity only through its weak
     * reference.
     */
    private void startSaving() {
        setContentView(R.layout.progress_dialog_layout);
        findViewById(R.id.dialogView).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        tv = findViewById(R.id.message);
        tv.setText("Creating");
        saveZip = new SaveZip(getApplicationContext(), location, playListName, this);
        saveZip.start();
        TextView cancel = findViewById(R.id.cancel_progress);
        TextView hide = findViewById(R.id.progress_hide);
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelThread();
            }
        });
    }

    /**
     * While a bound worker still runs, its progress moves from the closing dialog into a
     * notification.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (saveZip != null && isActive) {
            saveZip.showProgress();
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
        }
        try {
            updateHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
        }
        // With these fields null, the worker's later sends through a still-reachable activity
        // throw, and its catch blocks fall back to notifications.
        updateHandler = null;
        errorHandler = null;
        handler = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than OK or CANCELED leaves the dialog open with no folder chosen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 57) {
                // DirectoryPickActivity returns a file-system path in "selectedPath".
                String path = data.getStringExtra("selectedPath");
                location = DocumentFile.fromFile(new File(path));
            } else if (requestCode == 58) {
                if (Build.VERSION.SDK_INT >= 21) {
                    location = DocumentFile.fromTreeUri(this, data.getData());
                    // A pick that is not a directory restarts this activity with the same intent,
                    // which reopens the picker.
                    if (!location.isDirectory()) {
                        LoadStaticFields.getToast(getApplicationContext(), 1, "Select a folder", true).show();
                        finish();
                        startActivity(getIntent());
                        return;
                    }
                }
            }
            startSaving();
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }

    }

    /**
     * Worker that builds the zip. It holds the dialog only weakly, so each call through
     * activity.get() is wrapped and falls back to notifications when the dialog or its handlers
     * are gone.
     */
    static class SaveZip extends Thread {
        private Context context;
        private DocumentFile location;
        private String playlistName;
        /**
         * URI of the temporary m3u written into the destination folder; null until created, and
         * deleted after zipping, on cancel or on failure.
         */
        private Uri playlistDummyFileUri = null;
        private Uri zipUri = null;
        /**
         * Written by cancel() on the UI thread and read by the worker between steps, hence
         * volatile.
         */
        private volatile boolean isCancelled = false;
        private WeakReference<PlayListZipActivity> activity;
        /**
         * Last percent reached, read by showProgressNotification; it runs one step ahead of the
         * text sent to the dialog.
         */
        private int progress;
        private NotificationCompat.Builder builder;
        private NotificationManager notificationManager;

        public SaveZip(Context context, DocumentFile location, String playlistName, PlayListZipActivity activity) {
            this.context = context;
            this.location = location;
            this.playlistName = playlistName;
            this.activity = new WeakReference<>(activity);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Below Android O channels do not exist, so the id string given there goes unused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, (getNotificationChannel().getId()));
            } else {
                builder = new NotificationCompat.Builder(context, "null");
            }
        }

        /**
         * Sets the flag first so the worker stops at its next check, then deletes the temp m3u and
         * the zip. Each deletion has its own catch, so a URI not yet set or a failed delete is
         * logged and the other deletion still runs.
         */
        public void cancel() {
            isCancelled = true;
            try {
                DocumentFile playListFileDummy;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playListFileDummy = DocumentFile.fromSingleUri(context, playlistDummyFileUri);
                } else {
                    // Below API 21 the URIs come from file-wrapping DocumentFiles, so the encoded
                    // path is the file path.
                    File f = new File(playlistDummyFileUri.getEncodedPath());
                    playListFileDummy = DocumentFile.fromFile(f);
                }
                playListFileDummy.delete();
            } catch (Throwable e) {
                Log.e("delete pl file oc", "" + e);
            }

            try {
                DocumentFile playListFileDummy;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playListFileDummy = DocumentFile.fromSingleUri(context, zipUri);
                } else {
                    File f = new File(zipUri.getEncodedPath());
                    playListFileDummy = DocumentFile.fromFile(f);
                }
                playListFileDummy.delete();
            } catch (Throwable e) {
                Log.e("delete zip file oc", "" + e);
            }
        }

        @Override
        public void run() {
            try {
                // Marks the bound dialog active; the catch covers a dialog already collected.
                activity.get().isActive = true;
            } catch (Throwable e) {
            }
            try {
                // File paths of the playlist's songs; each is later opened directly as a file.
                String[] songsInPL = LoadStaticFields.getSongsInPlayList(context, playlistName, false);
                // Empty playlist: the error handler shows this message and closes the dialog, and
                // no file is created.
                if (songsInPL.length == 0) {
                    activity.get().clearNotification();
                    Message msg = activity.get().errorHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("errorMessage", "No Songs In Playlist");
                    msg.setData(bundle);
                    msg.sendToTarget();
                    Log.e("clear", "called aT FIRST");
                    return;
                }
                // Holds the zip entry name of each song, index for index with songsInPL, since
                // each pass of the loop adds exactly one name.
                List<String> renamedSongs = new ArrayList<>();

                // Duplicate file names get a numbered suffix so every zip entry stays unique
                for (String songPath : songsInPL) {
                    if (isCancelled) return;
                    File file = new File(songPath);
                    String fileName = file.getName();
                    // Example with three songs named x.mp3: the first keeps x.mp3; for the second,
                    // parsing x.mp3 between parentheses fails because both indexes are -1, giving
                    // x(1).mp3; the third finds x.mp3 taken, then x(1).mp3 taken, parses 1 and
                    // gets x(2).mp3.
                    if (renamedSongs.contains(fileName)) {
                        String ext;
                        String fileNameWithoutExt;
                        try {
                            // With no dot, lastIndexOf returns -1 and substring throws, so the
                            // whole name becomes the base and the extension is empty.
                            ext = fileName.substring(fileName.lastIndexOf("."));
                            fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
                        } catch (Throwable e) {
                            ext = "";
                            fileNameWithoutExt = fileName;
                        }
                        String newFileName = fileName;
                        while (renamedSongs.contains(newFileName)) {
                            if (isCancelled) return;
                            try {
                                int num = Integer.parseInt(newFileName.substring(newFileName.lastIndexOf("(") + 1, newFileName.lastIndexOf(")"))) + 1;
                                newFileName = fileNameWithoutExt + "(" + num + ")" + ext;
                            } catch (Throwable e) {
                                newFileName = fileNameWithoutExt + "(1)" + ext;
                            }
                        }
                        renamedSongs.add(newFileName);
                    } else renamedSongs.add(fileName);
                }
                // Spaces become underscores in the temp m3u name; this file is read back into the
                // zip and then deleted.
                DocumentFile dummyFile = location.createFile("audio/mpegurl", playlistName.replace(" ", "_"));
                playlistDummyFileUri = dummyFile.getUri();
                OutputStream os = context.getContentResolver().openOutputStream(playlistDummyFileUri);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os);
                BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                writer.write("#EXTM3U");
                writer.newLine();
                double prog = 10;
                // 40.0 / songsInPL.length gives a fractional step. For 3 songs the step is about
                // 13.3, so the m3u pass reports 10, 23, 36 and the zip pass reports 50, 63, 76.
                // Progress then moves to the fixed 99 and 100 messages.
                double progressIncrement = 40.0 / songsInPL.length;
                try {
                // The m3u lists the bare renamed names, which match the zip entries written beside
                // it in the same folder, so its tracks resolve by relative name.
                for (String path : renamedSongs) {
                    if (isCancelled) return;
                    writer.write(path);
                    writer.newLine();
                    // The text is taken before the step, so the dialog first shows 10 while
                    // progress already holds the next value.
                    String progressText = "" + (int) prog;
                    prog = prog + progressIncrement;
                    progress = (int) prog;
                    // If the dialog is gone or its handler was nulled, the update goes to the
                    // progress notification instead.
                    try {
                        Message msg = activity.get().updateHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("progress", progressText);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    } catch (Throwable e) {
                        Log.e("dispatch update", "" + e);
                        showProgress();
                    }
                }
                writer.flush();
                } finally {
                    // Closing in finally releases the stream even when a cancel returns from the
                    // loop.
                    writer.close();
                }
                // Same base name as the m3u, spaces as underscores, but with a zip MIME type.
                DocumentFile zippedPlaylistFile = location.createFile("application/zip", playlistName.replace(" ", "_"));
                zipUri = zippedPlaylistFile.getUri();
                OutputStream outputStream = context.getContentResolver().openOutputStream(zipUri);

                ZipOutputStream out = new ZipOutputStream(outputStream);
                try {
                try {
                    if (isCancelled) return;
                    // The m3u entry name drops spaces entirely and is read back through the
                    // content resolver from the temp file; a failure here is logged and the songs
                    // are still zipped.
                    addToZip(null, playlistName.replace(" ", "") + ".m3u", playlistName, out, playlistDummyFileUri);
                } catch (Throwable e) {
                    Log.e("zip playlist file", "" + e);
                }
                // Index i pairs each source path with its unique name in renamedSongs; a song that
                // cannot be read is logged and skipped, but progress still advances.
                for (int i = 0; i < songsInPL.length; i++) {
                    if (isCancelled) return;
                    String path = songsInPL[i];
                    try {
                        addToZip(path, renamedSongs.get(i), playlistName, out, null);
                    } catch (Throwable e) {
                        Log.e("zip file", "" + e);
                    }
                    String progressText = "" + (int) prog;
                    prog = prog + progressIncrement;
                    progress = (int) prog;
                    try {
                        Message msg = activity.get().updateHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("progress", progressText);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    } catch (Throwable e) {
                        Log.e("dispatch update", "" + e);
                        showProgress();
                    }
                }
                out.closeEntry();
                } finally {
                    out.close();
                }
                try {
                    // Cleared before the last steps so that a dialog closing now does not post a
                    // progress notification over the result.
                    activity.get().isActive = false;
                } catch (Throwable e) {
                }
                // The temp m3u is no longer needed once it is inside the zip.
                DocumentFile playListFileDummy = Build.VERSION.SDK_INT >= 21 ? DocumentFile.fromSingleUri(context, playlistDummyFileUri) : DocumentFile.fromFile(new File(playlistDummyFileUri.getEncodedPath()));
                try {
                    playListFileDummy.delete();
                } catch (Throwable e) {
                    Log.e("delete pl file", "" + e);
                }
                progress = 99;
                try {
                    Message msg = activity.get().updateHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("progress", "" + 99);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } catch (Throwable e) {
                    Log.e("dispatch update", "" + e);
                    showProgress();
                }
                // A cancel here comes after the zip is complete; cancel() has already deleted it,
                // so nothing is recorded.
                if (isCancelled) return;
                try {
                    SQLiteDatabase writableDatabase;
                    boolean exists = false;
                    writableDatabase = MyDataBaseHelper.getDBHelper(context, "FileLists").getWritableDatabase();
                    // Scans every stored uri for an exact string match, so exporting to the same
                    // URI twice leaves one row; the row also keeps the playlist name.
                    Cursor cursor = writableDatabase.query("zipList", new String[]{"uri"}, null, null, null, null, null);
                    String zipPath = zipUri.toString();
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String code = cursor.getString(cursor.getColumnIndex("uri"));
                            if (code.equals(zipPath)) {
                                exists = true;
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                    if (!exists) {
                        ContentValues cv = new ContentValues();
                        cv.put("uri", zipPath);
                        cv.put("playlistName", playlistName);
                        // "false" is the null-column hack, which SQLite uses only for empty
                        // values, and these are not empty.
                        writableDatabase.insert("zipList", "false", cv);
                    }
                    // A cancel arriving during the lookup removes the row just written, since the
                    // zip itself has been deleted.
                    if (isCancelled) {
                        writableDatabase.delete("zipList", "uri =?", new String[]{zipPath});
                        return;
                    }
                } catch (Throwable t) {
                    Log.e("db error", "" + t);
                }

                progress = 100;
                try {
                    Message msg = activity.get().updateHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("progress", "" + 100);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } catch (Throwable e) {
                    Log.e("dispatch update", "" + e);
                    showProgress();
                }
                // With a live dialog, action 1 shows a toast and closes it; otherwise the progress
                // notification is replaced by a success one that opens
                // ZippedPlaylistsDisplayActivity.
                try {
                    activity.get().handler.obtainMessage().sendToTarget();
                } catch (Throwable t) {
                    notificationManager.cancel(245);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new NotificationCompat.Builder(context, (getNotificationChannel().getId()));
                    } else {
                        builder = new NotificationCompat.Builder(context, "null");
                    }
                    builder.setContentTitle("Playlist " + playlistName + " was exported to a zip file.");
                    builder.setContentText("Zip file creation successful");
                    builder.setTicker("Zip file creation successful");
                    builder.setSmallIcon(R.drawable.ic_icon_mini);
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.zip_button_notification);
                    builder.setLargeIcon(bm);
                    builder.setAutoCancel(true);
                    Intent intent = new Intent(context, ZippedPlaylistsDisplayActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 123, intent, 0);
                    builder.setContentIntent(pendingIntent);
                    NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager1.notify(245, builder.build());
                }
            } catch (Throwable t) {
                // Any uncaught failure: the dialog gets the error handler's default text, as this
                // message carries no bundle, or without a dialog an error notification carries the
                // exception text; then both partial files are removed.
                Log.e("run zip",""+t);
                try {
                    activity.get().isActive = false;
                    Message message = activity.get().errorHandler.obtainMessage();
                    message.sendToTarget();
                } catch (Throwable e) {
                    showErrorNotification(t.getLocalizedMessage());
                }
                try {
                    DocumentFile playListFileDummy;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playListFileDummy = DocumentFile.fromSingleUri(context, playlistDummyFileUri);
                    } else {
                        File f = new File(playlistDummyFileUri.getEncodedPath());
                        playListFileDummy = DocumentFile.fromFile(f);
                    }
                    playListFileDummy.delete();
                } catch (Throwable e) {
                    Log.e("delete pl file", "" + e);
                }
                try {
                    DocumentFile playListFileDummy;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playListFileDummy = DocumentFile.fromSingleUri(context, zipUri);
                    } else {
                        File f = new File(zipUri.getEncodedPath());
                        playListFileDummy = DocumentFile.fromFile(f);
                    }
                    playListFileDummy.delete();
                } catch (Throwable e) {
                    Log.e("delete zip file", "" + e);
                }
            }
        }

        /**
         * Writes one entry at dir/name, reading from musicUri through the content resolver when
         * given and from the file path otherwise. A cancel stops the copy without closing the
         * entry; the finally always closes the input, and callers catch each failure.
         */
        private void addToZip(String path, String name, String dir, ZipOutputStream zipOut, Uri musicUri) throws Throwable {
            ZipEntry zipEntry = new ZipEntry(dir + "/" + name);
            zipOut.putNextEntry(zipEntry);
            FileInputStream fis;
            if (musicUri != null) {
                fis = (FileInputStream) context.getContentResolver().openInputStream(musicUri);
            } else {
                File file = new File(path);
                fis = new FileInputStream(file);
            }
            try {
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; a 2500-byte file takes three
            // writes of 1024, 1024 and 452 bytes.
            while ((length = fis.read(bytes)) > 0) {
                if (isCancelled) return;
                zipOut.write(bytes, 0, length);
            }
            zipOut.closeEntry();
            } finally {
                fis.close();
            }
        }

        /**
         * Looks up a channel whose id is built from the package name and, if missing, creates it
         * with low importance and no sound, vibration or lights. Called only on Android O and
         * later, where channel APIs exist.
         */
        private NotificationChannel getNotificationChannel() {
            String id = context.getPackageName() + "miscellaneous_notification_id";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = null;
            try {
                ch = notificationManager.getNotificationChannel(id);
            } catch (Throwable e) {
            }
            if (ch == null) {
                int importanceLvl = NotificationManager.IMPORTANCE_LOW;
                ch = new NotificationChannel(id, "Miscellaneous", importanceLvl);
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.enableLights(false);
                ch.setShowBadge(true);
                ch.setDescription("Miscellaneous Notifications");
                notificationManager.createNotificationChannel(ch);
            }
            return ch;
        }

        /**
         * Draws a determinate bar out of 100 at the current progress and posts it under id 245, so
         * repeated calls update one notification.
         */
        private void showProgressNotification(NotificationManager notificationManager, NotificationCompat.Builder builder) {
            Log.e("progress not", "called");
            builder.setProgress(100, progress, false);
            builder.setContentTitle("Archiving");
            builder.setSmallIcon(R.drawable.ic_icon_mini);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            notificationManager.notify(245, builder.build());
        }

        /**
         * Replaces notification 245 with a failure notice; a tap opens ErrorDisplayingActivity
         * with the message only when one is given. Any error here is only logged.
         */
        private void showErrorNotification(String error) {
            try {
                if (notificationManager != null) {
                    notificationManager.cancel(245);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new NotificationCompat.Builder(context, (getNotificationChannel().getId()));
                    } else {
                        builder = new NotificationCompat.Builder(context, "");
                    }

                    builder.setContentText("Error Occurred during archiving");
                    builder.setTicker("Error occurred during archiving");
                    builder.setContentTitle("Zip File Creation Failed");
                    builder.setSmallIcon(R.drawable.ic_icon_mini);
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_error_white_24dp);
                    builder.setLargeIcon(bm);
                    if (error != null) {
                        Intent intent = new Intent(context, ErrorDisplayingActivity.class);
                        intent.putExtra("error",error);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, intent, 0);
                        builder.setContentIntent(pendingIntent);
                    }
                    builder.setAutoCancel(true);
                    notificationManager.notify(245, builder.build());
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }

        /**
         * Reuses the shared builder, so each call redraws the same notification with the newest
         * progress.
         */
        private void showProgress() {
            showProgressNotification(notificationManager, builder);
        }
    }

    /**
     * Handler whose action, fixed at construction, picks the response. Built with no looper
     * argument in onCreate, it runs on the UI thread; the weak reference lets the dialog be
     * collected.
     */
    static class ZipHandler extends Handler {
        private int action;
        private WeakReference<PlayListZipActivity> activity;

        public ZipHandler(PlayListZipActivity activity, int action) {
            this.action = action;
            this.activity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            // The outer catch silently drops the message if the dialog has been collected.
            try {
                switch (action) {
                    case 0:
                        // Cleared first so onDestroy, which follows finish, posts no progress
                        // notification. The errorMessage from the bundle wins over the default
                        // text when present.
                        activity.get().isActive = false;
                        String message = "Error Occurred During Zipping";
                        try {
                            String errorMsg = msg.getData().getString("errorMessage");
                            if (errorMsg != null) message = errorMsg;
                        } catch (Throwable t) {
                        }
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, message, true).show();
                        activity.get().finish();
                        break;
                    case 1:
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), 0, "Zip file created.", true).show();
                        activity.get().finish();
                        break;
                    case 2:
                        // Shows, for example, "Archiving 23%" from the string the worker sent.
                        String progress = msg.getData().getString("progress");
                        try {
                            activity.get().tv.setText("Archiving " + progress + "%");
                        } catch (Throwable e) {
                            Log.e("update progress", "" + e);
                        }
                        break;
                }
            } catch (Throwable e) {
            }

        }

    }
}

/*
 * Keeps the song table "allSongs" in step with the device's media by running scans on a background
 * thread, started by MediaStore change notifications, a one-minute timer, or a direct call. One
 * shared instance holds the current scan thread. Starting a scan cancels the running one, and a
 * finishing thread clears the reference only if it is still the current one. The timer and both
 * content observers post Messages to one handler, which picks either a file-system walk or a
 * content-resolver query. Each scan drops rows for missing or duplicate paths, fills in zero
 * durations, inserts new playable files and adds them to NEW_SONGS; when that count is above zero,
 * a message carrying it goes to the main activity's handler.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class NewSongFinder {

    private Timer timer;
    private BackgroundTimer timerTask;
    /**
     * The scan thread now running, or null. It is replaced under the instance lock by findNewSongs
     * and reset by clearThread when that thread ends.
     */
    private FindNewSongsThread thread;

    /**
     * Wall-clock milliseconds of the last findNewSongs call. The timer path waits until 30 seconds
     * after it before starting another scan.
     */
    private long lastCalledTime = 0;

    /**
     * Created once by registerObserver. The timer task takes its message target from here, so
     * registerObserver must run before the first timer tick.
     */
    private NotifyHandler handler;

    private FObserver audioObserver;
    private FObserver videoObserver;

    private boolean observersRegistered = false;

    private static NewSongFinder songFinder;

    private NewSongFinder(){

    }

    /**
     * Lazily creates the single instance that the timer task, the handler and every scan thread
     * reach through this method.
     */
    static NewSongFinder getInstance(){
        if(songFinder == null){
            songFinder = new NewSongFinder();
        }
        return songFinder;
    }

    /**
     * Running count of rows inserted by scans. In this class only findNewSongsIn sets it back to
     * zero, so the count sent to the main activity can cover several background scans.
     */
    static int NEW_SONGS = 0;

    /**
     * Synchronized because the timer thread reads the handler while registerObserver may be
     * creating it.
     */
    synchronized NotifyHandler getHandler(){
        return handler;
    }

    /**
     * The identity check stops an older, cancelled thread that ends late from clearing the
     * reference to a newer scan.
     */
    private synchronized void clearThread(FindNewSongsThread finished){
        if(thread == finished){
            thread = null;
        }
    }

    /**
     * cancel only sets a flag that the old thread polls, so it can still be finishing while the
     * new one starts. Passing the application context means the thread holds no reference to the
     * caller's context.
     */
    synchronized void findNewSongs(Context context, boolean runUsingContentResolver){
        if(thread!=null){
            thread.cancel();
            thread = null;
        }
        thread = new FindNewSongsThread(context.getApplicationContext(), runUsingContentResolver);
        thread.start();
        lastCalledTime = System.currentTimeMillis();
    }

    /**
     * One file-system scan of the given roots on the calling thread, for LoadStaticFields.loadAllUp
     * while status is still 0. It sends no new-songs message, and its songs are not counted as new.
     */
    static void findNewSongsIn(Context context, String[] locations){
        // run is called directly rather than start, so the scan blocks the caller. Setting
        // locations lets run get past its status check and walk these roots instead of the storage
        // roots.
        FindNewSongsThread scan = new FindNewSongsThread(context.getApplicationContext(), false);
        scan.locations = locations;
        scan.run();
        // Songs inserted during this first load are not reported as new.
        NEW_SONGS = 0;
    }

    synchronized void registerObserver(Context context){
        Log.e("observer", "register");
        // A Handler built with this constructor binds to the calling thread's Looper, so the first
        // call must come from a thread that has one.
        if(handler == null){
            handler = new NotifyHandler(context);
        }

        // Observers are created once and reused, so a later call registers the same objects again.
        if(audioObserver == null){
            audioObserver = new FObserver(handler);
        }
        if(videoObserver == null){
            videoObserver = new FObserver(handler);
        }

        // Passing the handler to each observer makes onChange run on the handler's thread, where
        // it posts a message for NotifyHandler.
        context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
        observersRegistered = true;
    }

    synchronized void unregisterObserver(Context context){
        Log.e("observer", "unregister");
        // The observer objects are kept, so registerObserver can register them again later.
        if(audioObserver!=null)context.getContentResolver().unregisterContentObserver(audioObserver);
        if(videoObserver!=null)context.getContentResolver().unregisterContentObserver(videoObserver);

        observersRegistered = false;
    }

    void initTimers(){
       timer = new Timer();
       timerTask = new BackgroundTimer();
       // The first tick fires at once (delay 0), then every 60 000 ms.
       timer.scheduleAtFixedRate(timerTask, 0, 1000*60);
    }

    void exitTimers(){
        // Works when the timers were never started, because both fields are null-checked before
        // use.
        if(timerTask!=null)timerTask.cancel();
        if(timer!=null)timer.cancel();
        timer = null;
        timerTask = null;
    }

    /**
     * Runs on the Timer's own thread and does no scanning itself. It only posts a message flagged
     * fromTimer to the shared handler.
     */
    private static class BackgroundTimer extends TimerTask{

        @Override
        public void run() {
            Message m = new Message();
            m.setTarget(NewSongFinder.getInstance().getHandler());
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromTimer", true);
            m.setData(bundle);
            m.sendToTarget();
        }
    }

    private static class NotifyHandler extends android.os.Handler{

        private Context context;

        NotifyHandler(Context context){
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Timer messages start a file-system scan only when no thread is running and at least
            // 30 s have passed. For example, with lastCalledTime at 100 000 a tick at 125 000 is
            // skipped, while one at 131 000 scans.
            if(bundle.getBoolean("fromTimer", false)){
                Log.e("message", "from timer");
                long timeNow = System.currentTimeMillis();
                if(NewSongFinder.getInstance().thread == null && NewSongFinder.getInstance().lastCalledTime +  30 * 1000<timeNow){
                    Log.e("message", "calling from timer");
                    NewSongFinder.getInstance().findNewSongs(context, false);
                }
            } else {
                // Observer messages carry "uri" only when onChange received a URI. msg.getData
                // gives an empty Bundle otherwise, so s is null and nothing happens. A non-blank
                // path starts a content-resolver scan and cancels any running one.
                String s = bundle.getString("uri");
                Log.e("s", "" + s);
                if (s != null && !s.trim().equals("")) {
                    NewSongFinder.getInstance().findNewSongs(context, true);
                }
            }
        }
    }

    private static class FindNewSongsThread extends Thread{

        /**
         * Set by cancel. It is checked between roots, files, cursor rows and new songs so the
         * thread can return early.
         */
        public boolean isCancelled = false;
        Context context;

        /**
         * Filled by captureSongs during getSongsInLocations and returned from it.
         */
        private List<String> capturedSongPathsInSearch;

        private boolean useContentResolver = false;

        /** Roots given by findNewSongsIn; null for the background scans. */
        private String[] locations;

        FindNewSongsThread(Context context, boolean runUsingContentResolver){
            this.context = context;
            useContentResolver = runUsingContentResolver;
        }

        public void cancel(){
            isCancelled = true;
        }

        /**
         * Loads the filter and format settings into LoadStaticFields, walks each root in order,
         * then clears the blacklist, whitelist and filter flags on both the cancelled and the
         * normal exit, so the next scan loads them fresh. It returns null only when cancelled
         * before a root.
         */
        private synchronized List<String> getSongsInLocations(String[] locations){
            LoadStaticFields.loadShouldFilters();
            LoadStaticFields.loadAllowedFormats(context.getApplicationContext());
            capturedSongPathsInSearch = new ArrayList<>();
            for(String Srcloc : locations){
                if(isCancelled){
                    LoadStaticFields.findSongsInBackground = false;
                    if(LoadStaticFields.blackListedFolders!=null){
                        LoadStaticFields.blackListedFolders.clear();
                        LoadStaticFields.blackListedFolders = null;
                    }
                    LoadStaticFields.shouldFilter = false;
                    LoadStaticFields.whiteListFilterEnabled = false;
                    if(LoadStaticFields.whiteListedFolders!=null){
                        LoadStaticFields.whiteListedFolders.clear();
                        LoadStaticFields.whiteListedFolders = null;
                    }
                    return null;
                }
                captureSongs(Srcloc);
            }
            if(LoadStaticFields.blackListedFolders!=null){
                LoadStaticFields.blackListedFolders.clear();
                LoadStaticFields.blackListedFolders = null;
            }
            LoadStaticFields.shouldFilter = false;
            LoadStaticFields.whiteListFilterEnabled = false;
            if(LoadStaticFields.whiteListedFolders!=null){
                LoadStaticFields.whiteListedFolders.clear();
                LoadStaticFields.whiteListedFolders = null;
            }

            return capturedSongPathsInSearch;
        }

        /**
         * Recursive depth-first walk. A readable file is kept when the text from the last dot of
         * its absolute path is an accepted format and canEnterSong allows it; for example
         * "/m/a.b/c.flac" gives ".flac". A file with no dot anywhere in its path is skipped.
         */
        private synchronized void captureSongs(String SrcFilePath){

            File srcFile = new File(SrcFilePath);

            // Only if srcFile is a readable file.
            if(srcFile.canRead() && srcFile.isFile()){
                if(srcFile.getAbsolutePath().lastIndexOf(".")> -1) {
                   if (LoadStaticFields.isAcceptableFormat(srcFile.getAbsolutePath().
                           substring(srcFile.getAbsolutePath().lastIndexOf(".")), false)) {
                        if (LoadStaticFields.canEnterSong(srcFile.getAbsolutePath(), context)) {
                            capturedSongPathsInSearch.add(srcFile.getAbsolutePath());
                        }
                    }
                }
            }

            // Only if srcFile is a directory.
            else if(srcFile.listFiles() != null && srcFile.canRead() && srcFile.isDirectory()){
                File[] files = srcFile.listFiles();

                for(File newFile : files){
                    // A cancel inside a directory only returns here. getSongsInLocations resets
                    // the shared filter state when it next checks the flag or finishes.
                    if(isCancelled){
                        LoadStaticFields.findSongsInBackground = false;
                        return;
                    }
                    if(newFile != null) {
                        captureSongs(newFile.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Clears the bundle first, then copies the title, artist and album of the cursor's current
         * row.
         */
        private void fillBundle(Bundle bundle, Cursor cursor){
            bundle.clear();
            bundle.putString("songTitle", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            bundle.putString("artist", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            bundle.putString("album", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));

        }

        @Override
        public void run() {

            try {
                // Background scans do nothing while status is 0. findNewSongsIn gets past this by
                // setting locations. The thread clears itself here because it ends without
                // scanning.
                if (LoadStaticFields.status == 0 && locations == null) {
                    NewSongFinder.getInstance().clearThread(this);
                    return;
                }
                // On Android a lower value means a higher priority, so -8 runs the scan ahead of
                // threads at the default of 0.
                android.os.Process.setThreadPriority(-8);

                // Marks a scan in progress in the shared LoadStaticFields state.
                LoadStaticFields.findSongsInBackground = true;
                if (isCancelled) {
                    LoadStaticFields.findSongsInBackground = false;
                    return;
                }
                List<String> listToAddFromFileSystem = new ArrayList<>();
                Log.e("use", "" + useContentResolver);
                // Content-resolver mode reads audio rows and then video rows from MediaStore. It
                // keeps each path that exists on disk and whose extension is an accepted format.
                if(useContentResolver){
                    HashMap<String, Bundle> addToDbMaps = new HashMap<>();

                    Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.MediaColumns.TITLE},
                            null,
                            null, null);

                    if(cursor!=null && cursor.moveToFirst()){
                        while (!cursor.isAfterLast()){
                            if(isCancelled){
                                cursor.close();
                                return;
                            }
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                            // Rows with no path or no dot have no extension to check, so they are
                            // skipped.
                            if(path == null || path.lastIndexOf(".") < 0){
                                cursor.moveToNext();
                                continue;
                            }
                            String ext = path.substring(path.lastIndexOf("."));
                            if(new File(path).exists() && LoadStaticFields.isAcceptableFormat(ext, false)){
                                listToAddFromFileSystem.add(path);
                                Bundle bundle = new Bundle();
                                fillBundle(bundle, cursor);
                                addToDbMaps.put(path, bundle);
                            }
                            Log.e("path", path);
                            cursor.moveToNext();
                        }
                    }
                    if(cursor!=null)cursor.close();

                    Cursor cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                    if(cursor2!=null && cursor2.moveToFirst()){
                        while (!cursor2.isAfterLast()){
                            if(isCancelled){
                                cursor2.close();
                                return;
                            }
                            String path = cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DATA));
                            if(path == null || path.lastIndexOf(".") < 0){
                                cursor2.moveToNext();
                                continue;
                            }
                            String ext = path.substring(path.lastIndexOf("."));
                            if(new File(path).exists() && LoadStaticFields.isAcceptableFormat(ext, false)){
                                listToAddFromFileSystem.add(path);
                            }
                            Log.e("path", path);
                            cursor2.moveToNext();
                        }
                    }
                    if(cursor2!=null)cursor2.close();


                } else {

                    String[] additionalPaths = LoadStaticFields.getSecondaryStorageLocations(context.getApplicationContext());

                    // One slot for primary storage plus one for each secondary location; for
                    // example, two secondary roots give an array of length 3.
                    String[] paths = new String[1 + (additionalPaths!=null?additionalPaths.length:0)];

                    paths[0] = Environment.getExternalStorageDirectory().getAbsolutePath();

                    if (additionalPaths != null) {
                        System.arraycopy(additionalPaths, 0, paths, 1, additionalPaths.length);
                    }
                    LoadStaticFields.capturedSongPaths = null;
                    // Roots given by findNewSongsIn replace the storage roots built above.
                    List<String> foundSongs = getSongsInLocations(locations != null ? locations : paths);
                    if (foundSongs != null) {
                        listToAddFromFileSystem.addAll(foundSongs);
                    }

                    // A scan cancelled during the walk returns before touching the database.
                    if (isCancelled) {
                        LoadStaticFields.findSongsInBackground = false;
                        return;
                    }
                }
                Log.e("captured", "" + listToAddFromFileSystem.size());
                try {
                    SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "songLists").getWritableDatabase();
                    String pathStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Every row is read once so the database can be checked against the files
                    // before anything is added.
                    Cursor cursor = db.query("allSongs", new String[]{"songPath", "duration", "_id"}, null, null, null, null, null);

                    List<String> musicStorage = new ArrayList<>();
                    List<String> unknownDurationSongs = new ArrayList<>();

                    int newlyAdded = 0;

                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            if (isCancelled) {
                                try {
                                    cursor.close();
                                } catch (Throwable t) {
                                }
                                LoadStaticFields.findSongsInBackground = false;
                                return;
                            }
                            String songPath = cursor.getString(cursor.getColumnIndex("songPath"));
                            // A row whose file is gone is removed, together with every other row
                            // with that path. For an existing path seen before, only this row is
                            // removed by _id. For example, rows 1 and 5 both holding "/a.mp3"
                            // leave row 1.
                            if (new File(songPath).exists()) {
                                if (musicStorage.contains(songPath)) {
                                    db.delete("allSongs", "songPath =? AND _id =?", new String[]{songPath, "" + cursor.getInt(cursor.getColumnIndex("_id"))});
                                } else {
                                    // musicStorage holds the paths already in the table, and later
                                    // decides which found paths are new.
                                    musicStorage.add(cursor.getString(cursor.getColumnIndex("songPath")));
                                    // A stored duration of 0 is measured again after the loop,
                                    // once the cursor is no longer needed for deletes.
                                    if (cursor.getLong(cursor.getColumnIndex("duration")) == 0) {
                                        unknownDurationSongs.add(songPath);
                                    }
                                }
                            } else {
                                db.delete("allSongs", "songPath =?", new String[]{songPath});
                            }
                            cursor.moveToNext();
                        }

                        // The update matches by path, so any remaining rows with that path get the
                        // new duration.
                        for (String songPath : unknownDurationSongs) {
                            long duration = LoadStaticFields.getLength(songPath);
                            ContentValues values = new ContentValues();
                            values.put("duration", duration);
                            db.update("allSongs", values, "songPath =?", new String[]{songPath});

                        }

                        for (int i = 0; i < listToAddFromFileSystem.size(); i++) {
                            if (isCancelled) {
                                break;
                            }
                            if (!musicStorage.contains(listToAddFromFileSystem.get(i))) {
                                String path = listToAddFromFileSystem.get(i);
                                Log.e("path", "" + path);
                                // A MediaPlayer that accepts the path as a data source is the test
                                // for a playable file. Any error skips that path for this scan.
                                MediaPlayer mp = new MediaPlayer();
                                try {
                                    mp.setDataSource(path);
                                    Log.e("mp", "set");
                                } catch (Throwable t) {
                                    Log.e("error path", path + " " + t);
                                    mp.release();
                                    continue;
                                }
                                mp.release();
                                // Skip files whose size still changes, they are probably still being written.
                                File file = new File(path);
                                long initialSize = file.length();
                                Log.e("init size", "" + initialSize);
                                boolean ok = true;
                                // Takes 15 reads 100 ms apart, so each new file waits about 1.5 s.
                                // A size change or an interrupted sleep leaves the file out until
                                // a later scan.
                                for (int j = 0; j < 15; ++j) {
                                    long laterSize = file.length();
                                    if (laterSize != initialSize) {
                                        ok = false;
                                        break;
                                    }
                                    Log.e("size", "" + laterSize);
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable t) {
                                        ok = false;
                                        break;
                                    }
                                }
                                Log.e("canEnter", "" + ok);
                                if (ok) {
                                    ContentValues values = new ContentValues();
                                    String albumFromTag = LoadStaticFields.getAlbumFromTag(path);
                                    String artistFromTag = LoadStaticFields.getArtistFromTag(path);
                                    values.put("songPath", listToAddFromFileSystem.get(i));
                                    values.put("songTitle", LoadStaticFields.getTitle(listToAddFromFileSystem.get(i)));
                                    values.put("artist", artistFromTag);
                                    values.put("album", albumFromTag);
                                    values.put("trackNo", LoadStaticFields.getTrackNoFromTag(path));
                                    values.put("discNumber", LoadStaticFields.getDiscNoFromTag(path));
                                    values.put("genre", LoadStaticFields.getGenreFromTag(path));
                                    values.put("duration", LoadStaticFields.getLength(path));
                                    values.put("bookmarkStart", 0);
                                    values.put("bookmarkEnd", -1);
                                    // Location 0 marks paths under primary external storage and 1
                                    // marks paths anywhere else. For example, a path from a
                                    // secondary root gets 1.
                                    if (path.startsWith(pathStorage)) {
                                        values.put("location", 0);
                                    } else {
                                        values.put("location", 1);
                                    }
                                    // The cursor is reused for a lookup by path just before the
                                    // insert, so a path that occurs twice in the list is stored
                                    // only once.
                                    cursor.close();
                                    cursor = db.query("allSongs", new String[]{"songPath"}, "songPath =?", new String[]{listToAddFromFileSystem.get(i)}, null, null, null);
                                    if (cursor.getCount() == 0) {
                                        db.insert("allSongs", "false", values);
                                        newlyAdded += 1;
                                        NEW_SONGS += 1;
                                    }
                                    values.clear();
                                }
                            }
                        }

                        // A cancel during the insert loop returns without a message, but rows
                        // already inserted stay.
                        if (isCancelled) {
                            try {
                                cursor.close();
                            } catch (Throwable t) {
                            }
                            LoadStaticFields.findSongsInBackground = false;
                            return;
                        }
                    } else {
                        // Empty table: every path that passes the MediaPlayer test is inserted at
                        // once, without the size-stability wait or the lookup by path used above.
                        if (cursor.getCount() == 0) {
                            for (int i = 0; i < listToAddFromFileSystem.size(); i++) {
                                if (isCancelled) {
                                    LoadStaticFields.findSongsInBackground = false;
                                    return;
                                }
                                String path = listToAddFromFileSystem.get(i);
                                MediaPlayer mp = new MediaPlayer();
                                try {
                                    mp.setDataSource(path);
                                } catch (Throwable t) {
                                    Log.e("error path", path + " " + t);
                                    mp.release();
                                    continue;
                                }
                                mp.release();
                                ContentValues values = new ContentValues();
                                values.put("songPath", listToAddFromFileSystem.get(i));
                                values.put("songTitle", LoadStaticFields.getTitle(listToAddFromFileSystem.get(i)));
                                values.put("artist", LoadStaticFields.getArtistFromTag(path));
                                values.put("album", LoadStaticFields.getAlbumFromTag(path));
                                values.put("trackNo", LoadStaticFields.getTrackNoFromTag(path));
                                values.put("discNumber", LoadStaticFields.getDiscNoFromTag(path));
                                values.put("genre", LoadStaticFields.getGenreFromTag(path));
                                values.put("duration", LoadStaticFields.getLength(path));
                                values.put("bookmarkStart", 0);
                                values.put("bookmarkEnd", -1);
                                if (path.startsWith(pathStorage)) {
                                    values.put("location", 0);
                                } else {
                                    values.put("location", 1);
                                }
                                db.insert("allSongs", "false", values);
                                values.clear();
                                newlyAdded += 1;
                                NEW_SONGS += 1;
                            }
                        }
                    }

                    Log.e("from db", "" + musicStorage.size());
                    // In the non-empty branch this closes the last lookup cursor, or the first
                    // query's cursor when no lookup ran.
                    cursor.close();

                    Log.e("newly added", "" + newlyAdded);
                    // The message carries NEW_SONGS, not this scan's newlyAdded. It is sent only
                    // for background scans that were not cancelled, and a failure to reach the
                    // main activity is logged and ignored.
                    if (NEW_SONGS > 0) {
                        Log.e("newly added", "" + newlyAdded);
                        Message message = new Message();
                        Bundle extras = new Bundle();
                        extras.putInt("newlyAdded", NEW_SONGS);
                        message.setData(extras);
                        LoadStaticFields.findSongsInBackground = false;
                        try {
                            if (!isCancelled && locations == null) {
                                message.setTarget(LoadStaticFields.mainActivity.handlerToSetNewSongs);
                                message.sendToTarget();
                            }
                        } catch (Throwable t) {
                            Log.e("calling handler", "" + t);
                        }
                    }
                    NewSongFinder.getInstance().clearThread(this);
                    LoadStaticFields.findSongsInBackground = false;
                } catch (Throwable t) {
                    NewSongFinder.getInstance().clearThread(this);
                    Log.e("Update check", "" + t);
                    LoadStaticFields.findSongsInBackground = false;
                }
            } catch (Throwable t){
                NewSongFinder.getInstance().clearThread(this);
                Log.e("find new songs", "" + t);
            }
        }
    }

    /**
     * Turns MediaStore change callbacks into handler messages. The one-argument onChange forwards
     * with a null URI, and that message carries no data, so NotifyHandler ignores it.
     */
    private static class FObserver extends ContentObserver{

        private Handler handler;

        FObserver(Handler handler){
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Message m = new Message();
            m.setTarget(handler);
            Bundle bundle = new Bundle();
            if(uri!=null) {
                // Only messages carrying a non-blank path start a scan in NotifyHandler.
                bundle.putString("uri", uri.getPath());
                m.setData(bundle);
                m.sendToTarget();
            }
            else {
                m.sendToTarget();
            }
        }
    }
}

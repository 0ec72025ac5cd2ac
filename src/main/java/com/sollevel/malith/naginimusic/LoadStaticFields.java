/*
 * Keeps the music library and the app's shared UI references in static fields, and holds the
 * helpers that the screens, menus and player service call. loadAllUp reads the allSongs table and
 * keeps each row that passes the format set and the visibility filters. It fills the parallel song
 * lists and the heading-to-paths and heading-to-titles maps, then posts startPreLoaders to the
 * main thread, where three ArtPreloader tasks look up missing art. The song actions (queue,
 * favourites, hide, delete, bookmark) change MusicPlayerService's static queue and these
 * collections in place, save the queue through a single-thread executor and call notifyAdapters so
 * every list that is on screen redraws. The filters and formats must be loaded before any
 * visibility or format check runs; loadAllUp loads them first.
 */
package com.sollevel.malith.naginimusic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.audiofx.EnvironmentalReverb;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;
import com.sollevel.malith.naginimusic.CustomClasses.CustomAsyncTask;
import com.sollevel.malith.naginimusic.Log.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;

/**
 * The shared state of the app: the library loaded from the allSongs table (songs, headings and their
 * maps), the art caches and preloaders, the filters, and the helpers the screens share (tags,
 * playlists, song actions, equaliser preferences, toasts).
 */
public class LoadStaticFields {

    // ============================================================ library collections (filled by loadAllUp)
    /** All visible song paths (filtered), ArrayList instance; parallel to songsTitles. */
    static List<String> songs;
    /** Titles, same index as songs. */
    static List<String> songsTitles;
    /** Sorted (TreeSet natural order), unique group headings; they are the keys of the maps below. */
    static List<String> artists;
    /**
     * Keys of songAlbumMap, built like artists: sorted, unique, and "Unknown" for songs with a
     * missing or blank album tag.
     */
    static List<String> albums;
    /**
     * Keys of songGenreMap; songs without a genre tag are grouped under "Unknown".
     */
    static List<String> genres;
    /** Full folder paths; keys of songDirectoryMap. */
    static List<String> directories;
    /** Same index as directories; keys of songDirectoryMapTitles. */
    static List<String> directoryDisplayNames;
    /** heading -> ArrayList of song paths; *Titles: heading -> ArrayList of titles in the same order. */
    static HashMap<String, List<String>> songArtistMap;
    /**
     * Each title list has the same length and order as the path list under the same key in
     * songArtistMap, because addToGroup appends to both in one call and removeFromGroups removes
     * the same index from both.
     */
    static HashMap<String, List<String>> songArtistMapTitles;
    static HashMap<String, List<String>> songAlbumMap;
    static HashMap<String, List<String>> songAlbumMapTitles;
    static HashMap<String, List<String>> songGenreMap;
    static HashMap<String, List<String>> songGenreMapTitles;
    /**
     * Keys are File.getParent of each song path, so "/music/rock/a.mp3" is filed under
     * "/music/rock".
     */
    static HashMap<String, List<String>> songDirectoryMap;       // key = directories.get(i)
    /**
     * directoryDisplayNames starts as a copy of directories, so both directory maps have the same
     * keys after a load; removeFromGroups still treats the two key lists as separate lists.
     */
    static HashMap<String, List<String>> songDirectoryMapTitles; // key = directoryDisplayNames.get(i)
    /** song path -> [bookmarkStart, bookmarkEnd] in ms (end -1 = none); from allSongs columns. */
    static Map<String, List<Long>> bookMarkMap;
    /** Paths captured by a full file-system scan (NewSongFinder resets it to null). */
    static List<String> capturedSongPaths;

    // ============================================================ art caches / preloaders
    static LruCache<String, Bitmap> artMap;        // album  -> art
    /**
     * Created by startPreLoaders only while null, so art already cached survives a library reload.
     */
    static LruCache<String, Bitmap> artistArtMap;  // artist -> art
    static LruCache<String, Bitmap> genreArtMap;   // genre  -> art
    /** Headings known to have no art; must be non-null whenever the matching art map is non-null. */
    static List<String> noArtAlbums;
    /**
     * Filled by ArtPreloader and removeCoverInNewThread; a heading listed here is skipped by later
     * preloader passes.
     */
    static List<String> noArtArtists;
    static List<String> noArtGenres;
    /** The album-art PreloadThreads currently running; PreloadThreads sets it back to null on every exit. */
    static PreloadThreads threadForAlbumArt;
    /** Background art preloaders started by startPreLoaders (albums, artists, genres). */
    static CustomAsyncTask runnerForPreload;
    /**
     * Cancelled and replaced together with runnerForPreload on every startPreLoaders call.
     */
    static CustomAsyncTask runnerForArtistArt;
    static CustomAsyncTask runnerForGenreArt;
    /** Signalled (empty message) by PreloadThreads after storing new art; set by startPreLoaders. */
    static Handler handlerForAlbumArts;
    /**
     * Signalled by the artist preloader's PreloadThreads; its handler refreshes the artist grid
     * and list adapters.
     */
    static Handler handlerForArtistArts;
    /** Spotify token holder; (re)created by getAccessToken(). */
    static AccessTokenIssuer tokenIssuer;

    // ============================================================ load / scan / filter state
    /** 0 = loading (set by AsyncTaskRunner), 1 = loaded (set by loadAllUp). */
    static int status;
    /**
     * These flags are not read or written by the code in this class.
     */
    static boolean isAsyncActive;
    static boolean isAsyncDone;
    static String lastCalledAsyncConstructorView;
    static String[] lastCalledAsyncConstructorLocations;
    static boolean findSongsInBackground;
    static boolean shouldFilter;
    static boolean whiteListFilterEnabled;
    /**
     * Folder paths stored as the keys of the "<package>blackListedFolders" preferences; they are
     * only applied when shouldFilter is true.
     */
    static List<String> blackListedFolders;
    /**
     * Folder paths stored as the keys of the "<package>whiteListedFolders" preferences; when
     * whiteListFilterEnabled is true, a song must lie under one of them.
     */
    static List<String> whiteListedFolders;
    static boolean blackListingInProgress;
    static boolean blackListUpdated;
    static boolean shouldReload;
    /**
     * Starts true; the two MediaStore playlist writers set it to false while they change playlist
     * members and set it back to true after their catch block, so a failed write does not leave it
     * false.
     */
    static boolean shouldMediaStoreSync = true;

    // ============================================================ component / UI references
    static MainActivity mainActivity;
    static boolean isMainActivityDestroyed;
    static MusicPlayerActivity musicPlayerActivity;
    static MusicPlayerService musicPlayerService;
    static MyViewPagerAdapter myViewPagerAdapter;
    /**
     * A second adapter reference kept next to myViewPagerAdapter; the code in this class neither
     * reads nor sets it.
     */
    static MyViewPagerAdapter viewPagerAdapter;
    static int lastViewPagerPosition;
    static MyGridViewAdapter artistGridAdapter;
    static MyGridViewAdapter albumGridAdapter;
    static MyGridViewAdapter genreGridAdapter;
    static MyExpandableListAdapter artistListAdapter;
    static MyExpandableListAdapter albumListAdapter;
    static MyExpandableListAdapter genreListAdapter;
    static MyExpandableListAdapter directoryListAdapter;
    static MyExpandableListAdapter myExpandableListAdapter;
    static MyListAdapter listAdapter;
    /**
     * Refreshed by notifyAdapters together with the other list adapters after hide, delete,
     * bookmark and equaliser changes.
     */
    static MyListAdapter listAdapterForDialogView;
    static MyRVAdapter myRVAdapter;
    /**
     * Set by getPlayListView to the adapter of the playlist dialog that is open, and refreshed by
     * notifyAdapters.
     */
    static MyListAdapterForPlayListView adapterForPlayListView;
    static AdvancedGroupPlayListViewExpandableListAdapter advancedGroupPlayListViewExpandableListAdapter;
    /** Backing lists of the playlist dialog (same instances as the adapter's itemPaths / items). */
    static List<String> playListSongPaths;
    static List<String> playListSongTitles;
    /**
     * The playlist dialog last opened by getPlayListView; the item click handler and the header
     * menu dismiss it.
     */
    static Dialog playListViewDialog;
    /**
     * True after a long press in the playlist dialog; the dialog's dismiss listener and each new
     * getPlayListView call reset it to false.
     */
    static boolean isPlayListInMultiSelect;
    /**
     * Set by searchOn to its dialog, so code outside can reach the dialog that is showing.
     */
    static Dialog currentDisplayingDialog;
    static MenuItem itemForSearch;
    static ActionMode actionMode;
    /**
     * setFavoriteImage sends message 1 to this handler and to the player activity's handler after
     * favoriteImage changes.
     */
    static Handler handlerForFavorites;
    static CommonStaticHandler handlerForFavoritesInPlayerActivity;
    /** Drawable id of the favourite icon for the playing song (0 = unknown). */
    static int favoriteImage;
    /**
     * Not read or written by the code in this class.
     */
    static EnvironmentalReverb reverb;

    // ============================================================ loading
    /** Application context kept by the loader for the members that take none. */
    private static Context appContext;
    /**
     * Exact song paths that are hidden, loaded by loadShouldFilters; isVisible reads it directly,
     * so the filters must be loaded before any visibility check.
     */
    private static Set<String> hiddenSongs;
    /**
     * Lower-case extensions including the dot, such as ".mp3"; until loadAllowedFormats runs it is
     * null and isAcceptableFormat rejects every file.
     */
    private static Set<String> allowedFormats;
    /**
     * When false, isVisible ignores duration entirely and canEnterSong does not read the file's
     * length.
     */
    private static boolean filterByLength;
    /**
     * Limits in seconds; maxDuration -1 means there is no upper limit.
     */
    private static int minDuration;
    private static int maxDuration;

    /**
     * Drops the library collections so the next load rebuilds them; the art caches, the no-art
     * lists, the filters and the UI references are left as they are, and CommonArtLoader's
     * handlers are cleared.
     */
    static void nullifyFields() {
        songs = songsTitles = artists = albums = genres = directories = directoryDisplayNames = capturedSongPaths = null;
        songArtistMap = songArtistMapTitles = songAlbumMap = songAlbumMapTitles = null;
        songGenreMap = songGenreMapTitles = songDirectoryMap = songDirectoryMapTitles = null;
        bookMarkMap = null;
        CommonArtLoader.clearHandlers();
    }

    /**
     * Builds the library from the allSongs table: only the rows that pass the filters, headings
     * sorted with a TreeSet, "Unknown" for a missing tag. The preloaders start on the main thread.
     */
    static void loadAllUp(String view, Context context) {
        // The application context lives as long as the process; it is kept for later calls that
        // receive no context, such as loadShouldFilters and getAccessToken.
        appContext = context.getApplicationContext();
        // The filters and the format set must be in place before the loop, because isVisible and
        // isAcceptableFormat read them for each row.
        loadShouldFilters();
        loadAllowedFormats(appContext);
        // reportProgress only logs a failure, so a load without a running AsyncTaskRunner still
        // proceeds.
        reportProgress("Loading Songs");
        // Each load creates new instances instead of clearing the old ones, so an adapter still
        // holding a previous list keeps its old contents until it is given the new one.
        songs = new ArrayList<>();
        songsTitles = new ArrayList<>();
        songArtistMap = new HashMap<>();
        songArtistMapTitles = new HashMap<>();
        songAlbumMap = new HashMap<>();
        songAlbumMapTitles = new HashMap<>();
        songGenreMap = new HashMap<>();
        songGenreMapTitles = new HashMap<>();
        songDirectoryMap = new HashMap<>();
        songDirectoryMapTitles = new HashMap<>();
        bookMarkMap = new HashMap<>();
        // Columns are read by index below: 0 path, 1 title, 2 duration, 3 artist, 4 album, 5
        // genre, 6 bookmarkStart, 7 bookmarkEnd. Because rows come sorted by title and are
        // appended in cursor order, songs and every group list end up in title order.
        Cursor cursor = MyDataBaseHelper.getDBHelper(appContext, "songLists").getReadableDatabase().query("allSongs",
                new String[]{"songPath", "songTitle", "duration", "artist", "album", "genre", "bookmarkStart", "bookmarkEnd"},
                null, null, null, null, "songTitle ASC");
        while (cursor.moveToNext()) {
            String path = cursor.getString(0), title = cursor.getString(1);
            // A path without any dot is skipped. Otherwise the text from the last dot on is the
            // extension; for example, "/m/a.b.MP3" gives ".MP3", which isAcceptableFormat
            // lower-cases. The duration column is passed to isVisible as milliseconds.
            if (path.lastIndexOf(".") < 0 || !isAcceptableFormat(path.substring(path.lastIndexOf(".")), false)
                    || !isVisible(path, cursor.getLong(2))) {
                continue;
            }
            songs.add(path);
            songsTitles.add(title);
            // orUnknown turns a null or blank tag into "Unknown", so untagged songs share one
            // heading, which ArtPreloader skips.
            addToGroup(songArtistMap, songArtistMapTitles, orUnknown(cursor.getString(3)), path, title);
            addToGroup(songAlbumMap, songAlbumMapTitles, orUnknown(cursor.getString(4)), path, title);
            addToGroup(songGenreMap, songGenreMapTitles, orUnknown(cursor.getString(5)), path, title);
            // Directory groups use the parent folder of the file instead of a tag, so each song is
            // in exactly one folder group.
            addToGroup(songDirectoryMap, songDirectoryMapTitles, new File(path).getParent(), path, title);
            // A bookmark is kept when the start is positive or the end column holds a non-negative
            // value. For example, (0, 30000) is stored, while (0, -1) and (0, NULL) are not.
            if (cursor.getLong(6) > 0 || (!cursor.isNull(7) && cursor.getLong(7) > -1)) {
                bookMarkMap.put(path, Arrays.asList(cursor.getLong(6), cursor.getLong(7)));
            }
        }
        cursor.close();
        // TreeSet sorts headings by String.compareTo, which is case-sensitive ("Zed" comes before
        // "abba"); the ArrayList copy gives the adapters index access.
        artists = new ArrayList<>(new TreeSet<>(songArtistMap.keySet()));
        albums = new ArrayList<>(new TreeSet<>(songAlbumMap.keySet()));
        genres = new ArrayList<>(new TreeSet<>(songGenreMap.keySet()));
        directories = new ArrayList<>(new TreeSet<>(songDirectoryMap.keySet()));
        // Display names are the full paths too; MyExpandableListAdapter strips the storage root.
        directoryDisplayNames = new ArrayList<>(directories);
        // Posting to the main looper means the handlers built inside startPreLoaders are created
        // on the main thread, even when this load runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startPreLoaders(appContext);
            }
        });
        // Set only after every collection has been assigned; the posted preloader start may run
        // before or after this line.
        status = 1;
    }

    /** Adds the new files under the locations to allSongs with NewSongFinder's scan, then loads. */
    static void loadAllUp(String[] locations, Context context) {
        appContext = context.getApplicationContext();
        reportProgress("Searching For Songs");
        // The scan adds rows to allSongs, which the load below then reads.
        NewSongFinder.findNewSongsIn(appContext, locations);
        // The (String) cast selects the other overload; a bare null would match both the String
        // and the String[] parameter.
        loadAllUp((String) null, context);
    }

    /**
     * The caches and no-art lists are created only while null, so they outlive a reload. The two
     * handlers are replaced on each call, and the old preloaders are asked to stop before three
     * new ones start.
     */
    static void startPreLoaders(Context context) {
        Context c = context.getApplicationContext();
        // Each cache gets its own budget from getLruCache, so the three caches together may hold
        // up to three eighths of the heap.
        if (artMap == null) artMap = getLruCache();
        if (artistArtMap == null) artistArtMap = getLruCache();
        if (genreArtMap == null) genreArtMap = getLruCache();
        if (noArtAlbums == null) noArtAlbums = new ArrayList<>();
        if (noArtArtists == null) noArtArtists = new ArrayList<>();
        if (noArtGenres == null) noArtGenres = new ArrayList<>();
        // PreloadThreads sends an empty message after it stores art; this handler then refreshes
        // the album grid and album list adapters.
        handlerForAlbumArts = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                refreshArt(0);
            }
        });
        handlerForArtistArts = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                refreshArt(1);
            }
        });
        // Runs after the new handlers exist but before the new tasks, so old and new tasks for the
        // same type do not run side by side from this call.
        cancelPreLoaders();
        // The type index is 0 for albums, 1 for artists and 2 for genres; the same index selects
        // the art table and the no-art list.
        runnerForPreload = new ArtPreloader(0, c);
        runnerForArtistArt = new ArtPreloader(1, c);
        runnerForGenreArt = new ArtPreloader(2, c);
        runnerForPreload.execute();
        runnerForArtistArt.execute();
        runnerForGenreArt.execute();
    }

    static void cancelPreLoaders() {
        // cancel(true) asks each task to stop; ArtPreloader checks isCancelled only between
        // headings, so a lookup already running finishes unless it is closed below.
        for (CustomAsyncTask runner : new CustomAsyncTask[]{runnerForPreload, runnerForArtistArt, runnerForGenreArt}) {
            if (runner != null) runner.cancel(true);
        }
        // Copied to a local first, because PreloadThreads sets the field to null when it exits,
        // which could happen between the null check and the close call.
        PreloadThreads thread = threadForAlbumArt;
        if (thread != null) thread.close();
    }

    /** Filter state from the preferences, read through the context kept by the loader. */
    static void loadShouldFilters() {
        // Reads through appContext, so loadAllUp, loadAllowedFormats or canEnterSong must have set
        // it first.
        SharedPreferences settings = preferences(appContext, "mainSettings");
        shouldFilter = settings.getBoolean("blackListFolders", false);
        whiteListFilterEnabled = settings.getBoolean("whiteListFolders", false);
        filterByLength = settings.getBoolean("filterByLength", false);
        minDuration = settings.getInt("minDuration", 0);
        // Default -1, so with no stored value there is no upper length limit.
        maxDuration = settings.getInt("maxDuration", -1);
        // Only the keys of these preference files are used; a key such as
        // "/storage/emulated/0/Podcasts" hides or admits everything below that folder.
        blackListedFolders = new ArrayList<>(preferences(appContext, "blackListedFolders").getAll().keySet());
        whiteListedFolders = new ArrayList<>(preferences(appContext, "whiteListedFolders").getAll().keySet());
        hiddenSongs = new HashSet<>(preferences(appContext, "blackListedSongPaths").getAll().keySet());
    }

    /** The built-in audio formats, changed by the "allowedFormats" preferences (.mp4, .mkv). */
    static void loadAllowedFormats(Context context) {
        // Also sets appContext, so loadShouldFilters can run after this call even when loadAllUp
        // has not run.
        appContext = context.getApplicationContext();
        // Each call starts again from the built-in list, so a format turned off earlier and later
        // removed from the preferences comes back.
        allowedFormats = new HashSet<>(Arrays.asList(".mp3", ".m4a", ".aac", ".flac", ".ogg", ".oga", ".opus", ".wav", ".wma", ".amr", ".3gp", ".mid"));
        for (Map.Entry<String, ?> format : preferences(context, "allowedFormats").getAll().entrySet()) {
            // A value of Boolean true adds the key and any other value removes it. For example,
            // {".mp4": true, ".wma": false} gives the built-in set plus .mp4 and without .wma.
            // Keys must be lower-case with a dot for isAcceptableFormat to match them.
            if (Boolean.TRUE.equals(format.getValue())) allowedFormats.add(format.getKey());
            else allowedFormats.remove(format.getKey());
        }
    }

    static boolean isAcceptableFormat(String extensionWithDot, boolean flag) {
        // The extension is lower-cased before the lookup, so ".FLAC" matches ".flac"; the second
        // argument plays no part in the result.
        return allowedFormats != null && allowedFormats.contains(extensionWithDot.toLowerCase());
    }

    /** Hidden songs, black/white-listed folders and the length limits (seconds, max -1 = none). */
    static boolean canEnterSong(String path, Context context) {
        // Filters are loaded on demand when the folder lists are missing, for callers that run
        // before any library load.
        if (blackListedFolders == null || whiteListedFolders == null) {
            appContext = context.getApplicationContext();
            loadShouldFilters();
        }
        // The file's length is read only when the length filter is on. getLength returns 0 on
        // failure, so an unreadable file is rejected whenever minDuration is above 0.
        return isVisible(path, filterByLength ? getLength(path) : 0);
    }

    /**
     * Entry 0 of getExternalFilesDirs is primary storage and is skipped. Each other non-null
     * entry, such as "/storage/sdcard1/Android/data/<package>/files", is cut before "/Android/" to
     * "/storage/sdcard1". Unmounted volumes give null entries and are left out.
     */
    static String[] getSecondaryStorageLocations(Context context) {
        List<String> roots = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && dirs[i].getPath().contains("/Android/")) {
                roots.add(dirs[i].getPath().substring(0, dirs[i].getPath().indexOf("/Android/")));
            }
        }
        return roots.toArray(new String[0]);
    }

    private static boolean isVisible(String path, long durationMs) {
        // A hidden path must match exactly, while folder rules match by prefix; the blacklist
        // applies only when shouldFilter is set, and a whitelisted folder is required only when
        // whiteListFilterEnabled is set.
        if (hiddenSongs.contains(path)
                || (shouldFilter && startsWithAny(path, blackListedFolders))
                || (whiteListFilterEnabled && !startsWithAny(path, whiteListedFolders))) {
            return false;
        }
        // Limits are seconds and durations are milliseconds; the 1000L factor makes the
        // multiplication long. With min 30 and max 600, a 25000 ms song fails, 300000 passes and
        // 700000 fails; max -1 drops the upper check.
        return !filterByLength || (durationMs >= minDuration * 1000L && (maxDuration < 0 || durationMs <= maxDuration * 1000L));
    }

    /**
     * A missing trailing slash is added, so folder "/music" matches "/music/a.mp3" but not
     * "/music2/a.mp3". An empty folder list gives false, so an enabled whitelist with no folders
     * admits no song.
     */
    private static boolean startsWithAny(String path, List<String> folders) {
        for (String folder : folders) {
            if (path.startsWith(folder.endsWith("/") ? folder : folder + "/")) return true;
        }
        return false;
    }

    private static void addToGroup(HashMap<String, List<String>> paths, HashMap<String, List<String>> titles, String key, String path, String title) {
        // Both lists are created together, so the path map and the title map keep the same key
        // set.
        if (!paths.containsKey(key)) {
            paths.put(key, new ArrayList<String>());
            titles.put(key, new ArrayList<String>());
        }
        paths.get(key).add(path);
        titles.get(key).add(title);
    }

    private static void reportProgress(String text) {
        // Catches Throwable, so a missing or finished AsyncTaskRunner only logs and does not stop
        // the load.
        try {
            AsyncTaskRunner.asyncTaskRunner.manualProgressUpdate(text);
        } catch (Throwable e) {
            Log.e("progress", "" + e);
        }
    }

    private static SharedPreferences preferences(Context context, String name) {
        // The file name is the package name followed by the given name, for example
        // "<package>mainSettings", the same scheme other methods here build inline.
        return context.getSharedPreferences(context.getPackageName() + name, Context.MODE_PRIVATE);
    }

    /** Loads art for the headings without a row in the art tables: online for albums and artists, genres are only marked. */
    private static class ArtPreloader extends CustomAsyncTask {
        /**
         * 0 albums, 1 artists, 2 genres; the same index picks ART_COLUMNS, so the table queried is
         * "albumArts", "artistArts" or "genreArts", filtered on the column of the same name.
         */
        private final int type;
        private final Context context;

        ArtPreloader(int type, Context context) {
            this.type = type;
            this.context = context;
        }

        @Override
        public Object doInBackground() {
            try {
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "songLists").getReadableDatabase();
                // Iterates over a copy, so the main thread can shrink or replace the live heading
                // list, for example through removeFromLibrary, while this pass runs.
                for (String heading : new ArrayList<>(type == 0 ? albums : type == 1 ? artists : genres)) {
                    // Cancellation is checked once per heading; a PreloadThreads run already in
                    // progress is stopped only by cancelPreLoaders closing threadForAlbumArt.
                    if (isCancelled()) break;
                    // Skips "Unknown", headings already known to have no art and headings that
                    // already have a row in the art table, so each pass only looks up headings not
                    // handled before.
                    if (heading.equals("Unknown") || noArt(type).contains(heading)
                            || DatabaseUtils.queryNumEntries(db, ART_COLUMNS[type] + "Arts", ART_COLUMNS[type] + " =?", new String[]{heading}) > 0) {
                        continue;
                    }
                    // Genres get no lookup at all; every genre without stored art is marked as
                    // having none straight away.
                    if (type == 2) {
                        noArtGenres.add(heading);
                        continue;
                    }
                    Bundle info = new Bundle();
                    info.putInt("action", type);
                    // For an album, the artist hint is the heading under which the album's first
                    // song is grouped in songArtistMap; for an artist, it is the heading itself.
                    info.putString("artist", type == 0 ? getArtistFromLists(songAlbumMap.get(heading).get(0)) : heading);
                    PreloadThreads thread = new PreloadThreads(heading, context, info);
                    // Only album threads are published, so cancelPreLoaders can close just the
                    // album lookup that is running.
                    if (type == 0) threadForAlbumArt = thread;
                    // run() executes on this task's thread instead of starting a new thread, so
                    // headings of one type are looked up one at a time.
                    thread.run();
                }
            } catch (Throwable e) {
                // A failure ends this type's pass; the headings left unprocessed are tried again
                // on the next startPreLoaders call.
                Log.e("preloader", "" + e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Object object) {
        }

        @Override
        public void onCancelled() {
        }
    }

    // ============================================================ per-song metadata (no Context!)
    // The library's value comes first, so callers get the key the song is grouped under.
    static String getTitle(String path) {
        // indexOf is a linear search over every song, so this costs more as the library grows, but
        // it avoids opening the file for songs in the library.
        int index = songs == null ? -1 : songs.indexOf(path);
        if (index > -1) return songsTitles.get(index);
        String title = getTagText(path, FieldKey.TITLE);
        // Falls back to the file name without its last extension, so "/m/My.Song.mp3" gives
        // "My.Song".
        return title != null ? title : new File(path).getName().replaceFirst("\\.[^.]*$", "");
    }

    static String getArtist(String path) {
        // getArtistFromTag passes through orUnknown, so this method returns "Unknown" rather than
        // null for an untagged file outside the library.
        String artist = getArtistFromLists(path);
        return artist != null ? artist : getArtistFromTag(path);
    }

    static String getAlbum(String path) {
        String album = getAlbumFromLists(path);
        return album != null ? album : getAlbumFromTag(path);
    }

    static String getGenre(String path) {
        // Same order as getArtist: library heading first, then the tag with "Unknown" as fallback.
        String genre = findGroup(songGenreMap, path);
        return genre != null ? genre : getGenreFromTag(path);
    }

    static String getYear(String path) {
        try {
            // Any failure, including a file without a tag, gives an empty string instead of an
            // exception.
            return getYear(readAudioFile(path));
        } catch (Throwable e) {
            return "";
        }
    }

    static String getYear(AudioFile audioFile) {
        // Unlike the path overload, this one lets an exception from a missing tag reach the
        // caller.
        return audioFile.getTag().getFirst(FieldKey.YEAR);
    }

    static int getTrackNo(String path) {
        return getTrackNoFromTag(path);
    }

    static int getTrackNumber(String path) {
        // Another name for getTrackNo; both read the track tag from the file.
        return getTrackNo(path);
    }

    static int getDiscNo(String path) {
        return getDiscNoFromTag(path);
    }

    /** Length in ms, 0 when unknown. */
    static int getLength(String path) {
        try {
            // The header gives seconds as a double; for example, 215.4567 s becomes 215457 ms.
            return (int) Math.round(readAudioFile(path).getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Format, bit rate, channels, encoding and sample rate, or null. */
    static List<String> getHeaderDetails(String path) {
        try {
            // Returns the five values in a fixed order, with " kbps" added to the bit rate; any
            // read failure gives null.
            AudioHeader header = readAudioFile(path).getAudioHeader();
            return Arrays.asList(header.getFormat(), header.getBitRate() + " kbps", header.getChannels(), header.getEncodingType(), header.getSampleRate());
        } catch (Throwable e) {
            return null;
        }
    }

    static String getArtistFromTag(String path) {
        return orUnknown(getTagText(path, FieldKey.ARTIST));
    }

    static String getAlbumFromTag(String path) {
        return orUnknown(getTagText(path, FieldKey.ALBUM));
    }

    static String getGenreFromTag(String path) {
        return orUnknown(getTagText(path, FieldKey.GENRE));
    }

    /**
     * getTagNumber keeps the part before "/", so a track tag of "3/12" gives 3 and a missing tag
     * gives 0.
     */
    static int getTrackNoFromTag(String path) {
        return getTagNumber(getTagText(path, FieldKey.TRACK));
    }

    static int getDiscNoFromTag(String path) {
        return getTagNumber(getTagText(path, FieldKey.DISC_NO));
    }

    /**
     * Returns the heading under which the library grouped the path, or null when the library is
     * not loaded or the path is not in it.
     */
    static String getArtistFromLists(String path) {
        return findGroup(songArtistMap, path);
    }

    static String getAlbumFromLists(String path) {
        return findGroup(songAlbumMap, path);
    }

    private static AudioFile readAudioFile(String path) throws Exception {
        // The Android option is set on the shared TagOptionSingleton before every read; each tag
        // getter reads and parses the file again.
        TagOptionSingleton.getInstance().setAndroid(true);
        return AudioFileIO.read(new File(path));
    }

    /** The tag's text for the key, null when missing or blank. */
    private static String getTagText(String path, FieldKey key) {
        try {
            String text = readAudioFile(path).getTag().getFirst(key);
            // A blank value counts as missing, so callers fall back to the file name or "Unknown".
            return text == null || text.trim().length() == 0 ? null : text;
        } catch (Throwable e) {
            return null;
        }
    }

    private static int getTagNumber(String text) {
        try {
            // Takes the text before the first "/" and trims it, so " 7 /10" gives 7. A null or
            // non-numeric value throws inside the try and gives 0.
            return Integer.parseInt(text.split("/")[0].trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    private static String orUnknown(String heading) {
        // Blank strings count as missing, so "  " also becomes "Unknown".
        return heading == null || heading.trim().length() == 0 ? "Unknown" : heading;
    }

    private static String findGroup(Map<String, List<String>> map, String path) {
        // Scans the groups in HashMap order and returns the first key whose list holds the path;
        // the cost grows with the number of songs, because contains scans each list.
        if (map != null) {
            for (Map.Entry<String, List<String>> group : map.entrySet()) {
                if (group.getValue().contains(path)) return group.getKey();
            }
        }
        return null;
    }

    // ============================================================ art / bitmaps / network
    private static final String[] ART_COLUMNS = {"album", "artist", "genre"};

    /** The embedded cover of the file, or null. */
    static Bitmap getAlbumArt(String path) {
        try {
            // No tag, no artwork or undecodable image bytes all end in the catch and return null.
            byte[] art = readAudioFile(path).getTag().getFirstArtwork().getBinaryData();
            return BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (Throwable e) {
            return null;
        }
    }

    static LruCache<String, Bitmap> getLruCache() {
        // The budget is one eighth of the maximum heap in KiB, and sizeOf also counts KiB, so the
        // units match. A 256 MiB heap gives 32768 KiB, which fits 128 bitmaps of 256 KiB each.
        return new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /** Scales a downloaded image down to the stored art size (140 dp). */
    static Bitmap getResizedBitmap(Bitmap bitmap, Context context) {
        // The target is 140 dp in pixels; at density 2.0 that is 280 px for the longer side.
        return scaleDown(bitmap, getPx(140, context));
    }

    /** Decodes a picked image with both sides limited to size pixels. */
    static Bitmap getResizedBitmap(Uri imageUri, Context context, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        // The stream is read to the end by this pass, so the second decode has to open a new
        // stream.
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inJustDecodeBounds = false;
        // The divisor comes from the shorter side. A 4000×3000 image with size 500 gives 6. The
        // decoder may round this down to a power of two, and scaleDown then brings the longer side
        // to 500, giving 500×375 either way.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
        in = context.getContentResolver().openInputStream(imageUri);
        // This stream is the second one opened for the same Uri.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return scaleDown(bitmap, size);
    }

    private static Bitmap scaleDown(Bitmap bitmap, int size) {
        // The ratio comes from the longer side; for example, 600×400 to 280 gives 0.4667 and a
        // 280×187 result.
        float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images already within the size are returned as they are and are never enlarged.
        if (ratio >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    /** Drops the stored cover of an album, artist or genre and refreshes its adapters. */
    static void removeCoverInNewThread(String view, Context context, final String heading) {
        final Context c = context.getApplicationContext();
        // "albums" maps to 0, "artists" to 1, and every other view name to 2 (genres).
        final int type = view.equals("albums") ? 0 : view.equals("artists") ? 1 : 2;
        // The database delete runs on a new thread; the adapter refresh is posted back to the main
        // thread afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyDataBaseHelper.getDBHelper(c, "songLists").getWritableDatabase()
                            .delete(ART_COLUMNS[type] + "Arts", ART_COLUMNS[type] + " =?", new String[]{heading});
                    // Removing the cached bitmap makes the grid fall back to the default art on
                    // its next redraw.
                    LruCache<String, Bitmap> cache = type == 0 ? artMap : type == 1 ? artistArtMap : genreArtMap;
                    if (cache != null) cache.remove(heading);
                    // Marking the heading as having no art keeps the preloader from fetching it
                    // again during this session; the list may still be null if the preloaders have
                    // not started.
                    if (noArt(type) != null && !noArt(type).contains(heading)) noArt(type).add(heading);
                    // notifyDataSetChanged has to run on the thread that owns the views, so it is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refreshArt(type);
                        }
                    });
                } catch (Throwable e) {
                    Log.e("remove cover", "" + e);
                }
            }
        }).start();
    }

    private static List<String> noArt(int type) {
        // Any type other than 0 or 1 selects the genre list.
        return type == 0 ? noArtAlbums : type == 1 ? noArtArtists : noArtGenres;
    }

    private static void refreshArt(int type) {
        // Grid and list adapters are refreshed in separate try blocks, so an adapter that is not
        // created yet (null) does not stop the refresh of the other one.
        try {
            (type == 0 ? albumGridAdapter : type == 1 ? artistGridAdapter : genreGridAdapter).notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("art grid", "" + e);
        }
        try {
            (type == 0 ? albumListAdapter : type == 1 ? artistListAdapter : genreListAdapter).notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("art list", "" + e);
        }
    }

    /**
     * Client-credentials token of the Spotify Web API, kept in tokenIssuer; null on failure.
     * The client id and secret are the string resources spotify_client_id / spotify_client_secret.
     */
    static String getAccessToken() {
        try {
            // anyContext may return null when no context has been stored; the resulting exception
            // ends in the catch below.
            Context c = anyContext();
            String credentials = c.getString(R.string.spotify_client_id) + ":" + c.getString(R.string.spotify_client_secret);
            // The id and secret joined by a colon are Base64-encoded without line breaks for the
            // Basic authorization header of the token request.
            JSONObject answer = postForm("https://accounts.spotify.com/api/token",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP), "grant_type=client_credentials");
            // expires_in is in seconds and is passed on in milliseconds; for example, 3600 becomes
            // 3600000.
            tokenIssuer = new AccessTokenIssuer(answer.getString("access_token"), answer.getLong("expires_in") * 1000);
            return answer.getString("access_token");
        } catch (Throwable e) {
            Log.e("access token", "" + e);
            // On any failure, tokenIssuer still gets a new object with a null token and 0
            // lifetime, so it is not null after this call.
            tokenIssuer = new AccessTokenIssuer(null, 0);
            return null;
        }
    }

    /**
     * Reports only whether an active network is available, not whether the internet can really be
     * reached. getActiveNetworkInfo() returns null when there is no default network.
     */
    static boolean checkInternet(Context context) {
        NetworkInfo activeInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isAvailable();
    }

    private static Context anyContext() {
        // Prefers the application context, then the main activity, then the service; it returns
        // null when none of them is set.
        return appContext != null ? appContext : mainActivity != null ? mainActivity : musicPlayerService;
    }

    private static JSONObject postForm(String address, String authorization, String body) throws IOException, org.json.JSONException {
        // The request is a form-encoded POST whose whole response is read and parsed as one JSON
        // object.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only the token request sends an Authorization header; the Last.fm calls pass null.
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        StringBuilder answer = new StringBuilder();
        // For an error status, getInputStream throws an IOException, so callers see an exception
        // rather than an error body.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without the newline characters, which a JSON parser does not
                // need.
                answer.append(line);
            }
        }
        return new JSONObject(answer.toString());
    }

    // ============================================================ playlists / database
    static String getTableName(String playListDisplayName) {
        // Lower-case letters and digits are kept and every other character becomes "_" + hex code
        // + "_". "My Favorites" gives "pl_my_20_favorites" and "É" gives "_e9_". Because the name
        // is lower-cased first, names that differ only in case give the same table.
        StringBuilder tableName = new StringBuilder("pl_");
        for (char ch : playListDisplayName.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) tableName.append(ch);
            else tableName.append('_').append(Integer.toHexString(ch)).append('_');
        }
        return tableName.toString();
    }

    static boolean validateEnteredText(String text) {
        // Rejects null, blank text, any of \ / : * ? " < > | and control characters; (?s) lets the
        // pattern reach characters that come after a line break. "Road Trip" passes and "AC/DC"
        // fails.
        return text != null && text.trim().length() > 0 && !text.matches("(?s).*[\\\\/:*?\"<>|\\p{Cntrl}].*");
    }

    /** displayName -> tableName of every playlist, in creation order. */
    static Map<String, String> getPlayListNames(Context context) {
        // A LinkedHashMap keeps the _id order; a repeated display name keeps its first position
        // but takes the last table name.
        Map<String, String> names = new LinkedHashMap<>();
        Cursor c = MyDataBaseHelper.getDBHelper(context, "playLists").getReadableDatabase()
                .query("table_names", new String[]{"displayName", "tableName"}, null, null, null, null, "_id");
        while (c.moveToNext()) names.put(c.getString(0), c.getString(1));
        c.close();
        return names;
    }

    /** Paths in playlist order, or null when the playlist cannot be read. */
    static String[] getSongsInPlayList(Context context, String playListDisplayName, boolean shouldLimit) {
        try {
            // Returns null when reading fails, which callers can tell apart from an empty playlist
            // (an empty array).
            return getPlayListPaths(context, playListDisplayName, shouldLimit).toArray(new String[0]);
        } catch (Throwable e) {
            Log.e("playlist", "" + e);
            return null;
        }
    }

    /** Appends the paths to outPaths and maps each path to [title, artist]. */
    static void getSongsInPlaylistWithData(String playListDisplayName, Map<String, List<Object>> outData,
                                           List<String> outPaths, Context context) {
        try {
            // Filled into local lists first, so a failure inside loadPlayList leaves outData and
            // outPaths unchanged.
            List<String> paths = new ArrayList<>(), titles = new ArrayList<>(), artists = new ArrayList<>();
            loadPlayList(context, playListDisplayName, false, paths, titles, artists);
            // Keyed by path, so a song listed twice appears once in outData, while outPaths keeps
            // both entries.
            for (int i = 0; i < paths.size(); i++)
                outData.put(paths.get(i), new ArrayList<Object>(Arrays.asList(titles.get(i), artists.get(i))));
            outPaths.addAll(paths);
        } catch (Throwable e) {
            Log.e("playlist data", "" + e);
        }
    }

    /** Reads .m3u/.m3u8, .pls, .xspf and .wpl files; relative entries are taken from the file's folder. */
    static ArrayList<String> getPathsFromPlayListFile(String playListFilePath) {
        // Read and parse errors are logged, and whatever was collected before the failure is
        // returned, which is usually an empty list.
        ArrayList<String> paths = new ArrayList<>();
        File file = new File(playListFilePath);
        String name = playListFilePath.toLowerCase(Locale.ROOT);
        // Only the XML formats need entity decoding below.
        boolean xml = name.endsWith(".xspf") || name.endsWith(".wpl");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
            reader.close();
            // One pattern per format. .xspf takes the <location> text and .wpl the src attribute
            // of <media>. .pls takes FileN= values, ignoring case. Anything else is read as m3u:
            // each line not starting with "#", whitespace or a byte order mark.
            Matcher m = Pattern.compile(name.endsWith(".xspf") ? "<location>\\s*([^<]*?)\\s*</location>"
                    : name.endsWith(".wpl") ? "<media[^>]*\\ssrc=\"([^\"]*)\""
                    : name.endsWith(".pls") ? "(?im)^\\s*File\\d+\\s*=\\s*(.+?)\\s*$"
                    : "(?m)^\\s*([^#\\s\\uFEFF].*?)\\s*$").matcher(text);
            while (m.find()) {
                String entry = m.group(1);
                // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
                if (xml) entry = entry.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&");
                if (entry.startsWith("file:")) entry = Uri.parse(entry).getPath();
                else if (!entry.contains("://") && !entry.startsWith("/"))
                    entry = new File(file.getParentFile(), entry.replace('\\', '/')).getPath();
                paths.add(entry);
            }
        } catch (Throwable e) {
            Log.e("playlist file", "" + e);
        }
        return paths;
    }

    /** Shows the playlist in a dialog; a long press starts multi-select for Play / Queue. */
    static void getPlayListView(String playListDisplayName, final Context context, boolean shouldLimit) {
        // The lists are filled before the dialog is built; a load failure only logs and then leads
        // to the "No Tracks" toast.
        final List<String> paths = new ArrayList<>(), titles = new ArrayList<>(), artists = new ArrayList<>();
        try {
            loadPlayList(context, playListDisplayName, shouldLimit, paths, titles, artists);
        } catch (Throwable e) {
            Log.e("playlist view", "" + e);
        }
        if (paths.isEmpty()) {
            getToast(context, 1, "No Tracks !", true).show();
            return;
        }
        // Stored in static fields so the header menu's "Open In Window" item can copy the lists
        // that are shown.
        playListSongPaths = paths;
        playListSongTitles = titles;
        isPlayListInMultiSelect = false;
        // Indices picked in multi-select; a TreeSet keeps them ascending, so Play and Queue use
        // playlist order.
        final Set<Integer> selected = new TreeSet<>();
        final MyListAdapterForPlayListView adapter = new MyListAdapterForPlayListView(context, titles, paths, artists, playListDisplayName, shouldLimit);
        adapterForPlayListView = adapter;
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside multi-select, a tap plays the whole playlist from the tapped row and
                // closes the dialog; inside it, a tap toggles that row.
                if (!isPlayListInMultiSelect) {
                    playSongs(context, paths, titles, position);
                    playListViewDialog.dismiss();
                } else if (selected.remove(position)) {
                    adapter.removeSelection(position);
                } else {
                    selected.add(position);
                    adapter.setSelected(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only enters multi-select; while already selecting, it is consumed
                // without changing the selection.
                if (!isPlayListInMultiSelect) {
                    isPlayListInMultiSelect = true;
                    selected.add(position);
                    adapter.setSelected(position);
                }
                return true;
            }
        });
        DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> chosenPaths = new ArrayList<>(), chosenTitles = new ArrayList<>();
                for (int i = 0; i < paths.size(); i++) {
                    // An empty selection means every track. With {1, 3} picked from five tracks,
                    // tracks 1 and 3 are used in playlist order.
                    if (selected.isEmpty() || selected.contains(i)) {
                        chosenPaths.add(paths.get(i));
                        chosenTitles.add(titles.get(i));
                    }
                }
                // The positive button plays from the first chosen track; the neutral "Queue"
                // button appends the tracks through addToPlayList and shows its result dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) playSongs(context, chosenPaths, chosenTitles, 0);
                else addToPlayList(context, chosenPaths.toArray(new String[0])).show();
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, Themes.ALERT_DIALOG_STYLE))
                .setCustomTitle(getPlayListViewHeader(playListDisplayName, context)).setView(listView)
                .setPositiveButton("Play", onButton).setNeutralButton("Queue", onButton).setNegativeButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resets the shared flag so the next playlist dialog starts in normal mode; the
                // selection set belongs to this dialog alone.
                isPlayListInMultiSelect = false;
            }
        });
        playListViewDialog = dialog;
        dialog.show();
    }

    /** The playlist dialog's title, with a menu opening the playlist's screens; each screen keeps its own checks. */
    private static View getPlayListViewHeader(final String name, final Context context) {
        // Menu item ids are indices into both the options array and the screens array, so the two
        // must keep the same order.
        LinearLayout header = new LinearLayout(context);
        header.setPadding(getPx(24, context), getPx(16, context), getPx(12, context), 0);
        TextView title = new TextView(context);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView more = new ImageView(context);
        more.setImageResource(R.drawable.ic_popup_menu);
        more.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, Themes.LIST_POPUP_STYLE), v);
                String[] options = {"Add Songs", "Re-arrange", "Export", "Zip"};
                // The four built-in playlists start at 1 and do not offer "Add Songs". "Most
                // Played" gets ids 1 to 4, and "Road Trip" gets 0 to 4; both also get id 4 "Open
                // In Window".
                for (int i = name.matches("Recently Added|Recently Played|Most Played|Last Play List") ? 1 : 0; i < 4; i++)
                    popup.getMenu().add(0, i, i, options[i]);
                popup.getMenu().add(0, 4, 4, "Open In Window");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The Intents are built at tap time, so the last entry copies
                        // playListSongTitles and playListSongPaths as they are at that moment.
                        Intent[] screens = {
                                new Intent(context, SongSelectionActivity.class).putExtra("action", 0).putExtra("playListName", name),
                                new Intent(context, PlayListReOrderActivity.class).putExtra("playListDisplayName", name),
                                new Intent(context, PlayListExporterActivity.class).putExtra("playListName", name),
                                new Intent(context, PlayListZipActivity.class).putExtra("playlistName", name),
                                new Intent(context, SongListDisplayActivity.class).putExtra("view", "playlistView").putExtra("groupPosition", 0)
                                        .putStringArrayListExtra("songTitles", new ArrayList<>(playListSongTitles))
                                        .putStringArrayListExtra("songPaths", new ArrayList<>(playListSongPaths)).putExtra("playlistDisplayName", name)};
                        // The dialog is closed before the chosen screen starts.
                        playListViewDialog.dismiss();
                        context.startActivity(screens[item.getItemId()]);
                        return true;
                    }
                });
                popup.show();
            }
        });
        header.addView(more);
        return header;
    }

    static void addToPlayListInDatabase(String[] paths, Context context) {
        Intent intent = new Intent(context, AddTrackToPlaylistActivity.class).putExtra("paths", paths);
        // Starting an activity from a context that is not an activity, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!isActivity(context)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Appends the songs to the MediaStore playlist linked to the app playlist, when it is synced. */
    static void addToMediaStorePlayList(String playListName, String[] paths, Context context, boolean nameIsTableName) {
        // A playlist is changed only if its table_names row has mediaStoreSync = 1 and a positive
        // MediaStore id.
        long playListId = getMediaStorePlayListId(nameIsTableName ? playListName : getTableName(playListName), context);
        if (playListId <= 0) return;
        shouldMediaStoreSync = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
            Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
            // New members get play orders following the current member count; with 5 members, the
            // next ones get 5, 6 and so on.
            int order = c == null ? 0 : c.getCount();
            if (c != null) c.close();
            ContentValues values = new ContentValues();
            for (String path : paths) {
                // Songs that MediaStore does not know are skipped without using up a play order
                // number.
                int audioId = getAudioIdFromMediaStore(path, context);
                if (audioId > 0) {
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
                    resolver.insert(uri, values);
                }
            }
            // One change notification is sent after all inserts instead of one per song.
            resolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Throwable e) {
            Log.e("ms playlist add", "" + e);
        }
        shouldMediaStoreSync = true;
    }

    static void deleteSongFromMediaStorePlayList(String path, String playListDisplayName, Context context) {
        long playListId = getMediaStorePlayListId(getTableName(playListDisplayName), context);
        int audioId = getAudioIdFromMediaStore(path, context);
        // Nothing changes if the playlist is not synced or the song has no MediaStore id.
        if (playListId <= 0 || audioId <= 0) return;
        shouldMediaStoreSync = false;
        try {
            // Deletes every member row with that audio id, so a song listed twice is removed from
            // the MediaStore playlist entirely.
            context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playListId),
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + " =?", new String[]{"" + audioId});
            context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        } catch (Throwable e) {
            Log.e("ms playlist delete", "" + e);
        }
        shouldMediaStoreSync = true;
    }

    static int getAudioIdFromMediaStore(String path, Context context) {
        // Matches MediaStore's DATA column against the exact path; no match or a failed query
        // gives -1, so callers test for a positive id.
        int id = -1;
        try {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " =?", new String[]{path}, null);
            if (c != null) {
                if (c.moveToFirst()) id = c.getInt(0);
                c.close();
            }
        } catch (Throwable e) {
            Log.e("ms audio id", "" + e);
        }
        return id;
    }

    /** Stores the queue in songLists.last_play_list and the "Last Play List" playlist, in call order. */
    static void savePlayList(Context context) {
        // Both queue lists are copied on the calling thread, so later queue changes do not affect
        // this save.
        if (MusicPlayerService.playList == null || MusicPlayerService.playListTitles == null) return;
        final List<String> paths = new ArrayList<>(MusicPlayerService.playList);
        final List<String> titles = new ArrayList<>(MusicPlayerService.playListTitles);
        final Context appContext = context.getApplicationContext();
        // PLAY_LIST_SAVER has one thread, so saves run in the order they were submitted and the
        // latest snapshot is written last.
        PLAY_LIST_SAVER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase songLists = MyDataBaseHelper.getDBHelper(appContext, "songLists").getWritableDatabase();
                    SQLiteDatabase playLists = MyDataBaseHelper.getDBHelper(appContext, "playLists").getWritableDatabase();
                    String table = getTableName("Last Play List");
                    // Both tables are rewritten in transactions; if an insert throws, neither is
                    // marked successful and both end without committing.
                    songLists.beginTransaction();
                    playLists.beginTransaction();
                    try {
                        songLists.delete("last_play_list", null, null);
                        playLists.delete(table, null, null);
                        ContentValues values = new ContentValues();
                        // Pairs are taken up to the shorter of the two lists.
                        for (int i = 0; i < Math.min(paths.size(), titles.size()); i++) {
                            // The playlist table row gets only songPath. songTitle is then added
                            // for the last_play_list row, and clear() empties the values for the
                            // next pair.
                            values.put("songPath", paths.get(i));
                            playLists.insert(table, null, values);
                            values.put("songTitle", titles.get(i));
                            songLists.insert("last_play_list", null, values);
                            values.clear();
                        }
                        songLists.setTransactionSuccessful();
                        playLists.setTransactionSuccessful();
                    } finally {
                        songLists.endTransaction();
                        playLists.endTransaction();
                    }
                    // isSaved is true only when the saved queue had at least one song.
                    appContext.getSharedPreferences(appContext.getPackageName() + "lastSaveStatus", Context.MODE_PRIVATE)
                            .edit().putBoolean("isSaved", !paths.isEmpty()).apply();
                } catch (Throwable e) {
                    Log.e("save play list", "" + e);
                }
            }
        });
    }

    /** Adds the playing song to My Favorites or removes it, and updates the favourite icons. */
    static void toggleFavorite(Context context) {
        // Nothing happens when no song is playing.
        String path = currentPath();
        if (path == null) return;
        // A delete count above 0 means the song was a favourite; otherwise insertFavorites adds it
        // and sets the filled icon.
        if (MyDataBaseHelper.getDBHelper(context, "playLists").getWritableDatabase()
                .delete(getTableName("My Favorites"), "songPath =?", new String[]{path}) > 0)
            setFavoriteImage(R.drawable.ic_favorite_border_white_24dp);
        else insertFavorites(context, new String[]{path});
    }

    /**
     * Passed as the LIMIT argument of SQLiteDatabase.query, which takes the limit as a string.
     */
    private static final String PLAY_LIST_LIMIT = "100";
    private static final ExecutorService PLAY_LIST_SAVER = Executors.newSingleThreadExecutor();

    /** "Recently Added" is computed from the newest allSongs rows; the other playlists have tables. */
    private static List<String> getPlayListPaths(Context context, String name, boolean shouldLimit) {
        Cursor c;
        // "Recently Added" is the 100 newest allSongs rows by _id and is limited even when
        // shouldLimit is false.
        if (name.equals("Recently Added")) {
            c = MyDataBaseHelper.getDBHelper(context, "songLists").getReadableDatabase()
                    .query("allSongs", new String[]{"songPath"}, null, null, null, null, "_id DESC", PLAY_LIST_LIMIT);
        } else {
            SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "playLists").getReadableDatabase();
            // Table names come from getTableName, which produces only letters, digits and
            // underscores after "pl_".
            String table = getTableName(name), order = "_id";
            // "Most Played" is ordered by play count and "Recently Played" by time, newest first;
            // other playlists fall through to the playOrder check.
            if (name.equals("Most Played")) order = "numberOfTimes DESC";
            else if (name.equals("Recently Played")) order = "time DESC";
            else {
                // LIMIT 0 returns no rows but still reports the table's columns.
                c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
                // Rows with a playOrder come first in that order, then the rest by _id. Rows (_id
                // 1, order 2), (2, null) and (3, order 0) give 3, 1, 2.
                if (c.getColumnIndex("playOrder") >= 0) order = "playOrder IS NULL, playOrder, _id";
                c.close();
            }
            c = db.query(table, new String[]{"songPath"}, null, null, null, null, order, shouldLimit ? PLAY_LIST_LIMIT : null);
        }
        List<String> paths = new ArrayList<>();
        while (c.moveToNext()) paths.add(c.getString(0));
        c.close();
        return paths;
    }

    /** Fills paths with the playlist and titles/artists from allSongs (tags for songs not in it). */
    private static void loadPlayList(Context context, String name, boolean shouldLimit,
                                     List<String> paths, List<String> titles, List<String> artists) {
        // Every allSongs row is read into a map, so the lookup for each playlist entry needs no
        // extra query.
        paths.addAll(getPlayListPaths(context, name, shouldLimit));
        Map<String, String[]> details = new HashMap<>();
        Cursor c = MyDataBaseHelper.getDBHelper(context, "songLists").getReadableDatabase()
                .query("allSongs", new String[]{"songPath", "songTitle", "artist"}, null, null, null, null, null);
        while (c.moveToNext()) details.put(c.getString(0), new String[]{c.getString(1), c.getString(2)});
        c.close();
        for (String path : paths) {
            String[] d = details.get(path);
            // Paths without an allSongs row fall back to getTitle and getArtist, which open the
            // file's tag.
            titles.add(d != null ? d[0] : getTitle(path));
            artists.add(d != null ? d[1] : getArtist(path));
        }
    }

    private static long getMediaStorePlayListId(String tableName, Context context) {
        Cursor c = MyDataBaseHelper.getDBHelper(context, "playLists").getReadableDatabase().query("table_names",
                new String[]{"mediaStoreSync", "playListId"}, "tableName =?", new String[]{tableName}, null, null, null);
        // Returns -1 when the playlist has no row or mediaStoreSync is not 1.
        long id = c.moveToFirst() && c.getInt(0) == 1 ? c.getLong(1) : -1;
        c.close();
        return id;
    }

    // ============================================================ song actions (menus)
    /** "Queue": appends the songs not yet queued to the now playing list and returns the outcome dialog. */
    static AlertDialog.Builder addToPlayList(Context context, View anchor, String[] paths) {
        // Uses the anchor view's context, so the outcome dialog is built on the screen the view
        // belongs to.
        return addToPlayList(anchor.getContext(), paths);
    }

    static AlertDialog.Builder addToPlayList(final Context context, final String[] paths) {
        // When nothing is playing, the returned builder offers "Play", which starts the given
        // songs as a new queue instead of appending them.
        if (MusicPlayerService.playerStatus == 0 || MusicPlayerService.playList == null) {
            return messageBuilder(context, "Music Player Is Not Playing Music").setNegativeButton("Cancel", null)
                    .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<String> titles = new ArrayList<>();
                            for (String path : paths) titles.add(getTitle(path));
                            playSongs(context, Arrays.asList(paths), titles, 0);
                        }
                    });
        }
        // Counts the songs already queued; each song not queued yet is appended together with its
        // title, keeping the two service lists the same length.
        int existing = 0;
        for (String path : paths) {
            if (MusicPlayerService.playList.contains(path)) {
                existing++;
            } else {
                MusicPlayerService.playList.add(path);
                MusicPlayerService.playListTitles.add(getTitle(path));
            }
        }
        // Runs even when nothing was added, so the queue is saved and the player's list is redrawn
        // either way.
        queueChanged(context);
        // With 5 songs of which 2 are queued, the message is "2 Songs Are Already In The Play
        // List. Others Were Added". An empty array counts as all added.
        return messageBuilder(context, existing == 0 ? "Songs were added to the Now Playing list"
                : existing == paths.length ? "All Songs Are Already In The Play List"
                : existing + " Songs Are Already In The Play List. Others Were Added");
    }

    static Snackbar addToFavorites(View anchor, String[] paths, Context context) {
        // The snackbar is shown in the positive colour only when every path was added, otherwise
        // in the neutral colour.
        int added = insertFavorites(context, paths);
        return snack(anchor, favoritesMessage(added, paths.length), added == paths.length ? 0 : 1);
    }

    static Toast addToFavorites(String[] paths, Context context) {
        int added = insertFavorites(context, paths);
        return getToast(context, added == paths.length ? 0 : 1, favoritesMessage(added, paths.length), true);
    }

    /** Moves or inserts the song right after the playing one. */
    static Toast playNext(String path, Context context) {
        // The player is treated as idle when playerStatus is 0 or currentPath finds no playing
        // song.
        String current = currentPath();
        if (MusicPlayerService.playerStatus == 0 || current == null)
            return getToast(context, 2, "Music Player Is Not Playing Music", true);
        if (path.equals(current)) return getToast(context, 1, "This Song Is Playing Now", true);
        // A song already in the queue is moved, not duplicated.
        moveAfterCurrent(path);
        queueChanged(context);
        return getToast(context, 0, "The Song Will Be Played Next", true);
    }

    /** Puts the song after the playing one and plays it now; an idle player plays just this song. */
    static void pushSong(String path, Context context) {
        String current = currentPath();
        // With an idle player, a new queue holding only this song is started.
        if (MusicPlayerService.playerStatus == 0 || current == null) {
            playSongs(context, Collections.singletonList(path), Collections.singletonList(getTitle(path)), 0);
            return;
        }
        if (!path.equals(current)) moveAfterCurrent(path);
        // Computed after moveAfterCurrent, which may have lowered playingPosition. With queue
        // [A,B,C,D] playing C at 2, pushing A gives [B,C,A,D] with position 1, and index 2 (A)
        // plays.
        int position = MusicPlayerService.playingPosition + (path.equals(current) ? 0 : 1);
        // The service's live lists are passed; playSongs copies them into the Intent's bundle.
        playSongs(context, MusicPlayerService.playList, MusicPlayerService.playListTitles, position);
    }

    static void shareSongs(List<String> paths, Context context) {
        // An empty list returns without opening any chooser.
        if (paths.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            int id = getAudioIdFromMediaStore(path, context);
            // A MediaStore content Uri is used when the song has an id; otherwise a file Uri is
            // used.
            uris.add(id > 0 ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id) : Uri.fromFile(new File(path)));
        }
        // A single song uses ACTION_SEND with one stream extra; several use ACTION_SEND_MULTIPLE
        // with a list extra.
        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent chooser = Intent.createChooser(send, "Share Via");
        if (!isActivity(context)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Throwable e) {
            Log.e("share", "" + e);
            getToast(context, 2, "Error Occurred", true).show();
        }
    }

    /** Hidden paths are keys of "<pkg>blackListedSongPaths" (un-hidden in Settings). */
    static void hideSongs(Context context, List<String> paths, String view) {
        // Copies the input first, because the caller may pass a library list that
        // removeFromLibrary shrinks.
        List<String> hidden = new ArrayList<>(paths);
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "blackListedSongPaths", Context.MODE_PRIVATE).edit();
        // The path is stored as key and value; loadShouldFilters reads only the keys.
        for (String path : hidden) editor.putString(path, path);
        editor.apply();
        // The songs leave the in-memory library straight away, so no reload is needed before they
        // disappear from the lists.
        removeFromLibrary(hidden);
        notifyAdapters();
        getToast(context, 0, hidden.size() + (hidden.size() == 1 ? " Song" : " Songs") + " Hidden", true).show();
    }

    static Snackbar deleteSong(Context context, View anchor, String view, int groupPosition, int[] childPositions) {
        int[] result = deleteSongs(context, view, groupPosition, childPositions);
        // The snackbar is shown in the positive colour only when nothing failed; any failure uses
        // the negative colour.
        return snack(anchor, deletionMessage(result), result[1] == 0 ? 0 : 2);
    }

    static Toast deleteSong(Context context, String view, int groupPosition, int[] childPositions) {
        int[] result = deleteSongs(context, view, groupPosition, childPositions);
        return getToast(context, result[1] == 0 ? 0 : 2, deletionMessage(result), true);
    }

    /** "Search On" dialog: Google or YouTube search for the title (and artist, per mainSettings). */
    static void searchOn(final Context context, final String path) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDisplayingDialog = dialog;
        dialog.setContentView(R.layout.dialog_grid_view);
        GridView gridView = dialog.findViewById(R.id.playList_dialog_grid_view);
        gridView.setAdapter(new MyGridViewAdapterForPlayListOptions(context,
                Arrays.asList(R.drawable.google_search_vector_icon, R.drawable.ic_youtube_icon_png_130690_removebg_preview)));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // Title and artist are read at tap time, from the library first and from tags
                // otherwise.
                String query = getTitle(path);
                String artist = getArtist(path);
                // The artist is added unless the setting is off or the artist is "Unknown"; "Song
                // A" by "Band B" becomes "Song+A+Band+B" after URL encoding.
                if (context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE)
                        .getBoolean("includeArtistNameInSearch", true) && !"Unknown".equals(artist))
                    query = query + " " + artist;
                // Grid position 0 is the first icon (Google) and any other position the second
                // (YouTube).
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse((which == 0 ? "http://www.google.com/search?q="
                            : "http://youtube.com/results?search_query=") + URLEncoder.encode(query, "UTF-8"))));
                } catch (Throwable e) {
                    Log.e("search on", "" + e);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** MediaStore Uri of the song, marked as a ringtone (null if it cannot be made). */
    static Uri getNewUriForRingtone(String path, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        int id = getAudioIdFromMediaStore(path, context);
        // An existing MediaStore row is marked with IS_RINGTONE; otherwise a new row is inserted
        // for the path.
        Uri uri = id > 0 ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id) : null;
        try {
            if (uri != null) {
                context.getContentResolver().update(uri, values, null, null);
            } else {
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, getTitle(path));
                // A failed insert leaves uri null; a failed update still returns the existing
                // row's Uri.
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
        } catch (Throwable e) {
            Log.e("ringtone uri", "" + e);
        }
        return uri;
    }

    /** The callers have checked the write-settings permission. */
    static void setAsRingtone(Uri uri, Context context) {
        try {
            // A null Uri takes the same path as any other failure and shows the error toast.
            if (uri == null) throw new IllegalArgumentException("no ringtone uri");
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            getToast(context, 0, "Ringtone Set", true).show();
        } catch (Throwable e) {
            Log.e("ringtone", "" + e);
            getToast(context, 2, "Error Occurred", true).show();
        }
    }

    /** Bookmark editor: the range bar sets start and end; end at the far right means no end. */
    static void setBookmark(final Context context, final String path) {
        // The length comes from the file's header, so an unreadable file shows an error instead of
        // the editor.
        final int length = getLength(path);
        if (length <= 0) {
            getToast(context, 2, "Error Occurred", true).show();
            return;
        }
        List<Long> bookmark = bookMarkMap == null ? null : bookMarkMap.get(path);
        long start = bookmark == null ? 0 : bookmark.get(0);
        // A stored end of -1 puts the end handle at the full length.
        long end = bookmark == null || bookmark.get(1) == -1 ? length : bookmark.get(1);
        final TextView range = new TextView(context);
        range.setText(MusicPlayerService.getTimeAsString((int) start) + " - " + MusicPlayerService.getTimeAsString((int) end));
        final RangeSeekBar rangeSeekBar = new RangeSeekBar(context, null);
        rangeSeekBar.setMax(length);
        rangeSeekBar.setPositions(start, end);
        rangeSeekBar.setListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onChanged(float pos1, float pos2, boolean isByUser) {
                range.setText(MusicPlayerService.getTimeAsString((int) pos1) + " - " + MusicPlayerService.getTimeAsString((int) pos2));
            }
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getPx(16, context);
        content.setPadding(padding, padding, padding, 0);
        content.addView(range);
        // The bar's height is 60 pixels, not converted from dp.
        content.addView(rangeSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Themes.ALERT_DIALOG_STYLE))
                .setTitle("Bookmark").setView(content).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        float[] positions = new float[2];
                        rangeSeekBar.getPositions(positions);
                        // An end handle at or past the length is saved as -1 (no end). For a
                        // 200000 ms song with handles at 30000 and 200000, (30000, -1) is saved.
                        saveBookmark(context, path, (long) positions[0], positions[1] >= length ? -1 : (long) positions[1]);
                    }
                });
        // "Remove" is offered only when a bookmark exists; it saves (0, -1), which saveBookmark
        // treats as removal.
        if (bookmark != null) {
            builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveBookmark(context, path, 0, -1);
                }
            });
        }
        builder.show();
    }

    /** Player bookmark button: sets the start, then the end, then removes the bookmark. */
    static void setBookMarkFromPlayer(Context context, String path, long positionMs) {
        // Each press moves a step: no bookmark, then a start, then start and end, then removed.
        // Presses at 10 s and 50 s give start 10000 and end 50000, and a third press removes the
        // bookmark.
        List<Long> bookmark = bookMarkMap == null ? null : bookMarkMap.get(path);
        String time = MusicPlayerService.getTimeAsString((int) positionMs);
        if (bookmark == null) {
            saveBookmark(context, path, positionMs, -1);
            getToast(context, 0, "Bookmark Start Set At " + time, true).show();
        } else if (bookmark.get(1) == -1 && positionMs > bookmark.get(0)) {
            // Reached only when the end is unset and the position is after the start; a press at
            // or before the start removes the bookmark instead.
            saveBookmark(context, path, bookmark.get(0), positionMs);
            getToast(context, 0, "Bookmark End Set At " + time, true).show();
        } else {
            saveBookmark(context, path, 0, -1);
            getToast(context, 1, "Bookmark Removed", true).show();
        }
    }

    /** Drops the song's custom equalizer settings (written by CustomEqActivity) and re-applies the normal ones. */
    static void notifyCustomEqRemoval(String path, Context context) {
        // Each of these preference files keys its values by song path, so removing the key drops
        // that song's custom setting.
        for (String prefs : new String[]{"customEqPresets", "customEqPresetParams", "customCrossFadeThreshold",
                "customCrossFadeThrottle", "customCrossFadeInThrottle"})
            context.getSharedPreferences(context.getPackageName() + prefs, Context.MODE_PRIVATE).edit().remove(path).apply();
        // Each map is changed inside a lock on the map itself; maps that are not created yet are
        // skipped.
        for (Map<String, Boolean> status : Arrays.asList(MyListAdapter.eqStatus, MyExpandableListAdapter.eqStatus,
                MyRVAdapter.eqMap, MyListAdapterForPlayListView.eqStatus))
            if (status != null) synchronized (status) { status.remove(path); }
        notifyAdapters();
        MyExpandableListAdapter.notifyAllExpandableListAdaptersAboutCustomEqChange();
        // The normal settings are re-applied only when this song is the one playing; the custom
        // equaliser is released before the normal one is set on the same audio session.
        if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING && musicPlayerService != null && path.equals(currentPath())) {
            try {
                if (MusicPlayerService.customEqualizer != null) MusicPlayerService.customEqualizer.release();
                musicPlayerService.setEqualizer(MusicPlayerService.mediaPlayer.getAudioSessionId());
                musicPlayerService.setParams();
                musicPlayerService.setThrottle();
                musicPlayerService.setInThrottle();
            } catch (Throwable e) {
                Log.e("custom eq removal", "" + e);
            }
        }
        getToast(context, 0, "Custom Equalizer Removed", true).show();
    }

    private static String currentPath() {
        List<String> playList = MusicPlayerService.playList;
        int position = MusicPlayerService.playingPosition;
        // Returns null when there is no queue or the position is out of range.
        return playList != null && position >= 0 && position < playList.size() ? playList.get(position) : null;
    }

    private static boolean isActivity(Context context) {
        // Unwraps wrappers such as ContextThemeWrapper, so a themed wrapper around an activity
        // counts as an activity while the application context does not.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity;
    }

    private static void playSongs(Context context, List<String> paths, List<String> titles, int startPosition) {
        Bundle args = new Bundle();
        args.putBoolean("isCommand", false);
        args.putBoolean("playNow", true);
        // The lists are copied into ArrayLists because the bundle stores ArrayLists; the service
        // receives copies, not the caller's lists.
        args.putStringArrayList("playList", new ArrayList<>(paths));
        args.putStringArrayList("playListTitles", new ArrayList<>(titles));
        args.putInt("startPosition", startPosition);
        context.startService(new Intent(context, MusicPlayerService.class).putExtra("args", args));
    }

    private static void moveAfterCurrent(String path) {
        List<String> playList = MusicPlayerService.playList, titles = MusicPlayerService.playListTitles;
        // Callers check that a song is playing, so the queue lists are not null here.
        int i = playList.indexOf(path);
        String title = i >= 0 ? titles.get(i) : getTitle(path);
        if (i >= 0) {
            playList.remove(i);
            titles.remove(i);
            // Removing an entry before the playing one shifts it left, so the position is lowered
            // to keep pointing at the same song.
            if (i < MusicPlayerService.playingPosition) MusicPlayerService.playingPosition--;
        }
        // With [A,B,C] playing B at 1, moving A gives [B,C] at position 0 and then [B,A,C].
        playList.add(MusicPlayerService.playingPosition + 1, path);
        titles.add(MusicPlayerService.playingPosition + 1, title);
    }

    private static void queueChanged(Context context) {
        savePlayList(context);
        // The player screen's list is redrawn only if it exists and has an adapter.
        if (MusicPlayerActivity.rv != null && MusicPlayerActivity.rv.getAdapter() != null)
            MusicPlayerActivity.rv.getAdapter().notifyDataSetChanged();
    }

    /** A themed dialog builder; on a non-activity context its show() falls back to a toast. */
    private static AlertDialog.Builder messageBuilder(final Context context, final String message) {
        // A dialog cannot be shown from a context that is not an activity, so that builder's
        // show() shows a toast and returns null.
        AlertDialog.Builder builder = isActivity(context)
                ? new AlertDialog.Builder(new ContextThemeWrapper(context, Themes.ALERT_DIALOG_STYLE))
                : new AlertDialog.Builder(context) {
                    @Override
                    public AlertDialog show() {
                        getToast(context, 1, message, true).show();
                        return null;
                    }
                };
        // A later setPositiveButton call, as in addToPlayList's idle case, replaces this "OK"
        // button.
        return builder.setMessage(message).setPositiveButton("OK", null);
    }

    private static Snackbar snack(View anchor, String message, int level) {
        // Level 0 uses the positive colour, 1 the neutral colour and any other value the negative
        // colour.
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(anchor.getContext(),
                level == 0 ? R.color.colorPositive : level == 1 ? R.color.colorNeutral : R.color.colorNegative));
        return snackbar;
    }

    private static void setFavoriteImage(int image) {
        favoriteImage = image;
        // Message 1 tells the favourite handlers that favoriteImage changed.
        if (handlerForFavorites != null) handlerForFavorites.obtainMessage(1).sendToTarget();
        if (handlerForFavoritesInPlayerActivity != null) handlerForFavoritesInPlayerActivity.obtainMessage(1).sendToTarget();
    }

    /** Inserts the paths not yet in My Favorites (columns songPath, playOrder); returns how many. */
    private static int insertFavorites(Context context, String[] paths) {
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "playLists").getWritableDatabase();
        String table = getTableName("My Favorites");
        // MAX(playOrder) is NULL for an empty table, which gives 0; with a maximum of 7, three new
        // paths get 8, 9 and 10.
        Cursor c = db.query(table, new String[]{"MAX(playOrder)"}, null, null, null, null, null);
        int order = c.moveToFirst() && !c.isNull(0) ? c.getInt(0) + 1 : 0;
        c.close();
        int added = 0;
        ContentValues values = new ContentValues();
        for (String path : paths) {
            // A repeated path in the input finds its own earlier insert here and is not added
            // twice.
            c = db.query(table, new String[]{"_id"}, "songPath =?", new String[]{path}, null, null, null);
            boolean exists = c.moveToFirst();
            c.close();
            if (!exists) {
                values.put("songPath", path);
                values.put("playOrder", order++);
                if (db.insert(table, null, values) >= 0) added++;
            }
        }
        // The filled icon is set whenever the playing song is in the input, even if it was already
        // a favourite.
        if (Arrays.asList(paths).contains(currentPath())) setFavoriteImage(R.drawable.ic_favorite_white_24dp);
        return added;
    }

    private static String favoritesMessage(int added, int total) {
        // With 2 of 5 added, the message is "2 Added To My Favorites. Others Were Already There".
        return added == total ? "Added To My Favorites" : added == 0 ? "Already In My Favorites"
                : added + " Added To My Favorites. Others Were Already There";
    }

    /** Deletes the songs picked by view/group/child indices; returns {deleted, failed}. */
    private static int[] deleteSongs(Context context, String view, int groupPosition, int[] childPositions) {
        List<String> group;
        // The view names handled are "allSongs", "artists", "albums", "genre" and "directories";
        // any other name gives an empty group, so nothing is deleted.
        switch (view) {
            case "allSongs": group = songs; break;
            case "artists": group = songArtistMap.get(artists.get(groupPosition)); break;
            case "albums": group = songAlbumMap.get(albums.get(groupPosition)); break;
            case "genre": group = songGenreMap.get(genres.get(groupPosition)); break;
            case "directories": group = songDirectoryMap.get(directories.get(groupPosition)); break;
            default: group = new ArrayList<>();
        }
        List<String> deleted = new ArrayList<>();
        int failed = 0;
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context, "songLists").getWritableDatabase();
        for (int position : childPositions) {
            // Out-of-range positions are skipped. removeFromLibrary runs only after the loop, so
            // each position keeps pointing at the same song while the loop runs.
            if (position < 0 || position >= group.size()) continue;
            String path = group.get(position);
            if (deleteFile(path, context)) {
                deleted.add(path);
                // The allSongs row is removed only after the file itself was deleted.
                db.delete("allSongs", "songPath =?", new String[]{path});
            } else {
                failed++;
            }
        }
        removeFromLibrary(deleted);
        List<String> playList = MusicPlayerService.playList;
        // Walks the queue backwards so removals do not shift the entries still to visit; the
        // playing entry stays even if its file was deleted.
        for (int i = playList == null ? -1 : playList.size() - 1; i >= 0; i--) {
            if (i != MusicPlayerService.playingPosition && deleted.contains(playList.get(i))) {
                playList.remove(i);
                MusicPlayerService.playListTitles.remove(i);
                if (i < MusicPlayerService.playingPosition) MusicPlayerService.playingPosition--;
            }
        }
        // The queue is saved only if songs were deleted and a queue exists.
        if (playList != null && !deleted.isEmpty()) queueChanged(context);
        DeletionNotifier.notifyDeletion(context, deleted);
        notifyAdapters();
        return new int[]{deleted.size(), failed};
    }

    /**
     * Any failure selects the failure message, even when some songs were deleted; {3, 1} gives
     * "Failed To Delete 1 Song".
     */
    private static String deletionMessage(int[] result) {
        return result[1] == 0 ? result[0] + (result[0] == 1 ? " Song" : " Songs") + " Deleted"
                : "Failed To Delete " + result[1] + (result[1] == 1 ? " Song" : " Songs");
    }

    /** Deletes directly, or through the persisted SD-card tree permission (as the tag editors do). */
    private static boolean deleteFile(String path, Context context) {
        // The direct delete is tried first; the tree permission is used only when it fails and the
        // file is on secondary storage.
        if (new File(path).delete()) return true;
        String[] roots = getSecondaryStorageLocations(context);
        if (!MyFileTools.isFileOnSecondaryStorage(path, roots)) return false;
        String root = "content://com.android.externalstorage.documents/tree/" + MyFileTools.getDiskNodeFromPath(path, roots) + "%";
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String tree = permission.getUri().toString();
            // The tree Uri may have at most two characters after "%", such as "3A" for the encoded
            // colon, so only a grant on the volume root matches and not one on a subfolder.
            if (tree.startsWith(root) && tree.length() - root.length() < 3) {
                // The path is made relative to the volume root and resolved inside the granted
                // tree; the first matching permission decides the result.
                DocumentFile file = MyFileTools.getDocumentFileFromPath(path.replace(MyFileTools.getRootPath(path, roots) + "/", ""),
                        DocumentFile.fromTreeUri(context, permission.getUri()));
                return file != null && file.delete();
            }
        }
        return false;
    }

    /** Removes the paths from songs and every group map, dropping groups that become empty. */
    private static void removeFromLibrary(Collection<String> removed) {
        // A HashSet gives constant-time lookups while every list is scanned.
        Set<String> paths = new HashSet<>(removed);
        // Walks backwards so removing an entry does not skip the next one; songs and songsTitles
        // lose the same index.
        for (int i = songs == null ? -1 : songs.size() - 1; i >= 0; i--) {
            if (paths.contains(songs.get(i))) {
                songs.remove(i);
                songsTitles.remove(i);
            }
        }
        // artists is passed as both key lists because its title map uses the same keys.
        removeFromGroups(paths, artists, artists, songArtistMap, songArtistMapTitles);
        removeFromGroups(paths, albums, albums, songAlbumMap, songAlbumMapTitles);
        removeFromGroups(paths, genres, genres, songGenreMap, songGenreMapTitles);
        removeFromGroups(paths, directories, directoryDisplayNames, songDirectoryMap, songDirectoryMapTitles);
        // Removing from keySet also removes the map entries, so deleted or hidden songs lose their
        // bookmarks in memory.
        if (bookMarkMap != null) bookMarkMap.keySet().removeAll(paths);
    }

    private static void removeFromGroups(Set<String> paths, List<String> keys, List<String> titleKeys,
                                         Map<String, List<String>> map, Map<String, List<String>> titleMap) {
        // Groups are visited backwards so dropping an empty group does not skip the next; a null
        // key list means there is nothing to remove.
        for (int g = keys == null ? -1 : keys.size() - 1; g >= 0; g--) {
            List<String> groupPaths = map.get(keys.get(g)), groupTitles = titleMap.get(titleKeys.get(g));
            for (int i = groupPaths.size() - 1; i >= 0; i--) {
                if (paths.contains(groupPaths.get(i))) {
                    groupPaths.remove(i);
                    groupTitles.remove(i);
                }
            }
            // An emptied group is removed from both maps and its heading from the key lists.
            if (groupPaths.isEmpty()) {
                map.remove(keys.get(g));
                titleMap.remove(titleKeys.get(g));
                // The identity check keeps a shared key list, as for artists, from losing two
                // entries for one group.
                if (titleKeys != keys) titleKeys.remove(g);
                keys.remove(g);
            }
        }
    }

    private static void notifyAdapters() {
        // Adapters that are not created yet (null) are skipped.
        for (BaseAdapter adapter : new BaseAdapter[]{listAdapter, listAdapterForDialogView, SongListDisplayActivity.adapter,
                artistGridAdapter, albumGridAdapter, genreGridAdapter, adapterForPlayListView})
            if (adapter != null) adapter.notifyDataSetChanged();
        for (BaseExpandableListAdapter adapter : new BaseExpandableListAdapter[]{artistListAdapter, albumListAdapter,
                genreListAdapter, directoryListAdapter})
            if (adapter != null) adapter.notifyDataSetChanged();
        if (myRVAdapter != null) myRVAdapter.notifyDataSetChanged();
    }

    private static void saveBookmark(Context context, String path, long start, long end) {
        // The change is stored through BookmarkSaver and then mirrored in bookMarkMap, so the
        // lists show it without a reload.
        new BookmarkSaver(context.getApplicationContext(), path, start, end).save();
        if (bookMarkMap == null) bookMarkMap = new HashMap<>();
        // A start of 0 or less together with end -1 means no bookmark, so the entry is removed.
        if (start <= 0 && end == -1) bookMarkMap.remove(path);
        else bookMarkMap.put(path, new ArrayList<>(Arrays.asList(start, end)));
        CustomMediaPlayer player = MusicPlayerService.mediaPlayer;
        // For the playing song, the new limits go to the player at once and its timers are rebuilt
        // from them.
        if (player != null && path.equals(currentPath())) {
            player.bookmarkStart = start;
            player.bookmarkEnd = end;
            if (player.isTimersActive()) player.cancelTimers();
            player.activateTimerIntelligent();
        }
        notifyAdapters();
    }

    // ============================================================ equalizer preferences
    static void saveLastPreset(int band, short level, Context context) {
        // The key includes the band number, so band 2 is stored under "eqBand2"; the short level
        // is stored as an int.
        preferences(context, "eqPresets").edit().putInt("eqBand" + band, level).apply();
    }

    static void saveLastPresetName(String presetName, Context context) {
        // Despite the key name "position", the value stored is the preset's name.
        preferences(context, "eqLastPresetPosition").edit().putString("position", presetName).apply();
    }

    static void saveBoosterValue(int strength, Context context) {
        preferences(context, "bassBoost").edit().putInt("value", strength).apply();
    }

    static void saveVirtualizerValue(int strength, Context context) {
        preferences(context, "virtualizer").edit().putInt("value", strength).apply();
    }

    static void saveChannelVolume(Context context, String key, float volume) {
        preferences(context, "channelVolumes").edit().putFloat(key, volume).apply();
    }

    // ============================================================ misc helpers
    /** A toast coloured by level (0 success, 1 notice, 2 error); flag makes it long. */
    static Toast getToast(Context context, int level, String message, boolean flag) {
        // Toast.setView replaces the standard toast look with the coloured TextView built below.
        Toast toast = Toast.makeText(context, message, flag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(getPx(16, context), getPx(8, context), getPx(16, context), getPx(8, context));
        // Same colours as snack: 0 positive, 1 neutral, any other value negative.
        text.setBackgroundColor(ContextCompat.getColor(context, level == 0 ? R.color.colorPositive : level == 1 ? R.color.colorNeutral : R.color.colorNegative));
        toast.setView(text);
        return toast;
    }

    public static int getPx(int dp, Context context) {
        // Converts dp to pixels and rounds; 16 dp at density 2.625 gives 42 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** A random int in [min, max]. */
    static int getRandomNumber(int min, int max) {
        // Math.random() is below 1, so for min 3 and max 5 the offset is 0 to 2 and the result 3
        // to 5.
        return min + (int) (Math.random() * (max - min + 1));
    }

    static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            // Reports only whether the package manager knows the name; NameNotFoundException means
            // it is not installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Submits the song to Last.fm (auth.getMobileSession, then track.scrobble). The API key and
     * secret are the string resources lastfm_api_key / lastfm_api_secret.
     */
    static void scrobbleToLastFm(String path, String userName, String password) throws Exception {
        // A TreeMap keeps the parameters sorted by name, which the signature in callLastFm relies
        // on.
        Map<String, String> params = new TreeMap<>();
        params.put("method", "auth.getMobileSession");
        params.put("username", userName);
        params.put("password", password);
        // The first call exchanges the user name and password for a session key; any error is
        // thrown to the caller.
        String sessionKey = callLastFm(params).getJSONObject("session").getString("key");
        params.clear();
        params.put("method", "track.scrobble");
        params.put("artist", getArtist(path));
        params.put("track", getTitle(path));
        // The timestamp is in Unix seconds.
        params.put("timestamp", "" + System.currentTimeMillis() / 1000);
        params.put("sk", sessionKey);
        callLastFm(params);
    }

    /** Signs the parameters (api_sig = md5 of the sorted name/value pairs and the secret) and posts them. */
    private static JSONObject callLastFm(Map<String, String> params) throws Exception {
        Context c = anyContext();
        // api_key is added before the loop, so it is both signed and sent.
        params.put("api_key", c.getString(R.string.lastfm_api_key));
        // format=json goes only into the body, never into the signature.
        StringBuilder signature = new StringBuilder(), body = new StringBuilder("format=json");
        for (Map.Entry<String, String> param : params.entrySet()) {
            signature.append(param.getKey()).append(param.getValue());
            body.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The signature text is every name and value in key order followed by the secret; its MD5
        // digest becomes api_sig.
        signature.append(c.getString(R.string.lastfm_api_secret));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signature.toString().getBytes("UTF-8"));
        // %032x keeps leading zeros, so the digest always has 32 hex digits.
        body.append("&api_sig=").append(String.format("%032x", new BigInteger(1, md5)));
        return postForm("https://ws.audioscrobbler.com/2.0/", null, body.toString());
    }

    /** The file path of a picked Uri; a web address is returned as it is. */
    static String getPathFromUri(Uri uri, Context context) {
        // A file Uri gives its path directly.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if ("content".equals(uri.getScheme())) {
            // For a content Uri the DATA column is asked for; no row, a null value or a failed
            // query falls through.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
            } catch (Throwable e) {
                Log.e("path from uri", "" + e);
            }
        }
        // Anything not resolved, such as an http address or a content Uri without DATA, is
        // returned as the Uri's text.
        return uri.toString();
    }

    /** Gives the buttons of a shown dialog the theme's button background. */
    static void setAlertDialogTheme(AlertDialog dialog) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // A theme value of 0 means no button background, so the buttons keep their default
            // look; buttons the dialog does not have are skipped.
            if (dialog.getButton(which) != null && Themes.ALERT_DIALOG_BUTTON_BACKGROUND != 0) {
                dialog.getButton(which).setBackgroundResource(Themes.ALERT_DIALOG_BUTTON_BACKGROUND);
            }
        }
    }

    /** Positive, negative and neutral buttons in the level colours. */
    static void setAlertDialogButtonTextColor(AlertDialog dialog) {
        // The colours line up with the buttons by index: positive, negative, neutral.
        int[] colors = {R.color.colorPositive, R.color.colorNegative, R.color.colorNeutral};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < buttons.length; i++) {
            if (dialog.getButton(buttons[i]) != null) {
                dialog.getButton(buttons[i]).setTextColor(ContextCompat.getColor(dialog.getContext(), colors[i]));
            }
        }
    }
}

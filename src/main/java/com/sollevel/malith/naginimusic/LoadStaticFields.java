package com.sollevel.malith.naginimusic;

/*
 * SIGNATURE SKELETON of the missing class com.sollevel.malith.naginimusic.LoadStaticFields.
 * Inferred only from the call sites in the project (146 members: 75 fields + 71 method names,
 * 77 method declarations counting the 6 overloads). Bodies are intentionally empty / default returns.
 *
 * Validated: the whole project (all 104 sources) + this file + stubs for the OTHER missing
 * classes (MainActivity, InstantPlayerService, ...) + a fake R compile with javac; no error
 * mentions LoadStaticFields. The only remaining error, SongDetailsActivity.java:147
 * (long -> int passed to MusicPlayerService.getTimeAsString), exists whatever LoadStaticFields
 * looks like.
 *
 * Hard constraints found while compiling (the first guesses failed until these were set):
 *  - class must be public and getPx must be public (called from the ...naginimusic.themes package);
 *  - the eight song*Map fields must be declared HashMap<String, List<String>> (they are passed to
 *    MyGridViewAdapter / MyExpandableListAdapter constructors that take exactly that type), and
 *    their values must be ArrayList instances (ViewPagerFragment casts them to ArrayList<String>);
 *  - getLength must return int (or narrower): MusicPlayerService assigns it to an int field;
 *  - getLruCache()/art maps must be androidx.collection.LruCache<String, Bitmap>
 *    (TopAlbumsByArtistActivity stores the result in an androidx LruCache field);
 *  - addToPlayList(...) must return androidx.appcompat.app.AlertDialog.Builder (SongListFragment
 *    stores it in such a variable);
 *  - getToast must return android.widget.Toast (stored in Toast variables).
 * Return types chosen where the compiler cannot decide (only ".show()" is called on them):
 *  addToFavorites / deleteSong with a View argument -> Snackbar; without a View -> Toast; playNext -> Toast.
 */

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.audiofx.EnvironmentalReverb;
import android.net.Uri;
import android.os.Handler;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;

import com.google.android.material.snackbar.Snackbar;

import org.jaudiotagger.audio.AudioFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadStaticFields {

    // ============================================================ library collections (filled by loadAllUp)
    /** All visible song paths (filtered), ArrayList instance; parallel to songsTitles. */
    static List<String> songs;
    /** Titles, same index as songs. */
    static List<String> songsTitles;
    /** Sorted (TreeSet natural order), unique group headings; they are the keys of the maps below. */
    static List<String> artists;
    static List<String> albums;
    static List<String> genres;
    /** Full folder paths; keys of songDirectoryMap. */
    static List<String> directories;
    /** Same index as directories; keys of songDirectoryMapTitles. */
    static List<String> directoryDisplayNames;
    /** heading -> ArrayList of song paths; *Titles: heading -> ArrayList of titles in the same order. */
    static HashMap<String, List<String>> songArtistMap;
    static HashMap<String, List<String>> songArtistMapTitles;
    static HashMap<String, List<String>> songAlbumMap;
    static HashMap<String, List<String>> songAlbumMapTitles;
    static HashMap<String, List<String>> songGenreMap;
    static HashMap<String, List<String>> songGenreMapTitles;
    static HashMap<String, List<String>> songDirectoryMap;       // key = directories.get(i)
    static HashMap<String, List<String>> songDirectoryMapTitles; // key = directoryDisplayNames.get(i)
    /** song path -> [bookmarkStart, bookmarkEnd] in ms (end -1 = none); from allSongs columns. */
    static Map<String, List<Long>> bookMarkMap;
    /** Paths captured by a full file-system scan (NewSongFinder only resets it to null). */
    static List<String> capturedSongPaths;

    // ============================================================ art caches / preloaders
    static LruCache<String, Bitmap> artMap;        // album  -> art
    static LruCache<String, Bitmap> artistArtMap;  // artist -> art
    static LruCache<String, Bitmap> genreArtMap;   // genre  -> art
    /** Headings known to have no art; must be non-null whenever the matching art map is non-null. */
    static List<String> noArtAlbums;
    static List<String> noArtArtists;
    static List<String> noArtGenres;
    /** The album-art PreloadThreads currently running; PreloadThreads sets it back to null on every exit. */
    static PreloadThreads threadForAlbumArt;
    /** Background preloaders; only cancel(true) is called on them (AsyncTask or CustomAsyncTask). */
    static android.os.AsyncTask runnerForPreload;
    static android.os.AsyncTask runnerForArtistArt;
    static android.os.AsyncTask runnerForGenreArt;
    /** Signalled (empty message) by PreloadThreads after storing new art. Never set in the project. */
    static Handler handlerForAlbumArts;
    static Handler handlerForArtistArts;
    /** Spotify token holder; (re)created by getAccessToken(). */
    static AccessTokenIssuer tokenIssuer;

    // ============================================================ load / scan / filter state
    /** 0 = loading (set by AsyncTaskRunner), 1 = loaded (never set to 1 in the project). */
    static int status;
    static boolean isAsyncActive;
    static boolean isAsyncDone;
    static String lastCalledAsyncConstructorView;
    static String[] lastCalledAsyncConstructorLocations;
    static boolean findSongsInBackground;
    static boolean shouldFilter;
    static boolean whiteListFilterEnabled;
    static List<String> blackListedFolders;
    static List<String> whiteListedFolders;
    static boolean blackListingInProgress;
    static boolean blackListUpdated;
    static boolean shouldReload;
    static boolean shouldMediaStoreSync;

    // ============================================================ component / UI references
    static MainActivity mainActivity;
    static boolean isMainActivityDestroyed;
    static MusicPlayerActivity musicPlayerActivity;
    static MusicPlayerService musicPlayerService;
    static MyViewPagerAdapter myViewPagerAdapter;
    static MyViewPagerAdapter viewPagerAdapter;
    static int lastViewPagerPosition;
    static MyGridViewAdapter artistGridAdapter;
    static MyGridViewAdapter albumGridAdapter;
    static MyGridViewAdapter genreGridAdapter;
    static MyExpandableListAdapter artistListAdapter;
    static MyExpandableListAdapter albumListAdapter;
    static MyExpandableListAdapter genreListAdapter;
    static MyExpandableListAdapter directoryListApdapter; // sic
    static MyExpandableListAdapter myExpandableListAdapter;
    static MyListAdapter listAdapter;
    static MyListAdapter listAdapterForDialogView;
    static MyRVAdapter myRVAdapter;
    static MyListAdapterForPlayListView adapterForPlayListView;
    static AdvancedGroupPlayListViewExpandableListAdapter advancedGroupPlayListViewExpandableListAdapter;
    /** Backing lists of the playlist dialog (same instances as the adapter's itemPaths / items). */
    static List<String> playListSongPaths;
    static List<String> playListSongTitles;
    static Dialog playListViewDialog;
    static boolean isPlayListInMultiSelect;
    static Dialog currentDisplayingDialog;
    static MenuItem itemForSearch;
    static ActionMode m;
    static Handler handlerForFavorites;
    static CommonStaticHandler handlerForFavoritesInPlayerActivity;
    /** Drawable id of the favourite icon for the playing song (0 = unknown). */
    static int favoriteImage;
    static EnvironmentalReverb reverb;

    // ============================================================ loading
    static void nullifyFields() { }
    static void loadAllUp(String view, Context context) { }
    static void loadAllUp(String[] locations, Context context) { }
    static void startPreLoaders(Context context) { }
    static void cancelPreLoaders() { }
    static void loadShouldFilters() { }
    static void loadAllowedFormats(Context context) { }
    static boolean isAcceptableFormat(String extensionWithDot, boolean flag) { return false; }
    static boolean canEnterSong(String path, Context context) { return false; }
    static String[] getSecondaryStorageLocations(Context context) { return new String[0]; }

    // ============================================================ per-song metadata (no Context!)
    static String getTitle(String path) { return null; }
    static String getArtist(String path) { return null; }
    static String getAlbum(String path) { return null; }
    static String getGenre(String path) { return null; }
    static String getYear(String path) { return null; }
    static String getYear(AudioFile audioFile) { return null; }
    static int getTrackNo(String path) { return 0; }
    static int getTrackNumber(String path) { return 0; }   // only used as getTrackNumber(p)+"" - String also compiles
    static int getDiscNo(String path) { return 0; }
    static int getLength(String path) { return 0; }        // ms; MUST be int (MusicPlayerService.java:607/711)
    static List<String> getHeaderDetails(String path) { return null; } // [format, bitRate, channels, encoding, sampleRate]
    static String getArtistFromTag(String path) { return null; }
    static String getAlbumFromTag(String path) { return null; }
    static String getGenreFromTag(String path) { return null; }
    static int getTrackNoFromTag(String path) { return 0; }
    static int getDiscNoFromTag(String path) { return 0; }
    static String getArtistFromLists(String path) { return null; }
    static String getAlbumFromLists(String path) { return null; }

    // ============================================================ art / bitmaps / network
    static Bitmap getAlbumArt(String path) { return null; }
    static LruCache<String, Bitmap> getLruCache() { return null; }
    static Bitmap getResizedBitmap(Bitmap bitmap, Context context) { return null; }
    static Bitmap getResizedBitmap(Uri imageUri, Context context, int size) { return null; }
    static void removeCoverInNewThread(String view, Context context, String heading) { }
    static String getAccessToken() { return null; }
    static boolean checkInternet(Context context) { return false; }

    // ============================================================ playlists / database
    static String getTableName(String playListDisplayName) { return null; }
    static boolean validateEnteredText(String text) { return false; }
    static Map<String, String> getPlayListNames(Context context) { return null; }
    static String[] getSongsInPlayList(Context context, String playListDisplayName, boolean flag) { return null; }
    static void getSongsInPlaylistWithData(String playListDisplayName, Map<String, List<Object>> outData,
                                           List<String> outPaths, Context context) { }
    static ArrayList<String> getPathsFromPlayListFile(String playListFilePath) { return new ArrayList<>(); }
    static void getPlayListView(String playListDisplayName, Context context, boolean shouldLimit) { }
    static void addToPlayListInDatabase(String[] paths, Context context) { }
    static void addToMediaStorePlayList(String playListName, String[] paths, Context context, boolean nameIsTableName) { }
    static void deleteSongFromMediaStorePlayList(String path, String playListDisplayName, Context context) { }
    static int getAudioIdFromMediaStore(String path, Context context) { return -1; }
    static void savePlayList(Context context) { }
    static void toggleFavorite(Context context) { }

    // ============================================================ song actions (menus)
    static AlertDialog.Builder addToPlayList(Context context, View anchor, String[] paths) { return null; }
    static AlertDialog.Builder addToPlayList(Context context, String[] paths) { return null; }
    static Snackbar addToFavorites(View anchor, String[] paths, Context context) { return null; }
    static Toast addToFavorites(String[] paths, Context context) { return null; }
    static Toast playNext(String path, Context context) { return null; }
    static void pushSong(String path, Context context) { }
    static void shareSongs(List<String> paths, Context context) { }
    static void hideSongs(Context context, List<String> paths, String view) { }
    static Snackbar deleteSong(Context context, View anchor, String view, int groupPosition, int[] childPositions) { return null; }
    static Toast deleteSong(Context context, String view, int groupPosition, int[] childPositions) { return null; }
    static void searchOn(Context context, String path) { }
    static Uri getNewUriForRingtone(String path, Context context) { return null; }
    static void setAsRingtone(Uri uri, Context context) { }
    static void setBookmark(Context context, String path) { }
    static void setBookMarkFromPlayer(Context context, String path, long positionMs) { }
    static void notifyCustomEqRemoval(String path, Context context) { }

    // ============================================================ equalizer preferences
    static void saveLastPreset(int band, short level, Context context) { }
    static void saveLastPresetName(String presetName, Context context) { }
    static void saveBoosterValue(int strength, Context context) { }
    static void saveVirtualizerValue(int strength, Context context) { }
    static void saveChannelVolume(Context context, String key, float volume) { }

    // ============================================================ misc helpers
    static Toast getToast(Context context, int level, String message, boolean flag) { return null; }
    public static int getPx(int dp, Context context) { return 0; }
    static int getRandomNumber(int min, int max) { return 0; }
    static boolean isAppInstalled(String packageName, PackageManager packageManager) { return false; }
    static void scrobbleToLastFm(String path, String userName, String password) { }
    static String getPathFromUri(Uri uri, Context context) { return null; }
    static void setAlertDialogTheme(AlertDialog dialog) { }
    static void setAlertDialogButtonTextColor(AlertDialog dialog) { }
}

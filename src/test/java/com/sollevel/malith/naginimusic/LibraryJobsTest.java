/*
 * Robolectric tests of the library features reached from MainActivity: tabs, the view setting,
 * group screens, search, details, web search, bookmarks, favourites, sharing, ringtone, deletion,
 * hiding and folder lists, covers, new-song detection, rescan, directory picking and filters. Each
 * test starts the program through TestApp.start, drives views, menus, dialogs and popups, and
 * checks LoadStaticFields statics, the databases, shared preferences and started intents. Because
 * program state is static, setUp resets it before loading and tearDown stops the song finder,
 * service and premium status and closes database connections. settle and reloaded wait for
 * background work by idling and sleeping. MediaStoreStandIn answers media queries only in tests
 * that register it under "media".
 */
package com.sollevel.malith.naginimusic;

import static com.sollevel.malith.naginimusic.TestApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing the library, search, song details and the song actions, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {


    /** The device's media index (what the system's scanner keeps): the files listed, _id = place + 1. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Shared by every test that registers the provider, so each test clears it before filling
         * it. A file's row _id is its index plus one.
         */
        static final List<String> FILES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Only uris whose path contains "audio" get rows; any other uri gets an empty cursor.
            // With selection args, only the file equal to args[0] is returned. For example, FILES
            // [blueHour, firstLight, …] with args [firstLight] gives one row with _id 2 and _data
            // firstLight. Any other requested column is null.
            for (int i = 0; i < FILES.size() && uri.getPath().contains("audio"); i++) {
                if (args != null && !args[0].equals(FILES.get(i)))
                    continue;
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++)
                    row[j] = projection[j].equals("_id") ? i + 1 : projection[j].equals("_data") ? FILES.get(i) : null;
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every update reports one changed row.
            return 1;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ServiceController<MusicPlayerService> service;
    private String blueHour, firstLight, secondWind, untagged;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: start each one before the library is loaded, with a fresh finder.
        LoadStaticFields.status = 0;
        LoadStaticFields.nullifyFields();
        LoadStaticFields.lastViewPagerPosition = 0;
        // NewSongFinder's private static songFinder is cleared by reflection. If that field is
        // renamed, getDeclaredField throws and every test fails in setUp.
        java.lang.reflect.Field finder = NewSongFinder.class.getDeclaredField("songFinder");
        finder.setAccessible(true);
        finder.set(null, null);
    }

    @After
    public void tearDown() {
        // The finder's timers and content observer are stopped so nothing from one test runs into
        // the next. Status 0 undoes the premium status that hideAndListFolders sets.
        NewSongFinder.getInstance().exitTimers();
        NewSongFinder.getInstance().unregisterObserver(app);
        if (service != null)
            service.destroy();
        StatusInteractor.setStatus(app, 0);
        MyDataBaseHelper.closeConnections();
    }

    private void start() throws Exception {
        main = TestApp.start();
        // This relies on the library being ordered by title (Blue Hour, First Light, Second Wind,
        // untagged), as browseTabs checks for row 0. filtersAndSearchMatching never calls start,
        // so these paths stay null there.
        List<String> paths = LoadStaticFields.songs;
        blueHour = paths.get(0);
        firstLight = paths.get(1);
        secondWind = paths.get(2);
        untagged = paths.get(3);
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of idling plus a 30 ms sleep give about 600 ms for background work.
        for (int i = 0; i < 20; i++) {
            TestApp.idle();
            Thread.sleep(30);
        }
    }

    /** Waits until a reload the program started has shown the library again. */
    private static void reloaded() throws InterruptedException {
        settle();
        // Runs up to 100 more settles, about a minute, while status is not 1 or a load is still
        // active. The final settle lets the views catch up once loading has ended.
        for (int i = 0; i < 100 && (LoadStaticFields.status != 1 || LoadStaticFields.isAsyncActive); i++)
            settle();
        settle();
    }

    /** The page of the tab, as the pager shows it. */
    private ViewPagerFragment tab(int position) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        TestApp.idle();
        // Positions map to views: 0 songs, 1 artists, 2 albums, 3 genre, 4 directories. Only a
        // resumed page whose view field matches is returned, so a fragment of a page left earlier
        // is skipped.
        String view = new String[]{"allSongs", "artists", "albums", "genre", "directories"}[position];
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ViewPagerFragment && f.isResumed() && view.equals(((ViewPagerFragment) f).view))
                return (ViewPagerFragment) f;
        throw new AssertionError("no page " + view);
    }

    private static View row(AdapterView<?> list, int position) {
        View v = list.getChildAt(position);
        // Uses the laid-out child at that index when there is one. Otherwise the adapter builds a
        // detached row for the position.
        return v != null ? v : list.getAdapter().getView(position, null, list);
    }

    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, position);
        TestApp.idle();
    }

    /** Opens the "more" menu of the song in All Songs and picks the item. */
    private void songMenu(String title, String item) {
        ListView list = tab(0).simpleListView;
        // The row index is the title's place in songsTitles, so the title must be listed and the
        // list must not be scrolled.
        row(list, LoadStaticFields.songsTitles.indexOf(title)).findViewById(R.id.listViewAlbumArt).performClick();
        pick(item);
    }

    /** Clicks the item with this title in the popup menu the program just showed. */
    private void pick(String title) {
        // Takes the popup the application showed last, and matches items by their toString text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                click(menu, i);
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    private static void drag(View view, float from, float to) {
        // Each step dispatches one event at x with a fixed y of 30. The action code is stored as a
        // float and cast back. Down at from grabs a thumb, and move and up at to place it.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) step[0], step[1], 30, 0));
    }

    private static void positive() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** The text of the newest snackbar. */
    private String snackbar() {
        List<View> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), texts);
        // Snackbar texts are gathered in tree order and the last one is taken. If no snackbar is
        // showing, the get throws.
        return ((TextView) texts.get(texts.size() - 1)).getText().toString();
    }

    private static void collect(View v, List<View> texts) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text)
            texts.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), texts);
    }

    private List<String> groupTitles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, false, null, list);
            // Each entry is the group's title and its child count, for example "Alpha Band 2".
            titles.add(((TextView) group.findViewById(R.id.tvTitleExLCRG)).getText() + " " + adapter.getChildrenCount(g));
        }
        return titles;
    }

    /** Hands the service start the program asked for to MusicPlayerService, as the system does. */
    private void deliverService() throws InterruptedException {
        // Takes only the first queued service start. The controller is kept in service so tearDown
        // can destroy it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MusicPlayerService.class, intent).create().startCommand(0, 1);
        settle();
    }

    private List<String> favorites() {
        return Arrays.asList(LoadStaticFields.getSongsInPlayList(main, "My Favorites", false));
    }

    private void prefs(String name, String key, Object value) {
        // The file is the package name plus name, for example "mainSettings". A value that is
        // neither Boolean nor Integer must be a String, or the cast throws. commit writes
        // synchronously, before start reads.
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences(app.getPackageName() + name, 0).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value).commit();
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value).commit();
        else
            editor.putString(key, (String) value).commit();
    }

    // ============================================================ the jobs

    /** With the list setting the groups are expandable lists; the folders show below the storage. */
    @Test
    public void browseTabs() throws Exception {
        // viewModel 1 is the list mode: chooseLibraryView shows choice 1 gives expandable lists.
        prefs("mainSettings", "viewModel", 1);
        start();
        ListView songs = tab(0).simpleListView;
        assertEquals(4, songs.getCount());
        assertEquals("Blue Hour", ((TextView) row(songs, 0).findViewById(R.id.rowTextView)).getText().toString());
        // Groups are sorted by name, untagged songs fall under "Unknown", and folders appear
        // relative to the storage root.
        assertEquals(Arrays.asList("Alpha Band 2", "Bravo Trio 1", "Unknown 1"), groupTitles(tab(1).expandableListView));
        assertEquals(Arrays.asList("Dawn 2", "Night 1", "Unknown 1"), groupTitles(tab(2).expandableListView));
        assertEquals(Arrays.asList("Jazz 1", "Rock 2", "Unknown 1"), groupTitles(tab(3).expandableListView));
        assertEquals(Arrays.asList("/Music/Jazz 1", "/Music/Misc 1", "/Music/Rock 2"), groupTitles(tab(4).expandableListView));
    }

    /** The view chosen in Settings (list, then grid again) shows in the groups' tabs after going back. */
    @Test
    public void chooseLibraryView() throws Exception {
        start();
        for (int choice : new int[]{1, 0}) {
            TestApp.drawer(main, "Settings");
            // The settings screen is built from the intent the drawer's Settings item started.
            ActivityController<MainSettingsActivity> settings = Robolectric.buildActivity(MainSettingsActivity.class, started()).setup();
            ((Spinner) settings.get().findViewById(R.id.settingsViewModel)).setSelection(choice);
            // settle lets the spinner's listener store the choice. Finishing the screen and
            // running pause, stop and destroy returns to MainActivity, whose reload the test then
            // waits for.
            settle();
            settings.get().finish();
            settings.pause().stop().destroy();
            reloaded();
            for (int page = 1; page <= 3; page++) {
                // Each of the three group tabs must hold exactly one kind of view for the chosen
                // mode.
                assertEquals(choice == 0, tab(page).gridView != null);
                assertEquals(choice == 1, tab(page).expandableListView != null);
            }
            if (choice == 1)
                assertEquals(Arrays.asList("Alpha Band 2", "Bravo Trio 1", "Unknown 1"), groupTitles(tab(1).expandableListView));
        }
    }

    /** An artist opens its albums; an album opens its songs through GridOnItemClicked. */
    @Test
    public void openGroupSongs() throws Exception {
        start();
        // Artist 0 is Alpha Band, and the click starts the group screen built below from that
        // intent.
        click(tab(1).gridView, 0);
        SongListDisplayActivity list = Robolectric.buildActivity(SongListDisplayActivity.class, started()).setup().get();
        assertEquals("Artist - Alpha Band", ((TextView) list.findViewById(R.id.title)).getText().toString());
        GridView albums = list.findViewById(R.id.grid);
        assertEquals(2, albums.getCount());
        // Grid position 1 opens Dawn with its two songs in title order.
        click(albums, 1);
        ListView songs = list.findViewById(R.id.song_list);
        assertEquals("Dawn", ((TextView) list.findViewById(R.id.songListViewHeading)).getText().toString());
        assertEquals(Arrays.asList("First Light", "Second Wind"), Arrays.asList(songs.getAdapter().getItem(0), songs.getAdapter().getItem(1)));
        // A group that is gone: the screen closes.
        Intent gone = new Intent(main, SongListDisplayActivity.class).putExtra("view", "albums").putExtra("groupPosition", 9);
        // Group position 9 lies beyond every group, so the screen finishes at once.
        assertTrue(Robolectric.buildActivity(SongListDisplayActivity.class, gone).setup().get().isFinishing());
    }

    /** Typed words list songs, artists and albums; a song plays, an artist opens. */
    @Test
    public void searchLibrary() throws Exception {
        start();
        LoadStaticFields.itemForSearch.expandActionView();
        SearchView search = (SearchView) LoadStaticFields.itemForSearch.getActionView();
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        // A query of only spaces gives no suggestions, while "Bl" gives exactly one, Blue Hour.
        search.setQuery("  ", false);
        settle();
        assertEquals(0, suggestions.getCount());
        search.setQuery("Bl", false);
        settle();
        assertEquals(1, suggestions.getCount());
        // Suggestion rows are built unattached inside a FrameLayout and clicked. A song suggestion
        // starts the service with a one-song playList and collapses the search.
        suggestions.getView(0, null, new FrameLayout(main)).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Arrays.asList(blueHour), play.getBundleExtra("args").getStringArrayList("playList"));
        assertFalse(LoadStaticFields.itemForSearch.isActionViewExpanded());
        LoadStaticFields.itemForSearch.expandActionView();
        search.setQuery("alpha", false);
        settle();
        // For "alpha" the first suggestion is the artist, which opens the artists view at group 0.
        suggestions.getView(0, null, new FrameLayout(main)).performClick();
        Intent open = started();
        assertEquals("artists", open.getStringExtra("view"));
        assertEquals(0, open.getIntExtra("groupPosition", -1));
    }

    /** The details show the tags and the file; the album label opens the album. */
    @Test
    public void songDetails() throws Exception {
        start();
        songMenu("First Light", "Details");
        SongDetailsActivity details = Robolectric.buildActivity(SongDetailsActivity.class, started()).setup().get();
        settle();
        assertEquals("Alpha Band", ((TextView) details.findViewById(R.id.artist)).getText().toString());
        assertEquals("Rock", ((TextView) details.findViewById(R.id.genre)).getText().toString());
        assertEquals(firstLight, ((TextView) details.findViewById(R.id.path)).getText().toString());
        GridView info = details.findViewById(R.id.gridView);
        // Row 1 of the file-info grid holds the format name and value.
        assertEquals("Format : Mp3", ((TextView) row(info, 1).findViewById(R.id.fileInfoName)).getText() + " " + ((TextView) row(info, 1).findViewById(R.id.fileInfoValue)).getText());
        details.findViewById(R.id.album).performClick();
        Intent album = shadowOf(details).getNextStartedActivity();
        // The album label opens the album at Dawn's index in LoadStaticFields.albums.
        assertEquals(LoadStaticFields.albums.indexOf("Dawn"), album.getIntExtra("groupPosition", -1));
        // A file that is gone.
        new File(secondWind).delete();
        songMenu("Second Wind", "Details");
        assertTrue(Robolectric.buildActivity(SongDetailsActivity.class, started()).setup().get().isFinishing());
        assertEquals("File Not Available", ShadowToast.getTextOfLatestToast());
    }

    /** Google with title and artist; YouTube with the title alone when the setting is off. */
    @Test
    public void webSearch() throws Exception {
        start();
        songMenu("First Light", "Search On...");
        // Grid position 0 of the dialog is Google and position 1 is YouTube. The query words are
        // joined with '+'.
        click((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.playList_dialog_grid_view), 0);
        assertEquals("http://www.google.com/search?q=First+Light+Alpha+Band", started().getDataString());
        // Turning includeArtistNameInSearch off drops the artist from the query.
        prefs("mainSettings", "includeArtistNameInSearch", false);
        songMenu("First Light", "Search On...");
        click((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.playList_dialog_grid_view), 1);
        Intent youTube = started();
        assertEquals(Intent.ACTION_VIEW, youTube.getAction());
        assertEquals("http://youtube.com/results?search_query=First+Light", youTube.getDataString());
    }

    /** The range is stored; playback starts at the start and moves on at the end. */
    @Test
    public void bookmarks() throws Exception {
        start();
        songMenu("Blue Hour", "Set Bookmark");
        RangeSeekBar bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RangeSeekBar.class);
        // A bar 415 px wide for a song 8000 ms long gives 8000 / (415 − 15) = 20 ms per pixel, so
        // 2000 ms lands at x 100.
        float msPerPixel = LoadStaticFields.getLength(blueHour) / (bar.getWidth() - 15f);
        // The first drag starts at x 5, by the left thumb, and moves it to 2000 ms. The second
        // starts 10 px from the right edge and moves that thumb to 5000 ms. The stored values are
        // checked to within one pixel's worth.
        drag(bar, 5, 2000 / msPerPixel);
        drag(bar, bar.getWidth() - 10, 5000 / msPerPixel);
        positive();
        List<Long> bookmark = LoadStaticFields.bookMarkMap.get(blueHour);
        assertEquals(2000, bookmark.get(0), msPerPixel);
        assertEquals(5000, bookmark.get(1), msPerPixel);
        click(tab(0).simpleListView, 0);
        deliverService();
        // Waits up to 20 settles for playback to reach the bookmark start, then expects it within
        // 100 ms.
        for (int i = 0; i < 20 && MusicPlayerService.mediaPlayer.getCurrentPosition() < bookmark.get(0); i++)
            settle();
        assertEquals(bookmark.get(0), MusicPlayerService.mediaPlayer.getCurrentPosition(), 100);
        // The main looper clock moves 500 ms per round, up to 8 rounds, until the end bookmark
        // moves playback on to song 1.
        for (int i = 0; i < 8 && MusicPlayerService.playingPosition == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(300);
            settle();
        }
        assertEquals(1, MusicPlayerService.playingPosition);
        // The range is also persisted in the bookmarkStart and bookmarkEnd columns of allSongs.
        Cursor row = MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase()
                .query("allSongs", new String[]{"bookmarkStart", "bookmarkEnd"}, "songPath =?", new String[]{blueHour}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(bookmark, Arrays.asList(row.getLong(0), row.getLong(1)));
        row.close();
    }

    /** The menu adds; the drawer's heart for the playing song removes and adds again. */
    @Test
    public void favourites() throws Exception {
        start();
        songMenu("First Light", "Add To Favourites");
        assertEquals(Arrays.asList(firstLight), favorites());
        // A second add leaves the list unchanged and only shows a snackbar.
        songMenu("First Light", "Add To Favourites");
        settle();
        assertEquals("Already In My Favorites", snackbar());
        // Playing row 1, First Light, makes the drawer's heart refer to it. Each press then
        // toggles the song's place in My Favorites.
        click(tab(0).simpleListView, 1);
        deliverService();
        View heart = ((NavigationView) main.findViewById(R.id.mainNavigationView)).getHeaderView(0).findViewById(R.id.mainDrawerFavorite);
        heart.performClick();
        assertEquals(0, favorites().size());
        heart.performClick();
        assertEquals(Arrays.asList(firstLight), favorites());
    }

    /** The chooser carries the song's file. */
    @Test
    public void share() throws Exception {
        start();
        songMenu("Second Wind", "Share");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose stream uri has the file's path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(secondWind, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** With the permission the ringtone is set once; without it the settings screen opens. */
    @Test
    public void ringtone() throws Exception {
        start();
        // The provider answers the program's media lookups. FILES in songs order puts First Light
        // at index 1, so its _id is 2 and the ringtone holds that row's uri.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.FILES.clear();
        MediaStoreStandIn.FILES.addAll(LoadStaticFields.songs);
        int toasts = ShadowToast.shownToastCount();
        songMenu("First Light", "Set As Ringtone");
        positive();
        assertEquals("content://media/external/audio/media/2", Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
        // Exactly one toast comes from the whole action.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Ringtone Set", ShadowToast.getTextOfLatestToast());
        // With WRITE_SETTINGS denied through app ops, the program opens the manage-write-settings
        // screen and shows a toast.
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        songMenu("Blue Hour", "Set As Ringtone");
        positive();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started().getAction());
        assertEquals("Grant Permission And Try Again !!!!", ShadowToast.getTextOfLatestToast());
    }

    /** The file and its row go and the lists follow; a missing file is reported. */
    @Test
    public void deleteSongs() throws Exception {
        start();
        // Deleting a song removes it from storage, the title list, the artist map and allSongs.
        songMenu("Second Wind", "Delete");
        positive();
        assertFalse(new File(secondWind).exists());
        assertEquals("1 Song Deleted", snackbar());
        assertEquals(Arrays.asList("Blue Hour", "First Light", "untagged"), LoadStaticFields.songsTitles);
        assertEquals(3, tab(0).simpleListView.getCount());
        assertEquals(Arrays.asList(firstLight), LoadStaticFields.songArtistMap.get("Alpha Band"));
        assertEquals(0, DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase(),
                "allSongs", "songPath =?", new String[]{secondWind}));
        // Deleting a file that is already gone is reported as a failed deletion.
        new File(untagged).delete();
        songMenu("untagged", "Delete");
        positive();
        assertEquals("Failed To Delete 1 Song", snackbar());
        ListView list = tab(0).simpleListView;
        // Checking two rows starts the contextual action mode. Clicking the custom view of its
        // delete item deletes the checked songs after confirmation.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        LoadStaticFields.actionMode.getMenu().findItem(R.id.contextMenuDeleteSongs).getActionView().findViewById(R.id.custom_menu_image_view).performClick();
        positive();
        assertFalse(new File(blueHour).exists());
        assertEquals("2 Songs Deleted", snackbar());
        tab(0).simpleListView.setItemChecked(0, false);
    }

    /** Hide a song, hide a folder, then use only one folder (premium, behind AdNotifyActivity). */
    @Test
    public void hideAndListFolders() throws Exception {
        start();
        // Hiding a song takes it out of the title list without a reload.
        songMenu("Second Wind", "Hide");
        positive();
        assertEquals(Arrays.asList("Blue Hour", "First Light", "untagged"), LoadStaticFields.songsTitles);
        ExpandableListView folders = tab(4).expandableListView;
        // Folder groups are sorted, so group 0 is Jazz. Hiding it removes Blue Hour after the
        // reload.
        folders.getExpandableListAdapter().getGroupView(0, false, null, folders).findViewById(R.id.moreExLCRC).performClick();
        pick("Hide Folder");
        positive();
        reloaded();
        assertEquals(Arrays.asList("First Light", "untagged"), LoadStaticFields.songsTitles);
        folders = tab(4).expandableListView;
        // With Jazz hidden, group 0 is Misc and group 1 is Rock.
        folders.getExpandableListAdapter().getGroupView(1, false, null, folders).findViewById(R.id.moreExLCRC).performClick();
        pick("Whitelist Folder");
        // Whitelisting opens AdNotifyActivity with the folder in the "directory" extra.
        Intent gate = started();
        String rock = gate.getStringExtra("directory");
        assertTrue(rock.endsWith("/Rock"));
        AdNotifyActivity basic = Robolectric.buildActivity(AdNotifyActivity.class, gate).setup().get();
        assertEquals("Scan Selected Folders - Premium Feature", ((TextView) basic.findViewById(R.id.title)).getText().toString());
        // With status 1 the same gate goes on to a confirmation dialog.
        StatusInteractor.setStatus(app, 1);
        // Listed beside another folder, the picked one still becomes the only one.
        app.getSharedPreferences(app.getPackageName() + "whiteListedFolders", 0).edit().putString("/x", "/x").putString(rock, rock).commit();
        Robolectric.buildActivity(AdNotifyActivity.class, gate).setup();
        positive();
        reloaded();
        // After confirmation the whitelist holds only Rock, and the library holds only Rock's one
        // song that is not hidden.
        assertEquals(Arrays.asList(rock), new ArrayList<>(app.getSharedPreferences(app.getPackageName() + "whiteListedFolders", 0).getAll().keySet()));
        assertEquals(Arrays.asList("First Light"), LoadStaticFields.songsTitles);
    }

    /** The stored cover of an album goes and the album is marked as having none. */
    @Test
    public void removeCover() throws Exception {
        // Offline: else the art preloader stores covers from the online stand-in an earlier class started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        // A three-byte cover row for Dawn is stored directly so there is a cover to remove.
        ContentValues cover = new ContentValues();
        cover.put("album", "Dawn");
        cover.put("albumArt", new byte[]{1, 2, 3});
        MyDataBaseHelper.getDBHelper(main, "songLists").getWritableDatabase().insert("albumArts", null, cover);
        // Dawn sorts first in the album grid.
        row(tab(2).gridView, 0).findViewById(R.id.grid_row_more).performClick();
        pick("Remove Cover");
        settle();
        // Waits up to 100 settles until the table is empty and Dawn is also listed as having no
        // art.
        for (int i = 0; i < 100 && (DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase(), "albumArts") > 0
                || !LoadStaticFields.noArtAlbums.contains("Dawn")); i++)
            settle();
        assertEquals(0, DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase(), "albumArts"));
        assertTrue(LoadStaticFields.noArtAlbums.contains("Dawn"));
    }

    /** A file the media index reports while the program runs shows in the lists; a gone file leaves. */
    @Test
    public void newSongs() throws Exception {
        start();
        settle();
        // No toast may appear while the program starts.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File added = new File(TestMusic.root(), "New/new_song.mp3");
        added.getParentFile().mkdirs();
        // The new song is a copy of the untagged file. Its media info gives a 5000 ms duration so
        // the shadow player can prepare it.
        Files.copy(new File(untagged).toPath(), added.toPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(added.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        new File(blueHour).delete();
        MediaStoreStandIn.FILES.clear();
        MediaStoreStandIn.FILES.addAll(Arrays.asList(firstLight, secondWind, untagged, added.getAbsolutePath()));
        // Changing the index and notifying the external audio uri is what wakes the program's
        // content observer, which tearDown unregisters. The index now lists the new file and no
        // longer lists Blue Hour.
        main.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        for (int i = 0; i < 100 && !LoadStaticFields.songs.contains(added.getAbsolutePath()); i++)
            settle();
        reloaded();
        assertEquals("1 New Song Found", ShadowToast.getTextOfLatestToast());
        // Blue Hour is gone, and the new file is titled from its name and sorts before untagged.
        assertEquals(Arrays.asList("First Light", "Second Wind", "new_song", "untagged"), LoadStaticFields.songsTitles);
        assertEquals(4, tab(0).simpleListView.getCount());
    }

    /** "Re scan" in the main menu finds a song put on the storage while the program runs; again, nothing changes. */
    @Test
    public void rescanFromTheMainMenu() throws Exception {
        start();
        File live = new File(new File(blueHour).getParentFile(), "blue_hour_live.mp3");
        Files.copy(new File(blueHour).toPath(), live.toPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The "Re scan" item is found by title in the toolbar's action menu.
        MenuBuilder menu = (MenuBuilder) find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().toString().equals("Re scan"))
                    menu.performItemAction(menu.getItem(i), 0);
            reloaded();
            // Both rounds give the same result, so a second scan adds no duplicate. The copy
            // carries the original's tags, so Bravo Trio has two songs.
            assertEquals(Arrays.asList("Blue Hour", "Blue Hour", "First Light", "Second Wind", "untagged"), LoadStaticFields.songsTitles);
            assertTrue(LoadStaticFields.songs.contains(live.getAbsolutePath()));
            assertEquals(5, tab(0).simpleListView.getCount());
            assertEquals(2, LoadStaticFields.songArtistMap.get("Bravo Trio").size());
        }
    }

    /** From the settings' black list, browse to a folder and return it. */
    @Test
    public void pickDirectory() throws Exception {
        start();
        NavigationView drawer = main.findViewById(R.id.mainNavigationView);
        // The drawer item with id 4 opens the settings screen.
        drawer.getMenu().performIdentifierAction(4, 0);
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, started()).setup().get();
        settings.findViewById(R.id.settingsAddBlackListFolder).performClick();
        // The picker is started for a result, and its result intent is handed back through
        // receiveResult below.
        Intent pickIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        DirectoryPickActivity picker = Robolectric.buildActivity(DirectoryPickActivity.class, pickIntent).setup().get();
        settle();
        picker.findViewById(R.id.folderOption).performClick();
        // Pressing the option before choosing a folder only shows a toast.
        assertEquals(" Select a location ", ShadowToast.getTextOfLatestToast());
        ListView contents = picker.findViewById(R.id.contents);
        // Entries are path strings. Clicking one descends into it, and names are taken from the
        // last part of each path to find Music.
        click(contents, 0);
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < contents.getCount(); i++)
            names.add(new File((String) contents.getAdapter().getItem(i)).getName());
        click(contents, names.indexOf("Music"));
        settle();
        View jazz = row(contents, 0);
        // Long-clicking the first entry inside Music, Jazz, returns that path with RESULT_OK.
        contents.getOnItemLongClickListener().onItemLongClick(contents, jazz, 0, 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(TestMusic.root(), "Jazz").getAbsolutePath(), result.getStringExtra("selectedPath"));
        // Handing the result to the settings screen stores the path in the black list preferences.
        shadowOf(settings).receiveResult(pickIntent, Activity.RESULT_OK, result);
        assertTrue(app.getSharedPreferences(app.getPackageName() + "blackListedFolders", 0).contains(result.getStringExtra("selectedPath")));
    }

    // ============================================================ the rules they rest on

    /** The white list and the length limits filter the library; search matches any case, trimmed. */
    @Test
    public void filtersAndSearchMatching() throws Exception {
        String rock = new File(TestMusic.root(), "Rock").getAbsolutePath();
        // The preferences are written before the program starts, so its first load applies them.
        prefs("whiteListedFolders", rock, rock);
        prefs("mainSettings", "whiteListFolders", true);
        prefs("mainSettings", "filterByLength", true);
        prefs("mainSettings", "maxDuration", 4);
        main = TestApp.start();
        // Only Second Wind remains, because the Rock whitelist and the length limit both apply.
        assertEquals(Arrays.asList("Second Wind"), LoadStaticFields.songsTitles);
        assertEquals(Arrays.asList("Dawn"), LoadStaticFields.albums);
        // The suggestion adapter's query runs directly. Outer spaces and mixed case still match
        // album Dawn, which comes back as the only row.
        Cursor found = ((SearchView) LoadStaticFields.itemForSearch.getActionView()).getSuggestionsAdapter().runQueryOnBackgroundThread(" dAWN ");
        assertTrue(found.moveToFirst());
        assertEquals("Dawn", found.getString(found.getColumnIndex("songTitle")));
        assertEquals(3, found.getInt(found.getColumnIndex("isTrack")));
        assertFalse(found.moveToNext());
        found.close();
    }
}

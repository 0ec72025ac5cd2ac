/*
 * Robolectric tests of playlist work: creating a playlist and adding songs, playing and editing it
 * from its dialog, opening it in a window, reordering, exporting, importing, grouping Recently
 * Played by day and zipping. Most paths begin at a drawer playlist, whose dialog menu is a popup
 * clicked through popup(). follow() opens the next screen the program started, and gated() adds
 * the premium check, which stops at AdNotifyActivity when unpaid. Worker threads write the
 * databases and files, so until() polls a condition while idling the main looper. Folders is a
 * content provider that serves external storage as a document tree for the zip test's folder
 * picker.
 */
package com.sollevel.malith.naginimusic;

import static com.sollevel.malith.naginimusic.TestApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    @After
    public void tearDown() {
        // Status 0 is the unpaid state; tests that need paid screens set 1, and this puts it back.
        StatusInteractor.setStatus(RuntimeEnvironment.getApplication(), 0);
        LoadStaticFields.mainActivity = null;
        LoadStaticFields.musicPlayerService = null;
        InstantPlayerActivity.activity = null;
        MyDataBaseHelper.closeConnections();
    }


    /** Opens the next screen of class cls that the program started (others it started, such as system pickers, are passed over). */
    private static <T extends Activity> T follow(Class<T> cls) throws Exception {
        Intent intent;
        // Started activities are consumed in order until one of class cls appears; intents with no
        // component, such as system pickers, are skipped. A matching start must be queued, or the
        // loop reaches a null intent.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName()));
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** Runs the main thread until the program's worker threads have made the condition true. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls for up to 200 × 50 ms, about 10 s; a condition still false at the end is left for
        // the caller's assertions to catch.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        settle();
    }

    private static Callable<Boolean> finished(final Activity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    private static Callable<Boolean> shows(final Activity screen, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(id) != null;
            }
        };
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            TestApp.idle();
            Thread.sleep(30);
        }
    }

    /** Clicks the item of the popup menu shown last (androidx PopupMenu shows a ListView in its own window). */
    @SuppressWarnings("unchecked")
    private static void popup(String title) throws Exception {
        // WindowManagerGlobal's hidden mViews lists the views of open windows; the last one is the
        // newest window, the popup.
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = (List<View>) f.get(WindowManagerGlobal.getInstance());
        ListView list = find(views.get(views.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // The item view is null; only the adapter position and id are passed on.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> songs(String playList) {
        return Arrays.asList(LoadStaticFields.getSongsInPlayList(RuntimeEnvironment.getApplication(), playList, false));
    }

    /** Drawer playlist -> the dialog's menu -> option; returns the dialog. */
    private static AlertDialog playList(MainActivity main, String name, String option) throws Exception {
        // With option null the dialog stays open without its menu being used.
        TestApp.drawer(main, name);
        settle();
        AlertDialog dialog = (AlertDialog) LoadStaticFields.playListViewDialog;
        if (option != null) {
            // The ImageView in the dialog opens its popup menu.
            find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
            popup(option);
        }
        return dialog;
    }

    /** A new playlist made in AddTrackToPlaylistActivity (reached as the song menus reach it) holding paths. */
    private static AddTrackToPlaylistActivity newPlayList(MainActivity main, String name, String... paths) throws Exception {
        // Adding paths through addToPlayListInDatabase starts AddTrackToPlaylistActivity, the
        // screen the song menus reach.
        LoadStaticFields.addToPlayListInDatabase(paths, main);
        AddTrackToPlaylistActivity add = follow(AddTrackToPlaylistActivity.class);
        add.findViewById(R.id.create_play_list_fab).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list of playlists is filled off the main thread, so the test waits for it before
        // looking up the new name.
        until(shows(add, R.id.lv));
        ListView lists = add.findViewById(R.id.lv);
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (lists.getAdapter().getItem(i).equals(name)) lists.performItemClick(null, i, i);
        until(finished(add));
        return add;
    }

    private static MainActivity startWithRoadTrip() throws Exception {
        MainActivity main = TestApp.start();
        // The first three library songs make up Road Trip.
        newPlayList(main, "Road Trip", LoadStaticFields.songs.subList(0, 3).toArray(new String[0]));
        return main;
    }

    /** Follows a premium screen: unpaid it ends at AdNotifyActivity (whose title is checked), paid it opens. */
    private static <T extends Activity> T gated(Class<T> cls, String adTitle) throws Exception {
        T screen = follow(cls);
        // The next start is only peeked, so the ad screen's intent stays queued for follow().
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(AdNotifyActivity.class.getName())) return screen;
        AdNotifyActivity ad = follow(AdNotifyActivity.class);
        // A paid user passes through the ad screen to the real one, which it starts in turn.
        if (StatusInteractor.isPro(ad)) return follow(cls);
        // When unpaid, the ad screen's title names the feature, and gated() returns null.
        assertEquals(adTitle, ((TextView) ad.findViewById(R.id.title)).getText().toString());
        return null;
    }

    private static String export(String playList, int format, int mode) throws Exception {
        PlayListExporterActivity exporter = Robolectric.buildActivity(PlayListExporterActivity.class,
                new Intent().putExtra("playListName", playList).putExtra("shouldShowAd", false)).setup().get();
        return export(exporter, format, mode);
    }

    private static String export(final PlayListExporterActivity exporter, int format, int mode) throws Exception {
        exporter.findViewById(format).performClick();
        exporter.findViewById(mode).performClick();
        exporter.findViewById(R.id.exPlaylistSaveId).performClick();
        // Export ends by finishing the screen or by showing a dialog; a dialog's message is
        // returned, otherwise the latest toast.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return exporter.isFinishing() || ShadowDialog.getLatestDialog().isShowing();
            }
        });
        if (ShadowDialog.getLatestDialog().isShowing())
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        return toast();
    }

    @Test
    public void createsAPlaylistAndAddsSongs() throws Exception {
        MainActivity main = TestApp.start();
        List<String> all = LoadStaticFields.songs;
        ListView list = find(main.getWindow().getDecorView(), ListView.class);
        LoadStaticFields.listAdapter.getView(0, null, list).findViewById(R.id.listViewAlbumArt).performClick();
        popup("Add To Play List");
        AddTrackToPlaylistActivity add = follow(AddTrackToPlaylistActivity.class);
        add.findViewById(R.id.create_play_list_fab).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(d.getWindow().getDecorView(), EditText.class);
        name.setText("My Favorites");
        // "My Favorites" is refused as a name and a slash is refused as a character, each with its
        // own error.
        assertEquals("Invalid Name", name.getError().toString());
        name.setText("Road/Trip");
        assertEquals("Invalid Characters", name.getError().toString());
        name.setText("Road Trip");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(shows(add, R.id.lv));
        // SAVE with no name typed creates nothing, also after a name was saved before.
        add.findViewById(R.id.create_play_list_fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((ListView) add.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        until(finished(add));
        // Only the first song was chosen from the song menu, so one track was added.
        assertEquals("1 track  was added", toast());

        playList(main, "Road Trip", "Add Songs");
        SongSelectionActivity selection = follow(SongSelectionActivity.class);
        until(shows(selection, R.id.main_listView));
        RecyclerView rows = selection.findViewById(R.id.main_listView);
        // Measuring and laying out the RecyclerView creates its rows so they can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        // Rows 1 and 2 are chosen; song 0 is already in Road Trip, and it stays first after the
        // add.
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performClick();
        selection.findViewById(R.id.fab).performClick();
        until(finished(selection));
        assertEquals("Songs were added to Road Trip", toast());
        assertEquals(all.get(0), songs("Road Trip").get(0));
        assertEquals(new HashSet<>(all.subList(0, 3)), new HashSet<>(songs("Road Trip")));
    }

    @Test
    public void playsAndEditsAPlaylistFromItsView() throws Exception {
        MainActivity main = startWithRoadTrip();
        playList(main, "My Favorites", null);
        // A playlist with no songs shows a toast instead of its dialog.
        assertEquals("No Tracks !", toast());
        List<String> all = LoadStaticFields.songs;
        AlertDialog dialog = playList(main, "Road Trip", null);
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(3, rows.getAdapter().getCount());
        // Tapping row 1 starts the service with the whole playlist in its args bundle and
        // startPosition 1.
        rows.performItemClick(null, 1, 1);
        Bundle args = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("args");
        assertEquals(all.subList(0, 3), args.getStringArrayList("playList"));
        assertEquals(1, args.getInt("startPosition"));

        dialog = playList(main, "Road Trip", null);
        rows = find(dialog.getWindow().getDecorView(), ListView.class);
        // Row 0's own menu offers Remove for that song.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.popup_image).performClick();
        popup("Remove");
        assertEquals("Song Removed !", toast());
        // The removal is written off the main thread, so the test waits 200 ms before reading the
        // playlist.
        Thread.sleep(200);
        assertEquals(all.subList(1, 3), songs("Road Trip"));
    }

    /** The dialog's menu opens the playlist in SongListDisplayActivity; a song tapped there plays. */
    @Test
    public void playlistOpensInAWindow() throws Exception {
        MainActivity main = startWithRoadTrip();
        List<String> all = LoadStaticFields.songs;
        playList(main, "Road Trip", "Open In Window");
        SongListDisplayActivity window = follow(SongListDisplayActivity.class);
        assertEquals("Playlist - Road Trip", ((TextView) window.findViewById(R.id.title)).getText().toString());
        GridView groups = window.findViewById(R.id.grid);
        // The window shows three groups, and group 0 holds the three songs.
        assertEquals(3, groups.getCount());
        groups.performItemClick(null, 0, 0);
        settle();
        ListView songs = window.findViewById(R.id.song_list);
        assertEquals(3, songs.getCount());
        songs.performItemClick(songs.getAdapter().getView(2, null, songs), 2, 2);
        Bundle args = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("args");
        // The started queue's startPosition points at the tapped song, all.get(2).
        assertEquals(all.get(2), args.getStringArrayList("playList").get(args.getInt("startPosition")));
    }

    @Test
    public void reordersAndRemovesSongs() throws Exception {
        MainActivity main = startWithRoadTrip();
        List<String> all = LoadStaticFields.songs;
        playList(main, "Road Trip", "Re-arrange");
        // Unpaid, Re-arrange reaches the ad screen with this title.
        gated(PlayListReOrderActivity.class, "Re-arrange playlist - Premium Feature");
        StatusInteractor.setStatus(main, 1);
        // The built-in Recently Added list is refused with a toast even when paid.
        playList(main, "Recently Added", "Re-arrange");
        follow(PlayListReOrderActivity.class);
        assertEquals("The order of this playlist cannot be changed", toast());

        playList(main, "Road Trip", "Re-arrange");
        PlayListReOrderActivity reorder = gated(PlayListReOrderActivity.class, null);
        until(shows(reorder, R.id.listView));
        RecyclerView rows = reorder.findViewById(R.id.listView);
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        // The reorder list's first item decoration is its ItemTouchHelper; the callback is read
        // from its private field.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(rows.getItemDecorationAt(0), "mCallback");
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(0));
        callback.onSwiped(rows.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        reorder.findViewById(R.id.doneButton).performClick();
        until(finished(reorder));
        assertEquals("Re ordered", toast());
        // After the drag and the swipe, Done saves songs 2 and 0, in that order.
        assertEquals(Arrays.asList(all.get(2), all.get(0)), songs("Road Trip"));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void exportsAPlaylist() throws Exception {
        MainActivity main = startWithRoadTrip();
        playList(main, "Road Trip", "Export");
        // Unpaid, Export stops at the ad screen.
        assertNull(gated(PlayListExporterActivity.class, "Export PlayList - Premium Feature"));
        StatusInteractor.setStatus(main, 1);
        playList(main, "Road Trip", "Export");
        PlayListExporterActivity exporter = gated(PlayListExporterActivity.class, null);
        // Saving before a format and a path mode are chosen only shows a toast.
        exporter.findViewById(R.id.exPlaylistSaveId).performClick();
        assertEquals("Select attributes", toast());
        assertEquals("Saved Successfully", export(exporter, R.id.m3uRadioId, R.id.absFP_mode));
        // The file goes to PlayLists/Sollevel and is named after the playlist with its space
        // removed.
        File file = new File(Environment.getExternalStorageDirectory(), "PlayLists/Sollevel/RoadTrip.m3u");
        assertEquals(LoadStaticFields.songs.subList(0, 3), LoadStaticFields.getPathsFromPlayListFile(file.getPath()));
    }

    @Test
    public void importsAPlaylistFileWithAMissingSong() throws Exception {
        MainActivity main = TestApp.start();
        List<String> all = LoadStaticFields.songs;
        File file = new File(TestMusic.root(), "trip.m3u");
        String missing = new File(TestMusic.root(), "Rock/missing.mp3").getPath();
        // Lines are the M3U header, a path relative to the file's folder, an absolute path and a
        // path to no file.
        Files.write(file.toPath(), Arrays.asList("#EXTM3U", "Rock/second_wind.mp3", all.get(0), missing));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Round 0 is unpaid and stops at the ad screen; round 1 imports "trip"; round 2 imports
        // the same name again and ends at the name-exists dialog.
        for (int paid = 0; paid < 3; paid++) {
            if (paid == 1) StatusInteractor.setStatus(main, 1);
            Robolectric.buildActivity(InstantPlayerActivity.class, view).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            PlayListImporterActivity importer = gated(PlayListImporterActivity.class, "Import PlayList - Premium Feature");
            if (paid == 0) continue;
            // The suggested name is the file name without its extension.
            assertEquals("trip", ((EditText) importer.findViewById(R.id.playListName)).getText().toString());
            EditText name = importer.findViewById(R.id.playListName);
            name.setText("");
            importer.findViewById(R.id.ok).performClick();
            // An empty name is refused, and the same field keeps the error.
            assertEquals("Invalid", name.getError().toString());
            assertSame(name, importer.findViewById(R.id.playListName));
            name.setText("trip");
            importer.findViewById(R.id.ok).performClick();
            until(paid == 1 ? finished(importer) : new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog().isShowing();
                }
            });
            // File order is kept, the relative entry resolves to the song's full path, and the
            // missing path is kept.
            assertEquals(Arrays.asList(all.get(2), all.get(0), missing), songs("trip"));
        }
        assertEquals("Playlist Imported Successfully", toast());
        assertEquals("A playlist by this same name exists. Select an action. ",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void groupsRecentlyPlayedByDay() throws Exception {
        MainActivity main = TestApp.start();
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(main, "playLists").getWritableDatabase();
        // Ages in days: today, 400 days ago and yesterday.
        long now = System.currentTimeMillis();
        long[] ago = {0, 400, 1};
        for (int i = 0; i < 3; i++) {
            ContentValues row = new ContentValues();
            row.put("songPath", LoadStaticFields.songs.get(i));
            // Each offset is days × 24 × 3600 × 1000 ms; the long days value keeps the product
            // from overflowing int (400 days is over 34 billion ms).
            row.put("time", now - ago[i] * 24 * 3600 * 1000);
            db.insert(LoadStaticFields.getTableName("Recently Played"), null, row);
        }
        // A week that starts today, so yesterday lies in the week before.
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // The -u-fw- Unicode extension sets the locale's first day of the week to today's weekday.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]));
        TestApp.drawer(main, "Recently Played");
        AdvancedGroupedPlayListViewActivity grouped = follow(AdvancedGroupedPlayListViewActivity.class);
        until(shows(grouped, R.id.advanceGroupedPlayListView));
        ExpandableListAdapter groups = ((ExpandableListView) grouped.findViewById(R.id.advanceGroupedPlayListView)).getExpandableListAdapter();
        // Five groups, with one song each in the first, second and last and none in the two
        // between.
        assertEquals(5, groups.getGroupCount());
        assertEquals(Arrays.asList(1, 1, 0, 0, 1), Arrays.asList(groups.getChildrenCount(0), groups.getChildrenCount(1),
                groups.getChildrenCount(2), groups.getChildrenCount(3), groups.getChildrenCount(4)));
    }

    @Test
    public void zipsAPlaylistIntoAPickedFolder() throws Exception {
        MainActivity main = startWithRoadTrip();
        playList(main, "Road Trip", "Zip");
        // Unpaid, Zip stops at the ad screen.
        assertNull(gated(PlayListZipActivity.class, "Zip playlist"));
        StatusInteractor.setStatus(main, 1);
        // The provider is registered under a test authority and needs MANAGE_DOCUMENTS to read or
        // write.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Folders.class).create(info);
        // The target folder must exist, since the provider reports a directory only for a folder
        // on disk.
        new File(Environment.getExternalStorageDirectory(), "Zips").mkdirs();
        playList(main, "Road Trip", "Zip");
        PlayListZipActivity zip = gated(PlayListZipActivity.class, null);
        // The folder picker's result is handed straight to the screen as if the user chose Zips.
        shadowOf(zip).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, "Zips")));
        until(finished(zip));
        assertEquals("Zip file created.", toast());
        List<String> entries = new ArrayList<>();
        ZipFile file = new ZipFile(new File(Environment.getExternalStorageDirectory(), "Zips/Road_Trip.zip"));
        for (ZipEntry entry : Collections.list(file.entries())) entries.add(entry.getName());
        // The zip holds a folder named after the playlist, with its M3U first and then the songs.
        assertEquals(Arrays.asList("Road Trip/RoadTrip.m3u", "Road Trip/blue_hour.mp3", "Road Trip/first_light.mp3",
                "Road Trip/second_wind.mp3"), entries);
        String m3u = new String(file.getInputStream(file.getEntry("Road Trip/RoadTrip.m3u")).readAllBytes(), "UTF-8");
        // The packed M3U lists songs by bare file name, relative to its own folder.
        assertTrue(m3u, m3u.contains("\nblue_hour.mp3"));
        File zips = new File(Environment.getExternalStorageDirectory(), "Zips");
        // The zips folder holds only the finished archive.
        assertEquals(Collections.singletonList("Road_Trip.zip"), Arrays.asList(zips.list()));

        // The dialog is recreated (the device turned) while a song is being zipped; its Cancel stops the worker.
        // A pipe holds the song's read until then.
        File held = new File(TestMusic.root(), "held.mp3");
        // A named pipe: reading it blocks until something writes, which keeps the zip worker stuck
        // on this song.
        new ProcessBuilder("mkfifo", held.getPath()).start().waitFor();
        newPlayList(main, "Slow", held.getPath());
        ActivityController<PlayListZipActivity> turned = Robolectric.buildActivity(PlayListZipActivity.class,
                new Intent().putExtra("playlistName", "Slow").putExtra("shouldShowAd", false)).setup();
        shadowOf(turned.get()).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, "Zips")));
        // The archive exists once the worker has started and is blocked on the pipe.
        until(() -> new File(zips, "Slow.zip").exists());
        // The screen is recreated and Cancel is pressed on the new instance, which must still
        // reach the running worker.
        turned.recreate();
        turned.get().findViewById(R.id.cancel_progress).performClick();
        // Writing to the pipe frees the worker's blocked read; if the reader is already gone, the
        // broken pipe is ignored.
        Thread feeder = new Thread(() -> {
            try {
                Files.write(held.toPath(), new byte[1]);
            } catch (IOException brokenPipe) {
            }
        });
        feeder.setDaemon(true);
        feeder.start();
        // Waits until no SaveZip thread remains alive.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PlayListZipActivity.SaveZip));
        assertEquals("Cancelled", toast());
        // The cancelled archive is deleted; only the earlier zip is left.
        assertEquals(Collections.singletonList("Road_Trip.zip"), Arrays.asList(zips.list()));
    }

    /**
     * A document tree over the device's storage, standing in for the system's folder picker provider. A plain
     * provider: Robolectric hands DocumentFile's queries to the query form that DocumentsProvider refuses.
     */
    public static class Folders extends ContentProvider {
        /**
         * A document id is a path relative to external storage, such as "Zips".
         */
        private static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row is returned for any URI, using the caller's projection; RowBuilder.add by
            // column name skips columns not in it.
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        /** DocumentsContract.createDocument and deleteDocument arrive here. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // Every method other than create is handled as a delete of the document's file.
            if (!method.equals(DocumentsContract.METHOD_CREATE_DOCUMENT)) {
                file(DocumentsContract.getDocumentId(uri)).delete();
                return null;
            }
            // The new id is the parent id, a slash, the display name and the extension for its
            // MIME type; "Zips", "Road_Trip" and application/zip give "Zips/Road_Trip.zip".
            String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME) + "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(extras.getString(Document.COLUMN_MIME_TYPE));
            try {
                // An IOException here returns null, so no document URI is handed back.
                file(id).createNewFile();
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "w" or "r", is turned into open flags for the file behind
            // the id.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The four formats with absolute paths read back as the playlist; relative entries resolve from the file's folder. */
    @Test
    public void exportedFilesReadBackInPlayOrder() throws Exception {
        MainActivity main = startWithRoadTrip();
        List<String> all = LoadStaticFields.songs;
        StatusInteractor.setStatus(main, 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "PlayLists/Sollevel");
        List<String> expected = Arrays.asList(all.get(0), all.get(1), all.get(2));
        // The format ids and file names line up by index.
        int[] formats = {R.id.m3uRadioId, R.id.plsRadioId, R.id.xspfRadioId, R.id.wplRadioId};
        String[] names = {"RoadTrip.m3u", "RoadTrip.pls", "RoadTrip.xspf", "RoadTrip.wpl"};
        for (int i = 0; i < 4; i++) {
            // The file name is the assertion message, so a failure names the format.
            assertEquals(names[i], "Saved Successfully", export("Road Trip", formats[i], R.id.absFP_mode));
            assertEquals(names[i], expected, LoadStaticFields.getPathsFromPlayListFile(new File(dir, names[i]).getPath()));
        }
        // With relative paths, the second PLS entry reads back as first_light.mp3 inside the
        // playlist's own folder.
        assertEquals("Saved Successfully", export("Road Trip", R.id.plsRadioId, R.id.relFP_mode));
        assertEquals(new File(dir, "first_light.mp3").getPath(), LoadStaticFields.getPathsFromPlayListFile(new File(dir, "RoadTrip.pls").getPath()).get(1));
    }
}

package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Jobs 41-48 of the tag, art and online area, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TagAndOnlineJobsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        long t = System.currentTimeMillis();
        standin.SpotifyStandIn.start();
        System.out.println("STANDIN " + (System.currentTimeMillis() - t));
        main = TestApp.start();
        System.out.println("START " + (System.currentTimeMillis() - t));
    }

    @After
    public void tearDown() {
        MyDataBaseHelper.closeConnections();
    }

    @Test
    public void editsOneSongsTagsWithACoverFromOnline() throws Exception {
        String path = TestMusic.root() + "/Rock/first_light.mp3";
        menu(songRow("First Light").findViewById(R.id.listViewAlbumArt), "Edit Tags");
        SongTagEditorActivity editor = follow(SongTagEditorActivity.class);
        String[] values = {"Evening Song", "Charlie Choir", "Voices", "Choral", "2", "1", "2015"};
        int[] fields = {R.id.editTitle, R.id.editArtist, R.id.editAlbum, R.id.editGenre, R.id.editTrackNumber, R.id.editDiscNumber, R.id.editYear};
        for (int i = 0; i < fields.length; i++) ((TextView) editor.findViewById(fields[i])).setText(values[i]);
        menu(editor.findViewById(R.id.pickArt), "Retrieve from internet");
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AlbumArtRetrieverActivity retriever = follow(AlbumArtRetrieverActivity.class);
        waitFor(() -> retriever.findViewById(R.id.albumArtRetrieverList) != null);
        ListView covers = retriever.findViewById(R.id.albumArtRetrieverList);
        System.out.println("COVERS " + covers.getCount() + " " + covers.getAdapter().getItem(0));
        covers.performItemClick(null, 0, 0);
        System.out.println("RESULT " + shadowOf(retriever).getResultIntent().getData());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(retriever).getResultIntent());
        waitFor(() -> SongTagEditorActivity.createdFile != null);
        editor.findViewById(R.id.doneButton).performClick();
        waitFor(editor::isFinishing);
        org.jaudiotagger.tag.Tag tag = org.jaudiotagger.audio.AudioFileIO.read(new java.io.File(path)).getTag();
        for (org.jaudiotagger.tag.FieldKey key : new org.jaudiotagger.tag.FieldKey[]{org.jaudiotagger.tag.FieldKey.TITLE, org.jaudiotagger.tag.FieldKey.ARTIST, org.jaudiotagger.tag.FieldKey.ALBUM, org.jaudiotagger.tag.FieldKey.GENRE, org.jaudiotagger.tag.FieldKey.TRACK, org.jaudiotagger.tag.FieldKey.DISC_NO, org.jaudiotagger.tag.FieldKey.YEAR})
            System.out.println("TAG " + key + " " + tag.getFirst(key));
        System.out.println("ART " + tag.getFirstArtwork());
        System.out.println("LISTS " + LoadStaticFields.artists + LoadStaticFields.albums + LoadStaticFields.genres + LoadStaticFields.songsTitles);
        android.database.Cursor c = MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase().rawQuery("select songTitle,artist,album,genre,trackNo,discNumber,length(albumArt) from allSongs where songPath=?", new String[]{path});
        c.moveToFirst();
        System.out.println("ROW " + android.database.DatabaseUtils.dumpCurrentRowToString(c));
        System.out.println("ALBUMARTS " + android.database.DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase(), "albumArts", "album=?", new String[]{"Voices"}));
    }

    @Test
    public void editsAGroupsTags() throws Exception {
        menu(tile(1, "Alpha Band").findViewById(R.id.grid_row_more), "Edit Tags");
        GroupTagEditor editor = follow(GroupTagEditor.class);
        ((TextView) editor.findViewById(R.id.tagEditorAlbumET)).setText("Dusk");
        ((TextView) editor.findViewById(R.id.tagEditorGenreET)).setText("Indie");
        ((TextView) editor.findViewById(R.id.tagEditorYearEt)).setText("abc");
        editor.findViewById(R.id.tagEditorSaveButton).performClick();
        waitFor(editor::isFinishing);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Thread.sleep(3000);
        for (String f : new String[]{"/Rock/first_light.mp3", "/Rock/second_wind.mp3"}) {
            org.jaudiotagger.tag.Tag tag = org.jaudiotagger.audio.AudioFileIO.read(new java.io.File(TestMusic.root() + f)).getTag();
            System.out.println("TAG " + tag.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM) + " " + tag.getFirst(org.jaudiotagger.tag.FieldKey.GENRE) + " [" + tag.getFirst(org.jaudiotagger.tag.FieldKey.YEAR) + "] " + tag.getClass());
        }
        System.out.println("LISTS " + LoadStaticFields.artists + LoadStaticFields.albums + LoadStaticFields.genres);
    }

    @Test
    public void setsAnArtistImageFromOnline() throws Exception {
        menu(tile(1, "Bravo Trio").findViewById(R.id.grid_row_more), "Set Artist Image");
        IconAddingActivity adding = follow(IconAddingActivity.class);
        ListView choices = adding.findViewById(R.id.listView);
        choices.performItemClick(null, 1, 1);
        waitFor(() -> adding.findViewById(R.id.save) != null);
        adding.findViewById(R.id.save).performClick();
        System.out.println("ARTISTARTS " + android.database.DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase(), "artistArts", "artist=?", new String[]{"Bravo Trio"}));
        System.out.println("MAP " + LoadStaticFields.artistArtMap.get("Bravo Trio"));
    }

    @Test
    public void preloadsArt() throws Exception {
        android.database.sqlite.SQLiteDatabase db = MyDataBaseHelper.getDBHelper(main, "songLists").getReadableDatabase();
        waitFor(() -> android.database.DatabaseUtils.queryNumEntries(db, "albumArts") >= 2 && android.database.DatabaseUtils.queryNumEntries(db, "artistArts") >= 2);
        View tile = tile(2, "Dawn");
        waitFor(() -> LoadStaticFields.artMap.get("Dawn") != null);
        System.out.println("NOART " + LoadStaticFields.noArtAlbums + LoadStaticFields.noArtArtists + LoadStaticFields.noArtGenres);
    }

    @Test
    public void topAlbumsThenDiscovery() throws Exception {
        menu(tile(1, "Alpha Band").findViewById(R.id.grid_row_more), "Top Albums");
        TopAlbumsByArtistActivity top = follow(TopAlbumsByArtistActivity.class);
        waitFor(() -> top.findViewById(R.id.content) != null);
        ListView list = top.findViewById(R.id.content);
        System.out.println("ALBUMS " + list.getCount() + " " + list.getAdapter().getItem(0) + " " + ((TextView) top.findViewById(R.id.artistName)).getText());
        list.performItemClick(null, 0, 0);
        AlbumDiscoveryActivity discovery = follow(AlbumDiscoveryActivity.class);
        waitFor(() -> discovery.findViewById(R.id.count) != null);
        System.out.println("COUNT " + ((TextView) discovery.findViewById(R.id.count)).getText());
    }

    @Test
    public void topTracks() throws Exception {
        menu(tile(1, "Bravo Trio").findViewById(R.id.grid_row_more), "Top Tracks");
        TopTracksByArtistActivity top = follow(TopTracksByArtistActivity.class);
        waitFor(() -> top.findViewById(R.id.selectedNameTitlesList_) != null);
        ListView list = top.findViewById(R.id.selectedNameTitlesList_);
        System.out.println("TRACKS " + list.getCount() + " " + list.getAdapter().getItem(0) + " children " + list.getChildCount());
    }

    @Test
    public void artistInfo() throws Exception {
        menu(tile(1, "Alpha Band").findViewById(R.id.grid_row_more), "Artist Info");
        ArtistInfoActivity info = follow(ArtistInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.artistInfoDetails) != null);
        System.out.println("INFO " + ((TextView) info.findViewById(R.id.artistInfoName)).getText() + " | " + ((TextView) info.findViewById(R.id.artistInfoDetails)).getText() + " | " + ((TextView) info.findViewById(R.id.artistInfoLibrary)).getText());
    }

    // ------------------------------------------------------------ helpers

    /** The tile of the heading in the grid of the pager page. */
    private View tile(int page, String heading) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        TestApp.idle();
        ListAdapter adapter = page == 1 ? LoadStaticFields.artistGridAdapter : page == 2 ? LoadStaticFields.albumGridAdapter : LoadStaticFields.genreGridAdapter;
        GridView grid = find(main.getWindow().getDecorView(), GridView.class, v -> v.getAdapter() == adapter);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (heading.equals(((TextView) child.findViewById(R.id.grid_row_album_name)).getText().toString())) return child;
        }
        throw new AssertionError("no tile " + heading + " among " + grid.getChildCount());
    }

    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View songRow(String title) {
        ListView list = main.findViewById(R.id.simpleListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.rowTextView)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no song " + title);
    }

    /** Opens the anchor's popup menu and clicks the item with the title. */
    private static void menu(View anchor, String title) {
        anchor.performClick();
        TestApp.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class, v -> true);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                TestApp.idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Starts the screen the program opened last. */
    private static <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}

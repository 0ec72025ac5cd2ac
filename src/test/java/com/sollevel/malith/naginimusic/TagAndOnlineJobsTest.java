/*
 * Drives the tag-editing, cover-art and online look-up screens end to end from the main screen's
 * popup menus, then checks the tag, matching and token rules those screens rely on. setUp starts
 * the catalogue service in standin.SpotifyStandIn, clears the static library status and art caches
 * in LoadStaticFields, and gives every shadow media player a 30000 ms clip. tearDown drops the
 * static main activity and closes database connections. Tests reach screens through the helpers at
 * the end: page flips the pager, row and tile find views by their text, menu clicks a popup item
 * by title, follow builds the activity last started, and await and waitFor poll the looper.
 * Results are read from the files' tags, the songLists database and the LoadStaticFields lists and
 * maps.
 */
package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Jobs 41-48 (tags, art, online look-ups) reached from the launcher, against standin.SpotifyStandIn;
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TagAndOnlineJobsTest {

    /**
     * Indexes of the main screen's pager pages, used by page and tile.
     */
    private static final int SONGS = 0, ARTISTS = 1, ALBUMS = 2, GENRES = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); row, tile and page all read the main screen through it, so each test must
     * call start() before using them.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standin.SpotifyStandIn.start();
        // The library and art caches are static: start as a fresh process would.
        LoadStaticFields.status = 0;
        LoadStaticFields.artMap = LoadStaticFields.artistArtMap = null;
        LoadStaticFields.noArtAlbums = LoadStaticFields.noArtArtists = null;
        // The previews the stand-in serves are 30 s clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() {
        // mainActivity is static and would otherwise outlive this test; StartTest checks that
        // TestApp.start() sets it again.
        LoadStaticFields.mainActivity = null;
        // Connections come from MyDataBaseHelper.getDBHelper and are shared, so they are closed
        // after each test to keep them out of the next one.
        MyDataBaseHelper.closeConnections();
    }

    @Test
    public void editsEveryFieldOfOneSongWithACoverFromTheLookUp() throws Exception {
        start();
        String path = song("Rock/first_light.mp3");
        // Edit Tags for a single song is found in the popup menu of the row's album-art view.
        menu(row("First Light").findViewById(R.id.listViewAlbumArt), "Edit Tags");
        SongTagEditorActivity editor = follow(SongTagEditorActivity.class);
        // Fields and values pair by index, and the FieldKey array below keeps the same order so
        // each typed value is checked against its own tag.
        int[] fields = {R.id.editTitle, R.id.editArtist, R.id.editAlbum, R.id.editGenre, R.id.editTrackNumber, R.id.editDiscNumber, R.id.editYear};
        String[] values = {"Evening Song", "Charlie Choir", "Voices", "Choral", "2", "1", "2015"};
        for (int i = 0; i < fields.length; i++) ((TextView) editor.findViewById(fields[i])).setText(values[i]);
        menu(editor.findViewById(R.id.pickArt), "Retrieve from internet");
        // The request is only peeked, so follow still takes it next, and it is kept to hand the
        // cover back as the answer to this very request.
        Intent request = shadowOf(app).peekNextStartedActivity();
        AlbumArtRetrieverActivity retriever = follow(AlbumArtRetrieverActivity.class);
        // The covers are listed only once the look-up has finished in the background, hence the
        // wait.
        ListView covers = await(retriever, R.id.albumArtRetrieverList);
        // Entries read album, newline, artist, and this one comes from the album and artist typed
        // into the editor.
        assertEquals("Voices\nCharlie Choir", covers.getAdapter().getItem(0));
        covers.performItemClick(null, 0, 0);
        // Picking a cover ends the retriever with the image address as its result data.
        Intent cover = shadowOf(retriever).getResultIntent();
        assertTrue(cover.getDataString().startsWith("https://i.scdn.co/image/"));
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, cover);
        // Done is pressed only once the editor's static createdFile is set after the cover result
        // arrives.
        waitFor(() -> SongTagEditorActivity.createdFile != null);
        editor.findViewById(R.id.doneButton).performClick();
        // The editor finishes some time after Done, so it is polled rather than checked at once.
        waitFor(editor::isFinishing);

        Tag tag = AudioFileIO.read(new File(path)).getTag();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.DISC_NO, FieldKey.YEAR};
        for (int i = 0; i < keys.length; i++) assertEquals(values[i], tag.getFirst(keys[i]));
        assertNotNull(tag.getFirstArtwork());
        // Alpha Band stays because second_wind.mp3 still carries it, and Charlie Choir joins the
        // sorted list.
        assertEquals(Arrays.asList("Alpha Band", "Bravo Trio", "Charlie Choir", "Unknown"), LoadStaticFields.artists);
        // songAlbumMap maps an album to its song paths, and the new album Voices holds just this
        // file.
        assertEquals(Arrays.asList(path), LoadStaticFields.songAlbumMap.get("Voices"));
        // The columns are joined with | so a single query checks six database fields of the row;
        // the year is checked on the tag only.
        assertEquals("Evening Song|Charlie Choir|Voices|Choral|2|1", query("select songTitle||'|'||artist||'|'||album||'|'||genre||'|'||trackNo||'|'||discNumber from allSongs where songPath=?", path));
        assertEquals("1", query("select count(*) from albumArts where album=?", "Voices"));

        // Mistake: the file went away before its editor opened.
        new File(song("Rock/second_wind.mp3")).delete();
        // The row is still listed, but its file is gone, so the editor ends in its first setup and
        // shows a toast.
        menu(row("Second Wind").findViewById(R.id.listViewAlbumArt), "Edit Tags");
        assertTrue(follow(SongTagEditorActivity.class).isFinishing());
        assertEquals("File Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsEveryFileOfAGroup() throws Exception {
        start();
        // The artist's Edit Tags opens one editor over all of Alpha Band's files, here
        // first_light.mp3 and second_wind.mp3.
        GroupTagEditor editor = open(ARTISTS, "Alpha Band", "Edit Tags", GroupTagEditor.class);
        // Mistake: a cover look-up without an album name.
        menu(editor.findViewById(R.id.tagEditorArtTv), "Retrieve from internet");
        // With the album field empty the retriever finishes as soon as it is set up.
        assertTrue(follow(AlbumArtRetrieverActivity.class).isFinishing());
        assertEquals("Enter the album name first", ShadowToast.getTextOfLatestToast());

        ((TextView) editor.findViewById(R.id.tagEditorAlbumET)).setText("Dusk");
        ((TextView) editor.findViewById(R.id.tagEditorGenreET)).setText("Indie");
        ((TextView) editor.findViewById(R.id.tagEditorYearEt)).setText("2021");
        editor.findViewById(R.id.tagEditorSaveButton).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Tags changed", ShadowToast.getTextOfLatestToast());
        // Dawn drops out because both of its songs were moved to Dusk; Night and Unknown belong to
        // the other songs.
        assertEquals(Arrays.asList("Dusk", "Night", "Unknown"), LoadStaticFields.albums);
        assertEquals(Arrays.asList("Indie", "Jazz", "Unknown"), LoadStaticFields.genres);
        for (String file : new String[]{"Rock/first_light.mp3", "Rock/second_wind.mp3"}) {
            // Files may still be being written after the editor finishes, so the year is polled
            // before the album and genre are read.
            waitFor(() -> LoadStaticFields.getYear(song(file)).equals("2021"));
            assertEquals("Dusk", LoadStaticFields.getAlbumFromTag(song(file)));
            assertEquals("Indie", LoadStaticFields.getGenreFromTag(song(file)));
        }
        // The database row is rewritten as well as the file tag.
        assertEquals("Dusk", query("select album from allSongs where songPath=?", song("Rock/second_wind.mp3")));
    }

    @Test
    public void setsAnArtistImageOnlineAndAGenreImageFromStorage() throws Exception {
        start();
        // Set Artist Image opens the image screen for the artist; list item 1 starts the online
        // image search.
        IconAddingActivity adding = open(ARTISTS, "Bravo Trio", "Set Artist Image", IconAddingActivity.class);
        ((ListView) adding.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The save view is polled for, since it is found only after the background fetch has put
        // it up.
        await(adding, R.id.save).performClick();
        assertEquals("1", query("select count(*) from artistArts where artist=?", "Bravo Trio"));
        // The image is stored both as a table row and in the in-memory artist art map.
        assertNotNull(LoadStaticFields.artistArtMap.get("Bravo Trio"));

        // A blank 300 by 300 PNG is written to the app's files directory and given back below as
        // what the image chooser picked.
        File png = new File(app.getFilesDir(), "choir.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IconAddingActivity genre = open(GENRES, "Jazz", "Set Genre Image", IconAddingActivity.class);
        // The genre screen asked for an image with startActivityForResult; its intent is answered
        // with the file's URI.
        Intent chooser = shadowOf(genre).getNextStartedActivityForResult().intent;
        shadowOf(genre).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await(genre, R.id.save).performClick();
        assertEquals("1", query("select count(*) from genreArts where genre=?", "Jazz"));

        // The screen is recreated (the device turned) while the picked image is still being read: the new one shows it.
        // A pipe holds the read until then.
        File slow = new File(app.getFilesDir(), "slow.png");
        // mkfifo makes a named pipe: opening it to read blocks until a writer opens it, which
        // holds the screen's read open until the feeder starts. This needs mkfifo on the host.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        // This screen is built with its own controller so that it can be recreated mid-read.
        menu(tile(GENRES, "Jazz").findViewById(R.id.grid_row_more), "Set Genre Image");
        ActivityController<IconAddingActivity> turned = Robolectric.buildActivity(IconAddingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(turned.get()).receiveResult(shadowOf(turned.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(slow)));
        turned.recreate();
        // The image is read twice (size, then pixels), and the second read may stop early.
        Thread feeder = new Thread(() -> {
            // Each write opens the pipe afresh and blocks until a reader opens it, so two writes
            // meet the two reads; an exception from a read that stopped early is swallowed.
            for (int i = 0; i < 2; i++) {
                try {
                    Files.write(slow.toPath(), Files.readAllBytes(png.toPath()));
                } catch (Exception brokenPipe) {
                }
            }
        });
        // As a daemon, a writer still blocked on a reader that never came does not keep the JVM
        // running.
        feeder.setDaemon(true);
        feeder.start();
        // Passing means the recreated screen reached its save view with the image piped in after
        // recreation.
        await(turned.get(), R.id.save);
    }

    @Test
    public void preloadsAlbumAndArtistArtIntoTheTablesAndTheGrids() throws Exception {
        start();
        // Art for the albums and the artists is fetched in the background after start, so the two
        // table counts are polled, for up to about 10 s.
        waitFor(() -> query("select count(*) from albumArts where album in ('Dawn','Night')").equals("2")
                && query("select count(*) from artistArts where artist in ('Alpha Band','Bravo Trio')").equals("2"));
        // The albums tab is shown first so that its grid has tiles for the check below to read.
        tile(ALBUMS, "Dawn");
        // The grid redraws when its loader's timer fires, a moment after the art is stored, and each load decodes its own
        // copy of the stored art, so the tile is awaited and compared by content.
        waitFor(() -> LoadStaticFields.artMap.get("Dawn") != null && LoadStaticFields.artMap.get("Dawn")
                .sameAs(((BitmapDrawable) ((ImageView) tile(ALBUMS, "Dawn").findViewById(R.id.grid_row_image)).getDrawable()).getBitmap()));
        // After the preload no album or artist is left in the no-art sets.
        assertTrue(LoadStaticFields.noArtAlbums.isEmpty() && LoadStaticFields.noArtArtists.isEmpty());
    }

    @Test
    public void discoveryCountsPlaysOwnedTracksAndPreviewsTheOthers() throws Exception {
        start();
        AlbumDiscoveryActivity discovery = open(ALBUMS, "Dawn", "Album Details", AlbumDiscoveryActivity.class);
        // Two of Dawn's three catalogue tracks are in the library.
        assertEquals("You already have : 2/3", text(discovery, R.id.count));
        ListView tracks = discovery.findViewById(R.id.list);
        // Row 0 is an owned track, so clicking it starts the player service with a playList of
        // just that file.
        tracks.getChildAt(0).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(Arrays.asList(song("Rock/first_light.mp3")), play.getBundleExtra("args").getStringArrayList("playList"));
        // Row 2 is not owned, so a long click plays its preview, and idling lets the player reach
        // STARTED.
        tracks.getChildAt(2).performLongClick();
        TestApp.idle();
        // The screen keeps its player in a private field, read here by reflection.
        MediaPlayer preview = ReflectionHelpers.getField(discovery, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());
        // The link view opens the album's catalogue page by its URL.
        discovery.findViewById(R.id.lastFm).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://open.spotify.com/album/"));
    }

    @Test
    public void topAlbumsOpenOneInDiscovery() throws Exception {
        start();
        TopAlbumsByArtistActivity top = open(ARTISTS, "Alpha Band", "Top Albums", TopAlbumsByArtistActivity.class);
        // The list is put up by background work, so it is awaited before its adapter is read.
        ListView albums = await(top, R.id.content);
        assertEquals("Top Albums by Alpha Band", text(top, R.id.artistName));
        assertEquals(Arrays.asList("Dawn", "Dusk"), Arrays.asList(albums.getAdapter().getItem(0), albums.getAdapter().getItem(1)));
        // Picking Dawn opens the same discovery screen and the same owned count as the album
        // tile's own menu.
        albums.performItemClick(null, 0, 0);
        AlbumDiscoveryActivity discovery = follow(AlbumDiscoveryActivity.class);
        assertEquals("You already have : 2/3", text(discovery, R.id.count));
    }

    @Test
    public void topTracksWithAPreview() throws Exception {
        start();
        TopTracksByArtistActivity top = open(ARTISTS, "Bravo Trio", "Top Tracks", TopTracksByArtistActivity.class);
        ListView tracks = await(top, R.id.selectedNameTitlesList_);
        assertEquals(3, tracks.getCount());
        assertEquals("Blue Hour", tracks.getAdapter().getItem(0));
        // Row 1's play button starts that track's preview; the player is read first, and idling
        // then lets it start.
        tracks.getChildAt(1).findViewById(R.id.playerBBB).performClick();
        MediaPlayer preview = ReflectionHelpers.getField(top, "mediaPlayer");
        TestApp.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());
        // Row 0's album link starts a screen with the track's album and artist as extras.
        tracks.getChildAt(0).findViewById(R.id.aLisT).performClick();
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals("Night", album.getStringExtra("album"));
        assertEquals("Bravo Trio", album.getStringExtra("artist"));
    }

    @Test
    public void artistInfoShowsTheOnlineFactsAndTheLibrary() throws Exception {
        start();
        ArtistInfoActivity info = open(ARTISTS, "Alpha Band", "Artist Info", ArtistInfoActivity.class);
        // Facts come from the catalogue: genres joined with commas, followers grouped by thousands
        // and popularity out of 100.
        assertEquals("Genres: rock, indie rock\nFollowers: 48,210\nPopularity: 61/100", text(info, R.id.artistInfoDetails));
        // The library line counts Alpha Band's two songs and their one album.
        assertEquals("In your library: 2 songs in 1 album", text(info, R.id.artistInfoLibrary));
    }

    @Test
    public void onlineScreensReportNoConnectionAndAnArtistTheCatalogueLacks() throws Exception {
        // Delta Quartet gets a song and so a tile in the grid, though the catalogue has no entry
        // for it.
        start("Delta Quartet");
        ArtistInfoActivity info = open(ARTISTS, "Delta Quartet", "Artist Info", ArtistInfoActivity.class);
        await(info, R.id.artistInfoDetails);
        assertEquals("Artist Not Found Online", ShadowToast.getTextOfLatestToast());
        TopTracksByArtistActivity tracks = open(ARTISTS, "Delta Quartet", "Top Tracks", TopTracksByArtistActivity.class);
        // Top Tracks ends itself with a toast when the look-up fails.
        waitFor(tracks::isFinishing);
        assertEquals("Error Occurred", ShadowToast.getTextOfLatestToast());

        // With no active network, Top Albums and Album Details finish as soon as they are set up;
        // Activity.class is passed because only that finish is checked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(open(ARTISTS, "Alpha Band", "Top Albums", Activity.class).isFinishing());
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(open(ALBUMS, "Dawn", "Album Details", Activity.class).isFinishing());
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        // The image screen does not finish offline; picking the online search instead brings up a
        // dialog offering a Google search.
        IconAddingActivity adding = open(ARTISTS, "Alpha Band", "Set Artist Image", IconAddingActivity.class);
        ((ListView) adding.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Couldn't retrieve artist image. Search on Google ? ",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // ------------------------------------------------------------ rules

    @Test
    public void eachTagFieldIsReadFromTheFile() throws Exception {
        // Index 3 is the untagged installed song, so its artist reads Unknown and its track number
        // 0 before any tag is written.
        File file = TestMusic.install().get(3);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        assertEquals("Unknown", LoadStaticFields.getArtistFromTag(file.getPath()));
        assertEquals(0, LoadStaticFields.getTrackNo(file.getPath()));
        // Totals of 12 tracks and 2 discs are written too, so the getters must return the number
        // alone: track 3 and disc 2.
        String[] values = {"Hymn Of The Hills", "Charlie Choir", "Voices", "Choral", "3", "12", "2", "2", "2015"};
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.TRACK_TOTAL, FieldKey.DISC_NO, FieldKey.DISC_TOTAL, FieldKey.YEAR};
        for (int i = 0; i < keys.length; i++) tag.setField(keys[i], values[i]);
        audio.commit();
        String path = file.getPath();
        assertEquals(Arrays.asList("Hymn Of The Hills", "Charlie Choir", "Voices", "Choral", "3", "2", "2015"),
                Arrays.asList(LoadStaticFields.getTitle(path), LoadStaticFields.getArtistFromTag(path), LoadStaticFields.getAlbumFromTag(path),
                        LoadStaticFields.getGenreFromTag(path), "" + LoadStaticFields.getTrackNo(path), "" + LoadStaticFields.getDiscNo(path), LoadStaticFields.getYear(path)));
    }

    @Test
    public void ownedTracksMatchByTitleIgnoringCaseAndSpaces() throws Exception {
        start();
        // The titles are changed directly in the database after start; matching ignores case and
        // spaces, so " FIRSTlight " still counts as First Light, but Second Winds does not match
        // Second Wind, giving 1/3.
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(app, "songLists").getWritableDatabase();
        db.execSQL("update allSongs set songTitle=? where songTitle=?", new Object[]{" FIRSTlight ", "First Light"});
        db.execSQL("update allSongs set songTitle=? where songTitle=?", new Object[]{"Second Winds", "Second Wind"});
        AlbumDiscoveryActivity discovery = open(ALBUMS, "Dawn", "Album Details", AlbumDiscoveryActivity.class);
        assertEquals("You already have : 1/3", text(discovery, R.id.count));
    }

    @Test
    public void accessTokenServesForSixTenthsOfItsLifeThenIsRenewed() throws Exception {
        start();
        // With a lifetime of 1000 the token is served for 600; sleeping 700 passes that, so the
        // next call fetches a new one and marks this one invalid.
        AccessTokenIssuer issuer = new AccessTokenIssuer("first", 1000);
        assertEquals("first", issuer.getAccessToken());
        Thread.sleep(700);
        String renewed = issuer.getAccessToken();
        assertFalse(issuer.isValid);
        assertNotEquals("first", renewed);
        assertNotNull(renewed);
        // The renewed token is also the one the shared issuer in LoadStaticFields hands out.
        assertEquals(renewed, LoadStaticFields.tokenIssuer.getAccessToken());
        // An issuer given a null token is invalid from the start.
        assertFalse(new AccessTokenIssuer(null, 1000).isValid);
    }

    // ------------------------------------------------------------ helpers

    /** Starts the program; extra artists get a song each in the music folder. */
    private void start(String... extraArtists) throws Exception {
        // The extra files copy the untagged song and get only an ARTIST tag; they are written
        // before TestApp.start() so the library load finds them.
        File untagged = TestMusic.install().get(3);
        for (String artist : extraArtists) {
            File file = new File(untagged.getParentFile(), artist + ".mp3");
            Files.copy(untagged.toPath(), file.toPath());
            AudioFile audio = AudioFileIO.read(file);
            audio.getTagOrCreateAndSetDefault().setField(FieldKey.ARTIST, artist);
            audio.commit();
        }
        main = TestApp.start();
    }

    private static String song(String name) {
        // Song paths are given relative to the installed test music root.
        return new File(TestMusic.root(), name).getPath();
    }

    private String query(String sql, String... args) {
        // stringForQuery returns the first column of the first row; each ? is bound to args in
        // order.
        return DatabaseUtils.stringForQuery(MyDataBaseHelper.getDBHelper(app, "songLists").getReadableDatabase(), sql, args);
    }

    private View row(String title) {
        page(SONGS);
        ListView list = main.findViewById(R.id.simpleListView);
        // Only rows that currently exist as children are searched, so a song scrolled out of view
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.rowTextView)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no song " + title);
    }

    /** The tile of the heading in the grid of the tab. */
    private View tile(int tab, String heading) {
        page(tab);
        // Any tab other than ARTISTS or ALBUMS, SONGS included, is looked up in the genre grid.
        ListAdapter adapter = tab == ARTISTS ? LoadStaticFields.artistGridAdapter : tab == ALBUMS ? LoadStaticFields.albumGridAdapter : LoadStaticFields.genreGridAdapter;
        // The grid is found by its adapter rather than by id, searching the whole window.
        GridView grid = find(main.getWindow().getDecorView(), GridView.class, g -> g.getAdapter() == adapter);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (heading.equals(((TextView) child.findViewById(R.id.grid_row_album_name)).getText().toString())) return child;
        }
        throw new AssertionError("no tile " + heading);
    }

    private void page(int tab) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        TestApp.idle();
    }

    /** Chooses the item of a tile's menu and starts the screen it opens. */
    private <T extends Activity> T open(int tab, String heading, String item, Class<T> type) {
        menu(tile(tab, heading).findViewById(R.id.grid_row_more), item);
        return follow(type);
    }

    /**
     * Depth-first search from root in pre-order; returns the first view of the type that passes
     * the test, or null.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the anchor's popup menu and clicks the item with the title. */
    private static void menu(View anchor, String title) {
        // The click opens the popup, and idling lets it be shown before the latest popup window is
        // read.
        anchor.performClick();
        TestApp.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.<Application>getApplication()).getLatestPopupWindow();
        // The first list inside the popup holds the menu items.
        ListView list = find(popup.getContentView(), ListView.class, v -> true);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items match on their exact title text.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        // Reached only when no item has the title.
        fail("no menu item " + title);
    }

    /** Starts the screen the program asked for last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue; the screen named in it is built
        // and run through setup, and asSubclass throws if it is not of the requested type.
        Intent intent = shadowOf(RuntimeEnvironment.<Application>getApplication()).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(type), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view once the screen's background work has put it up. */
    private static <V extends View> V await(Activity activity, int id) throws InterruptedException {
        // Returns only once the view exists; waitFor fails the test otherwise.
        waitFor(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) throws InterruptedException {
        return ((TextView) await(activity, id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of running the looper and sleeping 50 ms, about 10 s, ending early once
        // the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // The condition is checked once more so that a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}

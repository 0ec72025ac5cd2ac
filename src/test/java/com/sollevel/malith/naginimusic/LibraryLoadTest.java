/*
 * Tests that install TestMusic's sample files, run AsyncTaskRunner over their root folder on the
 * test thread, and then check the static lists and maps in LoadStaticFields. setUp takes four file
 * paths by position from TestMusic.install(), and tearDown closes MyDataBaseHelper's connections
 * after each test. The second test writes SharedPreferences before loading, so the load sees a
 * hidden song, a blacklisted folder and a minimum length.
 */
package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Loads TestMusic's folder the way MainActivity does, through AsyncTaskRunner. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoadTest {

    private Context context;
    /**
     * Absolute paths of the four installed files, in the order install() returns them, used as
     * expected values.
     */
    private String firstLight, secondWind, blueHour, untagged;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // setUp needs at least four files here, in this fixed order.
        List<File> files = TestMusic.install();
        firstLight = files.get(0).getAbsolutePath();
        secondWind = files.get(1).getAbsolutePath();
        blueHour = files.get(2).getAbsolutePath();
        untagged = files.get(3).getAbsolutePath();
    }

    @After
    public void tearDown() {
        MyDataBaseHelper.closeConnections();
    }

    /** AsyncTaskRunner's own sequence: constructor, doInBackground, onPostExecute. */
    private void loadMusicFolder() {
        AsyncTaskRunner runner = new AsyncTaskRunner(new String[]{TestMusic.root().getAbsolutePath()}, context);
        // Calling doInBackground and handing its result to onPostExecute on the same thread means
        // the static fields are filled before this method returns.
        runner.onPostExecute(runner.doInBackground());
    }

    private String folder(String name) {
        // Builds paths the same way the expected directories list stores them, as absolute paths
        // under the test root.
        return new File(TestMusic.root(), name).getAbsolutePath();
    }

    @Test
    public void findsTheSongsInTheListsAndMaps() {
        loadMusicFolder();

        assertEquals(1, LoadStaticFields.status);
        assertEquals(Arrays.asList(blueHour, firstLight, secondWind, untagged), LoadStaticFields.songs);
        assertEquals(Arrays.asList("Blue Hour", "First Light", "Second Wind", "untagged"), LoadStaticFields.songsTitles);
        // Songs missing a tag are expected under "Unknown", so each list here has one more entry
        // than the tagged values.
        assertEquals(Arrays.asList("Alpha Band", "Bravo Trio", "Unknown"), LoadStaticFields.artists);
        assertEquals(Arrays.asList("Dawn", "Night", "Unknown"), LoadStaticFields.albums);
        assertEquals(Arrays.asList("Jazz", "Rock", "Unknown"), LoadStaticFields.genres);
        assertEquals(Arrays.asList(firstLight, secondWind), LoadStaticFields.songArtistMap.get("Alpha Band"));
        assertEquals(Arrays.asList("First Light", "Second Wind"), LoadStaticFields.songArtistMapTitles.get("Alpha Band"));
        assertEquals(Collections.singletonList(blueHour), LoadStaticFields.songAlbumMap.get("Night"));
        assertEquals(Collections.singletonList("untagged"), LoadStaticFields.songAlbumMapTitles.get("Unknown"));
        assertEquals(Arrays.asList(firstLight, secondWind), LoadStaticFields.songGenreMap.get("Rock"));
        assertEquals(Collections.singletonList("Blue Hour"), LoadStaticFields.songGenreMapTitles.get("Jazz"));
        assertEquals(Arrays.asList(folder("Jazz"), folder("Misc"), folder("Rock")), LoadStaticFields.directories);
        // The path index is needed because songDirectoryMapTitles is keyed by display name, while
        // songDirectoryMap is keyed by path.
        int rock = LoadStaticFields.directories.indexOf(folder("Rock"));
        assertEquals(Arrays.asList(firstLight, secondWind), LoadStaticFields.songDirectoryMap.get(folder("Rock")));
        assertEquals(Arrays.asList("First Light", "Second Wind"),
                LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(rock)));
        assertEquals("Bravo Trio", LoadStaticFields.getArtist(blueHour));
        // Length is checked in milliseconds within 100, so about six seconds.
        assertEquals(6000, LoadStaticFields.getLength(firstLight), 100);
    }

    @Test
    public void leavesOutHiddenSongsBlackListedFoldersAndShortSongs() {
        String pkg = context.getPackageName();
        // Preference file names start with the package name, and the song path serves as both key
        // and value.
        context.getSharedPreferences(pkg + "blackListedSongPaths", 0).edit().putString(untagged, untagged).commit();
        context.getSharedPreferences(pkg + "blackListedFolders", 0).edit().putString(folder("Jazz"), folder("Jazz")).commit();
        context.getSharedPreferences(pkg + "mainSettings", 0).edit().putBoolean("blackListFolders", true)
                .putBoolean("filterByLength", true).putInt("minDuration", 5).commit();

        loadMusicFolder();

        // Trace: untagged is hidden, and blueHour sits in the blacklisted Jazz folder. secondWind
        // is in Rock and not hidden, so only the 5-second minimum removes it, which leaves
        // firstLight.
        assertEquals(Collections.singletonList(firstLight), LoadStaticFields.songs);
        assertEquals(Collections.singletonList("Alpha Band"), LoadStaticFields.artists);
        assertEquals(Collections.singletonList(folder("Rock")), LoadStaticFields.directories);
    }
}

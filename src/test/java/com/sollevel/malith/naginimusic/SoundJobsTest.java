/*
 * Robolectric tests that drive the equaliser, per-song equaliser and recipe screens from
 * MainActivity and check both the live audio objects on MusicPlayerService and what was written to
 * shared preferences. Each test acts through the UI, and the helpers follow and play then take the
 * activity or service intent that action queued and build it, so they must run after the click
 * that starts it. The two nested shadows make the equaliser and player answer as a device would.
 * Player, activity and equaliser state sits in static fields, so tearDown stops the player,
 * destroys every service built by play and nulls those fields before the next test.
 */
package com.sollevel.malith.naginimusic;

import static com.sollevel.malith.naginimusic.TestApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/** Equaliser, per-song equaliser and recipes (jobs 37-40), reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SoundJobsTest.ShadowEq.class, SoundJobsTest.ShadowPlayer.class})
public class SoundJobsTest {


    /** A device's bands run from -15 dB to 15 dB and start at 0. */
    @Implements(Equalizer.class)
    public static class ShadowEq extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Reads the parameter id as a native-order int at offset 0. order() also changes the
            // byte order of the caller's buffer.
            int p = param.order(ByteOrder.nativeOrder()).getInt(0);
            // Parameter 2 gets a zeroed two-byte value, so a band level read before any set is 0,
            // as the class comment says.
            if (p == 2) return Optional.of(ByteBuffer.allocate(2));
            // Ids other than 1 and 2 fall back to Robolectric's default answer.
            if (p != 1) return super.getDefaultParameter(param);
            // Parameter 1 gets two native-order shorts, -1500 at offset 0 and 1500 at offset 2, in
            // hundredths of a dB, giving the -15 to 15 dB range in the class comment.
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, (short) -1500).putShort(2, (short) 1500));
        }
    }

    /** A device player keeps the speed and pitch it is given. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlayer extends ShadowMediaPlayer {
        /**
         * Null until setPlaybackParams is called, so getPlaybackParams returns null before any
         * set.
         */
        private PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    private Application app;
    // Every service built by play is kept here so tearDown can destroy it.
    private final List<ServiceController<MusicPlayerService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state lives on between tests in one JVM, so it is reset before each test.
        LoadStaticFields.status = 0;
        // As on a device, a spinner tells its listener of a new selection at its next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Stops playback before the services are destroyed below. If musicPlayerService is already
        // null, there is nothing to stop.
        if (LoadStaticFields.musicPlayerService != null) LoadStaticFields.musicPlayerService.stopPlayer();
        for (ServiceController<MusicPlayerService> service : services) service.destroy();
        StatusInteractor.setStatus(app, 0);
        MyEqualizerActivity.channelMap = null;
        MyEqualizerActivity.bandMap = null;
        MyEqualizerActivity.activity = null;
        LoadStaticFields.mainActivity = null;
        LoadStaticFields.musicPlayerService = null;
        MyDataBaseHelper.closeConnections();
    }

    // Lets work from background threads reach the main thread and run. Each of the 10 rounds moves
    // the main looper's clock on by 20 ms and then sleeps 30 ms of real time. That is 200 ms of
    // looper time and at least 300 ms of wall time.
    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    private SharedPreferences prefs(String name) {
        // The app keeps its preferences under the package name plus a suffix. For example,
        // prefs("recipes") opens the package name followed by "recipes", in mode 0, which is
        // private.
        return app.getSharedPreferences(app.getPackageName() + name, 0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Selects the drawer item with this title. */
    private static void drawer(MainActivity main, String title) throws Exception {
        TestApp.drawer(main, title);
        settle();
    }

    /** Opens the screen the program started last. */
    private <T extends Activity> ActivityController<T> follow(Class<T> cls) throws Exception {
        // Takes and removes the newest started-activity intent. If nothing was started,
        // getComponent throws on null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return screen;
    }

    /** Runs the player service with the queue the program sent last; returns that queue. */
    private Bundle play() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs create and one start command with flags 0 and start id 1, as the system would for a
        // started service.
        services.add(Robolectric.buildService(MusicPlayerService.class, intent).create().startCommand(0, 1));
        settle();
        // The queue the program sent travels in the "args" bundle extra.
        return intent.getBundleExtra("args");
    }

    private MainActivity startPlayingFirstLight() throws Exception {
        return playFirstLight(TestApp.start());
    }

    private MainActivity playFirstLight(MainActivity main) throws Exception {
        ListView list = main.findViewById(R.id.simpleListView);
        // Clicks the child at position 1 with id 1, the row that plays First Light. The status
        // check below confirms the service began playing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        play();
        assertEquals(1, MusicPlayerService.playerStatus);
        return main;
    }

    /** Moves a seek bar by key presses, as a user does. */
    private static void key(View bar, int code, int times) {
        // Each press goes straight to the bar's onKeyDown, so the bar moves by its own key step,
        // with no focus or touch needed.
        for (int i = 0; i < times; i++)
            bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Touches a vertical band bar at this share of its height from the top. */
    private static void touchBand(RecyclerView bands, int row, int barId, float down) {
        View bar = bands.getChildAt(row).findViewById(barId);
        long t = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN at x = 10 and y = height times down. For a 400-pixel bar and
        // 0.25, y is 100. The tests expect a touch in the top quarter to raise a band and one at
        // 0.75 to lower it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() * down, 0));
    }

    private static void nameDialog(String name) {
        // Fills and submits whichever dialog was shown last, so it must directly follow the click
        // that opens the name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.manual_dialog_edittext)).setText(name);
        dialog.findViewById(R.id.manual_dialog_submit).performClick();
    }

    /** Clicks the item with this title in the popup menu shown last. */
    private void popup(String title) {
        // Compares each adapter item's toString with the title. The click passes a null view, with
        // both position and id set to the index.
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                menu.performItemClick(null, i, i);
                return;
            }
        // Reached only when no item matches the title.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void recipeIsCreatedEditedAndDeletedFromTheDrawer() throws Exception {
        MainActivity main = TestApp.start();
        drawer(main, "New Recipe");
        RecipeCreatingActivity creator = follow(RecipeCreatingActivity.class).get();
        creator.findViewById(R.id.helpMe).performClick();
        // The help button opens the tutorial already turned to page 3.
        assertEquals(3, ((ViewPager) follow(TutorialActivity.class).get().findViewById(R.id.viewPagerHelpTips)).getCurrentItem());
        EditText name = creator.findViewById(R.id.recipeNameEditText);
        name.setText(" ");
        // A blank name gets the error "Invalid", and the create button stays disabled.
        assertEquals("Invalid", name.getError().toString());
        assertFalse(creator.findViewById(R.id.createRecipeButton).isEnabled());
        name.setText("Mix");
        creator.findViewById(R.id.button2).performClick();
        AlertDialog artists = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) artists.findViewById(R.id.setAllEditText)).setText("100");
        artists.findViewById(R.id.setAllButton).performClick();
        ListView rows = artists.findViewById(R.id.recipeItemListView);
        // getView builds a fresh view for row 1, the Bravo Trio row. Clicking its checkbox still
        // reaches the adapter's data, because the recipe's blacklistedArtists ends up holding
        // Bravo Trio.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkBox).performClick();
        artists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        creator.findViewById(R.id.createRecipeButton).performClick();
        assertEquals("Recipe Mix created!", toast());
        assertEquals(Collections.singleton("Mix"), prefs("recipes").getStringSet("recipes", null));
        assertEquals(100f, prefs("recipe_Mix").getFloat("Artist_Alpha Band", 0), 0);
        assertEquals(0f, prefs("recipe_Mix").getFloat("Genre_Rock", -1), 0);
        assertEquals(Collections.singleton("Bravo Trio"), prefs("recipe_Mix").getStringSet("blacklistedArtists", null));

        drawer(main, "New Recipe");
        creator = follow(RecipeCreatingActivity.class).get();
        name = creator.findViewById(R.id.recipeNameEditText);
        name.setText(" mix");
        // Once Mix exists, " mix" is refused with a different error, "Invalid Name".
        assertEquals("Invalid Name", name.getError().toString());
        assertFalse(creator.findViewById(R.id.createRecipeButton).isEnabled());

        drawer(main, "Mix");
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // In a recipe's choice dialog, item 1 opens the editor and item 0 plays the recipe, as in
        // recipePlaysFromTheDrawer.
        choice.performItemClick(null, 1, 1);
        creator = follow(RecipeCreatingActivity.class).get();
        creator.findViewById(R.id.shuffleBox).performClick();
        creator.findViewById(R.id.createRecipeButton).performClick();
        // Saving a recipe that already exists gives "saved!" rather than "created!". The next
        // assert shows that shares set earlier stay.
        assertEquals("Recipe Mix saved!", toast());
        assertFalse(prefs("recipe_Mix").getBoolean("shuffle", true));
        assertEquals(100f, prefs("recipe_Mix").getFloat("Artist_Alpha Band", 0), 0);

        drawer(main, "Mix");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        creator = follow(RecipeCreatingActivity.class).get();
        creator.findViewById(R.id.deleteRecipe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the deletion's toast and preference changes can be
        // seen.
        TestApp.idle();
        assertEquals("Deleted !", toast());
        assertTrue(prefs("recipes").getStringSet("recipes", null).isEmpty());
        assertTrue(prefs("recipe_Mix").getAll().isEmpty());
    }

    @Test
    public void recipePlaysFromTheDrawer() throws Exception {
        prefs("recipes").edit().putStringSet("recipes", Collections.singleton("Dawn Only")).commit();
        // Every key the player reads is written here, with only the Dawn album given a share
        // (100). The result is the two songs asserted below.
        prefs("recipe_Dawn Only").edit().putFloat("Album_Dawn", 100).putFloat("ArtistDefault", 0).putFloat("AlbumDefault", 0)
                .putFloat("GenreDefault", 0).putStringSet("blacklistedFolders", new HashSet<String>())
                .putStringSet("blacklistedArtists", new HashSet<String>()).putStringSet("blacklistedAlbums", new HashSet<String>())
                .putStringSet("blacklistedGenres", new HashSet<String>()).putBoolean("allowDuplicates", false).putBoolean("shuffle", true).commit();
        MainActivity main = TestApp.start();
        drawer(main, "Dawn Only");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        follow(RecipePlayerActivity.class);
        assertEquals("Playing 2 songs", toast());
        Bundle queue = play();
        // A recipe with shuffle true reaches the service as forceShuffle.
        assertTrue(queue.getBoolean("forceShuffle"));
        assertEquals(Arrays.asList("First Light", "Second Wind"), titles(queue));
        assertEquals(1, MusicPlayerService.playerStatus);
    }

    @Test
    public void equaliserAppliesItsSettingsToThePlayingSongAndKeepsThem() throws Exception {
        MainActivity main = TestApp.start();
        drawer(main, "Equalizer");
        // With nothing playing, the equaliser screen finishes at once and shows a toast.
        assertTrue(follow(MyEqualizerActivity.class).get().isFinishing());
        assertEquals("Player is inactive", toast());
        playFirstLight(main);
        drawer(main, "Equalizer");
        MyEqualizerActivity screen = follow(MyEqualizerActivity.class).get();
        touchBand((RecyclerView) screen.findViewById(R.id.eq_control_recycleview), 1, R.id.seekBar, 0.25f);
        short level = MusicPlayerService.equalizer.getBandLevel((short) 1);
        assertTrue(level > 0);
        // The touched band is applied to the live equaliser and stored as eqBand1 with the same
        // level.
        assertEquals(level, prefs("eqPresets").getInt("eqBand1", 0));

        // The asserts below fix the results of these presses: two bass steps give 100, one
        // virtualizer step gives 50, and five speed steps give 1.25.
        key(screen.findViewById(R.id.seekbar_bass_booster), KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        key(screen.findViewById(R.id.seekbar_virtualizer), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        key(screen.findViewById(R.id.speed_seekbar), KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        // The first song rises from silence to full volume (about 6 s); the user sets the left volume after that.
        for (int i = 0; i < 400 && MusicPlayerService.mediaPlayer.getLeftVolume() < 1f; i++) Thread.sleep(50);
        // Ten left presses bring the left volume to 0.5. Without the wait above, the fade-in could
        // still be changing the left volume.
        key(screen.findViewById(R.id.eq_left_volume_seekBar), KeyEvent.KEYCODE_DPAD_LEFT, 10);
        assertEquals(100, MusicPlayerService.bassBoost.getRoundedStrength());
        assertEquals(50, MusicPlayerService.virtualizer.getRoundedStrength());
        assertEquals(1.25f, MusicPlayerService.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(0.5f, MusicPlayerService.mediaPlayer.getLeftVolume(), 0.001f);
        assertEquals(100, prefs("bassBoost").getInt("value", 0));
        assertEquals(50, prefs("virtualizer").getInt("value", 0));
        assertEquals(1.25f, prefs("playbackParams").getFloat("speedValue", 0), 0.001f);
        assertEquals(0.5f, prefs("channelVolumes").getFloat("leftVolume", 0), 0.001f);

        // Granted here, just before reverb is switched on and configured.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        screen.findViewById(R.id.reverb_onoff_switch).performClick();
        settle();
        ((Spinner) screen.findViewById(R.id.reverb_preset_spinner)).setSelection(1);
        settle();
        assertTrue(MusicPlayerService.reverb.getEnabled());
        // The reverb reaches the player as its aux effect, matched by the effect id.
        assertEquals(MusicPlayerService.reverb.getId(), ((ShadowMediaPlayer) shadowOf(MusicPlayerService.mediaPlayer)).getAuxEffect());
        assertEquals(4609, MusicPlayerService.reverb.getDecayTime());
        assertEquals("Large Hall", prefs("selectedReverbProfile").getString("name", null));
        assertTrue(prefs("switchSettings").getBoolean("reverb", false));
    }

    @Test
    public void presetsAreSavedUnderTheirNamesAndRestoredByName() throws Exception {
        MainActivity main = startPlayingFirstLight();
        drawer(main, "Equalizer");
        ActivityController<MyEqualizerActivity> controller = follow(MyEqualizerActivity.class);
        MyEqualizerActivity screen = controller.get();
        RecyclerView bands = screen.findViewById(R.id.eq_control_recycleview);
        touchBand(bands, 2, R.id.seekBar, 0.25f);
        short warm = MusicPlayerService.equalizer.getBandLevel((short) 2);
        screen.findViewById(R.id.eq_preset_saver).performClick();
        nameDialog("Warm");
        // Preset names are stored as name to name, and the levels under a preferences file of the
        // same name.
        assertEquals("Warm", prefs("customEqPresetNames").getString("Warm", null));
        assertEquals(warm, prefs("Warm").getInt("eqBand2", 0));
        // Band 1 was never touched, so it is saved as the shadow's start level of 0.
        assertEquals(0, prefs("Warm").getInt("eqBand1", -1));
        assertEquals("Warm", MyEqualizerActivity.spinner.getSelectedItem());

        // Switching to Custom and lowering band 2 must leave the saved Warm levels alone, as the
        // asserts below check.
        MyEqualizerActivity.spinner.setSelection(MyEqualizerActivity.presetNames.indexOf("Custom"));
        TestApp.idle();
        touchBand(bands, 2, R.id.seekBar, 0.75f);
        assertTrue(MusicPlayerService.equalizer.getBandLevel((short) 2) < 0);
        assertEquals(warm, prefs("Warm").getInt("eqBand2", 0));
        screen.findViewById(R.id.eq_preset_saver).performClick();
        nameDialog("Warm");
        // A name already saved is refused with "Exists", and a blank one with "Invalid".
        assertEquals("Exists", toast());
        nameDialog(" ");
        assertEquals("Invalid", toast());

        // Picking Warm again restores band 2 on the live equaliser and copies it into eqPresets.
        MyEqualizerActivity.spinner.setSelection(MyEqualizerActivity.presetNames.indexOf("Warm"));
        TestApp.idle();
        assertEquals(warm, MusicPlayerService.equalizer.getBandLevel((short) 2));
        assertEquals(warm, prefs("eqPresets").getInt("eqBand2", 0));
        // The screen is destroyed and opened again to show that the chosen preset name survives.
        controller.pause().stop().destroy();
        drawer(main, "Equalizer");
        follow(MyEqualizerActivity.class);
        assertEquals("Warm", MyEqualizerActivity.spinner.getSelectedItem());
    }

    @Test
    public void perSongEqualiserIsSavedAppliedAndRemoved() throws Exception {
        MainActivity main = startPlayingFirstLight();
        // Per-song settings are keyed by the playing song's entry in the play list.
        String firstLight = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
        ListView list = main.findViewById(R.id.simpleListView);
        list.getChildAt(1).findViewById(R.id.listViewAlbumArt).performClick();
        popup("Custom Equalizer");
        // With status left at 0, the screen finishes and starts AdNotifyActivity with action
        // "customEq". Setting status 1 below lets it open.
        assertTrue(follow(CustomEqActivity.class).get().isFinishing());
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(AdNotifyActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("customEq", gate.getStringExtra("action"));

        StatusInteractor.setStatus(app, 1);
        list.getChildAt(1).findViewById(R.id.listViewAlbumArt).performClick();
        popup("Custom Equalizer");
        ActivityController<CustomEqActivity> controller = follow(CustomEqActivity.class);
        CustomEqActivity screen = controller.get();
        // Row 3 is the fourth band. Its level becomes the fifth field of the saved string.
        touchBand((RecyclerView) screen.findViewById(R.id.recycleView), 3, R.id.verticalSeekBarId, 0.25f);
        short level = CustomEqActivity.customEq.getBandLevel((short) 3);
        key(screen.findViewById(R.id.speedSeekBarId), KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        screen.findViewById(R.id.setButtonId).performClick();
        // The per-song settings are checked only after the screen is destroyed and settle has run.
        controller.pause().stop().destroy();
        settle();
        // The string is a name followed by five band levels. With a level of 750 it would read
        // "Custom,0,0,0,750,0".
        assertEquals("Custom,0,0,0," + level + ",0", prefs("customEqPresets").getString(firstLight, null));
        // The second value is the speed from five presses.
        assertEquals("1.0,1.25", prefs("customEqPresetParams").getString(firstLight, null));
        assertEquals(level, MusicPlayerService.customEqualizer.getBandLevel((short) 3));
        assertTrue(MusicPlayerService.customEqualizer.getEnabled());
        assertEquals(1.25f, MusicPlayerService.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);

        // A row whose song has a per-song equaliser shows this icon. Clicking it removes the
        // equaliser, the saved entry and the speed change.
        View icon = list.getChildAt(1).findViewById(R.id.eqAvailableIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals("Custom Equalizer Removed", toast());
        assertEquals(null, MusicPlayerService.customEqualizer);
        assertFalse(prefs("customEqPresets").contains(firstLight));
        assertEquals(1f, MusicPlayerService.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
    }

    /** Plays the recipe saved in these preferences; returns the queue sent to the player, or null. */
    private Bundle cook(String recipe, Object... rules) throws Exception {
        // Clears earlier contents, then writes four empty blacklists, allowDuplicates false and
        // shuffle true, so rules only need to give what differs.
        SharedPreferences.Editor editor = prefs("recipe_" + recipe).edit().clear();
        for (String set : new String[]{"blacklistedFolders", "blacklistedArtists", "blacklistedAlbums", "blacklistedGenres"})
            editor.putStringSet(set, new HashSet<String>());
        editor.putBoolean("allowDuplicates", false).putBoolean("shuffle", true);
        // Rules come in name and value pairs: a Float becomes a float, a Boolean becomes a
        // boolean, and anything else is cast to String[] and stored as a string set. For example,
        // ("Artist_Alpha Band", 50f) stores 50.
        for (int i = 0; i < rules.length; i += 2) {
            Object value = rules[i + 1];
            if (value instanceof Float) editor.putFloat((String) rules[i], (Float) value);
            else if (value instanceof Boolean) editor.putBoolean((String) rules[i], (Boolean) value);
            else editor.putStringSet((String) rules[i], new HashSet<>(Arrays.asList((String[]) value)));
        }
        editor.commit();
        // Starts the recipe player directly with the recipeName extra, without going through the
        // drawer.
        Robolectric.buildActivity(RecipePlayerActivity.class, new Intent(app, RecipePlayerActivity.class).putExtra("recipeName", recipe)).setup();
        settle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Null when the recipe queued nothing for the service.
        return intent == null ? null : intent.getBundleExtra("args");
    }

    private static List<String> titles(Bundle queue) {
        List<String> titles = queue.getStringArrayList("playListTitles");
        // Sorts the bundle's own list in place, so shuffled queues compare the same way every
        // time.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void recipeTakesItsSharesLeavesOutItsExclusionsAndDuplicateTitles() throws Exception {
        List<File> files = TestMusic.install();
        File copy = new File(TestMusic.root(), "Misc/first_light_again.mp3");
        // A copy of the first song in Misc gives a second file with the title First Light.
        Files.copy(files.get(0).toPath(), copy.toPath());
        // Registers the copy with the player shadow at 6000 ms, with no preparation delay, so it
        // can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        AsyncTaskRunner runner = new AsyncTaskRunner(new String[]{TestMusic.root().getAbsolutePath()}, app);
        // Runs the music scan on this thread: doInBackground first, then onPostExecute with its
        // result.
        runner.onPostExecute(runner.doInBackground());

        // A recipe with no shares queues nothing and shows a toast.
        assertEquals(null, cook("None"));
        assertEquals("No tracks matching the criteria", toast());
        // A 50 share of Alpha Band yields exactly one queue entry.
        assertEquals(1, cook("Half", "Artist_Alpha Band", 50f).getStringArrayList("playList").size());
        Bundle all = cook("All", "GenreDefault", 100f);
        // Only one First Light appears, because allowDuplicates is false and the copy is left out.
        assertEquals(Arrays.asList("Blue Hour", "First Light", "Second Wind", "untagged"), titles(all));
        assertTrue(all.getBoolean("forceShuffle"));
        // With allowDuplicates true, the copy's First Light stays in the queue.
        assertEquals(Arrays.asList("First Light", "First Light", "Second Wind"),
                titles(cook("Twice", "Artist_Alpha Band", 100f, "Genre_Rock", 100f, "allowDuplicates", true)));
        Bundle some = cook("Some", "ArtistDefault", 100f, "blacklistedArtists", new String[]{"Bravo Trio"},
                "blacklistedAlbums", new String[]{"Unknown"}, "blacklistedFolders", new String[]{copy.getParent()},
                "allowDuplicates", true, "shuffle", false);
        // Excluding Bravo Trio, the Unknown album and the copy's folder leaves two titles. With
        // shuffle false, forceShuffle is absent and playback starts at position 0.
        assertEquals(Arrays.asList("First Light", "Second Wind"), titles(some));
        assertFalse(some.containsKey("forceShuffle"));
        assertEquals(0, some.getInt("startPosition"));
    }
}

/*
 * Robolectric tests drive the app as a user would: they start MainActivity, pick drawer entries,
 * then build each following screen from the intent its caller recorded, and check views, dialogs,
 * toasts and stored preferences. The full-version status, the shared database connections and the
 * static library state outlive each test, so they are reset before and after every test.
 * Background work is waited for by running the main looper between short sleeps, either for a
 * fixed time or until the library load flag drops.
 */
package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The full-version gate, purchase, ads, themes, tutorial, about, error and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class GateAndScreensJobsTest {

    /**
     * The Robolectric application; status, preferences and started screens all go through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screens of an earlier test keep the database open; this test's device starts with its own. */
    @Before
    public void freshDatabase() {
        // LoadStaticFields outlives each test's MainActivity, so this static flag is reset here
        // along with the connections.
        LoadStaticFields.isMainActivityDestroyed = true;
        MyDataBaseHelper.closeConnections();
    }

    @After
    public void tearDown() {
        // Returns to the basic version (0), so a test that set 1 does not carry the full version
        // into the next test.
        StatusInteractor.setStatus(context, 0);
        MyDataBaseHelper.closeConnections();
    }

    @Test
    public void premiumSettingIsGatedUntilTheFullVersion() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "Settings");
        MainSettingsActivity settings = follow(main, MainSettingsActivity.class);
        // At the basic status the switch does not toggle; it starts the AdNotifyActivity gate
        // instead.
        settings.findViewById(R.id.settingsDetectFourthClick).performClick();
        AdNotifyActivity gate = follow(settings, AdNotifyActivity.class);
        assertEquals("The Fourth Click - Premium Feature", ((TextView) gate.findViewById(R.id.title)).getText().toString());
        gate.findViewById(R.id.buy_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Could not make a connection with Google Play.", dialogMessage());
        // With no ad to show, the gate shows a toast, finishes and leaves the setting off.
        gate.findViewById(R.id.ad_button).performClick();
        settle();
        assertEquals("Ad not available", ShadowToast.getTextOfLatestToast());
        assertTrue(gate.isFinishing());
        assertFalse(prefs("mainSettings").getBoolean("detectHeadsetFourthClick", false));

        // At the full version the same click still passes through the gate, which finishes at once
        // and starts the settings again with the switch turned on.
        StatusInteractor.setStatus(context, 1);
        TestApp.drawer(main, "Settings");
        settings = follow(main, MainSettingsActivity.class);
        settings.findViewById(R.id.settingsDetectFourthClick).performClick();
        gate = follow(settings, AdNotifyActivity.class);
        assertTrue(gate.isFinishing());
        settings = follow(gate, MainSettingsActivity.class);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.settingsDetectFourthClick)).isChecked());
        assertTrue(prefs("mainSettings").getBoolean("detectHeadsetFourthClick", false));
    }

    @Test
    public void gateRunsEachActionOnlyWithTheFullVersion() {
        // Each row pairs an action extra with the screen the gate should start at the full
        // version; null means the gate instead shows a dialog titled with the directory extra.
        String[][] actions = {{"whiteListFolder", null}, {"whiteListSwitch", "MainSettingsActivity"}, {"durationFilter", "MainSettingsActivity"},
                {"fourthClick", "MainSettingsActivity"}, {"exportPlayList", "PlayListExporterActivity"}, {"importPlayList", "PlayListImporterActivity"},
                {"customEq", "CustomEqActivity"}, {"playMp4", "MainSettingsActivity"}, {"playMkv", "MainSettingsActivity"},
                {"rearrangePlaylist", "PlayListReOrderActivity"}, {"zipPlaylist", "PlayListZipActivity"}};
        // The full version first: the settings it unlocks must not open the gate afterwards.
        for (int full = 1; full >= 0; full--) {
            StatusInteractor.setStatus(context, full);
            for (String[] action : actions) {
                // Every extra that any action reads is put on each intent, so one intent shape
                // serves all rows.
                Intent intent = new Intent(context, AdNotifyActivity.class).putExtra("action", action[0]).putExtra("directory", "/music")
                        .putExtra("playListName", "Mix").putExtra("playListDisplayName", "Mix").putExtra("path", "/mix.m3u")
                        .putExtra("paths", new ArrayList<>(Collections.singletonList("/a.mp3")));
                AdNotifyActivity gate = Robolectric.buildActivity(AdNotifyActivity.class, intent).setup().get();
                Intent next = shadowOf(gate).getNextStartedActivity();
                // Basic version: nothing is started, and the gate stays open and offers the buy
                // button.
                if (full == 0) {
                    assertNull(action[0], next);
                    assertFalse(action[0], gate.isFinishing());
                    assertTrue(action[0], gate.findViewById(R.id.buy_button).isShown());
                } else if (action[1] == null) {
                    assertEquals("/music", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
                } else {
                    assertTrue(action[0], gate.isFinishing());
                    assertEquals(action[0], context.getPackageName() + "." + action[1], next.getComponent().getClassName());
                }
            }
        }
        // Settings switched on in the full-version pass are still on after the basic pass, because
        // a gate at the basic status leaves them untouched.
        assertTrue(prefs("mainSettings").getBoolean("filterByLength", false));
        assertTrue(prefs("mainSettings").getBoolean("whiteListFolders", false));
        assertTrue(prefs("allowedFormats").getBoolean(".mkv", false));
    }

    @Test
    public void buyingReportsTheStoreFailure() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "Buy Full Version");
        // The store has no connection in the test. After the network is removed, the message
        // becomes the offline one, and the status stays basic throughout.
        assertEquals("Could not make a connection with Google Play.", dialogMessage());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestApp.drawer(main, "Buy Full Version");
        assertEquals("No internet access", dialogMessage());
        assertFalse(StatusInteractor.isPro(context));
    }

    @Test
    public void refusedPurchaseCheckReturnsToBasic() throws Exception {
        StatusInteractor.setStatus(context, 1);
        // A stored purchase whose signature the startup check rejects, added on top of the full
        // status and three premium settings.
        prefs("pc").edit().putBoolean("ica", true).putString("json", "{\"productId\":\"full\"}").putString("sig", "signature").commit();
        prefs("mainSettings").edit().putBoolean("detectHeadsetFourthClick", true).putInt("minDuration", 5).commit();
        prefs("allowedFormats").edit().putBoolean(".mp4", true).commit();
        MainActivity main = TestApp.start();
        // Starting the app runs that check. The status, the purchase flag and each premium setting
        // return to basic values, and the drawer offers buying again.
        assertFalse(StatusInteractor.isPro(context));
        assertEquals("The purchase could not be verified. Returned to the basic version.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("pc").getBoolean("ica", true));
        assertFalse(prefs("mainSettings").getBoolean("detectHeadsetFourthClick", true));
        assertEquals(0, prefs("mainSettings").getInt("minDuration", -1));
        assertFalse(prefs("allowedFormats").getBoolean(".mp4", true));
        // titles joins the submenu titles with '|', so this checks that the two entries sit next
        // to each other in this order.
        assertTrue(titles(main).contains("Buy Full Version|Hide Ads For A Day|"));
    }

    @Test
    public void hidingAdsWithNoAdShowsTheError() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "Hide Ads For A Day");
        settle();
        // No ad loads here, so the hide timestamp stays at its default of 0.
        assertEquals("The ad could not be loaded because no ad is available now. Please try again later.", dialogMessage());
        assertEquals(0, prefs("configurations").getLong("adHideTimestamp", 0));
    }

    @Test
    public void eachThemeIsKeptAndAppliedOnReopen() throws Exception {
        MainActivity main = TestApp.start();
        Set<Integer> colors = new HashSet<>();
        // Counts down from 5 to 0, so each of the six themes is picked once.
        for (int theme = 5; theme >= 0; theme--) {
            TestApp.drawer(main, "Themes");
            ThemeSelectionActivity selection = follow(main, ThemeSelectionActivity.class);
            shadowOf((ListView) selection.findViewById(R.id.main_listView)).performItemClick(theme);
            assertEquals(theme, prefs("mainSettings").getInt("theme", -1));
            // Pausing and then resuming makes MainActivity replace itself with a new instance that
            // uses the new theme; the new instance is taken from LoadStaticFields.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            settle();
            assertNotEquals(main, LoadStaticFields.mainActivity);
            main = LoadStaticFields.mainActivity;
            assertEquals(Themes.STATUS_BAR_COLOR, main.getWindow().getStatusBarColor());
            colors.add(Themes.STATUS_BAR_COLOR);
        }
        // Six distinct status-bar colours show that every theme applied its own.
        assertEquals(6, colors.size());
    }

    @Test
    public void tutorialOpensAtItsFirstOrGivenPage() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "Tutorial");
        ViewPager pager = follow(main, TutorialActivity.class).findViewById(R.id.viewPagerHelpTips);
        // Opened from the drawer, the tutorial has 11 pages and starts on the first; opened from
        // the recipe help, it starts at index 3.
        assertEquals(11, pager.getAdapter().getCount());
        assertEquals("Music Library", pageTitle(pager));
        TestApp.drawer(main, "New Recipe");
        RecipeCreatingActivity recipe = follow(main, RecipeCreatingActivity.class);
        recipe.findViewById(R.id.helpMe).performClick();
        pager = follow(recipe, TutorialActivity.class).findViewById(R.id.viewPagerHelpTips);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Recipes", pageTitle(pager));
    }

    private static String pageTitle(ViewPager pager) {
        // Asks the adapter for the current page's fragment so its title view can be read.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndOpensItsLinks() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "About");
        AboutPlayerActivity about = follow(main, AboutPlayerActivity.class);
        assertEquals("1.1.000 (63)-Release", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
        // Each social button starts a view intent whose data is its page address; the license
        // button opens a dialog whose WebView loads a bundled asset.
        about.findViewById(R.id.facebook_link).performClick();
        assertEquals("http://social.example/musicplayer", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.twitter_link).performClick();
        assertEquals("https://microblog.example/musicplayer", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.jAudioTaggerLink).performClick();
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/jaudio_license.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void failedZipShowsItsErrorScreen() throws Exception {
        // The zip's screen is gone (hidden), so its failure is reported by a notification.
        new PlayListZipActivity.SaveZip(context, DocumentFile.fromFile(new File("/missing")), "No Such List", null).run();
        // Notification 245 carries the failure, and its content intent is the one
        // ErrorDisplayingActivity is built from.
        Intent tap = shadowOf(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(245).contentIntent).getSavedIntent();
        ErrorDisplayingActivity error = Robolectric.buildActivity(ErrorDisplayingActivity.class, tap).setup().get();
        assertEquals(tap.getStringExtra("error"), ((TextView) error.findViewById(R.id.stackTraceContent)).getText().toString());
        // The screen shows the intent's error text unchanged, and that text must not be empty; OK
        // then finishes the screen.
        assertFalse(tap.getStringExtra("error").isEmpty());
        error.findViewById(R.id.okButton).performClick();
        assertTrue(error.isFinishing());
        // Built with no error extra, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ErrorDisplayingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void settingsAreWrittenWhereThePlayerReadsThem() throws Exception {
        MainActivity main = TestApp.start();
        TestApp.drawer(main, "Settings");
        MainSettingsActivity settings = follow(main, MainSettingsActivity.class);
        // Crossfade, shake and the triple-click choice need no full version, so they are written
        // straight away.
        settings.findViewById(R.id.settingsShouldCrossFade).performClick();
        settings.findViewById(R.id.settingsEnableShake).performClick();
        ((Spinner) settings.findViewById(R.id.settingsTripleClickAction)).setSelection(3);
        settings.findViewById(R.id.settingsAddBlackListFolder).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryPickActivity.class.getName(), pick.getComponent().getClassName());
        // Answers the folder picker with the Jazz folder as if the user chose it, which adds that
        // folder to the black list.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedPath", new File(TestMusic.root(), "Jazz").getPath()));
        settle();
        SharedPreferences mainSettings = prefs("mainSettings");
        assertTrue(mainSettings.getBoolean("shouldCrossFade", false));
        assertTrue(mainSettings.getBoolean("enableShake", false) && MusicPlayerService.enableShakeDetector);
        assertEquals(3, mainSettings.getInt("headsetTripleClickAction", -1));
        assertTrue(mainSettings.getBoolean("blackListFolders", false));
        close(settings);
        // Closing the settings reloads the library; with the Jazz folder black-listed, 3 songs
        // remain.
        assertEquals(3, LoadStaticFields.songs.size());

        StatusInteractor.setStatus(context, 1);
        TestApp.drawer(main, "Settings");
        settings = follow(main, MainSettingsActivity.class);
        settings.findViewById(R.id.settingsFilterByLength).performClick();
        // The length filter is premium, so the click passes through the gate, which starts the
        // settings again.
        settings = follow(follow(settings, AdNotifyActivity.class), MainSettingsActivity.class);
        RangeSeekBar range = settings.findViewById(R.id.settingsDurationRange);
        // Drags the low thumb from x 0 to 4·(width−15)/600, the position the test expects to mean
        // 4. For a width of 615 pixels that is x 4.
        drag(range, 0, 4f * (range.getWidth() - 15) / 600);
        assertEquals(4, mainSettings.getInt("minDuration", -1));
        close(settings);
        // The minimum of 4 and the black list together leave only these two files.
        assertEquals(new HashSet<>(Arrays.asList(new File(TestMusic.root(), "Rock/first_light.mp3").getPath(),
                new File(TestMusic.root(), "Misc/untagged.mp3").getPath())), new HashSet<>(LoadStaticFields.songs));

        TestApp.drawer(main, "Settings");
        settings = follow(main, MainSettingsActivity.class);
        settings.findViewById(R.id.settingsWhiteListFolders).performClick();
        settings = follow(follow(settings, AdNotifyActivity.class), MainSettingsActivity.class);
        // White-listing goes through the gate as well, then shows a prompt toast and opens the
        // folder picker.
        assertEquals("Select a folder to scan", ShadowToast.getTextOfLatestToast());
        assertEquals(DirectoryPickActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static void drag(RangeSeekBar bar, float from, float to) {
        // Down, move and up events at y 30 share one timestamp and are fed to onTouchEvent
        // directly rather than dispatched.
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 30, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 30, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 30, 0));
    }

    private static void close(Activity activity) throws Exception {
        // onDestroy is called by hand after finish, then the library load is waited for before the
        // song list is read.
        activity.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        waitForLibrary();
    }

    @Test
    public void storedStatusFollowsSetStatus() {
        StatusInteractor.setStatus(context, 1);
        // The stored key text changes with the status, and isPro follows the status in both
        // directions.
        String full = prefs("InAppStatus").getString("key", null);
        assertTrue(StatusInteractor.isPro(context));
        StatusInteractor.setStatus(context, 0);
        assertFalse(StatusInteractor.isPro(context));
        assertNotEquals(full, prefs("InAppStatus").getString("key", null));
    }


    private static String titles(MainActivity main) {
        StringBuilder all = new StringBuilder();
        // Item 2 of the navigation menu holds the submenu with the buy and ad entries; each title
        // is followed by '|'.
        MenuBuilder more = (MenuBuilder) ((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu().getItem(2).getSubMenu();
        for (int i = 0; i < more.size(); i++) all.append(more.getItem(i).getTitle()).append('|');
        return all.toString();
    }

    /** Opens the screen the given one started last. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        // Reads the last intent the given screen started, checks its target class, builds that
        // screen through setup and lets its background work settle.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() throws Exception {
        // Ten rounds of running the main looper, each followed by a 20 ms sleep, give background
        // threads about 200 ms to post results, which the next round then runs.
        for (int i = 0; i < 10; i++) {
            TestApp.idle();
            Thread.sleep(20);
        }
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private SharedPreferences prefs(String name) {
        // The app's preference files are named by the package name plus a suffix, so the tests
        // read the same files the app writes.
        return context.getSharedPreferences(context.getPackageName() + name, Context.MODE_PRIVATE);
    }

    private static void waitForLibrary() throws Exception {
        // Polls until the library load flag drops, for at most 200 rounds of 50 ms (about 10 s). A
        // timeout is not treated as an error, and settle runs afterwards.
        for (int i = 0; i < 200 && LoadStaticFields.isAsyncActive; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        settle();
    }
}

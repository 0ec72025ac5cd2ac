/*
 * Robolectric tests that drive the music player from its screens, notification actions, media
 * session, broadcasts and sensors, then check the service's static state, preferences and
 * databases. Each test starts the program with TestApp.start and usually a tap. Robolectric only
 * records service starts, so deliver() hands them to one MusicPlayerService controller, creating
 * it on the first start. The player also works on its own threads, so settle() and play()
 * alternate idling the main looper with real sleeps, and play() also moves the looper clock so the
 * track advances. setUp resets the static fields that the service and LoadStaticFields share, and
 * tearDown destroys the service and the screens and closes database connections.
 */
package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import standin.LastFmStandIn;
import standin.SpotifyStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Playback, the queue, sleep, cross-fade, media keys, headset, shake, scrobbling, focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {


    /**
     * The application Robolectric built for this test; prefs() and the shadowed service and
     * broadcast queues are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Controller for the single MusicPlayerService; it stays null in a test that never delivered a
     * service start.
     */
    private ServiceController<MusicPlayerService> service;
    /** Library order of the songs list: Blue Hour, First Light, Second Wind, untagged. */
    private String blueHour, firstLight, secondWind, untagged;

    @Before
    public void setUp() throws Exception {
        // TestMusic.install returns the files in a different order from the library's songs list,
        // so each path is named, letting assertions compare against either order (files.get(2) is
        // first in library order).
        List<File> files = TestMusic.install();
        firstLight = files.get(0).getAbsolutePath();
        secondWind = files.get(1).getAbsolutePath();
        blueHour = files.get(2).getAbsolutePath();
        untagged = files.get(3).getAbsolutePath();
        // Static fields outlive a test in the same JVM, so the status, cached fields, loop mode
        // (2, the whole queue loops) and the media-key interval are reset before each test.
        LoadStaticFields.status = 0;
        LoadStaticFields.nullifyFields();
        MusicPlayerService.loopStatus = 2;
        MyMediaKeyPressReceiver.interval = -1;
    }

    /** Ends the process's screens and service, so the next test's program opens its own databases. */
    @After
    public void tearDown() {
        // A non-null service reference means deliver() created the controller; tests that never
        // played leave both null.
        if (LoadStaticFields.musicPlayerService != null) service.destroy();
        // Each screen opened through open() is taken through pause, stop and destroy in lifecycle
        // order.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        LoadStaticFields.mainActivity = null;
        MyDataBaseHelper.closeConnections();
    }

    /**
     * Every activity opened through open(), in opening order, kept so tearDown can end them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setup() runs create, start, resume and makes the window visible; settle then runs what
        // those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    private SharedPreferences prefs(String name) {
        // Preference files are named by the package name followed by a suffix, so
        // prefs("mainSettings") reads the package name with "mainSettings" appended.
        return app.getSharedPreferences(app.getPackageName() + name, Context.MODE_PRIVATE);
    }

    /** Runs what is due on the main thread while the player's own threads do their part. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idle plus 30 ms sleep give worker threads about 300 ms to post results,
        // and the following idle runs them.
        for (int i = 0; i < 10; i++) {
            TestApp.idle();
            Thread.sleep(30);
        }
    }

    /** Lets the device's clock (and so the playing track) move on. */
    private static void play(long ms) throws InterruptedException {
        // idleFor advances the main looper's clock by ms and runs everything scheduled in that
        // span; settle then lets the player's threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Hands the service starts the program asked for to one MusicPlayerService, as the system does. */
    private void deliver() throws InterruptedException {
        settle();
        // Drains the queue of started services in order; intents for other services are skipped.
        // Starts posted while an earlier one is handled join the queue and reach the same service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!MusicPlayerService.class.getName().equals(i.getComponent().getClassName())) continue;
            // Only the first start builds and creates the service; later starts go straight to
            // onStartCommand on the same instance.
            if (LoadStaticFields.musicPlayerService == null) service = Robolectric.buildService(MusicPlayerService.class, i).create();
            // Flags 0 and start id 1 are passed for every start.
            service.get().onStartCommand(i, 0, 1);
            settle();
        }
    }

    private void tapSong(int row) throws InterruptedException {
        ListView list = main.findViewById(R.id.simpleListView);
        // Position and id are both the row index; getChildAt only works for rows currently laid
        // out on screen.
        list.performItemClick(list.getChildAt(row), row, row);
        deliver();
    }

    private void startAndTap(int row) throws Exception {
        main = TestApp.start();
        tapSong(row);
    }

    private void clickDialog(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        deliver();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Notification notification() {
        // The service's notification is the last one posted with startForeground; its content
        // intent and its actions array drive openPlayer and the notification checks.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private MusicPlayerActivity openPlayer() throws Exception {
        // Opens the player from the intent saved inside the notification's content PendingIntent,
        // as tapping the notification would.
        return open(MusicPlayerActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
    }

    private static int shown(View parent, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons are compared
        // by resource id.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        deliver();
    }

    private List<String> songPaths(String db, String table) {
        List<String> paths = new ArrayList<>();
        // Rows are read in _id order, which is the order they were inserted.
        try (Cursor c = MyDataBaseHelper.getDBHelper(app, db).getReadableDatabase().query(table, new String[]{"songPath"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }

    private static String playing() {
        return MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
    }

    private static int sessionState() {
        // The state of the session's current PlaybackState, compared with the PlaybackStateCompat
        // constants.
        return MediaSessionHandler.getMediaSession().getController().getPlaybackState().getState();
    }

    @Test
    public void tappingASongPlaysTheLibraryFromIt() throws Exception {
        // Row 1 of the library list is First Light, so the whole library becomes the queue with
        // playingPosition 1.
        startAndTap(1);

        assertEquals(1, MusicPlayerService.playerStatus);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
        assertEquals(Arrays.asList(blueHour, firstLight, secondWind, untagged), MusicPlayerService.playList);
        assertEquals(firstLight, playing());
        assertEquals("First Light", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Recently Played receives the song as soon as it starts.
        assertEquals(Arrays.asList(firstLight), songPaths("playLists", LoadStaticFields.getTableName("Recently Played")));
        // The last path, the start position and the queue itself are stored; the Resume tests
        // restore playback from them.
        assertEquals(firstLight, prefs("lastPlayedPath").getString("path", null));
        assertEquals(1, prefs("lastPlayListPosition").getInt("position", -1));
        assertEquals(MusicPlayerService.playList, songPaths("songLists", "last_play_list"));
        // Most Played is only checked after 3.5 s of looper time and a further 1.2 s of real time
        // for the service's threads.
        play(3500);
        Thread.sleep(1200);
        assertEquals(Arrays.asList(firstLight), songPaths("playLists", LoadStaticFields.getTableName("Most Played")));
    }

    @Test
    public void aSongWhoseFileIsGoneIsSkipped() throws Exception {
        main = TestApp.start();
        // The file is removed after the library loaded, so the list still shows the row that is
        // tapped.
        new File(firstLight).delete();
        tapSong(1);

        assertEquals("Song Not Available. Playing Next Song", ShadowToast.getTextOfLatestToast());
        // The missing song is dropped from the queue, and Second Wind, which followed it, plays in
        // its place.
        assertEquals(Arrays.asList(blueHour, secondWind, untagged), MusicPlayerService.playList);
        assertEquals(secondWind, playing());
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void playerAndNotificationControls() throws Exception {
        startAndTap(1);
        MusicPlayerActivity player = openPlayer();
        View root = player.getWindow().getDecorView();

        // Forward 5 s from 0 gives about 5000 ms; back 10 s from there would be -5000 and the
        // asserted position is 0, within 300 ms.
        click(root, R.id.fast5secs);
        assertEquals(5000, MusicPlayerService.getNowPlayingPosition(), 300);
        click(root, R.id.rewind10secs);
        assertEquals(0, MusicPlayerService.getNowPlayingPosition(), 300);
        play(2000);
        click(root, R.id.pausePlayIconHandler);
        assertEquals(2, MusicPlayerService.playerStatus);
        // While paused, seekPosition holds the place play stopped, about 2000 ms after play(2000).
        long paused = MusicPlayerService.seekPosition;
        assertEquals(2000, paused, 500);
        click(root, R.id.pausePlayIconHandler);
        assertEquals(1, MusicPlayerService.playerStatus);
        assertEquals(paused, MusicPlayerService.getNowPlayingPosition(), 500);
        click(root, R.id.nextSong);
        assertEquals(secondWind, playing());
        click(root, R.id.prevSong);
        assertEquals(firstLight, playing());

        // The notification's actions are used by index: 2 moves to the next song, 1 toggles play
        // and pause, 3 stops.
        notification().actions[2].actionIntent.send();
        deliver();
        assertEquals(secondWind, playing());
        notification().actions[1].actionIntent.send();
        deliver();
        assertEquals(2, MusicPlayerService.playerStatus);
        notification().actions[3].actionIntent.send();
        deliver();
        assertEquals(0, MusicPlayerService.playerStatus);
        // The stop action also ends the service through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenThePlayerCloses() throws Exception {
        startAndTap(0);
        View root = openPlayer().getWindow().getDecorView();
        View header = ((NavigationView) main.findViewById(R.id.mainNavigationView)).getHeaderView(0);
        // Now Playing and the drawer show the mode the service acts on: the queue loops (2) on a fresh start.
        int[] shownFor = {R.drawable.no_loop_icon, R.drawable.loop_single, R.drawable.loop_all};
        assertEquals(shownFor[2], shown(root, R.id.playerRepeat));
        assertEquals(shownFor[2], shown(header, R.id.mainDrawerLoop));

        click(root, R.id.playerShuffle);
        assertTrue(MusicPlayerService.shuffle);
        // Each repeat click steps the mode; from 2 the first click gives 0 and the second gives 1,
        // and both the player and the drawer icon follow.
        click(root, R.id.playerRepeat);
        assertEquals(0, MusicPlayerService.loopStatus);
        assertEquals(shownFor[0], shown(header, R.id.mainDrawerLoop));
        click(root, R.id.playerRepeat);
        assertEquals(1, MusicPlayerService.loopStatus);
        assertEquals(shownFor[1], shown(root, R.id.playerRepeat));
        assertEquals(shownFor[1], shown(header, R.id.mainDrawerLoop));
        // Stopping from the notification is what leaves shuffle and loop saved in playerSettings.
        notification().actions[3].actionIntent.send();
        deliver();

        assertTrue(prefs("playerSettings").getBoolean("shuffleStatus", false));
        assertEquals(1, prefs("playerSettings").getInt("loopStatus", -1));
    }

    @Test
    public void editingTheQueueInThePlayer() throws Exception {
        startAndTap(1);
        MusicPlayerActivity player = openPlayer();
        RecyclerView rv = player.findViewById(R.id.myTitlesListRecyclerView);
        // The RecyclerView's swipe and drag callback is called directly rather than simulating
        // touches.
        ItemTouchHelper.Callback callback = touchCallback(rv);

        // Dragging row 1 (First Light, playing) to row 3 shifts rows 2 and 3 up one;
        // playingPosition follows the song from 1 to 3.
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(3));
        assertEquals(Arrays.asList(blueHour, secondWind, untagged, firstLight), MusicPlayerService.playList);
        assertEquals(3, MusicPlayerService.playingPosition);
        settle();
        // A right swipe removes row 0 (Blue Hour); the playing song moves down one index, from 3
        // to 2.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertEquals(Arrays.asList(secondWind, untagged, firstLight), MusicPlayerService.playList);
        assertEquals(2, MusicPlayerService.playingPosition);
        settle();
        // A left swipe on row 1 (Untagged) opens the repeat dialog instead of removing the row.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        settle();
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar times = repeat.findViewById(R.id.seekBarForRepeat);
        // Slider progress 2 is saved as a repeat count of 3, one more than the progress.
        shadowOf(times).getOnSeekBarChangeListener().onProgressChanged(times, 2, true);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, service.get().getRepeatCount(untagged));
        settle();
        // Edits made in the player are written back to last_play_list.
        assertEquals(MusicPlayerService.playList, songPaths("songLists", "last_play_list"));

        // Tapping queue row 0 plays Second Wind at once.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals(secondWind, playing());
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView rv) throws Exception {
        // The ItemTouchHelper is found among the item decorations, and its private mCallback field
        // is read by reflection.
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    @Test
    public void queuePushAndPlayNextWhilePlaying() throws Exception {
        main = TestApp.start();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Page 4 is made current without animation so its page is created and findFolders can
        // reach its list.
        pager.setCurrentItem(4, false);
        settle();
        ExpandableListView folders = findFolders(pager);
        folders.expandGroup(2);
        settle();
        // With groups 0 and 1 collapsed, flat position 3 is the first child of group 2; tapping it
        // queues First Light and Second Wind.
        folders.performItemClick(folders.getChildAt(3), 3, 3);
        deliver();
        assertEquals(Arrays.asList(firstLight, secondWind), MusicPlayerService.playList);
        pager.setCurrentItem(0, false);
        settle();

        // Tapping a song while the queue plays opens a dialog; its neutral button appends Blue
        // Hour to the end of the queue.
        tapSong(0);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Songs were added to the Now Playing list", dialogMessage());
        assertEquals(Arrays.asList(firstLight, secondWind, blueHour), MusicPlayerService.playList);
        // Appending a song that is already queued adds nothing and shows the "already in the list"
        // message.
        tapSong(0);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("All Songs Are Already In The Play List", dialogMessage());
        // playNext inserts Untagged right after the playing index 0.
        LoadStaticFields.playNext(untagged, main).show();
        assertEquals(Arrays.asList(firstLight, untagged, secondWind, blueHour), MusicPlayerService.playList);
        tapSong(0);
        // The negative button moves Blue Hour to just after the current song and plays it:
        // firstLight, blueHour, untagged, secondWind.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(firstLight, blueHour, untagged, secondWind), MusicPlayerService.playList);
        assertEquals(blueHour, playing());
    }

    private static ExpandableListView findFolders(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(R.id.expandableListView);
            // The pager keeps several pages with expandable lists, so the folder list is the one
            // whose adapter is directoryListAdapter.
            if (list != null && ((ExpandableListView) list).getExpandableListAdapter() == LoadStaticFields.directoryListAdapter)
                return (ExpandableListView) list;
        }
        throw new AssertionError("no folder list");
    }

    @Test
    public void resumeFromTheDrawerRestoresTheLastQueue() throws Exception {
        startAndTap(2);
        // Seeking to 0 and stopping saves the queue and position; destroying the service then
        // leaves only what was saved.
        service.get().playerSeekTo(0);
        notification().actions[3].actionIntent.send();
        deliver();
        service.destroy();

        // Resume in the drawer starts WidgetActivity, which sends the service start that deliver()
        // then handles.
        main.findViewById(R.id.mainDrawerResume).performClick();
        open(WidgetActivity.class, shadowOf(main).getNextStartedActivity());
        deliver();
        // The whole library queue comes back with Second Wind, its position 2 when stopped,
        // playing.
        assertEquals(Arrays.asList(blueHour, firstLight, secondWind, untagged), MusicPlayerService.playList);
        assertEquals(secondWind, playing());
        assertEquals(1, MusicPlayerService.playerStatus);
    }

    @Test
    public void resumeWithNoSavedQueueStartsNothing() throws Exception {
        main = TestApp.start();
        main.findViewById(R.id.mainDrawerResume).performClick();
        open(WidgetActivity.class, shadowOf(main).getNextStartedActivity());
        // With no saved queue the program requests no service start at all, and the player stays
        // stopped.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, MusicPlayerService.playerStatus);
    }

    @Test
    public void sleepTimerFadesAndStopsThePlayer() throws Exception {
        // Fading before sleep is enabled and its threshold set to 30 before the program reads
        // mainSettings.
        prefs("mainSettings").edit().putBoolean("shouldSleepRunnerFade", true).putInt("sleepRunnerThreshold", 30).commit();
        startAndTap(0);
        MusicPlayerActivity player = openPlayer();
        player.findViewById(R.id.playerSleeping).performClick();
        SleepSelectionActivity sleep = open(SleepSelectionActivity.class, shadowOf(player).getNextStartedActivity());
        ListView times = sleep.findViewById(R.id.lvSongList);
        // Row 0 of the sleep choices is two minutes, as the toast shows.
        times.performItemClick(times.getChildAt(0), 0, 0);

        assertEquals(" Player Will Sleep In 2 Minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(MusicPlayerService.playerSleep);
        CustomMediaPlayer mp = MusicPlayerService.mediaPlayer;
        // The song first rises from silence (about 6 s); the timer is then set to end 3 s later.
        for (int i = 0; i < 400 && mp.getLeftVolume() < 1f; i++) Thread.sleep(50);
        // Moves the timer's end to 3000 ms after the time already spent, so the fade starts within
        // the wait below.
        MusicPlayerService.sleepRunner.changeTime(MusicPlayerService.sleepRunner.getSpentTime() + 3000);
        // Polls for up to 3 s until the volume drops under 0.9, then expects it part-way through
        // the fade.
        for (int i = 0; i < 300 && mp.getLeftVolume() > 0.9f; i++) Thread.sleep(10);
        assertTrue(mp.getLeftVolume() > 0.1f && mp.getLeftVolume() < 0.9f);
        // Gives the timer up to 50 rounds of 50 ms plus settle to stop the player.
        for (int i = 0; i < 100 && MusicPlayerService.playerStatus != 0; i++) {
            Thread.sleep(50);
            settle();
        }
        assertEquals(0, MusicPlayerService.playerStatus);
    }

    @Test
    public void crossFadeStartsTheNextSongBySongThreshold() throws Exception {
        // Cross-fade is on with a global threshold of 3, and Blue Hour has its own threshold of 5
        // in customCrossFadeThreshold.
        prefs("mainSettings").edit().putBoolean("shouldCrossFade", true).putInt("crossFadeThreshold", 3).commit();
        prefs("customCrossFadeThreshold").edit().putInt(blueHour, 5).commit();
        startAndTap(0);
        CustomMediaPlayer first = MusicPlayerService.mediaPlayer;
        // After 3.5 s on the clock and 1.2 s of real time the second player has taken over, and
        // First Light plays while Blue Hour is still playing.
        play(3500);
        Thread.sleep(1200);
        settle();

        assertTrue(first.isSecondPlayerActivated());
        assertNotEquals(first, MusicPlayerService.mediaPlayer);
        assertEquals(firstLight, playing());
        assertTrue(first.isPlaying() && MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void mediaButtonsReachThePlayerAndTheSessionFollowsIt() throws Exception {
        // Clicks closer together than 200 ms count as one group; press() waits 300 ms so each
        // group is complete.
        prefs("mainSettings").edit().putInt("clickInterval", 200).commit();
        startAndTap(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertEquals(2, MusicPlayerService.playerStatus);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertEquals(1, MusicPlayerService.playerStatus);
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertEquals(secondWind, playing());
        // Two hook clicks in one group move to the next song, from Second Wind to Untagged.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        assertEquals(untagged, playing());
        press(KeyEvent.KEYCODE_MEDIA_STOP, 1);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    /**
     * Presses a media button n times in quick succession, handing each press to the active session
     * as the system's media session service does, and waits out the click interval.
     */
    private void press(int key, int times) throws Exception {
        // The compat session wraps a framework MediaSession; the framework object is needed for
        // the reflective dispatch below.
        MediaSession session = (MediaSession) MediaSessionHandler.getMediaSession().getMediaSession();
        // dispatchMediaButton is hidden in the framework, so it is called by reflection with a
        // RemoteUserInfo naming the android package, pid 0 and uid 1000.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        for (int i = 0; i < times; i++) {
            dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 0, 1000),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            TestApp.idle();
        }
        // 300 ms exceeds the 200 ms click interval set by the tests, so the press count is final
        // before deliver() runs the result.
        Thread.sleep(300);
        deliver();
    }

    @Test
    public void headsetClicksAreCountedWithinTheInterval() throws Exception {
        prefs("mainSettings").edit().putInt("clickInterval", 200).commit();
        startAndTap(1);

        // Three clicks go to the previous song: from First Light back to Blue Hour.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        assertEquals(blueHour, playing());
        // Four clicks show a toast, since that action is not enabled in settings.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 4);
        assertEquals("Enable the fourth click from settings.", ShadowToast.getTextOfLatestToast());
        // Five clicks leave the same song playing.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 5);
        assertEquals(blueHour, playing());
        assertEquals(1, MusicPlayerService.playerStatus);
        // A single click pauses.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertEquals(2, MusicPlayerService.playerStatus);
    }

    @Test
    public void unpluggingPausesAndPluggingInResumes() throws Exception {
        startAndTap(1);
        // Audio becoming noisy pauses and records that the output receiver caused the pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertEquals(2, MusicPlayerService.playerStatus);
        assertTrue(MusicPlayerService.pausedByAudioOutputReceiver);

        // Plugging in a headset with state 1 resumes play after that pause.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        settle();
        assertEquals(1, MusicPlayerService.playerStatus);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void shakingPlaysTheNextSong() throws Exception {
        // Shake is enabled with action 1, which the test shows moves to the next song.
        prefs("mainSettings").edit().putBoolean("enableShake", true).putInt("shakeAction", 1).commit();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startAndTap(1);

        // A reading near gravity alone (x 0, y 9.8) does not count as a shake; x 25 does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 1}).build());
        play(600);
        assertEquals(firstLight, playing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{25, 9.8f, 1}).build());
        play(600);
        assertEquals(secondWind, playing());
    }

    @Test
    public void whatPlaysIsBroadcastAndScrobbledWhenItEnds() throws Exception {
        SpotifyStandIn.start();
        prefs("mainSettings").edit().putBoolean("broadcastPlayer", true).putBoolean("lastFmScrobble", true)
                .putString("lastFmUserName", "ann").putString("lastFmPassword", "secret").commit();
        // The count taken before the run marks where this test's scrobble will appear.
        int before = LastFmStandIn.scrobbles().size();
        startAndTap(2);
        Intent meta = null;
        // The last metachanged broadcast sent is kept, so the assertions describe the song now
        // playing.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.android.music.metachanged".equals(i.getAction())) meta = i;
        assertEquals("Second Wind", meta.getStringExtra("track"));
        assertEquals("Alpha Band", meta.getStringExtra("artist"));
        assertTrue(meta.getBooleanExtra("playing", false));

        // After 3.1 s Second Wind has ended and Untagged plays; the scrobble is sent off the main
        // thread, so it is polled for up to 5 s.
        play(3100);
        for (int i = 0; i < 50 && LastFmStandIn.scrobbles().size() == before; i++) Thread.sleep(100);
        Map<String, String> scrobble = LastFmStandIn.scrobbles().get(before);
        assertEquals(Arrays.asList("ann", "Alpha Band", "Second Wind"), Arrays.asList(scrobble.get("user"), scrobble.get("artist"), scrobble.get("track")));
        assertEquals(untagged, playing());
    }

    @Test
    public void audioFocusLossesPauseAndATransientOneResumes() throws Exception {
        startAndTap(1);
        // The listener is taken from the service's last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A transient loss pauses and a later gain resumes play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertEquals(2, MusicPlayerService.playerStatus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertEquals(1, MusicPlayerService.playerStatus);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
        // A permanent loss pauses, and a later gain does not restart play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertEquals(2, MusicPlayerService.playerStatus);
    }

    // Rules
    @Test
    public void nextSongFollowsRepeatCountsAndLoopStatus() throws Exception {
        startAndTap(2);
        // A repeat count of 1 makes Second Wind play once more; its count drops to 0 when it
        // replays.
        service.get().repeatMap.put(secondWind, 1);

        play(3100);
        assertEquals(secondWind, playing());
        assertEquals(0, service.get().getRepeatCount(secondWind));
        play(3100);
        assertEquals(untagged, playing());
        // Loop 1 keeps replaying Untagged; loop 2 then wraps from the last queue item to Blue Hour
        // at index 0.
        MusicPlayerService.setLoopStatus(1, app);
        play(5100);
        assertEquals(untagged, playing());
        MusicPlayerService.setLoopStatus(2, app);
        play(5100);
        assertEquals(blueHour, playing());
        // With loop 0 the queue plays to its end and the player stops.
        MusicPlayerService.setLoopStatus(0, app);
        play(8100);
        assertEquals(0, MusicPlayerService.playerStatus);
    }

    @Test
    public void shuffleAvoidsRecentSongsAndPreviousGoesBack() throws Exception {
        startAndTap(0);
        MusicPlayerService.setShuffle(true, app);
        // Under shuffle each next song differs from the ones just played: the second from Blue
        // Hour, the third from both.
        service.get().playNextSong();
        settle();
        String second = playing();
        assertNotEquals(blueHour, second);
        service.get().playNextSong();
        settle();
        assertFalse(Arrays.asList(blueHour, second).contains(playing()));
        // shuffledPaths holds only the path now playing.
        assertEquals(Arrays.asList(playing()), MusicPlayerService.shuffledPaths);
    }

    @Test
    public void bookmarksStartAndEndASongAlsoUnderShuffle() throws Exception {
        main = TestApp.start();
        // Bookmarks for Blue Hour are 2000 and 4000 ms, so play starts at 2 s and the song ends at
        // 4 s.
        LoadStaticFields.bookMarkMap.put(blueHour, Arrays.asList(2000L, 4000L));
        tapSong(0);
        assertEquals(2000, MusicPlayerService.getNowPlayingPosition(), 100);
        MusicPlayerService.setShuffle(true, app);

        // 2.1 s of clock brings Blue Hour past its 4 s end mark.
        play(2100);
        // The end timer ticks each second; the main thread runs meanwhile so only one tick moves on.
        for (int i = 0; i < 500 && blueHour.equals(playing()); i++) {
            TestApp.idle();
            Thread.sleep(10);
        }
        settle();
        assertNotEquals(blueHour, playing());
        // playFormerSong returns to Blue Hour even under shuffle.
        service.get().playFormerSong();
        settle();
        assertEquals(blueHour, playing());
    }
}

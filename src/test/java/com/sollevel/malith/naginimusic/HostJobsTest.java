/*
 * Robolectric tests that drive the program through the entry points the system uses: home-screen
 * widgets, ACTION_VIEW for audio files and playlists, media play-from-search, and
 * speech-recogniser results. Three shadows make the system copy intents and redraw widgets by
 * provider. The helpers act as the system. open resolves an intent, sets up the activity and
 * records it in screens. settle runs idle loops, delivers each started service to a
 * ServiceController kept in services, and records the start's "args" bundle in sent. tap clicks a
 * view on an applied widget and follows the activity its PendingIntent starts. Assertions read
 * MusicPlayerService and InstantPlayerService statics, widget texts, toasts and started intents.
 * tearDown stops players, destroys services, closes screens and closes database connections after
 * each test.
 */
package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The widgets, the instant player and the voice commands, called the way their hosts call them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostJobsTest.ShadowHome.class, HostJobsTest.ShadowSystemPendingIntent.class,
        HostJobsTest.ShadowSystemContext.class})
public class HostJobsTest {


    /** The home screen redraws every widget of a provider that gets new views. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHome extends ShadowAppWidgetManager {
        /**
         * The ComponentName overload is routed to the per-id overload with every id the provider
         * has. Each widget created for that provider by createWidget then shows the views the
         * program pushes by provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The system keeps a copy of the intent a PendingIntent is made from. */
    @Implements(PendingIntent.class)
    public static class ShadowSystemPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            // The base shadow gets a copy of the intent. Changes the program later makes to its
            // own Intent object then do not alter what a later send delivers.
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    /** The system takes a copy of the intent a service is started with. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSystemContext extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            // The intent is round-tripped through a Parcel before the service starts, so the
            // service sees only what survives marshalling, and later edits to the caller's Intent
            // never reach it. The read position must go back to 0 before createFromParcel reads
            // what writeToParcel wrote. The parcel is recycled only after the copy exists.
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return super.startService(copy);
        }
    }

    /** Another app's files, opened by content uri. */
    public static class OtherAppFiles extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query returns the same single row with one display-name column, whatever the
            // uri, columns or selection. The instant-player test expects the screen to show this
            // name without its extension.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Shared Tune.mp3"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The same MPEG type is reported for every uri, so any content uri of this provider
            // presents as an mp3.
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
            return 0;
        }
    }

    private Application app;
    private ShadowAppWidgetManager home;
    private String firstLight, secondWind, blueHour, untagged;
    // Holds one controller per service class. A repeated start of the same class goes to the
    // existing controller, as the system delivers onStartCommand to a running service. An entry is
    // removed once its service stops itself.
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Holds the "args" bundle extra of every service start, in the order settle delivered them. An
    // entry is null for a start that had no such extra. heard and pressed read the first entry
    // added after a given moment.
    private final List<Bundle> sent = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // TestApp.start launches the program, and the started-activity queue is then emptied.
        // follow and getNextStartedActivity therefore see only what the test itself causes.
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
        home = shadowOf(AppWidgetManager.getInstance(app));
        shadowOf(app).clearNextStartedActivities();
        File music = TestMusic.root();
        // These are the paths of the four test songs under the music root. Queues in
        // MusicPlayerService.playList are compared with these exact strings.
        firstLight = new File(music, "Rock/first_light.mp3").getPath();
        secondWind = new File(music, "Rock/second_wind.mp3").getPath();
        blueHour = new File(music, "Jazz/blue_hour.mp3").getPath();
        untagged = new File(music, "Misc/untagged.mp3").getPath();
    }

    @After
    public void tearDown() {
        // The order matters: players first, then the services that hold them, then the screens,
        // and the database connections last, after everything that could still query them.
        if (LoadStaticFields.musicPlayerService != null) LoadStaticFields.musicPlayerService.stopPlayer();
        if (InstantPlayerService.service != null) InstantPlayerService.service.stopPlayer();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        for (ActivityController<? extends Activity> c : screens) c.close();
        MyDataBaseHelper.closeConnections();
    }

    /** Lets the program's threads and the main thread run, and has the system run the services it starts. */
    private void settle() throws Exception {
        // The loop runs 25 rounds with a 30 ms sleep each, about 750 ms for background threads.
        // Each round drains every queued service start. A class's first start builds, creates and
        // starts the service; later starts go to the same controller with the new intent. Services
        // that stopped themselves are then destroyed and dropped, so their next start creates them
        // again.
        for (int round = 0; round < 25; round++) {
            TestApp.idle();
            Thread.sleep(30);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                sent.add(i.getBundleExtra("args"));
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) services.put(cls, Robolectric.buildService(cls, i).create().startCommand(0, 1));
                else c.withIntent(i).startCommand(0, 1);
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> c = it.next();
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    c.destroy();
                    it.remove();
                }
            }
        }
    }

    /** Has the system open the screen the program asked for last. */
    private Activity follow() throws Exception {
        // An activity must have been started. Otherwise getNextStartedActivity gives null and open
        // throws.
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** The system starts the activity the intent names or resolves to. */
    private Activity open(Intent i) throws Exception {
        // An explicit component is used as it is. An implicit intent, such as ACTION_VIEW with a
        // mime type or the recogniser request, is resolved through the package manager. If nothing
        // matches, resolveActivity gives null and the test ends with an exception.
        String name = i.getComponent() != null ? i.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        // The activity gets a copy of the intent, and setup runs create, start and resume and
        // makes it visible. settle then lets it finish its work and runs any service it started.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(i));
        screens.add(c.setup());
        settle();
        return c.get();
    }

    private String text(int widgetId, int viewId) {
        // The text is read from the views the shadow inflated from the widget's latest
        // RemoteViews, which is what the home screen shows.
        return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The user taps a widget's button; the home screen fires its PendingIntent. */
    private Activity tap(int widgetId, int viewId) throws Exception {
        // Clicking the applied view fires the PendingIntent bound to it. Every widget button used
        // here starts an activity, which follow then opens and settles.
        home.getViewFor(widgetId).findViewById(viewId).performClick();
        return follow();
    }

    private String playing() {
        // Returns the title at the service's current index in its title list.
        return MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition);
    }

    private void playLibraryFromShuffler() throws Exception {
        // Creates a shuffler widget and taps its button. The first test shows this leaves the
        // whole library queued, shuffled, looping (2) and playing.
        tap(home.createWidget(ShufflerAppWidget.class, R.layout.widget_shuffler), R.id.ivWidgetButton);
    }

    /** A playlist as AddTrackToPlaylistActivity makes one. */
    private void makePlayList(String name, String... paths) {
        // Writes the tables directly: one table_names row linking the display name to its table,
        // then one row per path with playOrder equal to its index. For example ("Road Trip",
        // blueHour, firstLight) gives rows (blueHour, 0) and (firstLight, 1).
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(app, "playLists").getWritableDatabase();
        String table = LoadStaticFields.getTableName(name);
        ContentValues row = new ContentValues();
        row.put("tableName", table);
        row.put("displayName", name);
        row.put("mediaStoreSync", 0);
        db.insert("table_names", null, row);
        // The table name from getTableName goes into the SQL text as it is returned.
        db.execSQL("CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY,songPath TEXT,playOrder INTEGER)");
        for (int i = 0; i < paths.length; i++) {
            row = new ContentValues();
            row.put("songPath", paths[i]);
            row.put("playOrder", i);
            db.insert(table, null, row);
        }
    }

    @Test
    public void shufflerWidgetPlaysTheWholeLibraryShuffled() throws Exception {
        // A horizontal player widget created before anything has played shows the placeholder
        // title.
        int horizontal = home.createWidget(HorizontalPlayerWidget.class, R.layout.horizontal_player_widget);
        assertEquals("Launch player first", text(horizontal, R.id.title));
        // The file is deleted before the shuffle. The test then expects it left out of the queue
        // and its row dropped from allSongs.
        assertTrue(new File(untagged).delete());

        playLibraryFromShuffler();

        assertEquals(new HashSet<>(Arrays.asList(firstLight, secondWind, blueHour)), new HashSet<>(MusicPlayerService.playList));
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
        assertTrue(MusicPlayerService.shuffle);
        // The loop values cycle 0, 1, 2 in the widget-buttons test. The shuffler sets 2, the value
        // whose icon is R.drawable.loop there.
        assertEquals(2, MusicPlayerService.loopStatus);
        assertEquals(playing(), text(horizontal, R.id.title));
        Cursor gone = MyDataBaseHelper.getDBHelper(app, "songLists").getReadableDatabase()
                .rawQuery("SELECT _id FROM allSongs WHERE songPath = ?", new String[]{untagged});
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void playerWidgetsPlayTheLastQueueAndShowWhatPlays() throws Exception {
        playLibraryFromShuffler();
        List<String> queue = new ArrayList<>(MusicPlayerService.playList);
        String last = playing();
        // This fires the fourth action of the player's foreground notification. The test expects
        // it to leave playerStatus at 0 while the last queue stays stored.
        shadowOf(services.get(MusicPlayerService.class).get()).getLastForegroundNotification().actions[3].actionIntent.send();
        settle();
        assertEquals(0, MusicPlayerService.playerStatus);
        int threeTwo = home.createWidget(ThreeTwoPlayerWidget.class, R.layout.layout_widget_three_two);
        int horizontal = home.createWidget(HorizontalPlayerWidget.class, R.layout.horizontal_player_widget);
        // A widget created after playback stopped shows the stored last song with this exact
        // suffix.
        assertEquals(last + " (Last Played Song) ", text(threeTwo, R.id.title));

        // Play restores the same queue in the same order and sets status 1.
        tap(threeTwo, R.id.play);

        assertEquals(queue, MusicPlayerService.playList);
        assertEquals(1, MusicPlayerService.playerStatus);
        assertEquals(playing(), text(threeTwo, R.id.title));
        // One press of next must update both player widgets.
        tap(horizontal, R.id.next_button);
        assertEquals(playing(), text(horizontal, R.id.title));
        assertEquals(playing(), text(threeTwo, R.id.title));
    }

    @Test
    public void playListWidgetPlaysTheChosenPlaylist() throws Exception {
        makePlayList("Road Trip", blueHour, firstLight);
        int threeTwo = home.createWidget(ThreeTwoPlayerWidget.class, R.layout.layout_widget_three_two);
        int widget = home.createWidget(PlayListWidget.class, R.layout.widget_playlist);
        // The configuration screen is opened as a launcher opens it, with the new widget's id in
        // the extra.
        Activity configure = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, PlayListWidgetConfigurationActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        ListView names = configure.findViewById(R.id.listView);
        // The clicked position is Road Trip's place in the key order of getPlayListNames, so the
        // screen's list is expected to follow that order.
        int roadTrip = new ArrayList<>(LoadStaticFields.getPlayListNames(app).keySet()).indexOf("Road Trip");
        names.performItemClick(names.getAdapter().getView(roadTrip, null, names), roadTrip, roadTrip);
        // A RESULT_OK carrying the same widget id is what lets the home screen keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widget, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Road Trip", text(widget, R.id.text));

        tap(widget, R.id.widgetContainer);

        // The queue follows playOrder, not name order, so Blue Hour comes first.
        assertEquals(Arrays.asList(blueHour, firstLight), MusicPlayerService.playList);
        assertEquals("Blue Hour", playing());
        // Play pressed while the list plays leaves status 2. The buttons test maps this same press
        // to the "pause" command.
        tap(threeTwo, R.id.play);
        assertEquals(2, MusicPlayerService.playerStatus);
        SQLiteDatabase db = MyDataBaseHelper.getDBHelper(app, "playLists").getWritableDatabase();
        // The playlist is removed without the widget knowing. The next tap only shows a toast.
        db.delete("table_names", "displayName = ?", new String[]{"Road Trip"});
        db.execSQL("DROP TABLE " + LoadStaticFields.getTableName("Road Trip"));
        tap(widget, R.id.widgetContainer);
        assertEquals("No Tracks !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instantPlayerPlaysWhatAnotherAppOpens() throws Exception {
        // A file uri opened with an audio type becomes a one-song queue that plays at once, and
        // the full player screen is started next.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(blueHour)), "audio/mpeg"));
        assertEquals(Arrays.asList(blueHour), MusicPlayerService.playList);
        assertEquals(1, MusicPlayerService.playerStatus);
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Uri shared = Uri.parse("content://com.example.otherapp.files/audio/7");
        // The provider is registered for the uri's authority, and ShadowMediaPlayer gets an 8000
        // ms duration for that data source so it can prepare the shared file.
        Robolectric.setupContentProvider(OtherAppFiles.class, shared.getAuthority());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, shared), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Activity player = open(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "audio/mpeg"));
        // While the instant player plays the shared file, the main player is left at status 2.
        assertEquals(2, MusicPlayerService.playerStatus);
        assertTrue(InstantPlayerService.mediaPlayer.isPlaying());
        assertEquals("Shared Tune", ((TextView) player.findViewById(R.id.songNameNp)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBarNowPlaying);
        // Progress 500 must seek to about 4000 ms, within 500 ms. The bar counts in thousandths of
        // the duration: 500 / 1000 × 8000 = 4000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        settle();
        assertEquals(4000, InstantPlayerService.mediaPlayer.getCurrentPosition(), 500);
        player.findViewById(R.id.instantPlayerLoop).performClick();
        assertTrue(InstantPlayerService.mediaPlayer.isLooping());
        player.findViewById(R.id.clPlayerSettingsButton).performClick();
        // The settings button starts a screen with flag 90 in its extras.
        assertEquals(90, shadowOf(app).getNextStartedActivity().getIntExtra("flag", -1));
        player.findViewById(R.id.clPlayerStopButton).performClick();
        settle();
        // Stop clears the service's static reference and finishes the screen.
        assertEquals(null, InstantPlayerService.service);
        assertTrue(player.isFinishing());

        File list = new File(TestMusic.root(), "trip.m3u");
        try (FileWriter out = new FileWriter(list)) {
            // The first entry is relative to the list's folder and the second is absolute. Both
            // are expected, in order, in the queue; the header line is not a track.
            out.write("#EXTM3U\nRock/second_wind.mp3\n" + blueHour + "\n");
        }
        // The list opens a dialog, and its positive button confirms before the queue is built.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(list), "audio/x-mpegurl"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList(secondWind, blueHour), MusicPlayerService.playList);
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A text file sent with a wildcard audio type must start no service at all.
        int started = sent.size();
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(TestMusic.root(), "notes.txt")), "audio/*"));
        assertEquals(started, sent.size());
    }

    private void search(String focus, String query, String extra, String value) throws Exception {
        open(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus)
                .putExtra(SearchManager.QUERY, query).putExtra(extra, value));
    }

    @Test
    public void mediaSearchPlaysTheMatchingSongs() throws Exception {
        // Artist focus with an artist extra queues that artist's two songs and plays them.
        search(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, "alpha band", MediaStore.EXTRA_MEDIA_ARTIST, "alpha band");
        assertEquals(Arrays.asList(firstLight, secondWind), MusicPlayerService.playList);
        assertEquals(1, MusicPlayerService.playerStatus);

        // With a genre that matches nothing, exactly one activity starts, the search screen.
        search(MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE, "some zebra music", MediaStore.EXTRA_MEDIA_GENRE, "zebra");
        Intent searchScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        open(searchScreen);
        // The search field holds the genre extra "zebra", not the longer query text.
        assertEquals("zebra", ((SearchView) LoadStaticFields.itemForSearch.getActionView()).getQuery().toString());
    }

    @Test
    public void voiceCommandPlaysWhatTheRecogniserHeard() throws Exception {
        // With isCustom set, the receiver asks for speech. The resolved recogniser screen is
        // answered through its first two child views, a text field and a button.
        Activity voice = open(new Intent(app, VoiceCommandReceiverActivity.class).putExtra("isCustom", true));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        Activity recogniser = open(ask);
        ViewGroup form = (ViewGroup) ((ViewGroup) recogniser.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Play album Dawn");
        form.getChildAt(1).performClick();

        // The recogniser's result code and intent are handed back as onActivityResult would
        // deliver them.
        shadowOf(voice).receiveResult(ask, shadowOf(recogniser).getResultCode(), shadowOf(recogniser).getResultIntent());
        settle();

        // The queue holds the two songs of album Dawn; their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(firstLight, secondWind)), new HashSet<>(MusicPlayerService.playList));
        assertEquals(1, MusicPlayerService.playerStatus);
    }

    /** What the program does with the recogniser's words: the titles it queues, the command it sends, or its message. */
    private String heard(String... words) throws Exception {
        // Returns, for example, "First Light, Second Wind" for a queue, "nextSong" for a command,
        // or the newest toast when no service start followed the result. Only the first start
        // after the result counts.
        Activity voice = open(new Intent(app, VoiceCommandReceiverActivity.class).putExtra("isCustom", true));
        int before = sent.size();
        shadowOf(voice).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        settle();
        if (sent.size() == before) return ShadowToast.getTextOfLatestToast();
        Bundle args = sent.get(before);
        return args.getBoolean("isCommand") ? args.getString("command") : String.join(", ", args.getStringArrayList("playListTitles"));
    }

    @Test
    public void voiceWordsChooseTheAction() throws Exception {
        makePlayList("Road Trip", secondWind, blueHour);
        // "next" with nothing playing gives only a toast. Once a song has been queued, the same
        // word sends nextSong.
        assertEquals("Player is inactive !", heard("next"));
        assertEquals("First Light", heard("Play First Light by Alpha Band"));
        assertEquals("Blue Hour", heard("play songs by bravo"));
        assertEquals("First Light, Second Wind", heard("play genre rock"));
        assertEquals("Second Wind, Blue Hour", heard("play playlist road trip"));
        assertEquals("Blue Hour", heard("play blue"));
        assertEquals("nextSong", heard("next"));
        // Given two alternatives where the first matches nothing, the second still chooses the
        // command.
        assertEquals("formerSong", heard("what a day", "previous song"));
        assertEquals("nextSong", heard("play next"));
        assertEquals("No music for criteria requested.", heard("play zebra"));
        assertEquals("Command unrecognized !", heard("stop the music"));
    }

    /** What a widget button made the program do: the command it sent, the screen it opened, or the mode it changed. */
    private String pressed(int widgetId, int viewId) throws Exception {
        int before = sent.size();
        // The modes are read before the tap so that a change can be reported as old>new.
        boolean shuffle = MusicPlayerService.shuffle;
        int loop = MusicPlayerService.loopStatus;
        tap(widgetId, viewId);
        // tap has already consumed the activity the PendingIntent started. A second started
        // activity is the screen the button opens.
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The order of precedence is: a sent command, then an opened screen (short class name plus
        // its "flag" extra, -1 when absent), then a shuffle flip, else the loop change.
        if (sent.size() > before) return sent.get(before).getString("command");
        if (screen != null) return screen.getComponent().getShortClassName() + " " + screen.getIntExtra("flag", -1);
        return shuffle != MusicPlayerService.shuffle ? "shuffle " + MusicPlayerService.shuffle : "loop " + loop + ">" + MusicPlayerService.loopStatus;
    }

    @Test
    public void widgetButtonsMapToThePlayersCommands() throws Exception {
        playLibraryFromShuffler();
        int threeTwo = home.createWidget(ThreeTwoPlayerWidget.class, R.layout.layout_widget_three_two);
        int horizontal = home.createWidget(HorizontalPlayerWidget.class, R.layout.horizontal_player_widget);
        int controls = home.createWidget(HorizontalPlayerControlsWidget.class, R.layout.horizontal_player_controls_widget);
        int vertical = home.createWidget(VerticalPlayerControlsWidget.class, R.layout.vertical_wiget);
        List<String> got = new ArrayList<>();
        int[][] buttons = {
                {threeTwo, R.id.setting}, {threeTwo, R.id.play}, {threeTwo, R.id.play}, {threeTwo, R.id.equalizer},
                {threeTwo, R.id.shuffle}, {threeTwo, R.id.loop},
                {horizontal, R.id.previous_button}, {horizontal, R.id.play_button}, {horizontal, R.id.next_button},
                {controls, R.id.previous_button}, {controls, R.id.play_button}, {controls, R.id.play_button},
                {controls, R.id.next_button}, {controls, R.id.loop_button}, {controls, R.id.shuffle_button},
                {controls, R.id.sleep_button}, {controls, R.id.forward_button},
                {vertical, R.id.prevBtnW}, {vertical, R.id.playerBtnW}, {vertical, R.id.nextBtnW}, {vertical, R.id.loopBtnW},
                {vertical, R.id.shuffle}, {vertical, R.id.sleep}, {vertical, R.id.prevSbtnW}};
        for (int[] button : buttons) got.add(pressed(button[0], button[1]));
        // The expected list matches the button array one to one, and the results, not the view
        // ids, say what each button does. For example threeTwo's equalizer id sends nextSong, and
        // forward_button and prevSbtnW open MyEqualizerActivity with flag 0. Loop presses step
        // 2>0, 0>1, 1>2.
        assertEquals(Arrays.asList("formerSong", "pause", "resume", "nextSong", "shuffle false", "loop 2>0",
                "formerSong", "pause", "nextSong",
                "formerSong", "resume", "pause", "nextSong", "loop 0>1", "shuffle true", ".SleepSelectionActivity -1", ".MyEqualizerActivity 0",
                "formerSong", "resume", "nextSong", "loop 1>2", "shuffle false", ".SleepSelectionActivity -1", ".MyEqualizerActivity 0"), got);
        // The queue loops again (2): the vertical widget shows the queue image.
        ImageView loop = home.getViewFor(vertical).findViewById(R.id.loopBtnW);
        assertEquals(R.drawable.loop, shadowOf(loop.getDrawable()).getCreatedFromResId());
        // Two more presses take loop from 2 to 0 and then to 1, which the controls widget draws as
        // loop_single.
        pressed(controls, R.id.loop_button);
        pressed(controls, R.id.loop_button);
        loop = home.getViewFor(controls).findViewById(R.id.loop_button);
        assertEquals(R.drawable.loop_single, shadowOf(loop.getDrawable()).getCreatedFromResId());
    }
}

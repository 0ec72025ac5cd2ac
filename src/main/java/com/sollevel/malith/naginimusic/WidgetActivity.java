/*
 * Runs a widget button's action without a visible player screen. It shows a full-screen
 * LoadScreenView, reads the "widgetId" and "widgetAction" extras from the launching intent, and
 * hands them to a background MainThread. That thread turns each pair into one of several outcomes:
 * a MusicPlayerService intent, a direct call on InstantPlayerService, a widget redraw, or the
 * start of another activity. When the thread finishes, it posts a Message to FinalHandler on the
 * main thread. The handler shows any error placed in the message's Bundle and then destroys the
 * load screen. FinalHandler must exist before the thread starts, because the thread targets its
 * Message at that field.
 */
package com.sollevel.malith.naginimusic;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetActivity extends AppCompatActivity {
    /**
     * Static flag shared by every instance of this activity. It starts true, becomes false in
     * onCreate and becomes true again in onStop, not in onDestroy, so it reads true whenever no
     * instance is in the started state.
     */
    static boolean isDestroyed=true;
    /**
     * Load screen that fills the window. Both a touch release in onTouchEvent and the FinalHandler
     * call destroy on it, so either the user or the end of the background work can dismiss it.
     */
    private LoadScreenView view;
    /**
     * Built in onCreate on the main thread, so its messages are handled on the main looper even
     * though the background MainThread sends them.
     */
    private FinalHandler finalHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before anything else in onCreate, so the flag reads false for the whole time the
        // screen is being built.
        isDestroyed=false;
        super.onCreate(savedInstanceState);
        // The theme is applied before the window features and the content view are set, so the
        // load screen is created under that theme.
        Themes.loadTheme(this);
        // Window features must be requested before setContentView adds content, so this call and
        // the fullscreen flag come ahead of the view being attached.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view = new LoadScreenView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(view, lp);
        // Both extras default to 0 when absent. An intent with neither extra therefore logs and
        // behaves as id 0 with command 0, which is the play-all-songs branch.
        com.sollevel.malith.naginimusic.Log.Log.e("details","id :"+getIntent().getIntExtra("widgetId",0)+" command: "+getIntent().getIntExtra("widgetAction",0));
        // The handler is created before the thread is started, because MainThread.run reads
        // finalHandler through its weak reference when it builds its Message.
        finalHandler=new FinalHandler(this);
        new MainThread(this).start();
    }

    @Override
    protected void onStop() {
        // The flag is set before super.onStop. The database helper's connections are closed every
        // time the screen stops, including while the background thread may still be using a
        // database it opened.
        isDestroyed=true;
        super.onStop();
        MyDataBaseHelper.closeConnections();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts as a dismiss. It tears down the load screen and consumes the
        // event, and every other action falls through to the default handling.
        if(event.getActionMasked()== MotionEvent.ACTION_UP){
            view.destroy(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Redraws widgets only for id 1. Every instance of the horizontal and the three-two player
     * widget providers gets a fresh RemoteViews built with a null second argument. Any other id
     * leaves the widgets untouched. The id 1 control commands call this when playerStatus is 0,
     * instead of sending a command to the service.
     */
    private void updateWidget(int id){
        if(id==1){
            ComponentName horizontalPlayerWidgetName = new ComponentName(this, HorizontalPlayerWidget.class);
            AppWidgetManager.getInstance(this).updateAppWidget(
                    horizontalPlayerWidgetName,
                    HorizontalPlayerWidget.getRemoteView(this,null));
            ComponentName threeTwoPlayerWidgetName = new ComponentName(this, ThreeTwoPlayerWidget.class);
            AppWidgetManager.getInstance(this).updateAppWidget(
                    threeTwoPlayerWidgetName,
                    ThreeTwoPlayerWidget.getRemoteView(this,null));
        }
    }
    /**
     * Static nested thread that holds the activity only through a WeakReference, so it does not
     * keep the activity reachable. Each step calls activity.get() again, and an exception from any
     * step lands in the catch-all at the end of run, which tries to finish the activity.
     */
    static class MainThread extends Thread{
        private WeakReference<WidgetActivity> activity;
        /**
         * The application context is captured once in the constructor. It is used where a context
         * is needed without going back through the weak reference, as in the canEnterSong filter.
         */
        private Context appContext;

        public MainThread(WidgetActivity activity) {
            this.activity=new WeakReference<WidgetActivity>(activity);
            this.appContext=activity.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                // The id picks the widget family (0 to 4) and the command picks the button inside
                // it. Both default to 0.
                int id = activity.get().getIntent().getIntExtra("widgetId", 0);
                int command = activity.get().getIntent().getIntExtra("widgetAction", 0);
                // One helper opened on "songLists" supplies both handles. The readable one runs
                // the queries, and the writable one is used only to delete rows whose files are
                // gone.
                MyDataBaseHelper dbHelper = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "songLists");
                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                SQLiteDatabase dbOperations = dbHelper.getWritableDatabase();
                // This Message always targets the activity's FinalHandler. It is sent at the end
                // of run with Bundle b as its data, and b stays empty unless a branch stores
                // onError and errorMessage in it.
                final Message m = new Message();
                m.setTarget(activity.get().finalHandler);
                Bundle b = new Bundle();
                // For id 0, only command 0 does anything. Any other command falls straight through
                // to sending the empty message, which just closes the load screen.
                if (id == 0) {
                    if (command == 0) {
                        //play all songs, starting at a random one
                        ArrayList<String> filesArray = new ArrayList<>();
                        ArrayList<String> filesArrayTitles = new ArrayList<>();
                        // Sorting by title makes the playlist alphabetical, so the random start
                        // picks a song from that alphabetical list.
                        Cursor c = sqLiteDatabase.rawQuery("SELECT songPath,songTitle FROM allSongs ORDER BY songTitle", null);
                        try {
                        if (c.moveToFirst()) {
                            while (!c.isAfterLast()) {
                                String filePath = c.getString(c.getColumnIndex("songPath"));
                                String displayName = c.getString(c.getColumnIndex("songTitle"));
                                // Each row is checked against the file system. A missing file has
                                // its row removed from allSongs, and a present file is queued only
                                // if canEnterSong accepts it.
                                File test = new File(filePath);
                                if (test.exists()) {
                                    if (LoadStaticFields.canEnterSong(filePath, appContext)) {
                                        filesArray.add(filePath);
                                        filesArrayTitles.add(displayName);
                                    }
                                } else {
                                    //remove songs whose file no longer exists
                                    try {
                                        // A failed delete is only logged, so one bad row does not
                                        // stop the scan of the remaining rows.
                                        dbOperations.delete("allSongs", "songPath =?", new String[]{filePath});
                                    } catch (Throwable et) {
                                        Log.e("Error", "" + et);
                                    }
                                }
                                c.moveToNext();
                            }
                            // If every row was missing or filtered out, no service intent is sent
                            // and no error is flagged. The handler then just closes the load
                            // screen.
                            if (filesArray.size() > 0) {
                                // The bounds passed are the first and last valid indexes of the
                                // list. With 5 queued songs the call receives 0 and 4.
                                int random = LoadStaticFields.getRandomNumber(0, filesArray.size() - 1);
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                // isCommand false marks this bundle as a new playlist load. The
                                // control branches below send bundles with isCommand true and a
                                // "command" string instead. Titles are sent as a list parallel to
                                // the paths, index for index.
                                b2.putBoolean("isCommand", false);
                                b2.putBoolean("playNow", true);
                                b2.putBoolean("shuffleOnStart", true);
                                b2.putStringArrayList("playList", filesArray);
                                b2.putStringArrayList("playListTitles", filesArrayTitles);
                                b2.putInt("startPosition", random);
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            }
                        }
                        } finally {
                            // The cursor is closed in finally, so it is released even if reading a
                            // row or starting the service throws.
                            c.close();
                        }
                    }
                } else if (id == 1) {
                    // Commands 0 to 5 of id 1. Command 0 reloads the last playlist, commands 1 to
                    // 3 are previous, play/pause and next, command 4 toggles shuffle and command 5
                    // cycles the loop mode. Any other value does nothing.
                    switch (command) {
                        case 0:
                            //play the last play list
                            ArrayList<String> playList = new ArrayList<>();
                            ArrayList<String> playListTitles = new ArrayList<>();
                            // The same "songLists" helper name is requested again for this branch.
                            // Its errors are caught by the try just below, so a database failure
                            // is only logged instead of reaching the catch-all that finishes the
                            // activity.
                            MyDataBaseHelper lastPlayListHelper = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "songLists");
                            try {
                                // The table name is wrapped in square brackets, which SQLite
                                // accepts as identifier quoting. Paths and titles are read in the
                                // table's natural order.
                                Cursor c = lastPlayListHelper.getReadableDatabase().rawQuery("SELECT songPath,songTitle FROM [last_play_list]", null);
                                try {
                                // An empty last_play_list skips everything, so no service start
                                // and no error message result.
                                if (c.moveToFirst()) {
                                    while (!c.isAfterLast()) {
                                        String filePath = c.getString(c.getColumnIndex("songPath"));
                                        String displayName = c.getString(c.getColumnIndex("songTitle"));
                                        playList.add(filePath);
                                        playListTitles.add(displayName);
                                        c.moveToNext();
                                    }
                                    Intent serviceIntent = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                    Bundle serviceChooser = new Bundle();
                                    serviceChooser.putBoolean("isCommand", false);
                                    serviceChooser.putBoolean("playNow", true);
                                    serviceChooser.putStringArrayList("playList", playList);
                                    serviceChooser.putStringArrayList("playListTitles", playListTitles);
                                    // The start index comes from the "position" key of the
                                    // lastPlayListPosition preferences, falling back to 0 when
                                    // nothing was saved.
                                    SharedPreferences sharedPreferences = activity.get().getSharedPreferences(activity.get().getPackageName() + "lastPlayListPosition", MODE_PRIVATE);
                                    serviceChooser.putInt("startPosition", sharedPreferences.getInt("position", 0));
                                    try {
                                        // The same variable is reused for the playerSettings
                                        // preferences. A saved shuffle status of true adds
                                        // forceShuffle, and false adds no shuffle key at all.
                                        sharedPreferences = activity.get().getSharedPreferences(activity.get().getPackageName() + "playerSettings", MODE_PRIVATE);

                                        boolean shuffle = sharedPreferences.getBoolean("shuffleStatus", false);
                                        if (shuffle) {
                                            serviceChooser.putBoolean("forceShuffle", true);
                                        }
                                        // The extras are attached and the service is started
                                        // inside this inner try. If reading the settings throws,
                                        // the service is never started and only "Error on
                                        // settings" is logged.
                                        serviceIntent.putExtra("args", serviceChooser);
                                        activity.get().getApplicationContext().startService(serviceIntent);
                                        // The loop status is pushed after the service start,
                                        // defaulting to 2 when never saved. A saved value of 0,
                                        // for example, is applied as 0.
                                        int loadLoopStatus = sharedPreferences.getInt("loopStatus", 2);
                                        MusicPlayerService.setLoopStatus(loadLoopStatus,activity.get().getApplicationContext());
                                    } catch (Throwable et) {
                                        Log.e("Error on settings", "" + et);
                                    }
                                }
                                } finally {
                                    c.close();
                                }
                            } catch (Throwable et) {
                                // Catches query and cursor failures for this command, so they are
                                // logged instead of closing the activity through the outer catch.
                                Log.e("Error", "" + et);
                            }
                            break;
                        case 1:
                            //former song
                            if (MusicPlayerService.playerStatus != 0) {
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                b2.putBoolean("isCommand", true);
                                b2.putString("command", "formerSong");
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            } else {
                                //load player
                                activity.get().updateWidget(id);
                            }
                            break;
                        case 2:
                            //pause and resume
                            if (MusicPlayerService.playerStatus != 0) {
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                b2.putBoolean("isCommand", true);
                                // Only the PLAYING status leads to "pause". Any other non-zero
                                // status sends "resume".
                                if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                                    //pause music
                                    b2.putString("command", "pause");
                                } else {
                                    b2.putString("command", "resume");
                                    //resume music
                                }
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            } else {
                                //load player
                                activity.get().updateWidget(id);
                            }
                            break;
                        case 3:
                            //next song
                            if (MusicPlayerService.playerStatus != 0) {
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                b2.putBoolean("isCommand", true);
                                b2.putString("command", "nextSong");
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            } else {
                                //load player
                                activity.get().updateWidget(id);
                            }
                            break;
                        case 4:
                            //toggle shuffle
                            if (MusicPlayerService.playerStatus != 0) {
                                // Inverts the service's current static shuffle flag. Unlike the id
                                // 2 shuffle command, it does not check whether the instant player
                                // is running, and it does nothing at all when playerStatus is 0.
                                if (MusicPlayerService.shuffle) {
                                    MusicPlayerService.setShuffle(false,activity.get().getApplicationContext());
                                } else {
                                    MusicPlayerService.setShuffle(true,activity.get().getApplicationContext());
                                }
                            }
                            break;
                        case 5:
                            //cycle loop mode
                            if (MusicPlayerService.playerStatus != 0) {
                                // With no instant player, the loop mode cycles 0 to 1 to 2 and
                                // back to 0. For example, a loopStatus of 2 becomes 0. A value
                                // outside 0 to 2 matches no branch and is left unchanged.
                                if (InstantPlayerService.service == null) {
                                    int loopStatus = MusicPlayerService.loopStatus;
                                    if (loopStatus == 0) {
                                        MusicPlayerService.setLoopStatus(1,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    } else if (loopStatus == 1) {
                                        MusicPlayerService.setLoopStatus(2,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    } else if (loopStatus == 2) {
                                        MusicPlayerService.setLoopStatus(0,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    }
                                } else {
                                    // While the instant player service exists, its MediaPlayer's
                                    // looping flag is flipped instead of the service's loop mode.
                                    if (InstantPlayerService.mediaPlayer.isLooping()) {
                                        InstantPlayerService.service.setLoop(false);
                                    } else {
                                        InstantPlayerService.service.setLoop(true);
                                    }
                                }
                            } else if (InstantPlayerService.service != null) {
                                if (InstantPlayerService.mediaPlayer.isLooping()) {
                                    InstantPlayerService.service.setLoop(false);
                                } else {
                                    InstantPlayerService.service.setLoop(true);
                                }
                            }
                            break;
                    }
                } else if (id == 2) {
                    // Commands 0 to 6 of id 2. Here, previous and next do nothing when
                    // playerStatus is 0 and do not redraw widgets, unlike in id 1.
                    switch (command) {
                        case 0:
                            //former song
                            if (MusicPlayerService.playerStatus != 0) {
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                b2.putBoolean("isCommand", true);
                                b2.putString("command", "formerSong");
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            }
                            break;
                        case 1:
                            //pause and resume, or play the last play list
                            if (MusicPlayerService.playerStatus != 0) {
                                // With the service active, three cases follow. PLAYING sends
                                // "pause". Otherwise, with no instant player, "resume" is sent.
                                // Otherwise the instant player is paused or resumed directly.
                                if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                                    Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                    Bundle b2 = new Bundle();
                                    b2.putBoolean("isCommand", true);
                                    b2.putString("command", "pause");
                                    i.putExtra("args", b2);
                                    activity.get().getApplicationContext().startService(i);
                                } else if (InstantPlayerService.service == null) {
                                    Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                    Bundle b2 = new Bundle();
                                    b2.putBoolean("isCommand", true);
                                    b2.putString("command", "resume");
                                    i.putExtra("args", b2);
                                    // Started through the activity itself here rather than the
                                    // application context. The bundle is the same "resume" command
                                    // either way.
                                    activity.get().startService(i);
                                } else {
                                    //instant player is running
                                    if (InstantPlayerService.mediaPlayer.isPlaying()) {
                                        // Pausing the MediaPlayer directly bypasses the service,
                                        // so updateControlWidgets is called to make the widgets
                                        // show the new state. Resuming goes through resumePlayer.
                                        InstantPlayerService.mediaPlayer.pause();
                                        InstantPlayerService.service.updateControlWidgets();
                                    } else {
                                        InstantPlayerService.service.resumePlayer();
                                    }
                                }
                            } else {
                                // When idle with no instant player, the last playlist is loaded
                                // exactly as in command 0 of id 1: the same query, start position,
                                // forceShuffle and loop-status steps.
                                if (InstantPlayerService.service == null) {
                                    ArrayList<String> playList = new ArrayList<>();
                                    ArrayList<String> playListTitles = new ArrayList<>();
                                    MyDataBaseHelper lastPlayListHelper = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(), "songLists");
                                    try {
                                        Cursor c = lastPlayListHelper.getReadableDatabase().rawQuery("SELECT songPath,songTitle FROM [last_play_list]", null);
                                        try {
                                        if (c.moveToFirst()) {
                                            while (!c.isAfterLast()) {
                                                String filePath = c.getString(c.getColumnIndex("songPath"));
                                                String displayName = c.getString(c.getColumnIndex("songTitle"));
                                                playList.add(filePath);
                                                playListTitles.add(displayName);
                                                c.moveToNext();
                                            }
                                            Intent serviceIntent = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                            Bundle serviceChooser = new Bundle();
                                            serviceChooser.putBoolean("isCommand", false);
                                            serviceChooser.putBoolean("playNow", true);
                                            serviceChooser.putStringArrayList("playList", playList);
                                            serviceChooser.putStringArrayList("playListTitles", playListTitles);
                                            SharedPreferences sharedPreferences = activity.get().getSharedPreferences(activity.get().getPackageName() + "lastPlayListPosition", MODE_PRIVATE);
                                            // The saved position is used as given. For example, a
                                            // stored 3 starts playback at the fourth entry of
                                            // last_play_list.
                                            serviceChooser.putInt("startPosition", sharedPreferences.getInt("position", 0));
                                            try {
                                                sharedPreferences = activity.get().getSharedPreferences(activity.get().getPackageName() + "playerSettings", MODE_PRIVATE);

                                                boolean shuffle = sharedPreferences.getBoolean("shuffleStatus", false);
                                                if (shuffle) {
                                                    serviceChooser.putBoolean("forceShuffle", true);
                                                }
                                                serviceIntent.putExtra("args", serviceChooser);
                                                activity.get().getApplicationContext().startService(serviceIntent);
                                                int loadLoopStatus = sharedPreferences.getInt("loopStatus", 2);
                                                // Applied only after startService, and skipped along
                                                // with the start if reading the settings throws.
                                                MusicPlayerService.setLoopStatus(loadLoopStatus,activity.get().getApplicationContext());
                                            } catch (Throwable et) {
                                                Log.e("Error on settings", "" + et);
                                            }
                                        }
                                        } finally {
                                            c.close();
                                        }
                                    } catch (Throwable et) {
                                        Log.e("Error", "" + et);
                                    }
                                } else {
                                    //instant player is running
                                    if (InstantPlayerService.mediaPlayer.isPlaying()) {
                                        InstantPlayerService.mediaPlayer.pause();
                                        InstantPlayerService.service.updateControlWidgets();
                                    } else {
                                        InstantPlayerService.service.resumePlayer();
                                    }
                                }
                            }
                            break;
                        case 2:
                            //next song
                            if (MusicPlayerService.playerStatus != 0) {
                                Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                                Bundle b2 = new Bundle();
                                b2.putBoolean("isCommand", true);
                                b2.putString("command", "nextSong");
                                i.putExtra("args", b2);
                                activity.get().getApplicationContext().startService(i);
                            }
                            break;
                        case 3:
                            //cycle loop mode
                            if (MusicPlayerService.playerStatus != 0) {
                                // The same three-step loop cycle as in id 1, and the same fallback
                                // of flipping MediaPlayer looping when the instant player is
                                // present.
                                if (InstantPlayerService.service == null) {
                                    int loopStatus = MusicPlayerService.loopStatus;
                                    if (loopStatus == 0) {
                                        MusicPlayerService.setLoopStatus(1,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    } else if (loopStatus == 1) {
                                        MusicPlayerService.setLoopStatus(2,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    } else if (loopStatus == 2) {
                                        MusicPlayerService.setLoopStatus(0,activity.get().getApplicationContext());
                                        Log.e("loop", "changed :" + MusicPlayerService.loopStatus);
                                    }
                                } else {
                                    if (InstantPlayerService.mediaPlayer.isLooping()) {
                                        InstantPlayerService.service.setLoop(false);
                                    } else {
                                        InstantPlayerService.service.setLoop(true);
                                    }
                                }
                            } else if (InstantPlayerService.service != null) {
                                if (InstantPlayerService.mediaPlayer.isLooping()) {
                                    InstantPlayerService.service.setLoop(false);
                                } else {
                                    InstantPlayerService.service.setLoop(true);
                                }
                            }
                            break;
                        case 4:
                            //toggle shuffle
                            if (MusicPlayerService.playerStatus != 0) {
                                // Shuffle is toggled only for the music service and only when no
                                // instant player exists. In every other case the button does
                                // nothing.
                                if (InstantPlayerService.service == null) {
                                    if (MusicPlayerService.shuffle) {
                                        //shuffle is on so turn it off
                                        MusicPlayerService.setShuffle(false,activity.get().getApplicationContext());
                                    } else {
                                        MusicPlayerService.setShuffle(true,activity.get().getApplicationContext());
                                        //shuffle is off so turn it on
                                    }
                                }
                            }
                            break;
                        case 5:
                            //set sleep
                            if(MusicPlayerService.playerStatus !=0){
                                // If the sleep timer is already set, a dialog offers to change the
                                // time or switch it off. Otherwise the sleep selection screen
                                // opens directly. Nothing happens when playerStatus is 0.
                                if(MusicPlayerService.playerSleep){
                                    CustomAlertDialogActivity.Builder alert=new CustomAlertDialogActivity.Builder(activity.get());
                                    alert.setMessage("Player is already set to sleep.");
                                    // One animation instance is shared by both buttons and played
                                    // on whichever button view is clicked before its action runs.
                                    final Animation animationA=AnimationUtils.loadAnimation(activity.get().getApplicationContext(), R.anim.scale_anim_reverse);
                                    alert.setPositiveButton("Change Time", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            view.startAnimation(animationA);
                                            // Opens the sleep selection screen and then dismisses
                                            // the dialog. The activity is fetched through the weak
                                            // reference at click time.
                                            activity.get().startActivity(new Intent(activity.get().getApplicationContext(), SleepSelectionActivity.class));
                                            alert.dismiss();
                                        }
                                    });
                                    alert.setNegativeButton("Switch Off", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            view.startAnimation(animationA);
                                            // Switches sleep off by calling togglePlayerSleep with
                                            // -1 and a null third argument, then dismisses the
                                            // dialog.
                                            MusicPlayerService.togglePlayerSleep(-1,activity.get().getApplicationContext(),null);
                                            alert.dismiss();
                                        }
                                    });
                                    alert.show();

                                }else{
                                    activity.get().startActivity(new Intent(activity.get().getApplicationContext(), SleepSelectionActivity.class));
                                }
                            }
                            break;
                        case 6:
                            //set equalizer
                            if (MusicPlayerService.playerStatus != 0) {
                                //service
                                Intent i = new Intent(activity.get().getApplicationContext(), MyEqualizerActivity.class).putExtra("flag", 0);
                                activity.get().startActivity(i);
                            } else {
                                //instant player
                                if (InstantPlayerService.mediaPlayer != null) {
                                    Intent i = new Intent(activity.get().getApplicationContext(), MyEqualizerActivity.class).putExtra("flag", 90);
                                    activity.get().startActivity(i);
                                } else {
                                    b.putBoolean("onError", true);
                                    b.putString("errorMessage", "Player is inactive");
                                }
                            }
                            break;

                    }
                } else if (id == 3) {
                    //start play list
                    String playListName = activity.get().getIntent().getStringExtra("playListName");
                    //if value is null then fetch it using id
                    if (playListName == null) {
                        int widgetId = activity.get().getIntent().getIntExtra("appWidgetId", -1);
                        // A missing appWidgetId defaults to -1, so the activity finishes and run
                        // returns before sending the Message. FinalHandler therefore never runs on
                        // this path.
                        if (widgetId < 0) {
                            //error finishing
                            activity.get().finish();
                            return;
                        }
                        SharedPreferences sharedPreferences = activity.get().getApplicationContext().getSharedPreferences(activity.get().getApplicationContext().getPackageName() + "playListWidgetConfigs", MODE_PRIVATE);
                        // The key joins the fixed prefix and the widget id. For widget id 17 the
                        // key is "playListName17".
                        playListName = sharedPreferences.getString("playListName" + widgetId, null);
                        if (playListName == null) {
                            //cant determine play list name
                            Log.e("saved", "null");
                            activity.get().finish();
                            return;
                        } else {
                            AppWidgetManager appManager = AppWidgetManager.getInstance(activity.get().getApplicationContext());
                            // Once the name is resolved from preferences, that single widget
                            // instance is redrawn with it.
                            appManager.updateAppWidget(widgetId, PlayListWidget.getRemoteView(activity.get().getApplicationContext(), playListName, widgetId));
                        }
                    }
                    final HashMap<String, List<Object>> data = new HashMap<>();
                    final List<String> playListArray = new ArrayList<>();
                    // Fills two outputs: playListArray with the song keys in playlist order, and
                    // data mapping each key to a property list. The first element of that list is
                    // read as the title.
                    LoadStaticFields.getSongsInPlaylistWithData(playListName, data, playListArray, activity.get().getApplicationContext());
                    ArrayList<String> playList = new ArrayList<>();
                    ArrayList<String> playListTitles = new ArrayList<>();
                    // Copies the keys into an ArrayList, as putStringArrayList requires, and
                    // builds the parallel title list in the same order.
                    for (final String s : playListArray) {
                        playList.add(s);
                        List<Object> props = data.get(s);
                        playListTitles.add((String) props.get(0));
                    }
                    if (playList.size() > 0) {
                        Intent i = new Intent(activity.get().getApplicationContext(), MusicPlayerService.class);
                        Bundle b2 = new Bundle();
                        b2.putBoolean("isCommand", false);
                        b2.putBoolean("playNow", true);
                        b2.putStringArrayList("playList", playList);
                        b2.putStringArrayList("playListTitles", playListTitles);
                        // Always starts at the first track, and sets neither a shuffle key nor a
                        // loop status.
                        b2.putInt("startPosition", 0);
                        i.putExtra("args", b2);
                        activity.get().getApplicationContext().startService(i);
                        playList.clear();
                        playListTitles.clear();
                    } else {
                        // An empty playlist is reported through b, so the handler shows "No Tracks
                        // !" as a toast.
                        b.putBoolean("onError", true);
                        b.putString("errorMessage", "No Tracks !");
                    }

                } else if (id == 4) {
                    //recipe widget
                    String recipeName=activity.get().getIntent().getStringExtra("recipeName");
                    if(recipeName!=null){
                        Intent i=new Intent(activity.get(),RecipePlayerActivity.class);
                        i.putExtra("recipeName",recipeName);
                        activity.get().startActivity(i);
                    }
                }
                // Reached by every branch that does not return early or throw. The data is the
                // possibly empty error bundle, and sendToTarget queues the message on the
                // handler's main-thread looper.
                m.setData(b);
                m.sendToTarget();
            }catch (Throwable t){
                try {
                    activity.get().finish();
                }catch (Throwable t1){
                    Log.e("error",""+t1);
                }
            }
        }
    }
    /**
     * Runs on the main thread and closes out each widget action. If the data has onError set and a
     * non-null errorMessage, the message is shown as a toast. The load screen is then destroyed
     * whether or not an error was shown.
     */
    private static class FinalHandler extends Handler {
        private WeakReference<WidgetActivity> activity;

        FinalHandler(WidgetActivity activity) {
            this.activity = new WeakReference<WidgetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle b = msg.getData();
                // Both the flag and the text are needed. A bundle with onError but no message
                // skips the toast and only closes the screen.
                if(b.getBoolean("onError",false)){
                    String error=b.getString("errorMessage");
                    if(error!=null){
                        LoadStaticFields.getToast(activity.get().getApplicationContext(),1,error,true).show();
                    }
                }
                // Runs for every message, including an empty one, so the load screen is always
                // told to destroy itself once the background work reports back.
                activity.get().view.destroy(activity.get());
            }catch (Throwable t){
                // Failures here, such as a collected activity, are only logged. The screen then
                // stays until the user lifts a finger on it.
                com.sollevel.malith.naginimusic.Log.Log.e("error",""+t);
            }

        }
    }
}

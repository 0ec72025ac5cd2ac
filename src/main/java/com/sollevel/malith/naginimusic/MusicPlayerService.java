/*
 * Plays a queue of audio paths in the background, one static CustomMediaPlayer at a time, on
 * playList[playingPosition]; shuffle history, loop mode and per-song repeat counts decide what
 * plays next. Start intents carry an "args" Bundle that either loads or extends the queue or names
 * a command. startPlaying builds a new player with fresh audio effects, setDataToMediaPlayer
 * prepares it asynchronously, and MPListeners.onPrepared starts playback and the per-track work,
 * while onCompletion picks the next track. For crossfades, a once-a-second CrossFadingTimerTask
 * starts a FadeAwayThread on the outgoing player and posts to DataSettingHandler, which prepares
 * the incoming player that a FadeInThread then raises. Most state sits in static fields that
 * activities, widgets and the worker threads read, so the order in which those fields are written
 * matters.
 */
package com.sollevel.malith.naginimusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for audio focus changes and for activity start-up callbacks; those callbacks hand over
 * the activity objects whose drawer header and player screen it refreshes.
 */
public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MainActivityStartupListener, MusicPlayerActivityStartUpListener {
    /**
     * Paths of the queue. playListTitles holds the display title for each path at the same index,
     * so every removal in this class takes the same index out of both lists.
     */
    static List<String> playList;
    static List<String> playListTitles;
    /**
     * Holds 0 when stopped, otherwise PLAYING or PAUSED. The crossfade task briefly writes 0 and
     * then sets PLAYING again.
     */
    static int playerStatus;
    /**
     * Consecutive-failure counter shared by the effect-setup retry in getMediaPlayer and the skip
     * logic in setDataToMediaPlayer; each of them resets it to 0 on success.
     */
    static int errorCount;
    /**
     * True when the queue arrived with the fromOutside flag. Such a queue is not saved as the
     * app's playlist, its paths skip the file-existence check and the last-path save, and
     * onPrepared switches from the instant player screen to MusicPlayerActivity.
     */
    static boolean fromOutside;

    static boolean pausedByAudioOutputReceiver;
    /**
     * Set on a permanent focus loss once the noisy and plug receivers are unregistered. While it
     * is set, startPlaying calls getControls to take focus and register the receivers again, and
     * onDestroy does not unregister them.
     */
    boolean pausedByAudioFocusChange = false;

    /**
     * Records that a transient focus loss caused the pause, so that only this kind of pause
     * resumes when focus comes back.
     */
    boolean pausedByAudioFocusTransientLoss = false;

    /**
     * Created in onCreate, so messages sent from the crossfade Timer thread are handled on the
     * thread that created the service, and the incoming player is built there.
     */
    private Handler dataSettingHandler;
    AudioManager audioManager;
    MediaKeyHandler mediaKeyHandler;
    /**
     * Name of the last command taken from a start intent; a missing name falls back to "resume".
     */
    String command;
    /**
     * Set by queue starts. startPlaying rebuilds the player only while this is true, so
     * command-driven resumes depend on the value left by the last queue start.
     */
    boolean playNow;
    /**
     * Activity callbacks refreshed after state changes; either one may be null while its activity
     * is not running.
     */
    NavigationDrawerHeaderApplier navigationDrawerHeaderApplier;
    MusicPlayerApplier musicPlayerApplier;
    /**
     * The running crossfade check. It is cancelled and replaced whenever playback restarts or
     * seeks, and cancelled when playback pauses.
     */
    private CrossFadingTimerTask crossFadingTimerTask;
    private Timer crossFadeTimer;
    /**
     * Most recent fade-out thread. fadeAwayThreads keeps every one still running so they can all
     * be cancelled together.
     */
    private FadeAwayThread fadeAwayThread;
    List<FadeAwayThread> fadeAwayThreads;
    /**
     * Most recent fade-in thread. The FadeInThread constructor also sets it, so setInThrottle
     * reaches the newest one.
     */
    private FadeInThread fadeInThread;
    List<FadeInThread> fadeInThreads;
    /**
     * Overwritten from the shouldCrossFade setting in onCreate. setCrossFading changes it at run
     * time and starts or stops the check timer to match.
     */
    private boolean shouldCrossFade = true;
    List<CustomMediaPlayer> oldMediaPlayers;
    private NotificationManager notificationManager;
    /**
     * Marks every player as music media from API 21; older platforms use the music stream type
     * instead.
     */
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set by TimerTaskToIncrement once the current track's play count is stored, and cleared when
     * a newly prepared player starts while PLAYING.
     */
    boolean didIncrement;
    /**
     * True after a fresh queue or a pause until a player starts. Only while it is true may
     * onPrepared ramp the volume up from silence.
     */
    boolean startForFirstTime;

    /**
     * Default number of seconds before the end at which a crossfade begins. Per-song values under
     * customCrossFadeThreshold take precedence.
     */
    static int mainCrossFadeThreshold;
    static boolean shouldUseBookmarks = true;

    //broadcast receivers
    MyAudioStreamReceiver myAudioStreamReceiver = new MyAudioStreamReceiver();
    /**
     * Pause on audio becoming noisy and react to headset plugging; getControls registers both
     * receivers.
     */
    IntentFilter intentFilterBecomingNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    MyAudioStreamPluggedReceiver myAudioStreamPluggedReceiver = new MyAudioStreamPluggedReceiver();
    IntentFilter intentFilterPlugged = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    //player params
    static long seekPosition;
    /**
     * Effects bound to the current player's audio session. They are recreated with each new player
     * and shared with the equalizer screens through static fields.
     */
    static BassBoost bassBoost;
    static Virtualizer virtualizer;
    static Equalizer equalizer;
    static Equalizer customEqualizer;
    static PresetReverb presetReverb;
    static EnvironmentalReverb reverb;
    static NoiseSuppressor noiseSuppressor;
    /**
     * The newest player. During a crossfade the outgoing player is reached through its
     * FadeAwayThread rather than through this field.
     */
    static CustomMediaPlayer mediaPlayer;
    /**
     * Used by onStartCommand to switch on shuffle with loop-all for a new queue, then cleared.
     */
    boolean shouldShuffleOnStart = false;
    /**
     * Shuffle mode. stopPlayer saves it to playerSettings and then resets it to off.
     */
    static boolean shuffle;
    static int loopStatus = 2;
    /**
     * Music stream volume, read when the service is created.
     */
    public int initialVolume;
    public boolean rememberVolume = true;
    /**
     * Target channel levels from 0 to 1. setVolumes fills them, the sleep fade lowers them, and
     * the fade-in and ramp threads raise the player toward them.
     */
    float leftVolume;
    float rightVolume;
    /**
     * t runs TimerTaskToIncrement every second for the current track; pausePlayer and onDestroy
     * cancel it.
     */
    Timer t;
    TimerTask timerTask;
    /**
     * cameAfterPause stops onPrepared from restarting the play-count timer for a track that is
     * already counted. resumingFromPause stops a resume from using up one of the track's repeats.
     */
    boolean cameAfterPause = false;
    boolean resumingFromPause = false;
    /**
     * Duration of the current track in milliseconds, taken from the prepared player. The crossfade
     * check, forward-seek clamping and broadcasts read it.
     */
    static int nowPlayingTotalLength;

    /* loop status represents the current loop status
     * 0 for none
     * 1 for one track
     * 2 for all
     * will be used along with the repeatMap
     */
    HashMap<String,Integer> repeatMap;
    /*
    * repeat counts per song path; the count is decreased by one each time
    * the song starts playing again
     */

    static List<String> shuffledPaths;
    /**
     * True from the moment a new player is requested until onPrepared runs. A completion that
     * arrives while it is still true means the track failed to load.
     */
    public static boolean inMediaSetup = true;
    boolean isDestroyed = true;

    /**
     * Whether the last start intent carried a command rather than a queue.
     */
    boolean isCommand;

    /**
     * Background sleep countdown; null while no sleep timer is running.
     */
    static SleepRunner sleepRunner;
    static int sleepIn;//the time for which the sleep timer was set
    static int sleepStartedAt = -1;
    /**
     * Mirrors whether togglePlayerSleep last switched the timer on or off.
     */
    static boolean playerSleep;

    /**
     * When true, state changes go out as the standard music broadcasts built in broadcastNow.
     */
    public static boolean shouldBroadcast;

    /**
     * Loaded from settings in onCreate. isShakeListenerRegistered records whether the
     * accelerometer listener is active, so unregisterShakeListener unregisters only once.
     */
    public static boolean enableShakeDetector;
    SensorManager sensorManager;
    ShakeDetector shakeDetector;
    public static boolean isShakeListenerRegistered;

    /**
     * The service is used only through start intents and does not support binding, so no binder is
     * returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Publishes this instance for code that reaches the service statically, requests focus and
     * registers receivers and the media session through getControls, then loads the shake,
     * broadcast, crossfade and bookmark settings.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isDestroyed = false;
        //setting static value for newest instance
        LoadStaticFields.musicPlayerService = this;
        setNotificationManager();
        // Focus is requested here once. After a permanent loss, startPlaying requests it again.
        getControls();
        buildAudioAttributes();
        dataSettingHandler = new DataSettingHandler(this);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(getApplicationContext());
        // Each shake goes through takeActionOnShake, which reads the chosen action from settings
        // every time.
        shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                takeActionOnShake();
            }
        });
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "mainSettings",MODE_PRIVATE);
        enableShakeDetector = prefs.getBoolean("enableShake",false);
        shouldBroadcast = prefs.getBoolean("broadcastPlayer",false);
        if(enableShakeDetector){
            enableShakeDetector();
        }
        // Read after getControls has set audioManager.
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        shouldCrossFade = prefs.getBoolean("shouldCrossFade",false);
        // Defaults to 15 seconds when nothing is stored.
        mainCrossFadeThreshold = prefs.getInt("crossFadeThreshold",15);
        shouldUseBookmarks = prefs.getBoolean("shouldUseBookmarks",true);
    }

    /**
     * Creates the system NotificationManager on first use and caches it; getNotificationChannel
     * and updateNotification both go through this method.
     */
    private NotificationManager setNotificationManager() {
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Switching on cancels any running check and schedules a new CrossFadingTimerTask at once,
     * repeating every 1000 ms. Switching off cancels both the timer and the task and drops them.
     */
    public void setCrossFading(boolean value){
        Log.e("set",value + " " +shouldCrossFade);
        if(value){
            shouldCrossFade = true;
            if(crossFadingTimerTask!=null)
            crossFadingTimerTask.cancel();
            if(crossFadeTimer!=null)
            crossFadeTimer.cancel();
            crossFadeTimer = new Timer();
            crossFadingTimerTask = new CrossFadingTimerTask(this);
            try {
            crossFadeTimer.scheduleAtFixedRate(crossFadingTimerTask,0,1000);
            }catch (Throwable e){
                Log.e("starting",""+e);
            }
        }
        else{
            shouldCrossFade = false;
            if(crossFadeTimer!=null)
            crossFadeTimer.cancel();
            if(crossFadingTimerTask!=null)
            crossFadingTimerTask.cancel();
            crossFadeTimer = null;
            crossFadingTimerTask = null;
        }
    }

    /**
     * Registers at the UI sensor rate. On a device without an accelerometer the flag stays false
     * and shakes are ignored.
     */
    public void enableShakeDetector(){
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(accelerometer!=null){
            sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
            isShakeListenerRegistered = true;
        }
    }

    /**
     * Reads the "args" Bundle. Without isCommand it loads or extends the queue and starts
     * playback; with isCommand it runs one named player command. Any start that carried args
     * returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isDestroyed = false;
        // A null intent or a missing Bundle skips all queue and command handling.
        Bundle args = intent != null ? intent.getBundleExtra("args") : null;
        if (args != null) {
            isCommand = args.getBoolean("isCommand", false);
            // Queue start. playNow replaces the queue and clears the repeat counts; otherwise the
            // given paths are added to the end of the existing queue.
            if (!isCommand) {
                playNow = args.getBoolean("playNow", false);
                shouldShuffleOnStart = args.getBoolean("shuffleOnStart",false);
                // A queue start plays its track from 0 ms.
                seekPosition = 0;
                if (playNow) {
                    if (args.getStringArrayList("playList") != null && args.getStringArrayList("playListTitles") != null) {
                        fromOutside = args.getBoolean("fromOutside", false);
                        playList = new ArrayList<>();
                        playListTitles = new ArrayList<>();
                        repeatMap = new HashMap<>();
                        playList.addAll(args.getStringArrayList("playList"));
                        playListTitles.addAll(args.getStringArrayList("playListTitles"));
                        // A start position past the end is clamped: with three paths and
                        // startPosition 5, playback starts at index 2.
                        playingPosition = args.getInt("startPosition");
                        if(playingPosition>=playList.size()){
                            playingPosition = playList.size()-1;
                        }
                    }
                } else {
                    if (args.getStringArrayList("playList") != null && args.getStringArrayList("playListTitles") != null) {
                        // Adding paths needs an existing queue; when there is none, the paths are
                        // dropped.
                        if (playList != null && playListTitles != null) {
                            playList.addAll(args.getStringArrayList("playList"));
                            playListTitles.addAll(args.getStringArrayList("playListTitles"));
                        }
                    }
                }
                // Marks a fresh start so that onPrepared may ramp the volume up.
                startForFirstTime = true;
                playerStatus = PLAYING;
                // A queue from outside is not saved as the app's playlist.
                if(!fromOutside)
                    LoadStaticFields.savePlayList(getApplicationContext());
                MainActivity.fromPlayOrPause = false;
                // Rebuilds the player only when playNow is true, so a start that only adds paths
                // leaves the current player running.
                startPlaying();
                // forceShuffle is applied after the first track is chosen, so the shuffle history
                // starts with that track.
                if(args.getBoolean("forceShuffle",false)){
                    setShuffle(true,getApplicationContext());
                }
                if(MusicPlayerActivity.rv!=null){
                    MusicPlayerActivity.rv.setAdapter(new MyRVAdapter(playListTitles,MusicPlayerActivity.rv.getContext()));
                }
                // shuffleOnStart switches on shuffle with loop-all after the first track is
                // chosen, then is cleared so later starts do not repeat it.
                if (shouldShuffleOnStart) {
                    setShuffle(true, this);
                    setLoopStatus(2, this);
                    shouldShuffleOnStart = false;
                }
            } else {
                // A Bundle without a command name is treated as resume.
                command = args.getString("command", "resume");
                switch (command) {
                    case "pause":
                        Log.e("play", "Came to pause player");
                        pausePlayer();
                        break;
                    // Resume depends on playNow still being true from the last queue start,
                    // because startPlaying does nothing otherwise. The rebuilt player seeks to the
                    // stored seekPosition in onPrepared.
                    case "resume":
                        Log.e("play", "Came to resume player");
                        playerStatus = PLAYING;
                        MainActivity.fromPlayOrPause = true;
                        startPlaying();
                        break;
                    case "nextSong":
                        playNextSong();
                        break;
                    case "formerSong":
                        playFormerSong();
                        break;
                    // seekPosition in the Bundle is in milliseconds. playerSeekTo applies it at
                    // once while playing, or stores it while paused.
                    case "seekTo":
                        playerSeekTo(args.getInt("seekPosition"));
                        break;
                    case "close":
                        stopPlayer();
                        break;
                    default:
                        Log.e("play", "default is called");
                        break;
                }
            }
            // The main activity is read again on every start, so drawer refreshes reach its
            // current instance.
            try {
                navigationDrawerHeaderApplier = LoadStaticFields.mainActivity;
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }else{
            // With no args, the base Service result is returned unless InstantPlayerService is
            // running, in which case START_NOT_STICKY is returned.
            Log.e("keyevent","gor");
            if(InstantPlayerService.service == null) {
                return super.onStartCommand(intent,flags,startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns 0 for a path with no repeat entry, so callers treat a missing entry as no repeats
     * left.
     */
    int getRepeatCount(String key){
        if(repeatMap.containsKey(key)){
            return repeatMap.get(key);
        }
        return 0;
    }

    /**
     * Called when the main activity starts. Its drawer header is then refreshed from onPrepared,
     * onCompletion and pausePlayer.
     */
    @Override
    public void onMainActivityStartup() {
        try {
            navigationDrawerHeaderApplier = LoadStaticFields.mainActivity;
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
    }

    /**
     * Called when the player screen starts. Its views are then refreshed from onPrepared,
     * onCompletion and pausePlayer.
     */
    @Override
    public void onMusicPlayerActivityStartUp() {
        try {
            musicPlayerApplier = LoadStaticFields.musicPlayerActivity;
        } catch (Throwable e) {
            Log.e("error", "" + e);
        }
    }

    /**
     * playerStatus uses these two values, plus 0 for stopped.
     */
    static final int PLAYING = 1;
    static final int PAUSED = 2;
    /**
     * Rebuilds playback for playList[playingPosition]: releases the previous player, stops the
     * crossfade check and every fade thread, creates a new player with new effects and starts
     * async preparation. The sound itself starts in MPListeners.onPrepared. Nothing happens unless
     * playNow is true.
     */
    public void startPlaying() {
        // After a permanent focus loss, focus and the receivers are taken again before the new
        // player is built.
        if (pausedByAudioFocusChange) {
            getControls();

            pausedByAudioFocusChange = false;
        }
        if (playNow) {
            if(mediaPlayer!=null) {
                // A failed reset is logged, and the player is released anyway.
                try {
                    mediaPlayer.reset();
                }catch (Throwable e){
                    Log.e("mp reset",""+e);
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The crossfade check belongs to the old player, so it is stopped here; onPrepared
            // schedules a new one.
            if(crossFadeTimer!=null) {
                crossFadeTimer.cancel();
                crossFadeTimer = null;
            }
            if(crossFadingTimerTask!=null) {
                crossFadingTimerTask.cancel();
                crossFadingTimerTask = null;
            }
            // FadeAwayThread.cancel releases the player it was fading, so emptying this list also
            // frees outgoing crossfade players.
            if (fadeAwayThreads != null && fadeAwayThreads.size() > 0) {
                while (fadeAwayThreads.size() > 0) {
                    fadeAwayThreads.get(0).cancel();
                    try {
                        fadeAwayThreads.remove(0);
                    }catch (Throwable e){
                        Log.e("",""+e);
                    }
                }
            }
            // Fade-ins work on the static player, so an older one left running would keep raising
            // the new player's volume.
            if (fadeInThreads != null && fadeInThreads.size() > 0) {
                while (fadeInThreads.size() > 0) {
                    Log.e("calling fade in ","cancel from startPlaying()");
                    fadeInThreads.get(0).cancel();
                    try {
                        fadeInThreads.remove(0);
                    }catch (Throwable e){
                        Log.e("",""+e);
                    }
                }
            }
            // The old effects are captured before getMediaPlayer replaces the static fields.
            // Afterwards only the ones that were not reused are released.
            AudioEffect[] oldEffects = {bassBoost, virtualizer, equalizer, customEqualizer, reverb};
            mediaPlayer = getMediaPlayer();
            releaseReplacedEffects(oldEffects);
            setDataToMediaPlayer(playList.get(playingPosition),new SoftReference<>(mediaPlayer));
            inMediaSetup = true;
            try {
                // Each flag is set before its activity call, so it stays true even when no
                // activity is present; onPrepared sets both back to false.
                MainActivity.shouldShowFAB = true;
                LoadStaticFields.mainActivity.toggleFAB(true);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            try {
                MusicPlayerActivity.shouldShowFAB = true;
                LoadStaticFields.musicPlayerActivity.toggleFAB(true);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Audio attributes exist only from API 21, so older platforms leave audioAttributes null.
     */
    private void buildAudioAttributes(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
        }
    }

    /**
     * Creates a player with its listeners and a full set of effects on its audio session, restores
     * the saved effect settings and shares the effects with the equalizer screens. Any failure
     * during setup releases the player and tries again. Starting from errorCount 0 there are at
     * most three attempts before a toast, stopPlayer and a null return.
     */
    private CustomMediaPlayer getMediaPlayer() {
        CustomMediaPlayer mp = new CustomMediaPlayer();
        Log.e("measure","mediaplayer instance recieved");
        if (Build.VERSION.SDK_INT >= 21) {
            if(audioAttributes==null){
                buildAudioAttributes();
            }
            mp.setAudioAttributes(audioAttributes);
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Each of the three listeners is a separate MPListeners instance holding a weak reference
        // to this service.
        setListenersForMediaPlayer(new SoftReference<>(mp));
        Log.e("measure","listeners set");
        try {
            // Bass boost and virtualizer get priority 0 on the new player's session; setEqualizer
            // builds the equalizer on the same session.
            bassBoost = new BassBoost(0, mp.getAudioSessionId());
            virtualizer = new Virtualizer(0, mp.getAudioSessionId());
            setEqualizer(mp.getAudioSessionId());
            SharedPreferences bassBoostPrefs = getSharedPreferences(getPackageName() + "bassBoost", MODE_PRIVATE);
            bassBoost.setStrength((short) bassBoostPrefs.getInt("value", 0));
            SharedPreferences virtualizerPrefs = getSharedPreferences(getPackageName() + "virtualizer", MODE_PRIVATE);
            virtualizer.setStrength((short) virtualizerPrefs.getInt("value", 0));
            // The target channel levels are loaded before the reverb is built. onPrepared and the
            // fade threads read them.
            setVolumes();
            // Created on audio session 0, the output mix, with the highest priority. An auxiliary
            // effect like this gets a player's signal through attachAuxEffect, done in onPrepared.
            reverb = new EnvironmentalReverb(Integer.MAX_VALUE,0);
            SharedPreferences reverbPrefs = getSharedPreferences(getPackageName()+"reverbSettings",MODE_PRIVATE);
            // Each reverb property falls back to the effect's current value, except decay HF
            // ratio, density and diffusion, which default to 1000. Stored ints are narrowed to
            // short where the effect API takes a short.
            short dHFRatio = (short)(reverbPrefs.getInt("decayHFRatio",1000));
            int dTime = reverbPrefs.getInt("decayTime",reverb.getDecayTime());
            short density = (short)(reverbPrefs.getInt("density",1000));
            short diffusion = (short)(reverbPrefs.getInt("diffusion",1000));
            int rDelay = reverbPrefs.getInt("reflectionsDelay",reverb.getReflectionsDelay());
            short rLevel = (short)(reverbPrefs.getInt("reflectionsLevel",reverb.getReflectionsLevel()));
            int rDel = reverbPrefs.getInt("reverbDelay",reverb.getReverbDelay());
            short rLev = (short)(reverbPrefs.getInt("reverbLevel",reverb.getReverbLevel()));
            short rHFLevel = (short)(reverbPrefs.getInt("roomHFLevel",reverb.getRoomHFLevel()));
            short roomLevel = (short)(reverbPrefs.getInt("roomLevel",reverb.getRoomLevel()));
            reverb.setDecayHFRatio(dHFRatio);
            reverb.setDecayTime(dTime);
            reverb.setDensity(density);
            reverb.setDiffusion(diffusion);
            reverb.setReflectionsDelay(rDelay);
            reverb.setReflectionsLevel(rLevel);
            reverb.setReverbDelay(rDel);
            reverb.setReverbLevel(rLev);
            reverb.setRoomHFLevel(rHFLevel);
            reverb.setRoomLevel(roomLevel);
            // Also published for other screens through LoadStaticFields.
            LoadStaticFields.reverb = reverb;
        }catch (Throwable e){
            Log.e("mediaPlayer set effects",""+e);
            mp.release();
            if(errorCount<2) {
                ++errorCount;
                return getMediaPlayer();
            }
            Log.e("Error",""+e);
            LoadStaticFields.getToast(getApplicationContext(),2," Error Occurred ",false).show();
            stopPlayer();
            return null;
        }
        // A successful setup resets the retry counter.
        errorCount = 0;
        MyEqualizerActivity.mediaPlayer = mp;
        // Without a per-track custom equalizer, the list adapter edits the global equalizer.
        if(customEqualizer == null){
            //custom eq is reset
            EqualizerRecycleViewAdapter.equalizer = equalizer;
        }
        MyEqualizerActivity.reverb = reverb;
        MyEqualizerActivity.bassBoost = bassBoost;
        MyEqualizerActivity.virtualizer = virtualizer;
        // Speed and pitch are applied before the data source is set.
        setParams(mp);
        return mp;
    }

    /**
     * Chooses the target channel levels in this order: the sleep fade's current levels once its
     * threshold is reached, then the equalizer screen's in-memory channel map (entry 0 left, entry
     * 1 right), then the saved channelVolumes values, which default to full volume 1.
     */
    private void setVolumes(){
        if(sleepRunner!=null && sleepRunner.isThresholdReached){
            leftVolume = sleepRunner.getNowLeft();
            rightVolume = sleepRunner.getNowRight();
        }else if(MyEqualizerActivity.channelMap!=null){
            leftVolume = MyEqualizerActivity.channelMap.get(0);
            rightVolume = MyEqualizerActivity.channelMap.get(1);
        }else{
            SharedPreferences prefs = getSharedPreferences(getPackageName()+"channelVolumes", MODE_PRIVATE);
            leftVolume = prefs.getFloat("leftVolume",1);
            rightVolume = prefs.getFloat("rightVolume",1);
        }
    }

    /**
     * Sets the source of the static player and starts async preparation. There are three routes: a
     * local file that exists, an http or https stream, or any path from an outside queue. A
     * failure removes the entry and moves on, or stops the player if it was the only entry.
     */
    private void setDataToMediaPlayer(String path, SoftReference<MediaPlayer> mediaPlayerSoftReference) {
        Log.e("measure","inside set data");
        if (!fromOutside) {
            // A local path that does not exist falls through to the stream check below.
            if (new File(path).exists()) {
                Log.e("measure","trying to set source");
                try {
                    mediaPlayer.setDataSource(playList.get(playingPosition));
                    Log.e("measure","trying to prepare");
                    mediaPlayer.prepareAsync();
                    Log.e("measure","waiting after prrepared");
                } catch (final Throwable e) {
                    Log.e("set Data source", "Path :" + path + " " + e);
                    try {
                        // The broken entry is removed from both lists and from the shuffle
                        // history. The next candidate then sits at the same index, unless the
                        // removed entry was the last one.
                        if (playList.size() > 1) {
                            playList.remove(playingPosition);
                            playListTitles.remove(playingPosition);
                            if(shuffledPaths!=null && shuffledPaths.contains(path)){
                                shuffledPaths.remove(path);
                            }
                            // setNextPositionOnError wraps the index to 0 if it ran past the
                            // shortened list, or makes a shuffle pick.
                            setNextPositionOnError();
                            // Tries again on the same player until a source is set or only one
                            // entry is left.
                            setDataToMediaPlayer(playList.get(playingPosition),mediaPlayerSoftReference);
                        } else {
                            LoadStaticFields.getToast(getApplicationContext(), 2, "Cannot play this track!", false).show();
                            stopPlayer();
                        }
                    }catch (Throwable h){
                        Log.e("ee",""+h);
                        stopPlayer();
                    }
                    return;
                }
                // The length is read from the file here; onPrepared replaces it with the player's
                // duration.
                nowPlayingTotalLength = LoadStaticFields.getLength(playList.get(playingPosition));

                //saving the current position in the last position preferences
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("thread", "started");
                        SharedPreferences lastPositionPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "lastPlayListPosition", MODE_PRIVATE);
                        SharedPreferences.Editor editor = lastPositionPref.edit();
                        editor.putInt("position", playingPosition);
                        editor.apply();
                        Log.e("thread", "over");
                    }
                }).run();
            } else {
                //checking if the current path is a stream link
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    Log.e("playlist check", "" + playList.size());
                    try {
                        Log.e("media player check", "setting data source");
                        mediaPlayer.setDataSource(this, Uri.parse(path));
                        Log.e("media player check", "set data source :");
                        mediaPlayer.prepareAsync();
                        LoadStaticFields.getToast(getApplicationContext(),0,"Preparing " + path + " ",true).show();
                    } catch (final Throwable e) {
                        Log.e("set Data source", "" + e);
                        // The player is released and cleared, so playNextSong builds a fresh one.
                        if(mediaPlayer!=null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = null;
                        // Removing the entry and stepping back one makes a non-shuffled
                        // playNextSong land on the entry that moved into the gap. With [A, B, C]
                        // and B failing at index 1, the list becomes [A, C], the index drops to 0,
                        // and playNextSong moves to index 1, which is C.
                        if (playList.size() > 1) {
                            // Below 10 consecutive failures, each skip shows a toast and adds to
                            // errorCount. From 10 on, entries are dropped without a toast.
                            if (errorCount < 10) {
                                LoadStaticFields.getToast(getApplicationContext(),2,"Song Not Available. Playing Next Song",true).show();
                                ++errorCount;
                                playList.remove(playingPosition);
                                playListTitles.remove(playingPosition);
                                if (playingPosition > 0)
                                    playingPosition = playingPosition - 1;
                                playNextSong();
                            }
                            else {
                                playList.remove(playingPosition);
                                playListTitles.remove(playingPosition);
                                if (playingPosition > 0)
                                    playingPosition = playingPosition - 1;
                                playNextSong();
                            }
                            return;
                        }
                        LoadStaticFields.getToast(getApplicationContext(),2,"Song Not Available.",true).show();
                        stopPlayer();
                        return;
                    }
                    // For a stream the length is set to 1 here; onPrepared overwrites it with
                    // getDuration.
                    nowPlayingTotalLength = 1;
                    Log.e("check mp", "before prepare async");
                    Log.e("check mp", "after prepare async");
                } else {
                    // A path that is neither an existing file nor an http or https URL is skipped
                    // in the same way as a failed stream.
                    if (playList.size() > 1) {
                        if (errorCount < 10) {
                            LoadStaticFields.getToast(getApplicationContext(),2,"Song Not Available. Playing Next Song",true).show();
                            ++errorCount;
                            playList.remove(playingPosition);
                            playListTitles.remove(playingPosition);
                            if (playingPosition > 0)
                                playingPosition = playingPosition - 1;
                            playNextSong();
                        }
                        else {
                            playList.remove(playingPosition);
                            playListTitles.remove(playingPosition);
                            if (playingPosition > 0)
                                playingPosition = playingPosition - 1;
                            playNextSong();
                        }
                        return;
                    }
                    LoadStaticFields.getToast(getApplicationContext(),2,"Song Not Available.",true).show();
                    stopPlayer();
                    return;
                }
            }
            // Reached only after a source was set without error, so the failure counter starts
            // again from 0.
            errorCount = 0;
        } else {
            // An outside queue skips the existence check. On failure this route closes the instant
            // player screen and stops playback instead of skipping to another entry.
            try {
                mediaPlayer.setDataSource(playList.get(playingPosition));
                mediaPlayer.prepareAsync();
            } catch (Throwable e) {
                Log.e("", "" + e);
                LoadStaticFields.getToast(getApplicationContext(), 1, "File seems to be corrupted!", false).show();
                if (InstantPlayerActivity.activity != null) {
                    InstantPlayerActivity.activity.finish();
                }
                stopPlayer();
                return;
            }
            nowPlayingTotalLength = LoadStaticFields.getLength(playList.get(playingPosition));
        }
        // Applies the current entry's speed and pitch to the static player.
        setParams();
    }

    /**
     * Returns the per-song threshold in seconds, keyed by path, or the global threshold if the
     * song has none. A null path gets the global value directly.
     */
    public int getCrossFadeThreshold(String path){
        if(path==null)
            return mainCrossFadeThreshold;
        return getSharedPreferences(getPackageName()+"customCrossFadeThreshold",MODE_PRIVATE).getInt(path,mainCrossFadeThreshold);
    }

    /**
     * Changes only the running check. The next CrossFadingTimerTask reads its threshold again
     * through getCrossFadeThreshold.
     */
    public void changeCrossFadingThreshold(int value){
        try{
            if(crossFadingTimerTask!=null){
                crossFadingTimerTask.setSTART_THRESHOLD(value);
            }
        }catch (Throwable e){
            Log.e("change threshold value",""+e);
        }
    }

    /**
     * Index into playList of the current track. The service, its threads and other screens all
     * share it.
     */
    static int playingPosition;

    /**
     * Picks the next shuffled index and records its path in shuffledPaths. With no history: a list
     * of more than two entries gives a random index, one entry gives 0, and two entries give the
     * other index (1 when at 0, else 0). With history, getRandomNumber picks a path not yet in the
     * history.
     */
    private void setNextPositionInShuffle() {
        if (shuffledPaths == null) {
            shuffledPaths = new ArrayList<>();
            int random = 1;
            if (playList.size() > 2) {
                random = (int) (Math.random() * playList.size());
            } else if (playList.size() == 1) {
                random = 0;
            } else if (playingPosition != 0) {
                random = 0;
            }
            Log.e("shuffle", "null");
            Log.e("random", "" + random);
            shuffledPaths.add(playList.get(random));
            playingPosition = random;
        } else {
            int random = getRandomNumber();
            // The history grows until adding one more would pass 60% of the list, then restarts
            // with only the new pick. With 10 paths it can hold 6 entries, and the seventh pick
            // starts a fresh history.
            if ((shuffledPaths.size() + 1) <= (playList.size() * 0.6)) {
                shuffledPaths.add(playList.get(random));
            } else {
                shuffledPaths = new ArrayList<>();
                shuffledPaths.add(playList.get(random));
            }
            Log.e("random", "" + random);
            playingPosition = random;
        }
    }


    static boolean manuallySeeked;
    /**
     * Reloads the fade-out speed from settings for the current fade-out thread. If none is
     * running, the resulting exception is only logged.
     */
    public void setThrottle(){
        try{
            fadeAwayThread.setTHROTTLE();
        }catch (Throwable e){
            Log.e("throttle set",""+e);
        }
    }

    /**
     * Sets the fade-out step delay in milliseconds. THROTTLE is static, so every running fade-out
     * uses the new value.
     */
    public void setThrottle(int value){
        try{
            fadeAwayThread.setTHROTTLE(value);
        }catch (Throwable e){
            Log.e("fade throttle",""+e);
        }
    }

    /**
     * Sets the fade-in step delay in milliseconds. It is static as well, so all fade-ins share it.
     */
    public void setInThrottle(int value){
        try{
            fadeInThread.setTHROTTLE(value);
        }catch (Throwable e){
            Log.e("fade in throttle",""+e);
        }
    }

    public void setInThrottle(){
        try{
            fadeInThread.setTHROTTLE();
        }catch (Throwable e){
            Log.e("fade in throttle",""+e);
        }
    }

    /**
     * Builds the incoming player for a crossfade. CrossFadingTimerTask posts an empty message
     * after moving playingPosition on, and this handler creates the new player and sets its
     * source. It holds the service through a weak reference; if the service is gone, the resulting
     * exception is only logged.
     */
    private static class DataSettingHandler extends Handler {

        private WeakReference<MusicPlayerService> serviceWeakReference;
        DataSettingHandler(MusicPlayerService service){
            super();
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Log.e("data setting handler","called");
                // Replaces only the static reference; the outgoing player keeps playing under its
                // FadeAwayThread.
                mediaPlayer = serviceWeakReference.get().getMediaPlayer();
                serviceWeakReference.get().setDataToMediaPlayer(playList.get(playingPosition),new SoftReference<>(mediaPlayer));
            }catch (Throwable e){
                Log.e("data setting handler",""+e);
            }
        }
    }

    /**
     * Each listener is its own MPListeners instance holding a weak reference to this service.
     */
    private void setListenersForMediaPlayer(SoftReference<MediaPlayer> mp) {
        MediaPlayer temp = mp.get();
        temp.setOnPreparedListener(new MPListeners(this));
        temp.setOnCompletionListener(new MPListeners(this));
        temp.setOnErrorListener(new MPListeners(this));
    }

    /**
     * Releases a crossfade player whose successor is already running, together with the effects it
     * carries, and removes it from oldMediaPlayers if it is listed there.
     */
    private void destroyMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            ((CustomMediaPlayer) mp).releaseAllEffects();
            mp.release();
        }
        if (mp != null && oldMediaPlayers != null) {
            if (oldMediaPlayers.contains((CustomMediaPlayer) mp)) {
                oldMediaPlayers.remove(mp);
            }
        }
    }

    /**
     * Releases effects of the previous player that are not among the current ones, including the
     * custom equalizer held by CustomEqActivity, so any effect still in use is left alone. A
     * failed release is logged and the loop carries on.
     */
    private void releaseReplacedEffects(AudioEffect[] oldEffects) {
        List<AudioEffect> current = Arrays.<AudioEffect>asList(bassBoost, virtualizer, equalizer, customEqualizer, reverb, CustomEqActivity.customEq);
        for (AudioEffect effect : oldEffects) {
            if (effect != null && !current.contains(effect)) {
                try {
                    effect.release();
                } catch (Throwable e) {
                    Log.e("release effect", "" + e);
                }
            }
        }
    }

    /**
     * Draws random indexes until one turns up whose path is not in shuffledPaths. A one-entry list
     * returns 0 without drawing.
     */
    public int getRandomNumber() {
        int random;
        if (playList.size() == 1) {
            return 0;
        } else {
            while (true) {
                random = (int) (Math.random() * playList.size());
                Log.e("current", "" + random);
                if (!shuffledPaths.contains(playList.get(random))) {
                    Log.e("returning", "" + random);
                    return random;
                }
            }
        }
    }

    /**
     * Does nothing when there is no player.
     */
    public void setParams() {
        if (mediaPlayer == null)
            return;
        setParams(mediaPlayer);
    }

    /**
     * Applies speed and pitch from API 23, where PlaybackParams exists; on earlier versions this
     * does nothing.
     */
    private void setParams(MediaPlayer mp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A track open in the custom equalizer screen uses that screen's live speed and pitch.
            if (CustomEqActivity.paths != null && CustomEqActivity.paths.contains(playList.get(playingPosition))) {
                try {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(CustomEqActivity.speedValue);
                    params.setPitch(CustomEqActivity.pitchValue);
                    mp.setPlaybackParams(params);
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
            } else {
                float pitchValue;
                float speedValue;
                SharedPreferences prefs = getSharedPreferences(getPackageName() + "customEqPresetParams", MODE_PRIVATE);
                SharedPreferences prefs2 = getSharedPreferences(getPackageName() + "playbackParams", MODE_PRIVATE);
                // A saved per-track entry is a comma-separated string with pitch first and speed
                // second, so 1.2,0.9 gives pitch 1.2 and speed 0.9.
                String info = prefs.getString(playList.get(playingPosition), null);
                if (info != null) {
                    List<String> params;
                    params = Arrays.asList(info.split(","));
                    pitchValue = Float.valueOf(params.get(0));
                    speedValue = Float.valueOf(params.get(1));

                } else {
                    // Otherwise the global values apply, each defaulting to 1.
                    pitchValue = prefs2.getFloat("pitchValue", 1F);
                    speedValue = prefs2.getFloat("speedValue", 1F);
                }
                Log.e("from serP()",info+" "+pitchValue+" "+speedValue);
                // setPlaybackParams can throw for unsupported values or player states; the failure
                // is only logged.
                try {
                    PlaybackParams params = new PlaybackParams();
                    params.setPitch(pitchValue);
                    params.setSpeed(speedValue);
                    mp.setPlaybackParams(params);
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
            }
        }
    }

    /**
     * Builds the equalizer for a new audio session from one of three sources, recording which one
     * in customEqualizer and MyEqualizerActivity.withCustomEq. Each new equalizer is enabled here
     * only when playerStatus is PLAYING, and the equalizer screen is asked to reload.
     */
    public void setEqualizer(int id) {
        Log.e("eq", "called " + id);
        // For a track open in the custom equalizer screen, the screen's band levels are copied
        // onto a new equalizer for this session, which then replaces the screen's own instance.
        if (CustomEqActivity.paths != null && CustomEqActivity.paths.contains(playList.get(playingPosition))) {
            Equalizer eq = new Equalizer(Integer.MAX_VALUE, id);
            eq.setEnabled(false);
            for (short i = 0; i < CustomEqActivity.customEq.getNumberOfBands(); i++) {
                eq.setBandLevel(i, CustomEqActivity.customEq.getBandLevel(i));
            }
            CustomEqActivity.customEq = eq;
            MyEqualizerActivity.withCustomEq = true;
            try {
                MyEqualizerActivity.activity.loadEqualizer(0);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            if(playerStatus==PLAYING) {
                eq.setEnabled(true);
            }
            customEqualizer = eq;
            return;
        }
        List<String> info = null;

        // A saved per-track preset turns this into a custom equalizer.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "customEqPresets", MODE_PRIVATE);
        String presetInfo = prefs.getString(playList.get(playingPosition), null);
        if (presetInfo!=null) {
            info = CustomEqActivity.getInfoList(presetInfo);
        }
        // With no preset, the global equalizer is used. Its bands come from the equalizer screen's
        // in-memory map, or else from the eqPresets values, each defaulting to 0.
        if (info == null) {
            // Clearing customEqualizer makes onPrepared and the crossfade hand-over use the global
            // equalizer.
            customEqualizer = null;
            Equalizer eq = new Equalizer(Integer.MAX_VALUE, id);
            eq.setEnabled(false);
            if (MyEqualizerActivity.bandMap != null) {
                for (short i = 0; i < MyEqualizerActivity.bandMap.size(); i++) {
                    eq.setBandLevel(i, MyEqualizerActivity.bandMap.get(i));
                }
            } else {
                SharedPreferences bandPrefs = getSharedPreferences(getPackageName() + "eqPresets", MODE_PRIVATE);
                if (bandPrefs != null) {
                    for (short i = 0; i < eq.getNumberOfBands(); i++) {
                        int value = bandPrefs.getInt("eqBand" + i, 0);
                        eq.setBandLevel(i, (short) value);
                    }
                }
            }
            if (playerStatus == PLAYING) {
                eq.setEnabled(true);
            }
            MyEqualizerActivity.withCustomEq = false;
            equalizer = eq;
            try {
                MyEqualizerActivity.activity.loadEqualizer(0);
                Log.e("eq activity", "sent");
            } catch (Throwable e) {
                Log.e("eq activity error", "" + e);
            }
        } else {
            Equalizer eq = new Equalizer(Integer.MAX_VALUE, id);
            // The preset list is read from its second element on, and element i sets band i - 1. A
            // list whose second and third elements are 300 and -200 sets band 0 to 300 and band 1
            // to -200.
            for (int i = 1; i < info.size(); i++) {
                Log.e("level setting", "" + (i - 1));
                short level = (short) Integer.valueOf(info.get(i)).intValue();
                Log.e("level value", "" + level);
                eq.setBandLevel((short) (i - 1), level);
            }
            if(playerStatus==PLAYING) {
                eq.setEnabled(true);
            }
            MyEqualizerActivity.withCustomEq = true;
            customEqualizer = eq;
            try {
                MyEqualizerActivity.activity.loadEqualizer(0);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Takes a position in milliseconds. While PLAYING the crossfade check is stopped before the
     * seek and scheduled again afterwards, so it measures from the new position. While PAUSED
     * there is no player, so the value is stored for onPrepared. In any state it then broadcasts
     * if broadcasting is on.
     */
    public void playerSeekTo(int position) {
        if (playerStatus == PLAYING) {
            //cancelling before the seekTo
            if (crossFadeTimer != null) {
                crossFadeTimer.cancel();
                crossFadeTimer = null;
            }
            if (crossFadingTimerTask != null) {
                crossFadingTimerTask.cancel();
                crossFadingTimerTask = null;
            }
            mediaPlayer.seekTo(position);
            if (shouldCrossFade) {
                crossFadingTimerTask = new CrossFadingTimerTask(this);
                crossFadeTimer = new Timer();
                crossFadeTimer.scheduleAtFixedRate(crossFadingTimerTask, 0, 1000);
            }
        } else if (playerStatus == PAUSED) {
            seekPosition = position;
        }
        if (shouldBroadcast) {
            broadcastNow(3, getApplicationContext());
        }
    }

    /**
     * Pausing releases the player completely. The position is kept in seekPosition, and a resume
     * builds a new player through startPlaying, whose onPrepared seeks back to it. Pausing also
     * stops the timers, fade threads and leftover crossfade players, keeps the foreground
     * notification with a Play action, and updates the widgets and the media session.
     */
    public void pausePlayer() {
        try {
            MainActivity.fromPlayOrPause = true;
            // Read by the next onPrepared, which then leaves the track's repeat count unchanged.
            resumingFromPause = true;
            playerStatus = PAUSED;
            pausedByAudioOutputReceiver = false;
            if (mediaPlayer != null) {
                seekPosition = mediaPlayer.getCurrentPosition();
            }
            if (navigationDrawerHeaderApplier != null) {
                navigationDrawerHeaderApplier.setNavigationDrawer();
            }
            if(musicPlayerApplier!=null){
                musicPlayerApplier.setMusicPlayer();
            }
            // The notification is built after PAUSED is set, so its middle action becomes Play.
            NotificationCompat.Builder builder = setNotification(playListTitles.get(playingPosition), null);
            startForeground(12654, builder.build());
            checkAlbumArtForNotification(playList.get(playingPosition),playListTitles.get(playingPosition));
            // A track already counted in Most Played is not counted again after the resume.
            if (didIncrement) {
                cameAfterPause = true;
            }
            if (t != null) {
                //cancelling the timer
                t.cancel();
                t = null;
            }

            //other cross fading threads have to be cancelled

            if (crossFadingTimerTask != null)
                crossFadingTimerTask.cancel();
            if (crossFadeTimer != null)
                crossFadeTimer.cancel();
            if (fadeInThread != null) {
                fadeInThread.cancel();
            }
            releaseAudioEffects();
            //broadcasting
            if (shouldBroadcast) {
                broadcastNow(1, getApplicationContext());
            }
            if (fadeAwayThreads != null) {
                synchronized (fadeAwayThreads) {
                    for (FadeAwayThread thread : fadeAwayThreads) {
                        try {
                            thread.cancel();
                        } catch (Throwable e) {
                            Log.e("cancel thread", "" + e);
                        }
                    }
                    fadeAwayThreads.clear();
                }
                fadeAwayThreads = null;
            }
            if (oldMediaPlayers != null) {
                for (CustomMediaPlayer mp : oldMediaPlayers) {
                    if (mp != null) {
                        try {
                            if (mp.isPlaying())
                                mp.stop();
                            mp.release();
                        } catch (Throwable e) {
                            Log.e("", "" + e);
                        }
                    }
                }
                oldMediaPlayers.clear();
            }
            // The player is released after the timers and threads that work on it have been
            // stopped.
            mediaPlayer.release();
            mediaPlayer = null;
            notifyWidgets(null);
            // The resume counts as a fresh start, so onPrepared may ramp the volume up again.
            startForFirstTime = true;
            setSessionState(PlaybackStateCompat.STATE_PAUSED);
        } catch (Throwable e) {
            Log.e("Error on pause", "" + e);
            try {
                stopPlayer();
            } catch (Throwable throwable) {
                stopSelf();
            }
        }
    }

    /**
     * In shuffle mode it steps back through shuffledPaths: the current entry is dropped, and the
     * one before it is played if its path is still queued. Otherwise, or with no history, it moves
     * to the previous index with wrap-around. Playback restarts from 0 ms.
     */
    public void playFormerSong() {
        try {
            MainActivity.fromPlayOrPause = false;
            boolean playPosChanged = true;
            if (shuffle) {
                if (shuffledPaths != null && shuffledPaths.size() > 0) {
                    shuffledPaths.remove(shuffledPaths.size() - 1);
                    if (shuffledPaths.size() > 0 && playList.contains(shuffledPaths.get(shuffledPaths.size() - 1))) {
                        playingPosition = playList.indexOf(shuffledPaths.get(shuffledPaths.size() - 1));
                        playPosChanged = false;
                    } else {
                        while (shuffledPaths.size() > 0 && !playList.contains(shuffledPaths.get(shuffledPaths.size() - 1))) {
                            String current = shuffledPaths.get(shuffledPaths.size() - 1);
                            if (playList.contains(current)) {
                                playingPosition = playList.indexOf(current);
                                break;
                            }
                            shuffledPaths.remove(current);
                        }
                    }
                }
            }
            if (playPosChanged) {
                // With five entries, index 0 wraps to 4.
                if (playingPosition == 0) {
                    playingPosition = playList.size() - 1;
                } else {
                    playingPosition = playingPosition - 1;
                }
            }
            seekPosition = 0;
            Log.e("former song method", "reached");
            startPlaying();
        } catch (Throwable e) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Error Occurred!", false).show();
            stopPlayer();
        }
    }

    /**
     * Manual skip that ignores loop mode and repeat counts. It takes a shuffle pick, or the next
     * index with wrap-around so the last entry goes to 0, and restarts from 0 ms.
     */
    public void playNextSong() {
        try {
            MainActivity.fromPlayOrPause = false;
            if (shuffle) {
                setNextPositionInShuffle();
            } else if (playingPosition >= playList.size() - 1) {
                playingPosition = 0;
            } else {
                playingPosition = playingPosition + 1;
            }
            seekPosition = 0;
            startPlaying();
        } catch (Throwable e) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Error Occurred!", false).show();
            stopPlayer();
        }
    }

    /**
     * Runs after the failing entry has been removed. Outside shuffle the index already points at
     * the following entry and only wraps to 0 when it has run past the end: with [A, B, C] and C
     * failing at index 2, the list shrinks to two entries and the index becomes 0.
     */
    private void setNextPositionOnError() {
        if (shuffle) {
            setNextPositionInShuffle();
        } else if (playingPosition >= playList.size()) {
            playingPosition = 0;
        }
    }

    /**
     * Automatic advance that follows loop mode and repeat counts. In shuffle mode a new track is
     * picked unless the current one has repeats left or loop-one is on. Otherwise loop-one
     * replays, loop-none stops the player, and loop-all replays while repeats remain or else moves
     * on with wrap-around. Any other loopStatus returns without playing.
     */
    public void playNextSongIntelligent(){
        try{
            if(shuffle){
                if(getRepeatCount(playList.get(playingPosition))>0 || loopStatus==1){
                    //nothing
                }
                else {
                    if (shuffledPaths == null) {
                        shuffledPaths = new ArrayList<>();
                        int random = 1;
                        if (playList.size() > 2) {
                            random = (int) (Math.random() * playList.size());
                        } else if (playList.size() == 1) {
                            random = 0;
                        } else if (playingPosition != 0) {
                            random = 0;
                        }
                        Log.e("shuffle", "null");
                        Log.e("random", "" + random);
                        shuffledPaths.add(playList.get(random));
                        playingPosition = random;
                    } else {
                        int random = getRandomNumber();
                        if ((shuffledPaths.size() + 1) <= (playList.size() * 0.6)) {
                            shuffledPaths.add(playList.get(random));
                        } else {
                            shuffledPaths = new ArrayList<>();
                            shuffledPaths.add(playList.get(random));
                        }
                        Log.e("random", "" + random);
                        playingPosition = random;
                    }
                }
            }else if (loopStatus==1){
                //nothing
            }else{
                switch (loopStatus){
                    case 0:
                        stopPlayer();
                        return;
                    case 1:
                        break;
                    case 2:
                        if(getRepeatCount(playList.get(playingPosition))>0){
                        }else {
                            if (playingPosition + 1 < playList.size()) {
                                playingPosition = playingPosition + 1;
                            } else {
                                playingPosition = 0;
                            }
                        }
                        break;
                    default:
                        return;
                }
            }
            startPlaying();
        }catch (Throwable e){
            LoadStaticFields.getToast(getApplicationContext(),2,"Error Occurred!",false).show();
            stopPlayer();
        }
    }

    /**
     * Sets the index and restarts through startPlaying, which acts only while playNow is true.
     */
    public void playPosition(int position){
        playingPosition = position;
        startPlaying();
    }

    /**
     * Uses up one repeat of a track. Counts only go down while they are above 0, and each decrease
     * refreshes the player screen's list.
     */
    void decreaseRepeatCounterByOne(String key){
        if(repeatMap.containsKey(key)){
            int repeatCount = getRepeatCount(key);
            if(repeatCount>0){
                repeatMap.put(key,repeatCount-1);
                notifyRVonRepeatChange();
            }
        }
    }

    private void notifyRVonRepeatChange(){
        if(MusicPlayerActivity.rv!=null){
            MusicPlayerActivity.rv.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Releases the player and asks the system to stop the service, after which onDestroy does the
     * rest of the cleanup. Shuffle and loop mode are saved under playerSettings and then reset to
     * off and loop-all.
     */
    public void stopPlayer() {
        playerStatus = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopSelf();
        setSessionState(PlaybackStateCompat.STATE_STOPPED);
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "playerSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shuffleStatus", shuffle);
        editor.putInt("loopStatus", loopStatus);
        editor.apply();
        shuffle = false;
        loopStatus = 2;
    }

    /**
     * Keeps the media session's playback state, and so the system's media controls, in step with
     * the player.
     */
    private void setSessionState(int state) {
        // Without a registered media session there is nothing to update.
        MediaSessionCompat session = MediaSessionHandler.getMediaSession();
        // The builder starts from the controller's current state, so the rest of that state is
        // kept and only the state, the position and speed 1 change.
        if (session != null)
            session.setPlaybackState(new PlaybackStateCompat.Builder(session.getController().getPlaybackState())
                    .setState(state, getNowPlayingPosition(), 1).build());
    }

    /**
     * Runs the action stored under shakeAction: 0 toggles play and pause, 1 goes to the next
     * track, 2 to the previous one, 3 forward 10 s, 4 back 10 s, and 5 restarts the track. Actions
     * 1 to 4 also resume playback that was paused.
     */
    private void takeActionOnShake(){
        SharedPreferences prefs = getSharedPreferences(getPackageName()+"mainSettings",MODE_PRIVATE);
        int value = prefs.getInt("shakeAction",0);
        switch (value){
            case 0:
                if(playerStatus==PLAYING){
                    pausePlayer();
                }else if(playerStatus==PAUSED){
                    playerStatus = PLAYING;
                    startPlaying();
                }
                break;
            case 1:
                playNextSong();
                if (playerStatus == PAUSED) {
                    playerStatus = PLAYING;
                    seekPosition = 0;
                    startPlaying();
                }
                break;
            case 2:
                playFormerSong();
                if (playerStatus == PAUSED) {
                    playerStatus = PLAYING;
                    seekPosition = 0;
                    startPlaying();
                }
                break;
            case 3:
                //offset will be 10Seconds
                int forward = 10000;
                long position = getNowPlayingPosition();
                long forwardTarget = position + forward;
                // Forward is clamped to the track length: at 170000 ms of a 175000 ms track, the
                // target 180000 becomes 175000.
                if (forwardTarget >= nowPlayingTotalLength) {
                    //forward the player
                    playerSeekTo(nowPlayingTotalLength);
                }else if(forwardTarget<=0){
                    playerSeekTo(0);
                }else{
                    playerSeekTo((int) forwardTarget);
                }
                // A seek while paused only stores seekPosition, so starting afterwards resumes
                // from the new spot.
                if (playerStatus == PAUSED) {
                    playerStatus = PLAYING;
                    startPlaying();
                }
                break;
            case 4:
                //offset will be 10Seconds
                int rewind = 10000;
                long position2 = getNowPlayingPosition();
                long rewindTarget = position2 - rewind;
                // Rewinding within the first 10 s goes to 0.
                if(rewindTarget<=0){
                    playerSeekTo(0);
                }else{
                    playerSeekTo((int)rewindTarget);
                }
                if (playerStatus == PAUSED) {
                    playerStatus = PLAYING;
                    startPlaying();
                }
                break;
            case 5:
                playerSeekTo(0);
                break;
        }
    }

    /**
     * Stores the mode and refreshes the control widgets, the three-by-two player widget, the
     * notification art and, if the player screen is showing, its loop icon. Values other than 0, 1
     * and 2 leave the icon unchanged.
     */
    public static void setLoopStatus(int loopStatus,Context context) {
        MusicPlayerService.loopStatus = loopStatus;
        notifyOnlyControlWidgets(context);
        notifyPlayerWidgetsWithControls(context);
        if (MusicPlayerActivity.looper != null) {
            try {
                switch (loopStatus) {
                    case 0:
                        MusicPlayerActivity.looper.setImageResource(R.drawable.ic_repeat_white_24dp_stop);
                        break;
                    case 1:
                        MusicPlayerActivity.looper.setImageResource(R.drawable.ic_repeat_one_white_24dp);
                        break;
                    case 2:
                        MusicPlayerActivity.looper.setImageResource(R.drawable.ic_repeat_white_24dp);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                Log.e("Error", "" + e);
            }
        }
    }

    /**
     * Switching shuffle on while a track is playing or paused restarts the history with the
     * current path, so getRandomNumber will not pick that path next. Switching it off leaves the
     * history untouched.
     */
    public static void setShuffle(boolean shuffle,Context context) {
        MusicPlayerService.shuffle = shuffle;
        if (shuffle) {
            if (playerStatus == PLAYING || playerStatus == PAUSED) {
                if (shuffledPaths == null) {
                    shuffledPaths = new ArrayList<>();
                } else {
                    shuffledPaths.clear();
                }
                shuffledPaths.add(playList.get(playingPosition));
            }
        }
        notifyOnlyControlWidgets(context);
        notifyPlayerWidgetsWithControls(context);
    }

    /**
     * Starts a sleep timer of value milliseconds when value is positive, otherwise cancels it,
     * then updates the sleep icon and the control widgets. If no service instance is running it
     * does nothing. The alert text, when given, is shown as a toast only on start.
     */
    public static void togglePlayerSleep(int value, Context context, String alert) {
        if (LoadStaticFields.musicPlayerService == null) {
            return;
        }
        int imageID;
        if (value > 0) {
            LoadStaticFields.musicPlayerService.setPlayerSleep(value);
            playerSleep = true;
            imageID = R.drawable.ic_snooze_white_24dp;
            if (alert != null) {
                LoadStaticFields.getToast(context, 1, alert, false).show();
            }
        } else {
            LoadStaticFields.musicPlayerService.setPlayerSleep(-1);
            playerSleep = false;
            imageID = R.drawable.ic_snooze_white_24dp_stop;
        }
        try {
            MusicPlayerActivity.setSleep.setImageResource(imageID);
        } catch (Throwable e) {
            Log.e("Error", "" + e);
        }
        notifyOnlyControlWidgets(context);
    }

    /**
     * Cancels any running countdown before starting a new one, and the old countdown stops at its
     * next check. A value of 0 or below only cancels.
     */
    public void setPlayerSleep(int value) {
        Log.e("setPlayer sleep ", "called");
        sleepIn = value;
        if (sleepRunner != null) {
            sleepRunner.cancel(true);
            sleepRunner = null;
        }
        if (value > 0) {
            sleepRunner = new SleepRunner(this, value);
            sleepRunner.execute();
        }

    }

    /**
     * Counts the sleep time down in one-second steps on a background thread, then stops the
     * player. When shouldFade is on and the share of time spent reaches THRESHOLD percent, each
     * step lowers both channel levels and the reverb send so that they reach zero as the time runs
     * out. The lowered levels are written back to the service, so setVolumes and any new player
     * pick them up.
     */
    static class SleepRunner extends AsyncTask<Void, Void, Void> {
        private WeakReference<MusicPlayerService> service;
        private int sleepInR;
        /**
         * Percentage of the time that must pass before fading starts. The constructor replaces it
         * with sleepRunnerThreshold from settings, default 55.
         */
        private int THRESHOLD = 50;
        private float leftRatio;
        private float rightRatio;
        private float sendRatio;
        /**
         * Current faded levels. They start from the service's channel levels.
         */
        private float nowLeft = 1F;
        private float nowRight = 1F;
        private float nowSendLevel = 1F;
        private int t;
        /**
         * True once the fade has begun. setVolumes, the fade-in thread and the volume ramp thread
         * all check it.
         */
        private boolean isThresholdReached = false;
        private boolean shouldFade;

        SleepRunner(MusicPlayerService service, int timeLeft) {
            this.service = new WeakReference<>(service);
            this.sleepInR = timeLeft;
            this.nowLeft = service.leftVolume;
            this.nowRight = service.rightVolume;
            SharedPreferences prefs = service.getSharedPreferences(service.getPackageName()+"mainSettings",MODE_PRIVATE);
            THRESHOLD = prefs.getInt("sleepRunnerThreshold",55);
            shouldFade = prefs.getBoolean("shouldSleepRunnerFade",false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.e("sleep", "started");
                t = sleepInR;
                while (t > 0) {
                    Log.e("sleep","t "+t+" full "+sleepInR +" nl "+nowLeft+" nr "+nowRight+" bool "+isThresholdReached);
                    // Cancellation is checked before and after each sleep, so cancel(true) takes
                    // effect within about a second.
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    t = t - 1000;
                    // Share of time spent, in whole percent: with sleepInR 600000 and t 270000,
                    // (330000 × 100) / 600000 gives 55.
                    int spentPercent = ((sleepInR - t) * 100) / sleepInR;
                    // Below the threshold, or with fading off, levels are left alone. If fading
                    // had already begun, for instance after setShouldFade(false) or a raised
                    // threshold mid-fade, the normal levels and the full reverb send are restored
                    // first.
                    if (spentPercent < THRESHOLD || !shouldFade) {
                        if (isThresholdReached) {
                            isThresholdReached = false;
                            sleepRunner = null;
                            service.get().setVolumes();
                            nowLeft = service.get().leftVolume;
                            nowRight = service.get().rightVolume;
                            try {
                                mediaPlayer.setVolume(nowLeft, nowRight);
                            } catch (Throwable e) {
                                Log.e("reset volumes", "" + e);
                            }
                            if (reverb != null && reverb.getEnabled()) {
                                nowSendLevel = 1F;
                                try {
                                    mediaPlayer.setAuxEffectSendLevel(nowSendLevel);
                                } catch (Throwable e) {
                                    Log.e("reset send", "" + e);
                                }
                            }
                            sleepRunner = this;
                        }
                        continue;
                    }
                    isThresholdReached = true;
                    // calRatios spreads what is left of each level evenly over the remaining
                    // steps.
                    calRatios(t);
                    try {
                        nowLeft -= leftRatio;
                        nowRight -= rightRatio;
                        try {
                            service.get().leftVolume = nowLeft;
                            service.get().rightVolume = nowRight;
                        } catch (Throwable e) {
                            Log.e("setting volumes", "" + e);
                        }
                        mediaPlayer.setVolume(nowLeft, nowRight);
                        if (reverb != null && reverb.getEnabled()) {
                            nowSendLevel -= sendRatio;
                            try {
                                if (nowSendLevel > 0F) {
                                    mediaPlayer.setAuxEffectSendLevel(nowSendLevel);
                                } else {
                                    nowSendLevel = 0F;
                                    mediaPlayer.setAuxEffectSendLevel(nowSendLevel);
                                }
                                Log.e("send level", nowSendLevel + " " + sendRatio);
                            } catch (Throwable e) {
                                Log.e("sleep send", "" + e);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                }
                // The countdown finished without being cancelled, so playback stops and the
                // service shuts down.
                service.get().stopPlayer();
            } catch (Throwable e) {
                // Any failure clears the static reference to the countdown.
                sleepRunner = null;
            }
            return null;
        }

        void setShouldFade(boolean value){
            shouldFade = value;
        }

        /**
         * setVolumes reads this while the fade is active, so a player built mid-fade starts at the
         * faded level.
         */
        float getNowLeft() {
            return nowLeft;
        }

        float getNowRight() {
            return nowRight;
        }

        int getRemainingTime() {
            return t;
        }

        int getSpentTime() {
            return sleepInR - t;
        }

        /**
         * Keeps the time already spent and puts the remainder against the new total: 300000 ms
         * into a 600000 ms timer, a change to 900000 leaves t at 600000. timeLeft here holds the
         * time already spent.
         */
        void changeTime(int value) {
            int timeLeft = sleepInR - t;
            sleepInR = value;
            this.t = sleepInR - timeLeft;
            sleepIn = value;
        }

        void setTHRESHOLD(int value) {
            THRESHOLD = value;
        }

        /**
         * Per-step decrease that brings each level to 0 at the end: with nowLeft 1.0 and 270000 ms
         * left, leftRatio is 1000 / 270000, about 0.0037 per second.
         */
        private void calRatios(int remainingTime) {
            leftRatio = (nowLeft * 1000) / remainingTime;
            rightRatio = (nowRight * 1000) / remainingTime;
            sendRatio = (nowSendLevel * 1000) / remainingTime;
        }

        /**
         * Runs on the main thread after the background loop has ended. Levels are restored only if
         * sleepRunner is still null, which happens when the timer was switched off rather than
         * replaced; a replacement leaves the levels to the new runner.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e("cancel", "called");
            try {
                if (sleepRunner == null) {
                    service.get().setVolumes();
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(service.get().leftVolume, service.get().rightVolume);
                            if (reverb != null && reverb.getEnabled()) {
                                nowSendLevel = 1F;
                                try {
                                    mediaPlayer.setAuxEffectSendLevel(nowSendLevel);
                                } catch (Throwable e) {
                                    Log.e("reset send", "" + e);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Receives the player's callbacks. onPrepared starts playback and all the per-track work, and
     * onError lets the completion path deal with failures. onCompletion chooses what plays next,
     * or only disposes of a player whose successor a crossfade has already started.
     */
    static class MPListeners implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        private WeakReference<MusicPlayerService> service;

        MPListeners(MusicPlayerService service) {
            super();
            this.service = new WeakReference<>(service);
        }

        /**
         * Returning false lets MediaPlayer follow the error with onCompletion, which drops or
         * skips the failed track.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e("mp error", "what " + what + " extra :" + extra + " mp:" + mp.toString());
            return false;
        }

        /**
         * Runs for every prepared player, including the incoming one of a crossfade. When PLAYING
         * it schedules the crossfade check, attaches reverb, seeks, sets or ramps the volume,
         * enables the effects, starts the play-count timer and the bookkeeping threads, and starts
         * playback. Unless reading the duration fails, it then refreshes the foreground
         * notification in any state.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.e("measure","mp prepared");
            CustomMediaPlayer mediaPlayer = (CustomMediaPlayer)mp;

            mediaPlayer.setPrepared();
            MusicPlayerService.inMediaSetup = false;

            try {
                // If reading the duration throws, the track is treated as unplayable and dropped,
                // or playback stops when it was the only track.
                nowPlayingTotalLength = mp.getDuration();
            } catch (Throwable e) {
                Log.e("mp prepared", "" + e);
                if (playList.size() <= 1) {
                    LoadStaticFields.getToast(service.get().getApplicationContext(), 2, "Song Not Available.", true).show();
                    service.get().stopPlayer();
                    return;
                }
                LoadStaticFields.getToast(service.get().getApplicationContext(), 2, "Song Not Available. Playing Next Song", true).show();
                playList.remove(playingPosition);
                playListTitles.remove(playingPosition);
                // Stepping back one lets playNextSong reach the entry that moved into the removed
                // slot.
                if (playingPosition > 0) {
                    playingPosition = playingPosition - 1;
                }
                service.get().playNextSong();
                return;
            }
            Log.e("measure","mp length updated");
            try {
                service.get().navigationDrawerHeaderApplier.setNavigationDrawer();
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            try {
                service.get().musicPlayerApplier.setMusicPlayer();
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            if (LoadStaticFields.myRVAdapter != null) {
                LoadStaticFields.myRVAdapter.notifyDataSetChanged();
            }
            try {
                MainActivity.shouldShowFAB = false;
                LoadStaticFields.mainActivity.toggleFAB(false);
            } catch (Throwable e) {
                Log.e("MS fab", "" + e);
            }
            try {
                MusicPlayerActivity.shouldShowFAB = false;
                LoadStaticFields.musicPlayerActivity.toggleFAB(false);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            service.get().notifyListAdapters();
            service.get().notifyWidgets(null);
            Log.e("measure","mp notified");

            if (playerStatus == PLAYING) {
                // A new track starts uncounted, so the play-count timer can count it once.
                service.get().didIncrement = false;
                if (service.get().shouldCrossFade) {
                    // The task is built from the static service instance and reads the threshold
                    // for the track now at playingPosition.
                    service.get().crossFadingTimerTask = new CrossFadingTimerTask(LoadStaticFields.musicPlayerService);
                    service.get().crossFadeTimer = new Timer();
                    if (service.get().crossFadingTimerTask != null) {
                        service.get().crossFadeTimer.scheduleAtFixedRate(service.get().crossFadingTimerTask, 0, 1000);
                    } else {
                        service.get().crossFadeTimer.cancel();
                    }
                }
                Log.e("measure","mp timers cancelled");
                //attaching reverb if required.
                try {
                    // Reverb is attached only when its switch setting is on. The effect sits on
                    // the output mix and receives this player's signal at full send.
                    boolean attach = service.get().getSharedPreferences(service.get().getPackageName() + "switchSettings", MODE_PRIVATE).getBoolean("reverb", false);
                    if (attach) {
                        MusicPlayerService.reverb.setEnabled(true);
                        mp.attachAuxEffect(MusicPlayerService.reverb.getId());
                        mp.setAuxEffectSendLevel(1F);
                    }
                }catch (Throwable e){
                    Log.e("reverb",""+e);
                }

                Log.e("measure","mp starting to seek");
                // Resumes at the stored position, which is 0 for a new track.
                mp.seekTo((int) seekPosition);
                Log.e("measure","mp seeked");
                Log.e("seekPosition in op", "" + seekPosition);

                //setting the boolean for volume increment
                boolean shouldIncrementVolume = false;
                // A ramp from silence happens only on the first start after a new queue or a
                // pause, and only when incrementVolume (default true) is on.
                if (service.get().startForFirstTime) {
                    SharedPreferences prefs = service.get().getSharedPreferences(service.get().getPackageName() + "mainSettings", MODE_PRIVATE);
                    shouldIncrementVolume = prefs.getBoolean("incrementVolume", true);
                }

                // Without a ramp the player goes straight to the target channel levels.
                if(!shouldIncrementVolume)
                mp.setVolume(service.get().leftVolume,service.get().rightVolume);

                //broadcasting
                if (shouldBroadcast) {
                    // Broadcasts the new track as a metadata change.
                    broadcastNow(0, service.get().getApplicationContext());
                }
                // The plain ramp is used only without crossfading. With crossfading, each prepared
                // player fades in through a FadeInThread after any older fade-ins are cancelled.
                if (shouldIncrementVolume && !service.get().shouldCrossFade) {
                    mp.setVolume(0, 0);
                    new ThreadToIncreaseVolume(mp,LoadStaticFields.musicPlayerService).start();
                } else if (service.get().shouldCrossFade) {
                    if (service.get().fadeInThreads == null) {
                        service.get().fadeInThreads = new ArrayList<>();
                    }
                    if (service.get().fadeInThreads.size() > 0) {
                        while (service.get().fadeInThreads.size() > 0) {
                            Log.e("calling fade in ","cancel from onPrepared");
                            service.get().fadeInThreads.get(0).cancel();
                            service.get().fadeInThreads.remove(0);
                        }
                    }
                    service.get().fadeInThread = new FadeInThread(mediaPlayer,LoadStaticFields.musicPlayerService);
                    service.get().fadeInThreads.add(service.get().fadeInThread);
                    service.get().fadeInThread.start();
                }
                // The equalizer in use is switched on now that playback starts; the global one is
                // also handed to the equalizer screens.
                if (customEqualizer == null) {
                    equalizer.setEnabled(true);
                    MyEqualizerActivity.equalizer = equalizer;
                    EqualizerRecycleViewAdapter.equalizer = equalizer;
                } else {
                    customEqualizer.setEnabled(true);
                }
                try {
                    MyEqualizerActivity.activity.loadEqualizer(0);
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
                bassBoost.setEnabled(true);
                virtualizer.setEnabled(true);
                // Later tracks do not ramp until a pause or a new queue sets this flag again.
                service.get().startForFirstTime = false;
                // Later tracks start from 0 ms.
                seekPosition = 0;
                // For an outside queue, the instant player screen is closed and the full player
                // screen opened once playback begins; otherwise the path is saved as the last one
                // played.
                if (fromOutside) {
                    try {
                        InstantPlayerActivity.activity.finish();
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                    nowPlayingTotalLength = mp.getDuration();
                    Intent intent = new Intent(service.get().getApplicationContext(), MusicPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.get().getApplicationContext().startActivity(intent);
                }else{
                    SharedPreferences lastPathPrefs = service.get().getSharedPreferences(service.get().getPackageName()+"lastPlayedPath",MODE_PRIVATE);
                    SharedPreferences.Editor editor = lastPathPrefs.edit();
                    editor.putString("path",playList.get(playingPosition));
                    editor.apply();
                }
                //the timer checks every second whether the play count of the song should be incremented
                if (!service.get().cameAfterPause) {
                    // Any previous play-count timer is replaced, so only one counts this track.
                    if (service.get().t != null) {
                        service.get().t.cancel();
                        service.get().t = null;
                    }
                    service.get().t = new Timer();
                    service.get().timerTask = new TimerTaskToIncrement(LoadStaticFields.musicPlayerService);
                    service.get().t.scheduleAtFixedRate(service.get().timerTask, 0, 1000);
                }

                service.get().cameAfterPause = false;
                // The favorite state and the recently played table are updated off the main thread
                // for the track now playing.
                new CommonThreads(LoadStaticFields.musicPlayerService,CommonThreads.CHECK_FAVORITE).start();
                new CommonThreads(LoadStaticFields.musicPlayerService,CommonThreads.UPDATE_RECENTLY_PLAYED).start();
                // Playback starts only after the seek, volumes and effects are in place.
                mp.start();
                service.get().setSessionState(PlaybackStateCompat.STATE_PLAYING);
                // A resume after a pause is not a new play, so the repeat counter drops only when
                // resumingFromPause is false.
                if (service.get().resumingFromPause) {
                    service.get().resumingFromPause = false;
                }else{
                    service.get().decreaseRepeatCounterByOne(playList.get(playingPosition));
                }
            }

            // Notification id 12654 is shared with pausePlayer and updateNotification, so each
            // call replaces the same notification.
            NotificationCompat.Builder builder = service.get().setNotification(playListTitles.get(playingPosition), null);
            service.get().startForeground(12654, builder.build());
            service.get().checkAlbumArtForNotification(playList.get(playingPosition), playListTitles.get(playingPosition));
        }

        /**
         * Called when a track ends and, because onError returns false, when a track fails. A
         * completion while inMediaSetup is true means the load failed, so the track is dropped.
         * Otherwise the track is scrobbled and, unless a crossfade already started its successor,
         * the next one is chosen by loop mode, repeat counts and shuffle. A player whose successor
         * is already running is only destroyed.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e("over measure","complete called");
            CustomMediaPlayer mediaPlayer = (CustomMediaPlayer)mp;
            mediaPlayer.setCompleted();
            if(!(service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated())) {
                MainActivity.fromPlayOrPause = false;
            }
            if (shouldBroadcast && !service.get().shouldCrossFade) {
                broadcastNow(2, service.get().getApplicationContext());
            }
            if (inMediaSetup) {
                Log.e("over measure","in media setup");
                try {
                    MainActivity.shouldShowFAB = false;
                    LoadStaticFields.mainActivity.toggleFAB(false);
                } catch (Throwable e) {
                    Log.e("fab toggle", "" + e);
                }
                try {
                    MusicPlayerActivity.shouldShowFAB = false;
                    LoadStaticFields.musicPlayerActivity.toggleFAB(false);
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
                if (playList.size() > 1) {
                    LoadStaticFields.getToast(service.get().getApplicationContext(), 2, "Song Not Available. Playing Next Song", true).show();
                    playList.remove(playingPosition);
                    playListTitles.remove(playingPosition);
                    if (playingPosition > 0) {
                        playingPosition = playingPosition - 1;
                    }
                    service.get().playNextSong();
                    return;
                }
                LoadStaticFields.getToast(service.get().getApplicationContext(), 2, "Song Not Found", true).show();
                service.get().stopPlayer();
                return;
            } else {

                Log.e("over measure","starting scrobbler thread");
                // For a player that crossfaded, its stored path is the outgoing track's, set
                // before playingPosition moved on.
                new CommonThreads(LoadStaticFields.musicPlayerService,CommonThreads.SCROBBLER_THREAD,mediaPlayer.getSongPath()).start();

                if(shouldBroadcast){
                    mediaPlayer.isSecondPlayerActivated();
                }

                // Only the player still in charge of playback updates the status and the screens.
                if(!(service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated())) {
                    playerStatus = PLAYING;
                    if (service.get().navigationDrawerHeaderApplier != null)
                        service.get().navigationDrawerHeaderApplier.setNavigationDrawer();
                    if(service.get().musicPlayerApplier!=null)
                        service.get().musicPlayerApplier.setMusicPlayer();
                }

                Log.e("over measure","dealing with position");
                if(!shuffle){
                    switch (loopStatus){
                        case 0:
                            Log.e("over measure","case 0");
                            if (service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated()) {
                                service.get().destroyMediaPlayer(mp);
                            } else {
                                // Loop-none stops after this track, wherever it is in the queue.
                                service.get().stopPlayer();
                            }
                            return;
                        case 1:
                            Log.e("over measure","case 1");
                            if(service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated()){
                                service.get().destroyMediaPlayer(mp);
                            }else {

                                // Loop-one replays the same index.
                                service.get().startPlaying();
                            }
                            return;
                        case 2:
                            Log.e("over measure","case 2");
                            if (service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated()) {
                                service.get().destroyMediaPlayer(mp);
                            } else {
                                // Loop-all replays while repeats remain, else moves on, wrapping
                                // from the last entry to 0.
                                if (service.get().getRepeatCount(playList.get(playingPosition)) > 0) {
                                    service.get().startPlaying();
                                } else {
                                    if (playingPosition + 1 < playList.size()) {
                                        playingPosition = playingPosition + 1;
                                        service.get().startPlaying();
                                    } else {
                                        playingPosition = 0;
                                        service.get().startPlaying();
                                    }
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }else{
                    if (service.get().shouldCrossFade && mediaPlayer.isSecondPlayerActivated()) {
                        service.get().destroyMediaPlayer(mp);
                        return;
                    } else{
                        // In shuffle mode the index stays put while repeats remain or loop-one is
                        // on, and the track is replayed by the startPlaying call below.
                        if(service.get().getRepeatCount(playList.get(playingPosition))>0 ||loopStatus==1){
                            //dont do anything
                        }else

                        if (shuffledPaths == null) {
                            shuffledPaths = new ArrayList<>();
                            // Without history, two entries give the other index and more than two
                            // give a random one.
                            int random = 0;
                            if (playList.size() > 2) {
                                random = (int) (Math.random() * playList.size());
                            } else if (playList.size() != 1 && playingPosition == 0) {
                                random = 1;
                            }
                            Log.e("shuffle", "null");
                            Log.e("random", "" + random);
                            shuffledPaths.add(playList.get(random));
                            playingPosition = random;
                        } else {
                            int random = service.get().getRandomNumber();
                            if ((shuffledPaths.size() + 1) <= (playList.size() * 0.6)) {
                                shuffledPaths.add(playList.get(random));
                            } else {
                                shuffledPaths = new ArrayList<>();
                                shuffledPaths.add(playList.get(random));
                            }
                            Log.e("random", "" + random);
                            playingPosition = random;
                        }
                    }
                    service.get().startPlaying();
                }
            }
        }
    }

    /**
     * Checks once a second on a Timer thread while a track plays. When the remaining time falls to
     * the threshold, or a bookmark end comes within it, it starts a FadeAwayThread on the current
     * player, moves playingPosition on according to loop mode, repeat counts and shuffle, and
     * posts to DataSettingHandler to prepare the next player. The old player plays out on its own
     * and is destroyed in onCompletion.
     */
    static class CrossFadingTimerTask extends TimerTask {

        /**
         * The newest task. Building another one cancels it, so two checks do not run at the same
         * time.
         */
        private static CrossFadingTimerTask earlyTask;

        private WeakReference<MusicPlayerService> service;
        /**
         * Seconds before the end at which the crossfade starts.
         */
        private int START_THRESHOLD;

        CrossFadingTimerTask(MusicPlayerService service) {
            super();
            this.service = new WeakReference<>(service);
            if (earlyTask != null) {
                earlyTask.cancel();
            }
            earlyTask = this;
            START_THRESHOLD = service.getCrossFadeThreshold(playList.get(playingPosition));
        }

        void setSTART_THRESHOLD(int value) {
            START_THRESHOLD = value;
        }

        @Override
        public void run() {
            try {
                // A track shorter than the threshold does not crossfade: with 15 s, a length under
                // 15000 ms stops the check.
                if (nowPlayingTotalLength < (START_THRESHOLD * 1000)) {
                    cancel();
                    if (service.get().crossFadeTimer != null)
                        service.get().crossFadeTimer.cancel();
                    return;
                }
                // With no prepared player, the check stops and clears itself from the service.
                if (mediaPlayer == null || !mediaPlayer.isPrepared()) {
                    Log.e("cross fading", "media player is not playing");
                    if (service.get().crossFadeTimer != null) {
                        service.get().crossFadeTimer.cancel();
                        service.get().crossFadeTimer = null;
                    }
                    service.get().crossFadingTimerTask = null;
                    cancel();
                    return;
                }
                int now = mediaPlayer.getCurrentPosition();
                int total = nowPlayingTotalLength;
                boolean c = false;
                // An active bookmark end within the threshold of the current position starts the
                // crossfade early and cancels the player's bookmark timers.
                if (mediaPlayer.bookmarkEnd != -1 && mediaPlayer.isTimersActive()) {
                    long m = mediaPlayer.bookmarkEnd - now;
                    if (m <= (START_THRESHOLD * 1000)) {
                        mediaPlayer.cancelTimers();
                        c = true;
                    }
                }
                //crossfading starts START_THRESHOLD seconds before the ending
                if ((total - now) > (START_THRESHOLD * 1000) && !c) {
                    // With a 15 s threshold and a 200000 ms track, every run returns here until
                    // the position reaches 185000.
                    return;
                } else {
                    service.get().crossFadeTimer.cancel();
                    service.get().crossFadeTimer = null;
                }
                //new player instance will assigned to the same mp variable
                //the old instance will be removed from that
                if (loopStatus == 0 && !shuffle) {
                    //nothing, playback will be stopped when the current media player instance completes
                    return;
                }
                if (shouldBroadcast) {
                    broadcastNow(2, service.get().getApplicationContext());
                }
                if (service.get().crossFadeTimer != null)
                    service.get().crossFadeTimer.cancel();
                // Flags the outgoing player so that its onCompletion only disposes of it, and
                // records its path before playingPosition moves on.
                mediaPlayer.setSecondPlayerActivated();
                mediaPlayer.setSongPath(playList.get(playingPosition));
                // The current effects are handed to the outgoing player through setEffects, with
                // reverb marked active only when it is enabled.
                try {
                    if (customEqualizer == null) {
                        mediaPlayer.setEffects(equalizer, reverb, bassBoost, virtualizer, reverb != null && reverb.getEnabled());
                    } else {
                        mediaPlayer.setEffects(customEqualizer, reverb, bassBoost, virtualizer, reverb != null && reverb.getEnabled());
                    }
                }catch (Throwable e){
                    Log.e("setting dup effects",""+e);
                }
                MainActivity.fromPlayOrPause = false;
                if (service.get().oldMediaPlayers == null) {
                    service.get().oldMediaPlayers = new ArrayList<>();
                }
                //fade away threads handling
                if (service.get().fadeAwayThreads == null) {
                    service.get().fadeAwayThreads = new ArrayList<>();

                } else if (service.get().fadeAwayThreads.size() > 0) {
                    synchronized (service.get().fadeAwayThreads) {
                        while (service.get().fadeAwayThreads.size() > 0) {
                            try {
                                service.get().fadeAwayThreads.get(0).cancel();
                                service.get().fadeAwayThreads.remove(0);
                            }catch (Throwable e){
                                Log.e("cancel fade thread",""+e);
                            }
                        }
                    }
                }
                // The fade-out is given the service's channel levels, passed right first and then
                // left to match the constructor.
                service.get().fadeAwayThread = new FadeAwayThread(mediaPlayer, service.get().rightVolume, service.get().leftVolume,service.get().getApplicationContext());
                synchronized (service.get().fadeAwayThreads) {
                    service.get().fadeAwayThreads.add(service.get().fadeAwayThread);
                }
                service.get().fadeAwayThread.start();
                /* new instance handling */
                if (!shuffle) {
                    switch (loopStatus) {
                        case 0:
                            if (service.get().crossFadeTimer != null) {
                                service.get().crossFadeTimer.cancel();
                            }
                            cancel();
                            return;
                        case 1:
                            break;
                        case 2:
                            if (service.get().getRepeatCount(playList.get(playingPosition)) > 0) {
                                //nothing
                            } else {
                                if (playingPosition + 1 < playList.size()) {
                                    playingPosition = playingPosition + 1;
                                } else {
                                    playingPosition = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if(service.get().getRepeatCount(playList.get(playingPosition))>0 || loopStatus==1){

                    }else {
                        if (shuffledPaths == null) {
                            shuffledPaths = new ArrayList<>();
                            int random = 1;
                            if (playList.size() > 2) {
                                random = (int) (Math.random() * playList.size());
                            } else if (playList.size() == 1) {
                                random = 0;
                            } else if (playingPosition != 0) {
                                random = 0;
                            }
                            Log.e("shuffle", "null");
                            Log.e("random", "" + random);
                            shuffledPaths.add(playList.get(random));
                            playingPosition = random;
                        } else {
                            int random = service.get().getRandomNumber();
                            if ((shuffledPaths.size() + 1) <= (playList.size() * 0.6)) {
                                shuffledPaths.add(playList.get(random));
                            } else {
                                shuffledPaths = new ArrayList<>();
                                shuffledPaths.add(playList.get(random));
                            }
                            Log.e("random", "" + random);
                            playingPosition = random;
                        }
                    }
                }
                // The drawer refresh runs while playerStatus is 0; PLAYING is set again before the
                // next player is requested.
                playerStatus = 0;
                try {
                    service.get().navigationDrawerHeaderApplier.setNavigationDrawer();
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
                playerStatus = PLAYING;
                service.get().crossFadingTimerTask = null;
                Log.e("measure","start to call new player");
                Log.e("measure","start to setData");
                // The new player is built on the handler's thread, not on this Timer thread.
                service.get().dataSettingHandler.obtainMessage().sendToTarget();
                // This task ends here, and onPrepared of the new player schedules the next check.
                cancel();
            } catch (Throwable e) {
                Log.e("cross fade", "" + e);
            }
        }
    }

    /**
     * Lowers the outgoing player's volume step by step until both channels are silent or the
     * player stops playing, and lowers its reverb send alongside. The step delay and direction
     * come from per-song settings keyed by the outgoing path, or from the global ones.
     */
    static class FadeAwayThread extends Thread {

        /**
         * Static, so the direction set by the newest fade-out applies to every fade-out still
         * running.
         */
        private static int FADE_DIR;

        /**
         * Delay in milliseconds between steps. It is static as well and shared by all fade-outs.
         */
        static int THROTTLE = 300;
        private CustomMediaPlayer mediaPlayerIn;
        float leftVolume;
        float rightVolume;
        float startL;
        float startR;
        float sendLevel = 1F;
        short reverbRoomLevel = -1;
        Context context;
        private boolean isCancelled = false;

        FadeAwayThread(CustomMediaPlayer mediaPlayer, float startR, float startL,Context context) {
            super();
            try {
                this.mediaPlayerIn = mediaPlayer;
            }catch (Throwable e){return;}
            // Fading starts from the player's own current levels.
            this.leftVolume = mediaPlayerIn.getLeftVolume();
            this.rightVolume = mediaPlayerIn.getRightVolume();
            this.startL = startL;
            this.startR = startR;
            this.context = context;
            setTHROTTLE();
            setFadeDir();
            if (mediaPlayerIn.getReverb() != null && mediaPlayerIn.getReverb().getEnabled()) {
                reverbRoomLevel = mediaPlayerIn.getReverb().getReverbLevel();
                Log.e("reverb start", "" + reverbRoomLevel);
            }
        }

        void setTHROTTLE() {
            try {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "customCrossFadeThrottle", MODE_PRIVATE);
                // A per-song value keyed by the outgoing path takes precedence over the global
                // crossFadeThrottle, which defaults to 300 ms; any error falls back to 300.
                THROTTLE = prefs.getInt(mediaPlayerIn.getSongPath(), context.getSharedPreferences(context.getPackageName() + "mainSettings", MODE_PRIVATE).getInt("crossFadeThrottle", 300));
            } catch (Throwable e) {
                THROTTLE = 300;
            }
        }

        private void setFadeDir() {
            try {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "customFadeOutDir", MODE_PRIVATE);
                // A per-song direction takes precedence over the global fadeOutDir, which defaults
                // to 0; any error falls back to 0.
                FADE_DIR = prefs.getInt(mediaPlayerIn.getSongPath(),context.getSharedPreferences(context.getPackageName() + "mainSettings", MODE_PRIVATE).getInt("fadeOutDir", 0));
            } catch (Throwable e) {
                FADE_DIR = 0;
            }
        }

        void setTHROTTLE(int value) {
            THROTTLE = value;
        }

        /**
         * Stops the loop at its next check and releases the player at once, so cancelling a
         * fade-out also ends the outgoing track.
         */
        public void cancel() {
            try {
                isCancelled = true;
                Log.e("cancel", "called for fade away");
                try {
                    mediaPlayerIn.release();
                } catch (Throwable e) {
                    Log.e("fade away mp release", "" + e);
                }
                LoadStaticFields.musicPlayerService.fadeAwayThread = null;
            } catch (Throwable e) {
                Log.e("cancel fade away", "" + e);
            }
        }

        public void run() {
            try {
                setPriority(10);
                while (leftVolume > 0 || rightVolume > 0) {
                    //loop as long as the left or right volume > 0.
                    if(isCancelled){
                        return;
                    }
                    try {
                        Thread.sleep(THROTTLE);
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                    if(isCancelled){
                        return;
                    }
                    // Each step lowers the levels: direction -1 takes 0.025 off left and 0.05 off
                    // right, 0 takes 0.05 off both, and any other value takes 0.075 off left and
                    // 0.05 off right. With direction 0 and 300 ms steps, a channel at 1.0 is
                    // silent after about 20 steps, about 6 s.
                    if (FADE_DIR == -1) {
                        leftVolume -= 0.025f;
                        rightVolume -= 0.05f;
                    } else if (FADE_DIR == 0) {
                        leftVolume -= 0.05f;
                        rightVolume -= 0.05f;
                    } else {
                        leftVolume -= 0.075f;
                        rightVolume -= 0.05f;
                    }
                    if (leftVolume < 0) {
                        leftVolume = 0;
                    }
                    if (rightVolume < 0) {
                        rightVolume = 0;
                    }

                    // The fade ends early once the player has completed or stopped.
                    if (!mediaPlayerIn.isPrepared() || !mediaPlayerIn.isPlaying()) {
                        break;
                    }
                    //invoking setVolume
                    try {
                        if(isCancelled){
                            return;
                        }
                        mediaPlayerIn.setVolume(leftVolume, rightVolume);
                    } catch (Throwable e) {
                        Log.e("fade volume", "" + e);
                        return;
                    }

                    if (mediaPlayerIn.getReverb() != null && mediaPlayerIn.getReverb().getEnabled()) {
                        if (sendLevel > 0F) {
                            if(isCancelled){
                                return;
                            }
                            // Each step removes a tenth of the current send, so it falls 1.0, 0.9,
                            // 0.81 and so on.
                            sendLevel -= getSendLevel();
                            mediaPlayerIn.setAuxEffectSendLevel(sendLevel);
                            Log.e("mp send level", "" + sendLevel);
                        } else {
                            if(isCancelled){
                                return;
                            }
                            sendLevel = 0f;
                            mediaPlayerIn.setAuxEffectSendLevel(sendLevel);
                        }

                    }
                }
                // Removes itself from the service's list while holding that list's lock, the same
                // lock the crossfade task holds when it adds to or clears the list.
                removeFromService();
                LoadStaticFields.musicPlayerService.fadeAwayThread = null;
            } catch (Throwable e) {
                Log.e("fade off", "" + e);
                try {
                    LoadStaticFields.musicPlayerService.fadeAwayThread = null;
                    removeFromService();
                }catch (Throwable j){}
            }
        }

        private void removeFromService() {
            List<FadeAwayThread> threads = LoadStaticFields.musicPlayerService.fadeAwayThreads;
            synchronized (threads) {
                threads.remove(this);
            }
        }

        private float getSendLevel() {
            return sendLevel * 0.1F;
        }
    }

    /**
     * Raises the newest player from silence to the service's target channel levels step by step,
     * at a per-channel rate set by the fade-in direction. It also raises the reverb send unless a
     * sleep fade is active, and removes itself from fadeInThreads when done.
     */
    static class FadeInThread extends Thread {

        /**
         * Static, so the direction set by the newest fade-in applies to all fade-ins.
         */
        private static int FADE_DIR;

        /**
         * Delay in milliseconds between steps, shared by all fade-ins.
         */
        static int THROTTLE = 300;
        private float sendLevel = 0F;
        private WeakReference<MusicPlayerService> service;
        private boolean isCancelled = false;

        /**
         * The thread registers itself as the service's current fadeInThread so setInThrottle
         * reaches it. When reverb is on and no sleep fade is under way, the send starts at 0.
         */
        FadeInThread(CustomMediaPlayer mp, MusicPlayerService service) {
            super();
            if (reverb != null && reverb.getEnabled() && (sleepRunner == null || !sleepRunner.isThresholdReached)) {
                try {
                    mp.setAuxEffectSendLevel(0f);
                } catch (Throwable e) {
                    Log.e("initial send", "" + e);
                }
            }
            this.service = new WeakReference<>(service);
            if (LoadStaticFields.musicPlayerService != null) {
                LoadStaticFields.musicPlayerService.fadeInThread = this;
            }
            setTHROTTLE();
            setFadeDir();
        }

        public void run() {
            try {
                setPriority(10);
                if(isCancelled){
                    return;
                }
                float leftVolume = 0;
                float rightVolume = 0;

                /*
                per channel rate of the volume increase, depending on the fade direction
                 */
                float addLeftBy = 1;
                float addRightBy = 1;
                // Direction -1 favours the left channel (1.2 and 0.45 times the base step), 1
                // favours the right, and 0 or any other value keeps both equal.
                switch (FADE_DIR) {
                    case -1:
                        addLeftBy = 1.2f;
                        addRightBy = 0.45f;
                        break;
                    case 0:
                        addLeftBy = 1;
                        addRightBy = 1;
                        break;
                    case 1:
                        addLeftBy = 0.45f;
                        addRightBy = 1.2f;
                        break;
                }
                Log.e("run", "started");
                while ((leftVolume < service.get().leftVolume || rightVolume < service.get().rightVolume)) {
                    if(isCancelled){
                        return;
                    }
                    Log.e("fade in", leftVolume + " " + rightVolume);
                    if (mediaPlayer == null) {
                        continue;
                    }
                    try {
                        // A channel below its target rises by 0.05 times its factor per step; one
                        // at or above it is held at the target. With direction -1 and targets of
                        // 1.0, left reaches 1.02 after 17 steps while right needs about 45.
                        if (leftVolume < service.get().leftVolume) {
                            leftVolume += 0.05f * addLeftBy;
                        } else {
                            leftVolume = service.get().leftVolume;
                        }
                        if (rightVolume < service.get().rightVolume) {
                            rightVolume += 0.05f * addRightBy;
                        } else {
                            rightVolume = service.get().rightVolume;
                        }

                        if(isCancelled){
                            return;
                        }
                        // Volumes are applied to the static mediaPlayer, the player currently in
                        // charge.
                        mediaPlayer.setVolume(leftVolume, rightVolume);
                        try {
                            Thread.sleep(THROTTLE);
                        } catch (Throwable e) {
                            Log.e("Error", "" + e);
                        }

                        if(isCancelled){
                            return;
                        }
                        // The send is raised only while no sleep fade has taken over the levels.
                        if (reverb != null && reverb.getEnabled() && (sleepRunner == null || (sleepRunner != null && !sleepRunner.isThresholdReached))) {
                            try {
                                if(isCancelled){
                                    return;
                                }
                                if (sendLevel < 1.0) {
                                    mediaPlayer.setAuxEffectSendLevel(sendLevel);
                                    sendLevel += getSendLevel();
                                } else {
                                    sendLevel = 1F;
                                    mediaPlayer.setAuxEffectSendLevel(sendLevel);
                                }
                                if(isCancelled){
                                    return;
                                }
                                Log.e("send level in", "" + sendLevel);
                            } catch (Throwable e) {
                                Log.e("set reverb", "" + e);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e("error", "" + e);
                        break;
                    }
                }

                // After the loop the player is set to the exact targets, because the last step can
                // overshoot.
                mediaPlayer.setVolume(service.get().leftVolume, service.get().rightVolume);
                service.get().fadeInThreads.remove(this);
            } catch (Throwable e) {
                Log.e("fade in", "" + e);
            }
        }

        /**
         * Returns the next send increment: the gap to 1.0 divided by (THROTTLE / 50, in integer
         * division) times the louder target level. With THROTTLE 300 and a louder level of 1.0 the
         * divisor is 6, so the send goes 0, then about 0.17, then about 0.31, closing in on 1.
         */
        float getSendLevel() {
            float loudestVolume;
            if (service.get().leftVolume > service.get().rightVolume) {
                loudestVolume = service.get().leftVolume;
            } else {
                loudestVolume = service.get().rightVolume;
            }
            double divisor = ((THROTTLE / 50) * loudestVolume);
            float newValue = (1.0F - sendLevel) / (float) divisor;
            return newValue;
        }

        void setTHROTTLE(int value) {
            THROTTLE = value;
        }

        /**
         * Keyed by the path now at playingPosition, which is the incoming track, with the global
         * crossFadeInThrottle, default 300 ms, as fallback.
         */
        void setTHROTTLE() {
            try {
                Context applicationContext = service.get().getApplicationContext();
                THROTTLE = applicationContext.getSharedPreferences(applicationContext.getPackageName() + "customCrossFadeInThrottle", MODE_PRIVATE).getInt(playList.get(playingPosition), applicationContext.getSharedPreferences(applicationContext.getPackageName() + "mainSettings",MODE_PRIVATE).getInt("crossFadeInThrottle", 300));
            } catch (Throwable e) {
                THROTTLE = 300;
            }
        }

        private void setFadeDir() {
            try {
                Context applicationContext = service.get().getApplicationContext();
                FADE_DIR = applicationContext.getSharedPreferences(applicationContext.getPackageName() + "customFadeInDir", MODE_PRIVATE).getInt(playList.get(playingPosition), applicationContext.getSharedPreferences(applicationContext.getPackageName() + "mainSettings",MODE_PRIVATE).getInt("fadeInDir", 0));
            } catch (Throwable e) {
                FADE_DIR = 0;
            }
        }

        /**
         * Only flags the loop to stop; unlike the fade-out cancel, it does not touch the player.
         */
        public void cancel() {
            Log.e("fade in","cancel called");
            try{
                isCancelled = true;
            }catch (Throwable e){
                Log.e("fade in cancel",""+e);
            }
        }
    }

    /**
     * Each adapter is refreshed inside its own try, so an adapter that is not set does not stop
     * the others.
     */
    public void notifyListAdapters() {
        try {
            LoadStaticFields.listAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify error list", "" + e);
        }
        try {
            LoadStaticFields.artistListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify error artist", "" + e);
        }
        try {
            LoadStaticFields.albumListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify error album", "" + e);
        }
        try {
            LoadStaticFields.genreListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify error genre", "" + e);
        }
        try {
            LoadStaticFields.directoryListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify error directory", "" + e);
        }
        try {
            SongListDisplayActivity.adapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify grid song list", "" + e);
        }
        try {
            LoadStaticFields.adapterForPlayListView.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify play list dg", "" + e);
        }
        try {
            LoadStaticFields.advancedGroupPlayListViewExpandableListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("Notify advanced", "" + e);
        }
    }

    /**
     * Unregisters only while registered, so repeated calls do nothing.
     */
    public void unregisterShakeListener(){
        if(isShakeListenerRegistered){
            sensorManager.unregisterListener(shakeDetector);
            isShakeListenerRegistered = false;
        }
    }

    /**
     * Sends new views to both player widgets, passing the album art or null. The control widgets
     * are refreshed only while InstantPlayerService is not running.
     */
    public void notifyWidgets(Bitmap bitmap) {
        ComponentName horizontalComponent = new ComponentName(getApplicationContext(), HorizontalPlayerWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        manager.updateAppWidget(horizontalComponent, HorizontalPlayerWidget.getRemoteView(getApplicationContext(),bitmap));
        ComponentName threeTwoComponent = new ComponentName(getApplicationContext(), ThreeTwoPlayerWidget.class);
        manager.updateAppWidget(threeTwoComponent, ThreeTwoPlayerWidget.getRemoteView(getApplicationContext(),bitmap));
        if(InstantPlayerService.service == null) {
            HorizontalPlayerControlsWidget.updateWidget(getApplicationContext());
            VerticalPlayerControlsWidget.updateWidget(getApplicationContext());
        }
    }

    /**
     * Updates only the two control widgets, so it can run without a service instance.
     */
    public static void notifyOnlyControlWidgets(Context context) {
        ComponentName horizontalComponent = new ComponentName(context, HorizontalPlayerControlsWidget.class);
        AppWidgetManager
                .getInstance(context)
                .updateAppWidget(horizontalComponent, HorizontalPlayerControlsWidget.getRemoteView(context));
        VerticalPlayerControlsWidget.updateWidget(context);
    }

    /**
     * Also refreshes the notification art for the current track; a failure, as when there is no
     * queue, is logged.
     */
    public static void notifyPlayerWidgetsWithControls(Context context) {
        ComponentName threeTwoComponent = new ComponentName(context, ThreeTwoPlayerWidget.class);
        AppWidgetManager
                .getInstance(context)
                .updateAppWidget(threeTwoComponent, ThreeTwoPlayerWidget.getRemoteView(context,null));
        try {
            LoadStaticFields.musicPlayerService.checkAlbumArtForNotification(playList.get(playingPosition), playListTitles.get(playingPosition));
        }catch (Throwable e){
            Log.e("",""+e);
        }
    }

    /**
     * A permanent loss pauses and unregisters the noisy and plug receivers once, setting the flag
     * that makes startPlaying take focus again. A transient loss pauses and remembers it, and
     * regaining focus resumes only that kind of pause. Other changes, such as a loss that allows
     * ducking, leave playback as it is.
     */
    @Override
    public synchronized void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (pausedByAudioFocusTransientLoss && playerStatus == PAUSED) {
                    playerStatus = PLAYING;
                    startPlaying();
                }
                pausedByAudioFocusTransientLoss = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (!pausedByAudioFocusChange) {
                    // Guarded by the flag because unregistering a receiver that is not registered
                    // throws.
                    unregisterReceiver(myAudioStreamReceiver);
                    unregisterReceiver(myAudioStreamPluggedReceiver);
                    pausedByAudioFocusChange = true;

                }
                if (playerStatus == PLAYING) {
                    pausePlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playerStatus == PLAYING) {
                    pausedByAudioFocusTransientLoss = true;
                    pausePlayer();
                } else {
                    pausedByAudioFocusTransientLoss = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the channel if it exists, otherwise creates it once with default importance and no
     * lights, vibration or sound. It is called only from API 26 on, where channels exist.
     */
    private NotificationChannel getNotificationChannel(){
        NotificationManager notificationManager = setNotificationManager();
        NotificationChannel channel;
        String id = getPackageName() + "player_notification_id";
        try{
            channel = notificationManager.getNotificationChannel(id);
        }catch (Throwable e){channel = null;}
        if(channel==null){
            channel = new NotificationChannel(id,"Player Notification",NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Playback notification");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Builds the media-style player notification. Tapping it opens MusicPlayerActivity. The
     * actions are previous, play or pause, next and close, in that order, with the first three
     * shown in the compact view. The colour comes from the art, or is a fixed colour when the
     * default art is used.
     */
    public NotificationCompat.Builder setNotification(String message, Bitmap bitmap) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, getNotificationChannel().getId());
        }else{
            // Before API 26 the channel id is ignored.
            builder = new NotificationCompat.Builder(this, "null");
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_library_music_white_24dp_24x24);
        builder.setSound(null);

        //notificationIntent transmits this intent to the MusicPlayerActivity
        final Intent notificationIntent = new Intent(this, MusicPlayerActivity.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 110 here and the distinct codes 111 to 115 below keep the pending intents
        // apart, because intents that differ only in their extras would otherwise resolve to the
        // same PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(this, 110, notificationIntent, 0));
        // The middle action's icon and label follow playerStatus at the time the notification is
        // built.
        Object[] array = getArgumentsForBuilderAction();
        builder.addAction(R.drawable.ic_skip_previous_white_48dp, "Previous", getNotificationPendingIntent(0))
                .addAction((int) array[0], (String) array[1], getNotificationPendingIntent(2))
                .addAction(R.drawable.ic_skip_next_white_48dp, "Next", getNotificationPendingIntent(1))
                .addAction(R.drawable.ic_close_white_24dp, "Close", getNotificationPendingIntent(5));
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0,1,2)
                            .setShowCancelButton(true)
        .setCancelButtonIntent(getNotificationPendingIntent(5)));
        boolean showDefaultIcon = false;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art_round);
            showDefaultIcon = true;
        }
        builder.setLargeIcon(bitmap);
        builder.setColorized(true).setColor(getColorFromBitmap(bitmap,showDefaultIcon));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentTitle("Now Playing");
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Samples one pixel at 85% of the width and height: for 500 × 500 art that is pixel (425,
     * 425).
     */
    private int getColorFromBitmap(Bitmap bitmap,boolean showDefaultIcon){
        if(showDefaultIcon){
            return ContextCompat.getColor(this,R.color.musicNoteColor);
        }
        return bitmap.getPixel((int)(bitmap.getWidth() * 0.85),(int)(bitmap.getHeight() * 0.85));
    }

    /**
     * Uses the same id as the foreground notification, so it replaces that notification in place.
     */
    private void updateNotification(String message, Bitmap bitmap) {
        NotificationCompat.Builder builder = setNotification(message, bitmap);
        setNotificationManager().notify(12654, builder.build());
    }

    /*
  loads the album art in the background and, if one is found, updates the notification and the widgets with it
   */
    private static class AlbumArtThread extends Thread {

        private WeakReference<MusicPlayerService> service;
        private String path;
        private String title;

        AlbumArtThread(MusicPlayerService service, String path, String title) {
            super();
            this.service = new WeakReference<>(service);
            this.path = path;
            this.title = title;
        }

        @Override
        public void run() {
            try {
                // Without art, the notification and widgets keep what was last posted.
                Bitmap bitmap = LoadStaticFields.getAlbumArt(path);
                if (bitmap != null) {
                    service.get().updateNotification(title, bitmap);
                    service.get().notifyWidgets(bitmap);
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Loads art on a new thread on each call, so the caller returns at once.
     */
    public void checkAlbumArtForNotification(String path, String title) {
        new AlbumArtThread(this,path,title).start();
    }

    /**
     * Requests music focus, through AudioFocusRequest from API 26, registers the noisy and plug
     * receivers, and sets up media key handling and the media session. onCreate calls it, and
     * startPlaying calls it again after a permanent focus loss.
     */
    public void getControls() {
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).setFocusGain(AudioManager.AUDIOFOCUS_GAIN).build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        registerReceiver(myAudioStreamReceiver, intentFilterBecomingNoisy);
        registerReceiver(myAudioStreamPluggedReceiver, intentFilterPlugged);
        mediaKeyHandler = new MediaKeyHandler(getApplicationContext());
        MediaSessionHandler.registerMediaSession(getApplicationContext());
    }

    /**
     * Shuts down everything the service started: timers, leftover crossfade players, fade threads,
     * the crossfade check, the sleep countdown, receivers, the shake listener, the media session
     * and audio focus. It then clears the shared static state so that other screens see no player.
     * The equalizer screen closes unless InstantPlayerService has its own equalizer, in which case
     * it is reloaded.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        if (t != null) {
            t.cancel();
            t = null;

        }
        if (oldMediaPlayers != null) {
            for (CustomMediaPlayer mp : oldMediaPlayers) {
                if (mp != null) {
                    try {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        mp.release();
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                }
            }
            oldMediaPlayers.clear();
        }
        if (fadeAwayThreads != null) {
            synchronized (fadeAwayThreads) {
                for (FadeAwayThread thread : fadeAwayThreads) {
                    try {
                        thread.cancel();
                    } catch (Throwable e) {
                        Log.e("", "" + e);
                    }
                }
            }
        }
        if (fadeInThreads != null) {
            for (FadeInThread thread : fadeInThreads) {
                thread.cancel();
            }
        }
        if(crossFadingTimerTask!=null)
            crossFadingTimerTask.cancel();
        if(crossFadeTimer!=null)
            crossFadeTimer.cancel();
        sleepStartedAt = -1;
        if (LoadStaticFields.musicPlayerActivity != null) {
            LoadStaticFields.musicPlayerActivity.finish();
        }
        if (MyEqualizerActivity.activity != null && InstantPlayerService.service == null) {
            LoadStaticFields.getToast(getApplicationContext(), 1, "Player is closing...", true).show();
            MyEqualizerActivity.activity.finish();
        }else if(InstantPlayerService.service!=null && InstantPlayerService.equalizer!=null && MyEqualizerActivity.activity!=null){
            MyEqualizerActivity.activity.loadEqualizer(90);
        }
        // Cleared before the remaining steps, so code that reaches the service statically sees no
        // instance from here on.
        LoadStaticFields.musicPlayerService = null;

        if (t != null) {
            t.cancel();
            timerTask.cancel();
            timerTask = null;
            t = null;
        }
        sleepIn = -1;
        playerSleep = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (sleepRunner != null) {
            sleepRunner.cancel(true);
            sleepRunner = null;
        }
        // Status is set to stopped before the list adapters refresh.
        playerStatus = 0;
        notifyListAdapters();
        // The receivers were already unregistered on a permanent focus loss, so they are
        // unregistered here only when that did not happen.
        if (!pausedByAudioFocusChange) {
            unregisterReceiver(myAudioStreamReceiver);
            unregisterReceiver(myAudioStreamPluggedReceiver);
        }
        unregisterShakeListener();
        MediaSessionHandler.unregisterMediaSession();
        pausedByAudioFocusChange = false;
        pausedByAudioOutputReceiver = false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }else {
            audioManager.abandonAudioFocus(this);
        }
        if (navigationDrawerHeaderApplier != null) {
            navigationDrawerHeaderApplier.setNavigationDrawer();
        }
        shuffle = false;
        if (shuffledPaths != null) {
            shuffledPaths.clear();
            shuffledPaths = null;
        }
        releaseAudioEffects();
        notifyWidgets(null);
        try {
            MainActivity.shouldShowFAB = false;
            LoadStaticFields.mainActivity.toggleFAB(false);
        } catch (Throwable e) {
            Log.e("MS fab", "" + e);
        }
        // The release broadcast goes out before playList is cleared, because broadcastNow returns
        // early when there is no queue.
        if (shouldBroadcast) {
            broadcastNow(2, getApplicationContext());
        }
        navigationDrawerHeaderApplier = null;
        musicPlayerApplier = null;
        playList = null;
        playListTitles = null;
        equalizer = null;
        bassBoost = null;
        reverb = null;
        presetReverb = null;
        customEqualizer = null;
        virtualizer = null;
        sleepRunner = null;
        noiseSuppressor = null;
        sleepRunner = null;
        LoadStaticFields.reverb = null;
        MyDataBaseHelper.closeConnections();
    }

    /*
    broadcast actions
    0 - metachanged
    1 - playback position/state change
    2 - release
    3 - watch for position
     */
    public static void broadcastNow(int action, Context context) {
        // Builds one of the standard music state broadcasts with track, artist, album, duration in
        // milliseconds, position and a playing flag; action 2 sends empty values instead.
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("scrobbling_source", context.getPackageName());
        // Without a queue, nothing is sent.
        if(playList==null){
            return;
        }
        String track = playList.get(playingPosition);
        boolean playing = playerStatus==PLAYING;
        switch (action){
            case 0:
                i.setAction("com.android.music.metachanged");
                bundle.putString("track",playListTitles.get(playingPosition));
                bundle.putString("artist",LoadStaticFields.getArtist(track));
                bundle.putString("album",LoadStaticFields.getAlbum(track));
                bundle.putLong("duration",nowPlayingTotalLength);
                bundle.putLong("position",getNowPlayingPosition());
                bundle.putBoolean("playing",playing);
                break;
            case 1:
                i.setAction("com.android.music.playstatechanged");
                bundle.putString("track",playListTitles.get(playingPosition));
                bundle.putString("artist",LoadStaticFields.getArtist(track));
                bundle.putString("album",LoadStaticFields.getAlbum(track));
                bundle.putLong("duration",nowPlayingTotalLength);
                bundle.putLong("position",getNowPlayingPosition());
                bundle.putBoolean("playing",playing);
                break;
            case 2:
                i.setAction("com.android.music.playstatechanged");
                bundle.putString("track",null);
                bundle.putString("artist",null);
                bundle.putString("album",null);
                bundle.putLong("duration",0);
                bundle.putLong("position",0);
                bundle.putBoolean("playing",false);
                break;
            case 3:
                i.setAction("com.android.music.playstatechanged");
                bundle.putString("track",playListTitles.get(playingPosition));
                bundle.putString("artist",LoadStaticFields.getArtist(track));
                bundle.putString("album",LoadStaticFields.getAlbum(track));
                bundle.putLong("duration",nowPlayingTotalLength);
                if(playerStatus==PLAYING) {
                    bundle.putLong("position",getNowPlayingPosition());
                }else{
                    // While paused there is no player, so the stored seekPosition is reported as
                    // the position.
                    bundle.putLong("position",seekPosition);
                }
                bundle.putBoolean("playing",playing);
                break;
            default:break;
        }

        i.putExtras(bundle);
        context.sendBroadcast(i);
    }

    public void releaseAudioEffects(){
    }

    /**
     * Returns the middle action's icon and label as a two-element array: index 0 is the drawable
     * id, index 1 the text.
     */
    private Object[] getArgumentsForBuilderAction(){
        int drawable = playerStatus == PLAYING ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp;
        String text = playerStatus == PLAYING ? "Pause" : "Play";
        Object[] array = new Object[2];
        array[0] = drawable;
        array[1] = text;
        return array;
    }

    /**
     * Builds the service intents behind the notification actions: 0 previous, 1 next, 2 pause or
     * resume depending on the current state, anything else close. Each carries isCommand and a
     * command name that onStartCommand acts on.
     */
    private PendingIntent getNotificationPendingIntent(int value) {
        Intent intent;
        Bundle args;
        switch (value) {
            case 0:
                intent = new Intent(this, MusicPlayerService.class);
                args = new Bundle();
                args.putBoolean("isCommand", true);
                args.putString("command", "formerSong");
                intent.putExtra("args", args);
                return PendingIntent.getService(this, 113, intent, 0);
            case 1:
                intent = new Intent(this, MusicPlayerService.class);
                args = new Bundle();
                args.putBoolean("isCommand", true);
                args.putString("command", "nextSong");
                intent.putExtra("args", args);
                return PendingIntent.getService(this, 114, intent, 0);
            case 2:
                if (playerStatus == PLAYING) {
                    intent = new Intent(this, MusicPlayerService.class);
                    args = new Bundle();
                    args.putBoolean("isCommand", true);
                    args.putString("command", "pause");
                    intent.putExtra("args", args);
                    return PendingIntent.getService(this, 111, intent, 0);
                } else {
                    intent = new Intent(this, MusicPlayerService.class);
                    args = new Bundle();
                    args.putBoolean("isCommand", true);
                    args.putString("command", "resume");
                    intent.putExtra("args", args);
                    return PendingIntent.getService(this, 112, intent, 0);
                }
            default:
                intent = new Intent(this, MusicPlayerService.class);
                args = new Bundle();
                args.putBoolean("isCommand", true);
                args.putString("command", "close");
                intent.putExtra("args", args);
                return PendingIntent.getService(this, 115, intent, 0);
        }
    }

    /**
     * Returns milliseconds into the track: the player's position while prepared and playing, 0
     * while prepared but not playing, seekPosition while paused with no player, and 0 otherwise.
     * If reading the position throws, the player is stopped and 0 is returned.
     */
    public static long getNowPlayingPosition() {
        if (mediaPlayer != null && mediaPlayer.isPrepared()) {
            if (mediaPlayer.isPlaying()) {
                try {
                    return mediaPlayer.getCurrentPosition();
                }catch (Throwable e){
                    Log.e("getNowPlayingPosition",""+e);
                    try {
                        LoadStaticFields.musicPlayerService.stopPlayer();//this removes cached invalid mediaPlayer instance
                    }catch (Throwable a){
                        Log.e("getNowPlayingPosition",""+a);
                    }
                    return 0;
                }
            } else {
                return 0;
            }
        }
        if (playerStatus == PAUSED) {
            return seekPosition;
        }
        return 0;
    }

    /**
     * Formats nowPlayingTotalLength as minutes:seconds, so 185000 ms gives 3:05. Returns null when
     * there is no player.
     */
    public static String getNowPlayingLength() {
        if (mediaPlayer != null) {
            int duration = nowPlayingTotalLength;
            int sec = (int) (duration / 1000);
            double min = sec / 60;
            sec = sec % 60;
            String pp = "" + sec;
            if (pp.length() == 1) {
                pp = "0" + sec;
            }
            return (int) min + ":" + pp;
        }
        return null;
    }

    /**
     * Uses the same format for the current position, taken from seekPosition while paused; returns
     * "--" if reading fails and null when stopped.
     */
    public static String getNowPlayingPositionAsString() {
        if (playerStatus == PLAYING) {
            try {
                long value = getNowPlayingPosition();
                int position = (int) value;
                int sec = position / 1000;
                double min = sec / 60;
                sec = sec % 60;
                String pp = "" + sec;
                if (pp.length() == 1) {
                    pp = "0" + sec;
                }
                return (int) min + ":" + pp;
            } catch (Throwable e) {
                return "--";
            }
        } else if (playerStatus == PAUSED) {
            int position = (int) seekPosition;
            int sec = position / 1000;
            double min = sec / 60;
            sec = sec % 60;
            String pp = "" + sec;
            if (pp.length() == 1) {
                pp = "0" + sec;
            }
            return (int) min + ":" + pp;
        }
        return null;
    }

    /**
     * Minutes can go past 59: 3725000 ms gives 62:05.
     */
    public static String getTimeAsString(int value) {
            int sec = value / 1000;
            double min = sec / 60;
            sec = sec % 60;
            String pp = "" + sec;
            if (pp.length() == 1) {
                pp = "0" + sec;
            }
            return (int) min + ":" + pp;
    }

    /**
     * Runs one background job per thread, chosen by action: the favorite check, the recently
     * played update or a scrobble.
     */
    static class CommonThreads extends Thread {
        final static int CHECK_FAVORITE = 0;
        final static int UPDATE_RECENTLY_PLAYED = 1;
        final static int SCROBBLER_THREAD = 2;
        private String songPath;
        private WeakReference<MusicPlayerService> service;
        private int action;

        CommonThreads(MusicPlayerService service,int action) {
            super();
            this.service = new WeakReference<>(service);
            this.action = action;
        }

        CommonThreads(MusicPlayerService service, int action, String songPath){
            super();
            this.service = new WeakReference<>(service);
            this.action = action;
            this.songPath = songPath;
        }

        @Override
        public void run() {
            try {
                switch (action){
                    case CHECK_FAVORITE:
                        Log.e("run", "favourite");
                        // Looks up the current path in the favorites table, sets the heart icon to
                        // match, and sends message 1 to each favorites handler that is registered.
                        String path = playList.get(playingPosition);
                        MyDataBaseHelper helper = MyDataBaseHelper.getDBHelper(service.get().getApplicationContext(), "playLists");
                        try {
                            SQLiteDatabase db = helper.getReadableDatabase();
                            Cursor c = db.query(LoadStaticFields.getTableName("My Favorites"), new String[]{"_id"}, "songPath =?", new String[]{path}, null, null, null);
                            if (c.moveToFirst()) {
                                LoadStaticFields.favoriteImage = R.drawable.ic_favorite_white_24dp;
                                if (LoadStaticFields.handlerForFavorites != null) {
                                    LoadStaticFields.handlerForFavorites.obtainMessage(1).sendToTarget();
                                }
                                if (LoadStaticFields.handlerForFavoritesInPlayerActivity != null) {
                                    LoadStaticFields.handlerForFavoritesInPlayerActivity.obtainMessage(1).sendToTarget();
                                }
                                Log.e("f", "Favorite song");
                            } else {
                                LoadStaticFields.favoriteImage = R.drawable.ic_favorite_border_white_24dp;
                                if (LoadStaticFields.handlerForFavorites != null) {
                                    LoadStaticFields.handlerForFavorites.obtainMessage(1).sendToTarget();
                                }
                                if (LoadStaticFields.handlerForFavoritesInPlayerActivity != null) {
                                    LoadStaticFields.handlerForFavoritesInPlayerActivity.obtainMessage(1).sendToTarget();
                                }
                                Log.e("f", "Not Favorite");
                            }
                            c.close();
                        } catch (Throwable e) {
                            Log.e("error", "" + e);
                        }
                        break;
                    case UPDATE_RECENTLY_PLAYED:
                        try {
                            SQLiteDatabase db2 = MyDataBaseHelper.getDBHelper(service.get().getApplicationContext(), "playLists").getWritableDatabase();
                            // Every existing row for the path is deleted before one is inserted
                            // with the current time in milliseconds, so each path appears once
                            // with its latest play time.
                            Cursor cursor = db2.query(LoadStaticFields.getTableName("Recently Played"), new String[]{"_id"}, "songPath =?", new String[]{playList.get(playingPosition)}, null, null, null);
                            if (cursor.moveToFirst()) {
                                while (!cursor.isAfterLast()) {
                                    db2.delete(LoadStaticFields.getTableName("Recently Played"), "_id =?", new String[]{cursor.getInt(0) + ""});
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            ContentValues vals = new ContentValues();
                            vals.put("songPath", playList.get(playingPosition));
                            vals.put("time", (new Date().getTime()));
                            db2.insert(LoadStaticFields.getTableName("Recently Played"), "false", vals);
                            vals.clear();
                        } catch (Throwable e) {
                            Log.e("Error", "" + e);
                        }
                        break;
                    case SCROBBLER_THREAD:
                        Log.e("scrobble","starting");
                        Context context = service.get().getApplicationContext();
                        SharedPreferences mainSettingsPrefs = context.getSharedPreferences
                                (context.getPackageName()+"mainSettings",MODE_PRIVATE);
                        boolean notInstalled = !shouldBroadcast
                                || !(LoadStaticFields.isAppInstalled("fm.last.android",context.getPackageManager()));
                        // Scrobbles only when it is enabled in settings and credentials are
                        // stored, and only when broadcasting is off or the companion package is
                        // not installed.
                        if(mainSettingsPrefs.getBoolean("lastFmScrobble",false) && notInstalled){
                            String userName = mainSettingsPrefs.getString("lastFmUserName",null);
                            String password = mainSettingsPrefs.getString("lastFmPassword",null);
                            if(userName!=null && password!=null){
                                Log.e("scrobble","calling scrobble");
                                try {
                                    LoadStaticFields.scrobbleToLastFm(songPath,userName,password);
                                }catch (Throwable e){
                                    Log.e("scrobbler error",""+e);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }catch (Throwable o){
                Log.e("",""+o);
            }
        }
    }

    /**
     * Runs every second and does nothing before half the track has played. The first run past the
     * halfway point adds one to the track's Most Played count, or inserts it at 1, and sets
     * didIncrement; the next run then cancels the timer. With a 240000 ms track, the count is
     * written once the position reaches 120000.
     */
    static class TimerTaskToIncrement extends TimerTask {
        private WeakReference<MusicPlayerService> service;

        TimerTaskToIncrement(MusicPlayerService service) {
            super();
            this.service = new WeakReference<>(service);
        }

        @Override
        public void run() {
            try {
                if (getNowPlayingPosition() < (nowPlayingTotalLength / 2)) {
                    return;
                } else {
                    if (service.get().didIncrement) {
                        cancel();
                        service.get().t.cancel();
                        service.get().timerTask = null;
                        service.get().t = null;
                        return;
                    }
                }
                Log.e("run", "increment");
                MyDataBaseHelper helper = MyDataBaseHelper.getDBHelper(service.get().getApplicationContext(), "playLists");
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    int newCount = 0;
                    ContentValues values = new ContentValues();
                    String path = playList.get(playingPosition);
                    Cursor c = db.query(LoadStaticFields.getTableName("Most Played"), new String[]{"numberOfTimes"}, "songPath =? ", new String[]{path}, null, null, null);
                    c.moveToFirst();
                    if (c.moveToFirst()) {
                        newCount = c.getInt(0);
                        newCount = newCount + 1;
                        values.put("numberOfTimes", newCount);
                        db.update(LoadStaticFields.getTableName("Most Played"), values, "songPath =?", new String[]{path});
                        Log.e("most played", "" + newCount);
                    } else {
                        values.put("songPath", path);
                        values.put("numberOfTimes", 1);
                        db.insert(LoadStaticFields.getTableName("Most Played"), "false", values);
                        values.clear();
                        Log.e("most played", "1");
                    }
                    c.close();
                    service.get().didIncrement = true;
                } catch (Throwable e) {
                    Log.e("", "" + e);
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Ramps a freshly started player from silence to the service's target levels and, when reverb
     * is on, raises its send as well; it holds both the player and the service through weak
     * references.
     */
    static class ThreadToIncreaseVolume extends Thread {
        private WeakReference<MediaPlayer> mediaPlayer;
        private WeakReference<MusicPlayerService> service;
        private float sendLevel = 0f;

        ThreadToIncreaseVolume(MediaPlayer mediaPlayer, MusicPlayerService service) {
            super();
            // The send starts at 0 only while no sleep fade has taken over the levels.
            if(reverb!=null && reverb.getEnabled() && (sleepRunner==null || !sleepRunner.isThresholdReached)) {
                try {
                    mediaPlayer.setAuxEffectSendLevel(sendLevel);
                } catch (Throwable e) {
                    Log.e("send in", "" + e);
                }
            }
            this.mediaPlayer = new WeakReference<>(mediaPlayer);
            this.service = new WeakReference<>(service);
        }

        public void run() {
            try {
                Log.e("run", "started");
                float leftVolume = 0;
                float rightVolume = 0;
                // Runs while either channel is below its target. Each tick adds 0.05 to a
                // channel still below its target and holds it there otherwise: about 20 ticks, 6
                // s, from 0 to 1.0.
                while (leftVolume < service.get().leftVolume || rightVolume < service.get().rightVolume) {
                    if (mediaPlayer.get() != null) {
                        try {
                            if (leftVolume < service.get().leftVolume) {
                                leftVolume += 0.05f;
                            } else {
                                leftVolume = service.get().leftVolume;
                            }
                            if (rightVolume < service.get().rightVolume) {
                                rightVolume += 0.05f;
                            } else {
                                rightVolume = service.get().rightVolume;
                            }
                            mediaPlayer.get().setVolume(leftVolume, rightVolume);
                            try {
                                Thread.sleep(300);
                            } catch (Throwable e) {
                                Log.e("Error", "" + e);
                            }
                            if (reverb!=null && reverb.getEnabled()) {
                                try {
                                    if (sendLevel < 1.0) {
                                        mediaPlayer.get().setAuxEffectSendLevel(sendLevel);
                                        sendLevel += getSendLevel();
                                    } else {
                                        sendLevel = 1F;
                                        mediaPlayer.get().setAuxEffectSendLevel(sendLevel);
                                    }
                                    Log.e("send level in", "" + sendLevel);
                                } catch (Throwable e) {
                                    Log.e("set reverb", "" + e);
                                }
                            }
                        } catch (Throwable e) {
                            Log.e("error", "" + e);
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("error on increase", "" + e);
            }
        }

        /**
         * Returns the next send increment: the gap to 1.0 divided by 6 times the louder target
         * level. With a louder level of 0.5 the divisor is 3, so the first step is 1/3.
         */
        private float getSendLevel() {
            float loudestVolume;
            if (service.get().leftVolume > service.get().rightVolume) {
                loudestVolume = service.get().leftVolume;
            } else {
                loudestVolume = service.get().rightVolume;
            }
            double divisor = (6 * loudestVolume);
            return (1.0F - sendLevel) / (float) divisor;
        }
    }

}

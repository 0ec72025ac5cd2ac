/*
 * Runs a separate MediaPlayer that plays one file or content uri, exposing its state through
 * static fields that activities and widgets read. onCreate builds the player and its audio effects
 * and registers a noisy-audio receiver and a media session. Every start command calls changePath,
 * which pauses the main player if it is playing, then resets the player and prepares it
 * asynchronously. onPrepared enables the effects and starts playback. stopPlayer, called on any
 * error, releases the player and stops the service; onDestroy then releases the effects,
 * unregisters, and updates the screens and widgets that depend on it.
 */
package com.sollevel.malith.naginimusic;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.IBinder;

import com.sollevel.malith.naginimusic.Log.Log;

/**
 * Plays the single file (path) or content uri (uri, when path is null) that InstantPlayerActivity
 * hands over, with its own audio effects on the player's session.
 */
public class InstantPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Static so activities and widgets can reach the running instance; null once the service is
     * stopped or destroyed.
     */
    static InstantPlayerService service;
    /**
     * Null after stopPlayer or onDestroy, so static readers must allow for that;
     * getNowPlayingPosition returns 0 in that case.
     */
    static MediaPlayer mediaPlayer;
    static Equalizer equalizer;
    static BassBoost bassBoost;
    static Virtualizer virtualizer;
    static EnvironmentalReverb reverb;
    static NoiseSuppressor noiseSuppressor;
    /**
     * Set by the caller before the service is started. changePath uses path when it is not null,
     * otherwise uri.
     */
    static String path;
    static Uri uri;
    static String titleFromUri;
    /**
     * In ms.
     */
    static long nowPlayingTotalTime;
    /**
     * Set in onDestroy, so holders of the instance can tell it has ended.
     */
    boolean isDestroyed;
    private MyAudioStreamReceiver myAudioStreamReceiver = new MyAudioStreamReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        isDestroyed = false;
        service = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Effects attach to this player's session id, so they are built after the player exists;
        // they are enabled later, in onPrepared.
        setEffects(mediaPlayer.getAudioSessionId());
        // Listens for the audio-becoming-noisy broadcast; unregistered in onDestroy.
        registerReceiver(myAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        MediaSessionHandler.registerMediaSession(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        changePath();
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Same sources as MusicPlayerService: eqBandN, bassBoost, virtualizer and reverbSettings prefs.
     * Effects are enabled once the player is prepared.
     */
    private void setEffects(int session) {
        try {
            // Each band uses MyEqualizerActivity.bandMap when it holds a value for that band;
            // otherwise it uses the saved eqBandN preference, which defaults to 0.
            equalizer = new Equalizer(Integer.MAX_VALUE, session);
            SharedPreferences bandPrefs = getSharedPreferences(getPackageName() + "eqPresets", MODE_PRIVATE);
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                equalizer.setBandLevel(i, MyEqualizerActivity.bandMap != null && MyEqualizerActivity.bandMap.get(i) != null ? MyEqualizerActivity.bandMap.get(i) : (short) bandPrefs.getInt("eqBand" + i, 0));
            }
            // Strengths are stored as int preferences and narrowed to short; a missing key gives
            // strength 0.
            bassBoost = new BassBoost(0, session);
            bassBoost.setStrength((short) getSharedPreferences(getPackageName() + "bassBoost", MODE_PRIVATE).getInt("value", 0));
            virtualizer = new Virtualizer(0, session);
            virtualizer.setStrength((short) getSharedPreferences(getPackageName() + "virtualizer", MODE_PRIVATE).getInt("value", 0));
            // The reverb is created on session 0 and linked to this player as an aux effect in
            // attachReverb.
            reverb = new EnvironmentalReverb(Integer.MAX_VALUE, 0);
            SharedPreferences reverbPrefs = getSharedPreferences(getPackageName() + "reverbSettings", MODE_PRIVATE);
            // Keys without a fixed default fall back to the effect's current value, so only saved
            // settings change those parameters.
            reverb.setDecayHFRatio((short) reverbPrefs.getInt("decayHFRatio", 1000));
            reverb.setDecayTime(reverbPrefs.getInt("decayTime", reverb.getDecayTime()));
            reverb.setDensity((short) reverbPrefs.getInt("density", 1000));
            reverb.setDiffusion((short) reverbPrefs.getInt("diffusion", 1000));
            reverb.setReflectionsDelay(reverbPrefs.getInt("reflectionsDelay", reverb.getReflectionsDelay()));
            reverb.setReflectionsLevel((short) reverbPrefs.getInt("reflectionsLevel", reverb.getReflectionsLevel()));
            reverb.setReverbDelay(reverbPrefs.getInt("reverbDelay", reverb.getReverbDelay()));
            reverb.setReverbLevel((short) reverbPrefs.getInt("reverbLevel", reverb.getReverbLevel()));
            reverb.setRoomHFLevel((short) reverbPrefs.getInt("roomHFLevel", reverb.getRoomHFLevel()));
            reverb.setRoomLevel((short) reverbPrefs.getInt("roomLevel", reverb.getRoomLevel()));
        } catch (Throwable e) {
            Log.e("instant effects", "" + e);
        }
        try {
            // Created only where the device reports support, and in its own try so a failure does
            // not affect the other effects.
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(session);
            }
        } catch (Throwable e) {
            Log.e("noise suppressor", "" + e);
        }
    }

    /**
     * Attaches the reverb when it is switched on in the equalizer screen.
     */
    private void attachReverb() {
        try {
            // Runs only when the reverb switch preference is on, and uses the full send level. It
            // is called from both onPrepared and resumePlayer.
            if (reverb != null && getSharedPreferences(getPackageName() + "switchSettings", MODE_PRIVATE).getBoolean("reverb", false)) {
                reverb.setEnabled(true);
                mediaPlayer.attachAuxEffect(reverb.getId());
                mediaPlayer.setAuxEffectSendLevel(1F);
            }
        } catch (Throwable e) {
            Log.e("reverb", "" + e);
        }
    }

    /**
     * Loads the current path (or uri when path is null). The main player is paused first so the
     * two do not play at once.
     */
    void changePath() {
        // Skipped when the main service is not running or not playing.
        if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING && LoadStaticFields.musicPlayerService != null) {
            LoadStaticFields.musicPlayerService.pausePlayer();
        }
        try {
            // reset returns the player to idle, so a new source can be set even while another is
            // playing.
            mediaPlayer.reset();
            if (path != null) {
                mediaPlayer.setDataSource(path);
            } else {
                mediaPlayer.setDataSource(getApplicationContext(), uri);
            }
            // Playback starts in onPrepared. A failure while setting the source shows a toast and
            // stops the whole service.
            mediaPlayer.prepareAsync();
        } catch (Throwable e) {
            Log.e("instant player", "" + e);
            LoadStaticFields.getToast(getApplicationContext(), 2, "Song Not Available.", true).show();
            stopPlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Duration in ms, stored for the position display.
        nowPlayingTotalTime = mp.getDuration();
        attachReverb();
        try {
            equalizer.setEnabled(true);
            bassBoost.setEnabled(true);
            virtualizer.setEnabled(true);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        } catch (Throwable e) {
            Log.e("instant effects", "" + e);
        }
        // Starts even if enabling the effects above failed.
        mp.start();
        updateControlWidgets();
        if (InstantPlayerActivity.activity != null) {
            // The same activity callback runs after preparation and after completion, so the
            // screen refreshes in both cases.
            InstantPlayerActivity.activity.onCompleted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The service keeps running with the finished player, so only the widgets and the screen
        // are updated.
        updateControlWidgets();
        if (InstantPlayerActivity.activity != null) {
            InstantPlayerActivity.activity.onCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("instant player error", what + " " + extra);
        LoadStaticFields.getToast(getApplicationContext(), 2, "Song Not Available.", true).show();
        stopPlayer();
        // Returning true marks the error as handled, so onCompletion is not called afterwards.
        return true;
    }

    static int getNowPlayingPosition() {
        try {
            // Returns 0 when the player is null or the call fails.
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable e) {
            return 0;
        }
    }

    static String getNowPlayingPositionAsString() {
        return MusicPlayerService.getTimeAsString(getNowPlayingPosition());
    }

    void setLoop(boolean loop) {
        // Widgets are refreshed so they reflect the new looping state.
        mediaPlayer.setLooping(loop);
        updateControlWidgets();
    }

    void resumePlayer() {
        // The reverb is reattached on each resume, so one switched on while paused takes effect.
        attachReverb();
        mediaPlayer.start();
        updateControlWidgets();
    }

    /**
     * Clears service and mediaPlayer together (the widgets read mediaPlayer whenever service is
     * set); onDestroy does the rest.
     */
    void stopPlayer() {
        // Releasing here means onDestroy later finds mediaPlayer null and skips its own release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        service = null;
        stopSelf();
    }

    void updateControlWidgets() {
        HorizontalPlayerControlsWidget.updateWidget(getApplicationContext());
        VerticalPlayerControlsWidget.updateWidget(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        service = null;
        unregisterReceiver(myAudioStreamReceiver);
        MediaSessionHandler.unregisterMediaSession();
        // Closes the player screen, which has nothing left to control.
        if (InstantPlayerActivity.activity != null) {
            InstantPlayerActivity.activity.finish();
        }
        if (MyEqualizerActivity.activity != null) {
            // The equalizer screen stays open only if the main player service exists, and is then
            // reloaded; otherwise it closes.
            if (LoadStaticFields.musicPlayerService == null) {
                MyEqualizerActivity.activity.finish();
            } else {
                MyEqualizerActivity.activity.loadEqualizer(0);
            }
        }
        // Effects are released after the player and then nulled, so the next onCreate builds them
        // fresh.
        for (AudioEffect effect : new AudioEffect[]{equalizer, bassBoost, virtualizer, reverb, noiseSuppressor}) {
            if (effect != null) {
                effect.release();
            }
        }
        equalizer = null;
        bassBoost = null;
        virtualizer = null;
        reverb = null;
        noiseSuppressor = null;
        // Clears the stored duration before the widgets refresh.
        nowPlayingTotalTime = 0;
        updateControlWidgets();
        MyDataBaseHelper.closeConnections();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}

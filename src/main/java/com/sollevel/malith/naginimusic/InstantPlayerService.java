package com.sollevel.malith.naginimusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.IBinder;

// SKELETON: to be written (issue 6)
public class InstantPlayerService extends Service {
    static InstantPlayerService service;
    static MediaPlayer mediaPlayer;
    static Equalizer equalizer;
    static BassBoost bassBoost;
    static Virtualizer virtualizer;
    static EnvironmentalReverb reverb;
    static NoiseSuppressor noiseSuppressor;
    static String path;
    static Uri uri;
    static String tileFromUri;
    static long nowPlayingTotalTime;
    boolean isDestroyed;

    static int getNowPlayingPosition() { return 0; }
    static String getNowPlayingPositionAsString() { return ""; }
    void changePath() { }
    void setLoop(boolean loop) { }
    void resumePlayer() { }
    void stopPlayer() { }
    void updateControlWidgets() { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

/*
 * Extends MediaPlayer with a per-song bookmark window (a start offset and an end position),
 * references to audio effects, and a record of the last volumes applied. setDataSource loads the
 * window for the path from LoadStaticFields.bookMarkMap. start() seeks to the bookmark start
 * unless playback is resuming from a pause, then arms a one-second Timer. Each tick of the timer
 * checks MusicPlayerService.mediaPlayer against its bookmarkEnd. Once the end is reached, it posts
 * to ServiceHandler, which asks the service for the next song unless a second player has taken
 * over. stop, release and a manual seek past the end all cancel the timer, and the static flags on
 * MusicPlayerService are shared with the service.
 */
package com.sollevel.malith.naginimusic;

import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.Message;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CustomMediaPlayer extends MediaPlayer {


    /**
     * The task and its Timer exist together only while a bookmark end is being watched, and both
     * are set back to null when cancelled.
     */
    private BookmarkEndTimer bookmarkEndTimer;
    private BassBoost bassBoost;
    private Equalizer equalizer;
    private EnvironmentalReverb reverb;
    /**
     * isPrepared is only flipped by setPrepared and setCompleted, so it reflects what the caller
     * reports, not the native player state.
     */
    private boolean secondPlayerActivated = false, isPrepared = false;

    private float leftVolume = 1, rightVolume = 1;
    private String songPath;
    private Virtualizer virtualizer;
    private ServiceHandler serviceHandler;
    private Timer timer;
    /**
     * A start of 0 and an end of -1 mean "no bookmark"; start() and activateTimers test for these
     * values.
     */
    long bookmarkStart = 0, bookmarkEnd = -1;

    public CustomMediaPlayer() {
        super();
    }

    public boolean isSecondPlayerActivated() {
        return secondPlayerActivated;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * After this, ServiceHandler ignores end-of-bookmark messages, and any running timer is
     * stopped.
     */
    public void setSecondPlayerActivated() {

        this.secondPlayerActivated = true;
        cancelTimers();
    }

    public void setPrepared() {
        isPrepared = true;
    }

    public void setCompleted() {
        this.isPrepared = false;
    }

    public EnvironmentalReverb getReverb() {
        return reverb;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // A resume keeps the paused position, so the bookmark start is applied only when playback
        // starts fresh.
        if (!LoadStaticFields.musicPlayerService.resumingFromPause) {
            if (MusicPlayerService.shouldUseBookmarks) if (bookmarkStart > 0)
                LoadStaticFields.musicPlayerService.playerSeekTo((int) bookmarkStart);
        }
        // The timer is re-armed on every start, including resumes, whenever an end is set.
        if (MusicPlayerService.shouldUseBookmarks) if ((bookmarkEnd > -1)) activateTimers();
    }

    @Override
    public void stop() throws IllegalStateException {
        cancelTimers();
        super.stop();
    }

    @Override
    public void release() {
        cancelTimers();
        super.release();
    }

    /**
     * Seeking to or past the end stops the watcher and raises manuallySeeked, so playback carries
     * on instead of jumping songs. For example, with end 60000, a seek to 65000 cancels the timer,
     * while a seek to 30000 leaves it running.
     */
    public void seekBarChanged(long pos) {
        if (timer != null) {
            if (pos >= bookmarkEnd) {
                cancelTimers();
                MusicPlayerService.manuallySeeked = true;
            }
        }
    }

    /**
     * Reloads the window for songPath and arms the timer only while playing and still before the
     * end. For example, with end 30000 and position 45000, no timer is started.
     */
    void activateTimerIntelligent() {
        if (MusicPlayerService.shouldUseBookmarks) {
            if (isPlaying()) {
                if (LoadStaticFields.bookMarkMap != null) {
                    if (LoadStaticFields.bookMarkMap.containsKey(songPath)) {
                        bookmarkStart = LoadStaticFields.bookMarkMap.get(songPath).get(0);
                        bookmarkEnd = LoadStaticFields.bookMarkMap.get(songPath).get(1);
                        if (bookmarkEnd > -1) {
                            if (getCurrentPosition() < bookmarkEnd) activateTimers();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any existing timer is cancelled first, so at most one Timer runs per player. The first check
     * runs immediately and then every 1000 ms. A new ServiceHandler is created here with the
     * default Handler constructor, so it binds to the calling thread's Looper.
     */
    void activateTimers() {
        if (MusicPlayerService.shouldUseBookmarks) if ((bookmarkEnd != -1)) {
            if (timer != null) cancelTimers();
            Log.e("mp", "activating timers");
            serviceHandler = new ServiceHandler(this);
            bookmarkEndTimer = new BookmarkEndTimer();
            timer = new Timer();
            timer.scheduleAtFixedRate(bookmarkEndTimer, 0, 1000);
        }
    }

    /**
     * Throwable is caught so that calling this with no active timer (null fields) just logs and
     * returns.
     */
    void cancelTimers() {
        try {
            Log.e("mp", "cancelling bookmark timer");
            bookmarkEndTimer.cancel();
            timer.cancel();
            timer = null;
            bookmarkEndTimer = null;
            Log.e("mp", "timers cancelled");
        } catch (Throwable e) {
            Log.e("cancel mp timer", "" + e);
        }
    }

    boolean isTimersActive() {
        return timer != null && bookmarkEndTimer != null;
    }


    /**
     * Only stores the effect instances so releaseAllEffects can release them later.
     */
    public void setEffects(Equalizer eq, EnvironmentalReverb reverb, BassBoost boost, Virtualizer vir, boolean mount_done) {
        equalizer = eq;
        bassBoost = boost;
        virtualizer = vir;
        this.reverb = reverb;

    }


    public void setSongPath(String path) {
        songPath = path;
    }


    public String getSongPath() {
        return songPath;
    }


    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        if (LoadStaticFields.musicPlayerService != null) {
            if (!LoadStaticFields.musicPlayerService.resumingFromPause) {
                MusicPlayerService.manuallySeeked = false;
            }
        }

        bookmarkStart = 0;
        bookmarkEnd = -1;
        if (LoadStaticFields.bookMarkMap != null) {
            if (LoadStaticFields.bookMarkMap.containsKey(path)) {
                try {
                    bookmarkStart = LoadStaticFields.bookMarkMap.get(path).get(0);
                    bookmarkEnd = LoadStaticFields.bookMarkMap.get(path).get(1);
                } catch (Throwable ignored) {
                    bookmarkEnd = -1;
                    bookmarkStart = 0;
                }
            }
        }
        songPath = path;

    }


    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        try {
            super.setVolume(leftVolume, rightVolume);
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
        } catch (Throwable e) {
            Log.e("error custom mp", "" + e);
        }
    }

    public float getRightVolume() {
        return rightVolume;
    }

    public float getLeftVolume() {
        return leftVolume;
    }

    /**
     * Each effect is released in its own try block, so a null or failing effect does not prevent
     * releasing the others.
     */
    public void releaseAllEffects() {
        try {
            equalizer.release();

        } catch (Throwable e) {
            Log.e("Release", "" + e);
        }

        try {
            bassBoost.release();

        } catch (Throwable e) {
            Log.e("Release", "" + e);
        }

        try {
            virtualizer.release();

        } catch (Throwable e) {
            Log.e("Release", "" + e);
        }

        try {
            reverb.release();

        } catch (Throwable e) {
            Log.e("Release", "" + e);
        }
    }

    /**
     * Holds the player weakly, so a queued message does not keep it alive. If the player is gone,
     * get() returns null and the exception is swallowed.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<CustomMediaPlayer> mp;

        ServiceHandler(CustomMediaPlayer mp) {
            this.mp = new WeakReference<>(mp);
        }

        @Override
        public void handleMessage(Message msg) {

            try {
                if (!mp.get().secondPlayerActivated) {

                    LoadStaticFields.musicPlayerService.playNextSongIntelligent();
                }
            } catch (Throwable e) {
                Log.e("", "");
            }
        }
    }


    /**
     * Runs on the Timer's own thread. It reads the player through MusicPlayerService.mediaPlayer
     * rather than the instance that scheduled it.
     */
    private static class BookmarkEndTimer extends TimerTask {


        @Override
        public void run() {
            try {
                // A manual seek ends watching for this song before any position check.
                if (MusicPlayerService.manuallySeeked) {
                    MusicPlayerService.mediaPlayer.cancelTimers();
                    return;
                }
                Log.e("mp", "timer working");

                // For example, with end 90000, every tick at position 90000 or later posts a
                // message until the timers are cancelled.
                if (MusicPlayerService.mediaPlayer.getCurrentPosition() >= MusicPlayerService.mediaPlayer.bookmarkEnd) {
                    MusicPlayerService.mediaPlayer.serviceHandler.obtainMessage().sendToTarget();
                }
            } catch (Throwable e) {
                Log.e("bm end timer", "" + e);
                // Any failure, such as a null player or handler, stops this task from running
                // again.
                this.cancel();
            }

        }

        @Override
        public boolean cancel() {
            Log.e("mp", "tt cancel called");
            return super.cancel();
        }
    }
}

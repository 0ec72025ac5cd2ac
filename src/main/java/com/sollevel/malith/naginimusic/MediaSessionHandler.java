/*
 * Keeps one process-wide MediaSessionCompat that claims media buttons and transport controls, and
 * forwards each button intent's KeyEvent to a MediaKeyHandler. registerMediaSession builds the
 * session only while the static field is null. unregisterMediaSession releases it only when
 * neither player service is set. onMediaButtonEvent loads the click interval before dispatching,
 * because the press timer sleeps for that value.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sollevel.malith.naginimusic.Log.Log;

class MediaSessionHandler extends MediaSessionCompat.Callback {

    /**
     * Static, so at most one session exists at a time; a null value also means no session is
     * registered.
     */
    private static MediaSessionCompat mediaSession;
    private Context context;
    private MediaKeyHandler mediaKeyHandler;

    /**
     * Created only through registerMediaSession. The key handler and the session get the context
     * as passed, while this.context keeps the application context.
     */
    private MediaSessionHandler(Context context) {
        this.context = context.getApplicationContext();
        mediaKeyHandler = new MediaKeyHandler(context);
        mediaSession = new MediaSessionCompat(context, "TAG");
        mediaSession.setActive(true);
        mediaSession.setCallback(this);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Declares the supported play, pause, stop, fast forward, rewind and skip actions, in a
        // stopped state with position -1 and speed 0.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_STOPPED, -1, 0)
                .build();

        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        try {
            // -1 marks the interval as not yet loaded; it is read once from the clickInterval
            // preference, which defaults to 800 ms.
            if (MyMediaKeyPressReceiver.interval == -1) {
                MyMediaKeyPressReceiver.interval = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE).getInt("clickInterval", 800);
            }
            KeyEvent e = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.e("key event", "" + e.getKeyCode());
            mediaKeyHandler.sendKeyEvent(e);
            // true reports the button as handled, so the superclass's default dispatch is not
            // used. Any exception, such as an intent with no KeyEvent, returns false instead.
            return true;
        } catch (Throwable e) {
            Log.e("error on keyevent", "" + e);
            return false;
        }
    }

    static MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    static void registerMediaSession(Context context) {
        if (mediaSession == null) {
            new MediaSessionHandler(context);
        }
    }

    static void unregisterMediaSession() {
        // Releases only when neither the instant nor the main player service is set. Clearing the
        // field lets registerMediaSession build a fresh session later.
        if (InstantPlayerService.service == null && LoadStaticFields.musicPlayerService == null) {
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        }
    }
}

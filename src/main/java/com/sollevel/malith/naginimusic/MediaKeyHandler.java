/*
 * Turns media-button key events into actions on two players, the main music service and the
 * instant player service, both reached through static fields. sendKeyEvent maps each key-down to
 * an action number and runs it through handleMultipleClicks at once, except play/pause, which
 * calls consumeTouch directly, and the headset hook, whose presses are counted. Each hook press
 * restarts a ClickThread that sleeps for the click interval. If it wakes without being cancelled,
 * it posts to FinalHandler, whose handleMessage calls consumeTouch to act on the press count and
 * reset it. The static counter is written by key events and read again when the handler runs
 * later.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;

class MediaKeyHandler {

    /**
     * Number of headset-hook presses in the current burst, 0 when idle; static, so every instance
     * shares one count, which consumeTouch reads as 1 to 4.
     */
    private static int counter = 0;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Created with no Looper argument, so it binds to the thread that runs the constructor and
     * delivers consumeTouch calls there; that thread must have a Looper.
     */
    private FinalHandler handler;
    /**
     * The pending press timer; it is replaced on every hook press and cancelled by clearing its
     * isActive flag, not by interrupting it.
     */
    private ClickThread clickThread;

    MediaKeyHandler(Context context) {
        this.context = context;
        // Same preferences file that MediaSessionHandler and MyAudioStreamReceiver read, named
        // from the package name plus "mainSettings".
        preferences = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE);
        handler = new FinalHandler(this);
        clickThread = new ClickThread(this);
    }

    /**
     * Acts only on ACTION_DOWN, so the matching ACTION_UP of a press is ignored; nothing is done
     * while the voice command activity is active.
     */
    void sendKeyEvent(KeyEvent e) {
        if (VoiceCommandReceiverActivity.isActive) {
            return;
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (e.getKeyCode()) {
                // These two raw key codes and KEYCODE_MEDIA_PLAY_PAUSE toggle playback at once
                // with a forced count of 1. Setting counter also discards any hook presses still
                // being counted, since a pending timer then finds a count of 0.
                case 126:
                case 127:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    counter = 1;
                    consumeTouch();
                    break;
                // Next and previous map to action numbers 0 and 1; fast forward, rewind and stop
                // below map to 4, 5 and 8. Actions 2, 3, 6 and 7 are reached only through the
                // click preferences in consumeTouch.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    handleMultipleClicks(0);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    handleMultipleClicks(1);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // count the presses; the click thread acts once the interval passes without another press
                    if (counter <= 3) {
                        counter++;
                        if (clickThread != null) {
                            clickThread.isActive = false;
                        }
                        clickThread = new ClickThread(this);
                        clickThread.start();
                    } else {
                        // A fifth press before the timer fires cancels the pending thread and
                        // drops the whole burst, so no action runs.
                        if (clickThread != null) {
                            clickThread.isActive = false;
                        }
                        counter = 0;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    handleMultipleClicks(4);
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    handleMultipleClicks(5);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    handleMultipleClicks(8);
                    break;
                default:
                    // Any other key-down code only shows a toast.
                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Unidentified Key", false).show();
            }
        }
    }

    /**
     * Runs the action for the current press count and then sets counter to 0, even for a count
     * outside 1 to 4. If the voice command activity is active, it returns at once and leaves the
     * count untouched.
     */
    private void consumeTouch() {
        if (VoiceCommandReceiverActivity.isActive) {
            return;
        }
        switch (counter) {
            case 1:
                // Count 1 toggles playback. For the main service, PLAYING pauses; PAUSED resumes
                // only when the instant player service is absent; any other status does nothing
                // here.
                if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                    LoadStaticFields.musicPlayerService.pausePlayer();
                } else if (MusicPlayerService.playerStatus == MusicPlayerService.PAUSED) {
                    if (InstantPlayerService.service == null) {
                        MusicPlayerService.playerStatus = MusicPlayerService.PLAYING;
                        LoadStaticFields.musicPlayerService.startPlaying();
                    }
                }
                // When the instant player service exists, its player is toggled as well. Pausing
                // also disables its reverb, and both branches notify the open instant player
                // activity through onCompleted.
                if (InstantPlayerService.service != null) {
                    if (InstantPlayerService.mediaPlayer.isPlaying()) {
                        InstantPlayerService.mediaPlayer.pause();
                        InstantPlayerService.service.updateControlWidgets();
                        InstantPlayerService.reverb.setEnabled(false);
                        if (InstantPlayerActivity.activity != null) {
                            InstantPlayerActivity.activity.onCompleted();
                        }
                    } else {
                        InstantPlayerService.service.resumePlayer();
                        if (InstantPlayerActivity.activity != null) {
                            InstantPlayerActivity.activity.onCompleted();
                        }
                    }
                }
                break;
            case 2:
                // Counts 2 to 4 run the action number stored in preferences when that click type
                // is enabled. By default double and triple clicks are on, with actions 0 (next)
                // and 1 (previous); the fourth click is off, with action 6 (restart). Example:
                // with the defaults, a double click calls handleMultipleClicks(0).
                if (preferences.getBoolean("detectHeadsetDoubleClick", true)) {
                    handleMultipleClicks(preferences.getInt("headsetDoubleClickAction", 0));
                } else {
                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Enable double click from settings.", false).show();
                }
                break;
            case 3:
                if (preferences.getBoolean("detectHeadsetTripleClick", true)) {
                    handleMultipleClicks(preferences.getInt("headsetTripleClickAction", 1));
                } else {
                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Enable triple click from settings.", false).show();
                }
                break;
            case 4:
                if (preferences.getBoolean("detectHeadsetFourthClick", false)) {
                    handleMultipleClicks(preferences.getInt("headsetFourthClickAction", 6));
                } else {
                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Enable the fourth click from settings.", true).show();
                }
                break;
        }
        counter = 0;
    }

    /**
     * Runs one action by number from 0 to 8; any other number does nothing. Checks of playerStatus
     * != 0 skip the main service when its status is 0, and several actions also act on the instant
     * player when its service exists.
     */
    private void handleMultipleClicks(int choice) {
        switch (choice) {
            case 0:
                if (MusicPlayerService.playerStatus != 0) {
                    // Next and previous are sent as a start-service command whose "args" bundle
                    // carries isCommand true and the command name.
                    Intent intent = new Intent(context, MusicPlayerService.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCommand", true);
                    bundle.putString("command", "nextSong");
                    intent.putExtra("args", bundle);
                    context.startService(intent);
                }
                break;
            case 1:
                if (MusicPlayerService.playerStatus != 0) {
                    Intent intent = new Intent(context, MusicPlayerService.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCommand", true);
                    bundle.putString("command", "formerSong");
                    intent.putExtra("args", bundle);
                    context.startService(intent);
                }
                break;
            case 2:
                if (MusicPlayerService.playerStatus != 0) {
                    int i = -1;

                    // Cycles the main loop status 0 to 1 to 2 and back to 0. It shows the icon for
                    // the new state on the player activity's button if that exists, then lets the
                    // main activity sync its own loop control.
                    switch (MusicPlayerService.loopStatus) {
                        case 0:
                            MusicPlayerService.setLoopStatus(1, context);
                            i = R.drawable.ic_loop_white_24dp;
                            break;
                        case 1:
                            MusicPlayerService.setLoopStatus(2, context);
                            i = R.drawable.ic_loop_selected_white_24dp;
                            break;
                        case 2:
                            MusicPlayerService.setLoopStatus(0, context);
                            i = R.drawable.ic_loop_unselected_white_24dp;
                            break;
                    }
                    if (MusicPlayerActivity.looper != null) {
                        try {
                            MusicPlayerActivity.looper.setImageResource(i);
                        } catch (Throwable e) {
                            Log.e("error", "" + e);
                        }
                    }
                    if (LoadStaticFields.mainActivity != null) {
                        LoadStaticFields.mainActivity.syncLooper();
                    }
                }
                if (InstantPlayerService.service != null) {
                    int i = R.drawable.ic_loop_unselected_white_24dp;

                    // The instant player has only on/off looping, read from its MediaPlayer and
                    // flipped.
                    if (InstantPlayerService.mediaPlayer.isLooping()) {
                        InstantPlayerService.service.setLoop(false);
                    } else {
                        InstantPlayerService.service.setLoop(true);
                        i = R.drawable.ic_loop_selected_white_24dp;
                    }
                    if (InstantPlayerActivity.looper != null) {
                        try {
                            InstantPlayerActivity.looper.setImageResource(i);
                        } catch (Throwable e) {
                            Log.e("error", "" + e);
                        }
                    }
                }
                break;
            case 3:
                if (MusicPlayerService.playerStatus != 0) {
                    // Flips shuffle. The icon starts as the selected one and switches to the
                    // unselected one only when shuffle is being turned off.
                    int i = R.drawable.ic_shuffle_white_24dp;
                    if (MusicPlayerService.shuffle) {
                        MusicPlayerService.setShuffle(false, context);
                        i = R.drawable.ic_shuffle_unselected_white_24dp;
                    } else {
                        MusicPlayerService.setShuffle(true, context);
                    }
                    if (MusicPlayerActivity.shuffler != null) {
                        try {
                            MusicPlayerActivity.shuffler.setImageResource(i);
                        } catch (Throwable e) {
                            Log.e("error", "" + e);
                        }
                    }
                }
                break;
            case 4:
                if (MusicPlayerService.playerStatus != 0) {
                    // Skips forward 10000 ms, capped at the track length. Example: at 55000 of
                    // 60000, 65000 is capped to 60000.
                    int position = (int) MusicPlayerService.getNowPlayingPosition() + 10000;
                    int total = MusicPlayerService.nowPlayingTotalLength;

                    if (position >= total) {
                        position = total;
                    }
                    LoadStaticFields.musicPlayerService.playerSeekTo(position);
                }
                if (InstantPlayerService.service != null) {
                    long position = InstantPlayerService.getNowPlayingPosition() + 10000;
                    long total = InstantPlayerService.nowPlayingTotalTime;

                    if (position >= total) {
                        position = total;
                    }
                    InstantPlayerService.mediaPlayer.seekTo((int) position);
                }
                break;
            case 5:
                if (MusicPlayerService.playerStatus != 0) {
                    // Skips back 10000 ms, floored at 0. Example: at 4000, the result of -6000
                    // becomes 0.
                    int position = (int) MusicPlayerService.getNowPlayingPosition() - 10000;

                    if (position < 0) {
                        position = 0;
                    }
                    LoadStaticFields.musicPlayerService.playerSeekTo(position);
                }
                if (InstantPlayerService.service != null) {
                    int position = InstantPlayerService.getNowPlayingPosition() - 10000;

                    if (position <= 0) {
                        position = 0;
                    }
                    InstantPlayerService.mediaPlayer.seekTo(position);
                }
                break;
            case 6:
                // Restarts from 0 on the main player if it is playing, otherwise on the instant
                // player if that is playing. If neither is playing, only a toast is shown.
                if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                    LoadStaticFields.musicPlayerService.playerSeekTo(0);
                } else if (InstantPlayerService.service != null && InstantPlayerService.mediaPlayer != null
                        && InstantPlayerService.mediaPlayer.isPlaying()) {
                    InstantPlayerService.mediaPlayer.seekTo(0);
                } else {
                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "No music is playing", false).show();
                }
                break;
            case 7:
                Intent intent = new Intent(context, VoiceCommandReceiverActivity.class);
                intent.putExtra("isCustom", true);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an activity, such as a service.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case 8:
                // Stops one player only: the instant player when its service exists, otherwise the
                // main service.
                if (InstantPlayerService.service != null) {
                    InstantPlayerService.service.stopPlayer();
                } else if (LoadStaticFields.musicPlayerService != null) {
                    LoadStaticFields.musicPlayerService.stopPlayer();
                }
                break;
        }
    }

    /**
     * One-shot timer for a burst of hook presses. It holds its MediaKeyHandler weakly, so a
     * pending thread does not keep the handler reachable.
     */
    private static class ClickThread extends Thread {

        private WeakReference<MediaKeyHandler> keyHandlerWeakReference;
        /**
         * volatile so that a cancel written on the key-event thread is seen when this thread
         * wakes; once it is false, the wake-up posts nothing.
         */
        private volatile boolean isActive = true;

        ClickThread(MediaKeyHandler handler) {
            this.keyHandlerWeakReference = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            try {
                // Waits for the click interval in milliseconds, which MediaSessionHandler loads
                // from preferences before forwarding key events. Any exception, including a null
                // from a cleared weak reference, is caught and logged.
                Thread.sleep(MyMediaKeyPressReceiver.interval);
                if (isActive) {
                    // Posts an empty message so that consumeTouch runs on the handler's thread,
                    // not on this one.
                    keyHandlerWeakReference.get().handler.obtainMessage().sendToTarget();
                }
            } catch (Throwable e) {
                Log.e("interval thread", "" + e);
            }
        }
    }

    /**
     * Receives the timer's message and runs consumeTouch on the Looper thread it was created on,
     * holding the key handler weakly.
     */
    private static class FinalHandler extends Handler {

        private WeakReference<MediaKeyHandler> mediaKeyHandler;

        FinalHandler(MediaKeyHandler handler) {
            mediaKeyHandler = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                mediaKeyHandler.get().consumeTouch();
            } catch (Throwable e) {
                Log.e("handler call", "" + e);
            }
        }
    }
}

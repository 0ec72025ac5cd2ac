/*
 * Resumes playback when a wired headset is plugged in, but only if the service's static flags show
 * the unplug receiver paused it and it is still paused.
 */
package com.sollevel.malith.naginimusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resumes the main player on headset plug-in when MyAudioStreamReceiver paused it on unplugging.
 */
public class MyAudioStreamPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A "state" extra of 1 marks a plug-in, so unplug broadcasts (state 0) are ignored here.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", 0) == 1) {
            if (MusicPlayerService.pausedByAudioOutputReceiver && MusicPlayerService.playerStatus == MusicPlayerService.PAUSED) {
                MusicPlayerService.pausedByAudioOutputReceiver = false;
                MusicPlayerService.playerStatus = MusicPlayerService.PLAYING;
                LoadStaticFields.musicPlayerService.startPlaying();
            }
        }
    }

}

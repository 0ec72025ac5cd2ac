/*
 * Pauses playback when the system reports that audio is becoming noisy, unless the pauseWhenNoisy
 * preference is turned off. It pauses whichever of the main and instant players is playing.
 */
package com.sollevel.malith.naginimusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class MyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_AUDIO_BECOMING_NOISY is acted on; any other action does nothing.
        switch (intent.getAction()) {
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                if (context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE).getBoolean("pauseWhenNoisy", true)) {
                    if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                        LoadStaticFields.musicPlayerService.pausePlayer();
                        // Flags that this receiver made the pause.
                        MusicPlayerService.pausedByAudioOutputReceiver = true;
                    }
                    if (InstantPlayerService.mediaPlayer != null) {
                        // The instant player is paused directly, then its widgets and any open
                        // activity are updated. This matches the pause path in MediaKeyHandler,
                        // except that reverb is not disabled.
                        if (InstantPlayerService.mediaPlayer.isPlaying()) {
                            InstantPlayerService.mediaPlayer.pause();
                            InstantPlayerService.service.updateControlWidgets();
                            if (InstantPlayerActivity.activity != null) {
                                InstantPlayerActivity.activity.onCompleted();
                            }
                        }
                    }
                }
                break;
        }
    }

}

/*
 * Declares one no-argument callback, onMusicPlayerActivityStartUp, for implementing classes to
 * supply.
 */
package com.sollevel.malith.naginimusic;

public interface MusicPlayerActivityStartUpListener {
    void onMusicPlayerActivityStartUp();
}

/*
 * Declares one no-argument method, setMusicPlayer, that implementing classes must provide.
 */
package com.sollevel.malith.naginimusic;

public interface MusicPlayerApplier {
    void setMusicPlayer();
}

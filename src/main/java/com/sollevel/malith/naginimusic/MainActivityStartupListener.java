/*
 * Declares one no-argument callback that implementers run when notified of main activity startup.
 */
package com.sollevel.malith.naginimusic;

public interface MainActivityStartupListener {
    void onMainActivityStartup();
}

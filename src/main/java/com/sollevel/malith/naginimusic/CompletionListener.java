/*
 * Single no-argument callback for reporting that an operation has finished.
 */
package com.sollevel.malith.naginimusic;

interface CompletionListener {
    void onCompleted();
}

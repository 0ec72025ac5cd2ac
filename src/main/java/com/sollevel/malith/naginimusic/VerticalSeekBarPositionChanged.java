/*
 * Carries a VerticalSeekBar's new value and whether a touch set it.
 */
package com.sollevel.malith.naginimusic;

interface VerticalSeekBarPositionChanged {
    void onPositionChanged(float value, boolean fromUser);
}

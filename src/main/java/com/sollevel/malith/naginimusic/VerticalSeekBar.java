package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written (issue 6)
public class VerticalSeekBar extends View {
    public VerticalSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
    void setMax(int max) { }
    void setMin(int min) { }
    void setProgress(int progress) { }
    void setListener(VerticalSeekBarPositionChanged listener) { }
}

package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Vertical bar over values min..max (max at the top); min may be negative, as equalizer band
 * levels in millibels are. A touch moves the thumb and reports the value with fromUser true.
 */
public class VerticalSeekBar extends View {
    private float min, max, progress;
    private float thumbHeight;
    private Paint paint;
    private VerticalSeekBarPositionChanged listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = 0;
        max = 100;
        progress = 0;
        thumbHeight = LoadStaticFields.getPx(12, context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    void setMax(int max) {
        this.max = max;
        invalidate();
    }

    void setMin(int min) {
        this.min = min;
        invalidate();
    }

    void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    void setListener(VerticalSeekBarPositionChanged listener) {
        this.listener = listener;
    }

    /**
     * The thumb's centre runs from thumbHeight/2 (max) to height-thumbHeight/2 (min).
     */
    private float getYFromValue(float value) {
        float range = getHeight() - thumbHeight;
        float fraction = (max == min) ? 0 : (value - min) / (max - min);
        return thumbHeight / 2 + range * (1 - fraction);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float value = Math.max(min, Math.min(max, progress));
        float thumbY = getYFromValue(value);
        float baseY = getYFromValue((min < 0 && max > 0) ? 0 : min);

        //drawing the track
        paint.setColor(ContextCompat.getColor(getContext(), R.color.accentColor));
        paint.setAlpha(100);
        canvas.drawRect(centerX - 3, thumbHeight / 2, centerX + 3, getHeight() - thumbHeight / 2, paint);
        paint.setAlpha(255);
        // The filled part runs from the zero level (or min) to the thumb.
        canvas.drawRect(centerX - 3, Math.min(baseY, thumbY), centerX + 3, Math.max(baseY, thumbY), paint);

        //drawing the thumb
        canvas.drawRect(centerX - thumbHeight, thumbY - thumbHeight / 2, centerX + thumbHeight, thumbY + thumbHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float range = getHeight() - thumbHeight;
        if (range <= 0) {
            return true;
        }
        float fraction = 1 - (event.getY() - thumbHeight / 2) / range;
        fraction = Math.max(0, Math.min(1, fraction));
        progress = min + fraction * (max - min);
        invalidate();
        if (listener != null) {
            listener.onPositionChanged(progress, true);
        }
        return true;
    }
}

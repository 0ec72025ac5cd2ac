/*
 * Draws a pulsing loading ring: a circle in the current loader colour with a background-coloured
 * disc 5 pixels smaller on top, so a 5-pixel band grows and shrinks as the radius moves. The
 * colour list is the loaderColor attribute followed by Themes.MY_LOADER_COLORS, stepped through
 * every 100 ms. drawMe calls invalidate at the end of each frame, and a Timer task also posts a
 * message every 10 ms to a handler that invalidates the view. onDetachedFromWindow cancels the
 * task, the timer and any pending messages.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyLoaderView extends View {

    int loaderColor;
    int width;
    int height;
    int radius;
    int maxRadius;
    Context c;
    boolean isReducing = true;
    private Timer timer;
    private InvalidateHandler handler;
    private InvalidateTimerTask invalidateTimerTask;
    private long lastColorChangedTime;
    private int colorIndex;
    private boolean isIndexIncreasing = true;
    private List<Integer> loaderColors;

    public MyLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        c = context;
        this.loaderColors=new ArrayList<>();
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.MyLoaderView);
        loaderColor = a.getColor(R.styleable.MyLoaderView_loaderColor, ContextCompat.getColor(c, R.color.colorAccent));
        // Size attributes default to 0. A maxRadius of 0 means the size is taken from the layout
        // in onSizeChanged.
        maxRadius = (int) a.getDimension(R.styleable.MyLoaderView_maxRadius, 0);
        width = (int) a.getDimension(R.styleable.MyLoaderView_loaderWidth, 0);
        height = (int) a.getDimension(R.styleable.MyLoaderView_loaderHeight, 0);
        a.recycle();
        loaderColors.add(loaderColor);
        // Loads the theme before MY_LOADER_COLORS is read.
        Themes.loadTheme(c);
        for(int colour:Themes.MY_LOADER_COLORS){
            loaderColors.add(colour);
        }
        // The handler holds the view only weakly, and the task holds only the handler.
        handler = new InvalidateHandler(MyLoaderView.this);
        invalidateTimerTask = new InvalidateTimerTask(handler);
        timer = new Timer();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMe(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a maxRadius attribute, the radius is a tenth of the shorter side; for example, a
        // 200 by 300 view gives radius 20, which also becomes maxRadius.
        if (maxRadius == 0) {
            width = w;
            height = h;
            radius = Math.min(w, h) / 10;
            maxRadius = radius;
        }
        try {
            // A TimerTask can be scheduled only once, so a second size change throws
            // IllegalStateException here, which is caught and logged.
            timer.scheduleAtFixedRate(invalidateTimerTask, 0, 10);
        } catch (Throwable e) {
            Log.e("myLoaderView init TT", "" + e);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (invalidateTimerTask != null) {
                invalidateTimerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Throwable e) {
            Log.e("myLoaderView Detach", "" + e);
        }
    }

    public void drawMe(Canvas canvas) {
       // Step the ring colour back and forth through the list every 100 ms
       long currentTime=System.currentTimeMillis();
       if(currentTime-lastColorChangedTime>=100){
           lastColorChangedTime=currentTime;
           if(isIndexIncreasing){
               // The index bounces between the ends of the list; with 3 colours it goes 0, 1, 2,
               // 1, 0, 1.
               if(colorIndex<loaderColors.size()-1){
                   colorIndex++;
               }else {
                   isIndexIncreasing=false;
                   colorIndex--;
               }
           }else {
               if(colorIndex==0){
                   isIndexIncreasing=true;
                   colorIndex++;
               }else {
                   colorIndex--;
               }
           }
       }
        Paint rect = new Paint();
        rect.setColor(Themes.LOADING_BACKGROUND_COLOR);
        Paint strokePaint = new Paint();

        strokePaint.setColor(loaderColors.get(colorIndex));
        // The outer circle's radius is 5 more than the inner disc's, leaving a 5-pixel coloured
        // band around it.
        canvas.drawCircle(width / 2, height / 2, radius + 5, strokePaint);
        canvas.drawCircle(width / 2, height / 2, radius, rect);

        // Pulse the inner circle between 1 and maxRadius
        if (isReducing) {
            // The radius steps down to 0, then is set to 1 on the next frame and starts growing.
            if (radius - 1 >= 0) radius--;
            else {
                radius = 1;
                isReducing = false;
            }
        } else {
            // At maxRadius the radius steps back to maxRadius minus 1 and starts shrinking.
            if (radius + 1 <= maxRadius) radius++;
            else {
                radius--;
                isReducing = true;
            }
        }
        // Asks for the next frame, so the animation keeps running while the view is drawn.
        invalidate();

    }

    /**
     * If the view has been collected, get() returns null and the resulting exception is caught and
     * logged.
     */
    private static class InvalidateHandler extends Handler {
        private WeakReference<MyLoaderView> loaderViewWeakReference;

        InvalidateHandler(MyLoaderView myLoaderView) {
            loaderViewWeakReference = new WeakReference<>(myLoaderView);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                loaderViewWeakReference.get().invalidate();
            } catch (Throwable e) {
                Log.e("myLoaderView handler", "" + e);
            }
        }
    }

    private static class InvalidateTimerTask extends TimerTask {
        private Handler handler;

        InvalidateTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // Posts an empty message; only its arrival matters to the handler.
                handler.obtainMessage().sendToTarget();
            } catch (Throwable e) {
                Log.e("myLoaderView TT", "" + e);
            }
        }
    }

}

/*
 * Draws a horizontal bar with two draggable handles that select a sub-range of 0 to max, and
 * reports that range to a listener. Each handle is stored as the pixel position of its left edge
 * and converted to a value using the track length, the width minus the handle width. The handles
 * are created in onSizeChanged, so drawing and touch handling rely on the view having been sized
 * first.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

public class RangeSeekBar extends View {
    private Slider slider1, slider2;
    /**
     * setP1 and setP2 hold requested values until the handles exist; a setP2 of -1 means the
     * second handle goes at the right end.
     */
    private float width, max, setP1, setP2;
    private boolean valuesManuallySet;
    private Paint paint;
    private RangeSeekBarListener listener;

    @SuppressWarnings("unused")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default range is 0 to 10, with the handles at both ends.
        valuesManuallySet = false;
        max = 10;
        setP1 = 0;
        setP2 = -1;
        paint = new Paint();
    }

    @SuppressWarnings("unused")
    public interface RangeSeekBarListener{
        void onChanged(float pos1 , float pos2, boolean isByUser);
    }

    @SuppressWarnings("unused")
    void setListener(RangeSeekBarListener listener){
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    void setMax(float max) {
        this.max = max;
    }

    @SuppressWarnings("unused")
    void setPositions(float pos1, float pos2){
        // Ignored when pos1 is greater than pos2. The stored values are read only when the handles
        // are created, so a call after the first layout only redraws.
        if(pos1>pos2) return;
        setP1 = pos1;
        setP2 = pos2;
        invalidate();
    }

    @SuppressWarnings("unused")
    void getPositions(float[] pos1pos2){
        // Converts a pixel position back to a value: with width 415, handle width 15 and max 10,
        // position 200 gives 10*200/400 = 5.
        pos1pos2[0] = (max*slider1.position)/(width - slider1.widthS);
        pos1pos2[1] = (max*slider2.position)/(width - slider2.widthS);
    }

    private void setSliders(){
        // Each handle is built only once, on the first size change; later size changes keep the
        // pixel positions.
        if(slider1 == null){
            slider1 = new Slider();
            slider1.isSlider1 = true;
            slider1.position = getPositionFromSetVal(true,setP1);
        }

        if(slider2 == null){
            slider2 = new Slider();
            if(setP2 == -1){
                // At the right end, the handle's left edge sits one handle width in from the
                // view's edge.
                slider2.position = width - slider2.widthS;
            } else {
                slider2.position = getPositionFromSetVal(false, setP2);
            }
        }
    }

    /**
     * Inverse of getPositions: with max 10 and width 415, value 5 maps to 400*5/10 = 200 pixels.
     */
    private float getPositionFromSetVal(boolean isSlider1, float val){
        return (isSlider1)?
                (((width - slider1.widthS)*val)/max):(((width - slider2.widthS)*val)/max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0,0,width,60,paint);

        //drawing the bar
        paint.setColor(ContextCompat.getColor(getContext(),R.color.accentColor));
        paint.setAlpha(100);
        // The faint full-length track lies between y 25 and 35; the solid span drawn last covers
        // the part between the handles.
        canvas.drawRect(0,25,width,35,paint);
        paint.setAlpha(255);

        //draw sliders
        paint.setColor(Color.GREEN);
        slider1.draw(canvas,paint);

        paint.setColor(Color.RED);
        slider2.draw(canvas, paint);

        paint.setColor(ContextCompat.getColor(getContext(),R.color.accentColor));
        // The solid span runs from the right edge of the first handle to the left edge of the
        // second.
        canvas.drawRect(slider1.position+slider1.widthS,25, slider2.position,35, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Log.e("touch",event.getActionMasked()+"");
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            // The first handle is tested first, so where both hit areas overlap it takes the drag.
            if(slider1.isTouched(x,y)){
                slider1.isTouchLocked = true;
            } else if(slider2.isTouched(x,y)){
                slider2.isTouchLocked = true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if(slider1.isTouchLocked){
                slider1.move(x);
            } else if(slider2.isTouchLocked){
                slider2.move(x);
            }
        } else {
            // Any other action, such as up or cancel, releases both handles.
            slider1.isTouchLocked = false;
            slider2.isTouchLocked = false;
        }
        // The listener is told on every event, including a plain down or up, always with isByUser
        // true.
        if(listener!= null){
            float[] pos1pos2 = new float[2];
            getPositions(pos1pos2);
            listener.onChanged(pos1pos2[0],pos1pos2[1],true);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        setSliders();
        invalidate();
    }

    public class Slider{
        float position, widthS;
        private float heightS;
        boolean isSlider1, isTouchLocked;

        {
            widthS = 15;
            heightS = 40;
            isSlider1 = false;
            isTouchLocked = false;
            // This starting position is replaced in setSliders before the handle is used.
            position = 190;
        }

        void draw(Canvas canvas, Paint paint){
            canvas.drawRect(position, 10, position+widthS, heightS+10, paint);
        }

        boolean isTouched(float x, float y){
            // Only x is tested, with 20 pixels of slack on each side of the handle.
            return x > position - 20 && x < position + widthS+20;
        }

        void move(float x){
            // The handle is clamped first to the view, then to the other handle, so the first
            // cannot pass the second's left edge and the second cannot pass the first's.
            if(x < 0 ) x = 0;
            if((x+widthS) > width) x = width - widthS;
            if(isSlider1){
                if(x > slider2.position ) x = slider2.position;
            } else {
                if(x < slider1.position ) x = slider1.position;
            }
            this.position = x;
            invalidate();
        }
    }
}

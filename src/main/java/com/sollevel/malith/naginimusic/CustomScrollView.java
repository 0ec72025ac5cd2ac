/*
 * ScrollView whose scrolling can be switched off. While disabled, both touch methods return false,
 * so the view neither intercepts nor handles touches and gestures reach its children.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private boolean canScroll = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scrolling is enabled by default, and the change applies from the next touch event.
     */
    public void setEnableScrolling(boolean scrollEnable){
        canScroll = scrollEnable;
     }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}

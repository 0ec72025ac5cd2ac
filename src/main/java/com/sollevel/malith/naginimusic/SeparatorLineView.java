package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class SeparatorLineView extends View {
    int dividerColor;
    String headingText;
    int headingTextColor;
    float headingTextSize;
    float height;
    Paint paint;

    /**
     * Stays 0 until the first layout, so nothing is drawn before onSizeChanged.
     */
    int width = 0;

    public SeparatorLineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read the custom attributes and prepare the paint
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeparatorLineView);
        // Defaults to 1px. All drawing uses this attribute, not the view's measured height.
        height = array.getDimension(R.styleable.SeparatorLineView_lineHeight, 1.0f);
        headingText = (String) array.getText(R.styleable.SeparatorLineView_headingText);
        headingTextSize = array.getDimension(R.styleable.SeparatorLineView_headingTextSize, 12.0f);
        headingTextColor = array.getColor(R.styleable.SeparatorLineView_headingTextColor, ContextCompat.getColor(context, R.color.colorTextSecondary));
        dividerColor = array.getColor(R.styleable.SeparatorLineView_dividerColor, ContextCompat.getColor(context, R.color.colorDivider));
        array.recycle();

        paint = new Paint();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Fill the background with a transparent color
        paint.setColor(0);
        canvas.drawRect(0, 0, width, height, paint);
        // Paints the divider line at the bottom of the View, with the divider color
        paint.setColor(dividerColor);
        // Example: a lineHeight of 22px gives a divider from 20 to 22, about the bottom 9%.
        canvas.drawRect(0, height / 1.1f, width, height, paint);
        // Write the heading text at the vertical center of the View, aligned to the left
        paint.setColor(headingTextColor);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(headingTextSize);
        // The y coordinate is the text baseline. With a height of 22px the baseline is at 11, so
        // the glyphs sit above it.
        canvas.drawText(headingText, 0, height / 2f, paint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        invalidate();
    }
}

/*
 * Draws a filled rectangle with a right-pointing triangular arrow on its right edge, and the
 * caller's progress value pushes the whole shape further right. The body starts at a fixed 101.5dp
 * by 144.5dp. Arrow width and fill color can come from XML attributes. setProgress moves the
 * body's right edge and the arrow tip by that many pixels and redraws.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.res.R;
import com.drarivik.browser.utils.ScreenMetrics;

public class ArrowRectangleView extends View{
    private Paint paint;
    
    private float rectWidth;
    private float rectHeight;
    
    /**
     * Arrow length along x, in pixels; replaced by styleable attribute index 0 when it is present.
     */
    private int arrowWidth = 40;
    private int fillColor = Color.parseColor("#FF6CD2F4");
    
    private float progress = 0;
    private float maxValue = 0;

    public ArrowRectangleView(Context context) {
        this(context, null);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Only indices 0 (arrow width) and 1 (fill color) are read; any other attribute falls
        // through the default case.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ArrowRectangleView, defStyle, 0);
        
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 0:
                arrowWidth = a.getDimensionPixelSize(attr, arrowWidth);
                break;
            case 1:
                fillColor = a.getColor(attr, fillColor);
                break;
            default:
                break;
            }
        }
        a.recycle();
        initPaint();
    }
    
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        
        // The body size is fixed in dp and does not depend on the measured view size, so the shape
        // is never scaled to the view's bounds.
        rectWidth  = ScreenMetrics.dpToPx(101.5f);
        rectHeight = ScreenMetrics.dpToPx(144.5f);
    }
    
    public void setProgress(float progress) {
        this.progress = progress;
        // When progress equals the value set through setUpdateMaxValues, it is bumped by
        // arrowWidth. For example, with max 200 and arrowWidth 40, progress becomes 240.
        if (maxValue == this.progress) { // 两次的值一样的情况下VIEW看不到效果
            this.progress += arrowWidth;
        }
        invalidate();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Resetting here makes a reattached view start again from the bare shape.
        super.onDetachedFromWindow();
        this.progress = 0;
        this.maxValue = 0;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(fillColor);
        
        paint.setColor(fillColor);
        // The body ends where the arrow starts. With rectWidth 203 px, progress 0 and arrowWidth
        // 40, the body spans 0..163 and the triangle runs from x=163 to a tip at x=203, at half
        // the height.
        canvas.drawRect(new RectF(0, 0, rectWidth + progress - arrowWidth, rectHeight), paint);
        
        Path path = new Path();
        path.moveTo(rectWidth + progress - arrowWidth, 0);
        path.lineTo(rectWidth + progress - arrowWidth, rectHeight);
        path.lineTo(rectWidth + progress, rectHeight / 2.0f);
        path.close();
        
        canvas.drawPath(path, paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void setBackgroundColor(int color) {
        this.fillColor = color;
    }

    /**
     * Read only by setProgress's equality check.
     */
    public void setUpdateMaxValues(float maxValues) {
        this.maxValue = maxValues;
    }
}

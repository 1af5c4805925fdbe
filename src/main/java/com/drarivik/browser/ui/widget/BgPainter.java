/*
 * Draws one Drawable from the canvas origin, sized to the view's own width and height grown or
 * shrunk by four offsets. The drawable is set by resource id or directly, and setOffset changes
 * the offsets and redraws.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class BgPainter extends View {
    private Drawable drawable;
    private int offsetLeft;
    private int offsetRight;
    private int offsetTop;
    private int offsetBottom;

    public BgPainter(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            // Width is the view width plus offsetRight minus offsetLeft. For example, a 300 px
            // wide view with l=10 and r=20 gives 310. Bounds always start at 0,0, so offsetLeft
            // and offsetTop change only the size, not the position.
            final int width = mRight + offsetRight - mLeft - offsetLeft;
            final int height = mBottom + offsetBottom - mTop - offsetTop;
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
    }

    /**
     * 设置绘制的偏移量.根据此偏移量决定drawable的bounds为(0,0,right-left+offset_r-offset_l,
     * bottom-top+offset_b-offset_t)
     */
    public void setOffset(int l, int t, int r, int b) {
        this.offsetLeft = l;
        this.offsetRight = r;
        this.offsetTop = t;
        this.offsetBottom = b;
        invalidate();
    }

    /**
     * 设置绘制图片
     */
    public void setPainterDrawable(int res) {
        // If the resource is not found, the previously set drawable is kept. Neither setter
        // invalidates, so a new drawable appears on the next draw.
        try {
            this.drawable = getContext().getResources().getDrawable(res);
        } catch (Resources.NotFoundException e) {

        }
    }

    public void setPainterDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

}

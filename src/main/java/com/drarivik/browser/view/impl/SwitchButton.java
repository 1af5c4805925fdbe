/*
 * Draws a two-state switch from three bitmaps. The on or off background is drawn at the origin,
 * with the handle at the right edge when checked and the left edge when not. A touch release on an
 * enabled view flips the state and redraws.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.armorfly.premium.R;

/**
 * The switch
 * 
 */
public class SwitchButton extends View {
    private Paint paint = new Paint();

    /**
     * Decoded from resources once per instance, when the view is constructed.
     */
    private Bitmap handleBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.switch_handle);

    private Bitmap onBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.switch_on_bg);

    private  Bitmap offBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.switch_off_bg);

    private boolean checked;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isChecked() {
        return checked;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            canvas.drawBitmap(onBitmap, 0, 0, paint);
            // Example: a 100-pixel-wide on background and a 40-pixel handle put the handle at x =
            // 60, flush with the right edge.
            canvas.drawBitmap(handleBitmap, onBitmap.getWidth() - handleBitmap.getWidth(), 0, paint);
        } else {
            canvas.drawBitmap(offBitmap, 0, 0, paint);
            canvas.drawBitmap(handleBitmap, 0, 0, paint);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // only an enabled switch can change its state
        if (isEnabled()) {
            // toggle when the touch ends
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // The switch toggles on ACTION_UP only, so a move or a cancelled gesture never
                // changes its state.
                setChecked(!checked);
            }
        }
        // The event still goes to View, so click listeners and the pressed state work as usual.
        return super.onTouchEvent(event);
    }

    /**
     * Set the switch
     */
    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
        // invalidate schedules onDraw so the new bitmaps appear; no listener is notified of the
        // change.
        invalidate();
    }
}

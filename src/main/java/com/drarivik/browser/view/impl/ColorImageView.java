/*
 * Darkens its image while pressed by multiplying the drawable with grey, and clears that tint when
 * pressing stops or a touch is lifted.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ColorImageView extends ImageView {

	private boolean pressed = false;
	public ColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void applyPressedTint(boolean pressed) {
        Drawable background = getDrawable(); 
        // Acts only when a drawable exists and the pressed state actually changes.
        if (background != null && this.pressed != pressed) {
            this.pressed = pressed;
            if (this.pressed) {
                // 0x99 is 153 of 255, so multiplying scales each colour channel to about 60
                // percent.
                background.setColorFilter(Color.rgb(0x99, 0x99, 0x99),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                background.clearColorFilter();
            }
            invalidate();
        }
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        // This hook sees the touch event before it is dispatched, so lifting a finger clears the
        // tint here as well as through setPressed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            applyPressedTint(false);
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        applyPressedTint(pressed);
        super.setPressed(pressed);
    }

}

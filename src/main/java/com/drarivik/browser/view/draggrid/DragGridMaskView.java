/*
 * Layout holding a top and a bottom mask strip that slide together through
 * DragAnimator.translateTwoViews. The strips and maskHeight are looked up in onFinishInflate, so
 * animateIn, animateOut and setOnClickListener may be used only after the view has been inflated
 * from XML.
 */
package com.drarivik.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class DragGridMaskView extends RelativeLayout {
    private LinearLayout topMask;
    private LinearLayout bottomMask;
    private TextView topText;
    private TextView bottomText;

    private int maskHeight;

    public DragGridMaskView(Context context) {
        super(context);
    }

    public DragGridMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragGridMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passes (-maskHeight, 0) for the top strip and (maskHeight, 0) for the bottom, and animateOut
     * passes the same pairs reversed. The listener is added before start so that its callbacks are
     * received.
     */
    public void animateIn(final Animator.AnimatorListener endListener) {
        AnimatorSet animateIn = DragAnimator.translateTwoViews(topMask,
                bottomMask, -maskHeight, 0, maskHeight, 0);
        animateIn.addListener(endListener);
        animateIn.start();
    }

    public void animateOut(final Animator.AnimatorListener endListener) {
        AnimatorSet animateOut = DragAnimator.translateTwoViews(topMask,
                bottomMask, 0, -maskHeight, 0, maskHeight);
        animateOut.addListener(endListener);
        animateOut.start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        topMask    = (LinearLayout)findViewById(R.id.grid_mask_top);
        bottomMask = (LinearLayout)findViewById(R.id.grid_mask_bottom);
        topText    = (TextView)findViewById(R.id.mask_top_text);
        bottomText = (TextView)findViewById(R.id.mask_bottom_text);
        maskHeight = getContext().getResources().getDimensionPixelSize(R.dimen.address_height);
    }

    /**
     * Clicks go to the two strips instead of this layout, so the area between them does not get
     * this listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        topMask.setOnClickListener(listener);
        bottomMask.setOnClickListener(listener);
    }

}

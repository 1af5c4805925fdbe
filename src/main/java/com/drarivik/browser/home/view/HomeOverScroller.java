/*
 * An OverScroller that records whether the running motion came from fling or springBack or from
 * startScroll, and in the first case calls a listener on the computeScrollOffset step where the
 * vertical position first reaches its final Y. startScroll switches back to scroll mode, so
 * programmatic scrolls never trigger the listener.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class HomeOverScroller extends OverScroller{

    /**
     * Invoked from computeScrollOffset at most once per arrival at the final Y, only in fling mode
     * and only while the scroller still reports motion.
     */
    public interface OnFlyingFinishedListener{

        /**
         * 滑动结束时候的回调
         */
        boolean onFlyingFinished();
    }

    private final int SCROLL_MODE = 0;
    private final int FLING_MODE = 1;

    /**
     * Starts in scroll mode; fling and springBack set fling mode, startScroll sets scroll mode.
     */
    private int mMode = SCROLL_MODE;

    private OnFlyingFinishedListener    mOnFlyingFinishedListener = null;

    public HomeOverScroller(Context context) {
        super(context);
    }

    public HomeOverScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX,
            float bounceCoefficientY) {
        super(context, interpolator, bounceCoefficientX, bounceCoefficientY);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX,
            float bounceCoefficientY, boolean flywheel) {
        super(context, interpolator, bounceCoefficientX, bounceCoefficientY, flywheel);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Compares Y with the final Y before and after advancing. Example: a fling ending at 500 reads
     * 480 before a step and 500 after, so the listener fires; on the next step both reads are 500,
     * so it does not fire again. The return value is always the superclass result.
     */
    @Override
    public boolean computeScrollOffset() {

        //判断上次是否已经到达目标
        boolean bCurrEndDest = getCurrY() == getFinalY();
        boolean bContinueScroll = super.computeScrollOffset();
        //判断本次是否到达目标
        boolean bCurrFinished = (getCurrY() == getFinalY());


        //刚开始是bCurrEndDest是false, 当Scroller移动到终点的时候，为true
        if(bContinueScroll && FLING_MODE == mMode ){

            if( !bCurrEndDest && bCurrFinished ){
                if( mOnFlyingFinishedListener!=null ){
                    if( mOnFlyingFinishedListener.onFlyingFinished()){
                        return bContinueScroll;
                    }
                }
            }
        }

        return bContinueScroll;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY, int overX, int overY) {
        // The mode is set before starting, so the very first computeScrollOffset of this fling
        // already counts as fling mode.
        mMode = FLING_MODE;
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    public void setOnFlyingFinishedListener(OnFlyingFinishedListener listener) {
        this.mOnFlyingFinishedListener = listener;
    }

    @Override
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        // A spring-back is treated like a fling, so reaching its rest position also calls the
        // listener.
        mMode = FLING_MODE;
        return super.springBack(startX, startY, minX, maxX, minY, maxY);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
        // Set after the superclass call, leaving scroll mode in place for the new motion.
        mMode = SCROLL_MODE;
    }

}

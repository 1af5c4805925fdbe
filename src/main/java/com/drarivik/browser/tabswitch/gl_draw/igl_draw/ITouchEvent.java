/*
 * Declares the gesture callbacks a scene's touch handler receives: raw down and move events with
 * the start position, the previous position and pressure and the current pressure, plus tap,
 * double tap, long press, fling velocities and scroll distances, each returning a boolean.
 */
package com.drarivik.browser.tabswitch.gl_draw.igl_draw;

public interface ITouchEvent {
    public boolean onTouchDown(float downX, float downY,
                               float lastX, float lastY, float lastPressure, float pressure);

    public boolean onTouchMove(float downX, float downY,
                               float lastX, float lastY, float lastPressure, float pressure);
    public boolean onTap(float screenX, float screenY);
    public boolean onDoubleTap(float screenX, float screenY);
    public boolean onLongPress(float screenX, float screenY);
    public boolean onFling(float velocityX, float velocityY);
    public boolean onScroll(float disX, float disY);
}

/*
 * Declares the lifecycle a GL-drawn scene goes through: surface creation and resize, per-frame
 * drawing, activation, disposal on exit, and a lookup of its touch handler.
 */
package com.drarivik.browser.tabswitch.gl_draw.igl_draw;

import javax.microedition.khronos.opengles.GL10;

public interface IScene {
    public void onSurfaceCreated(GL10 gl);

    public void onSurfaceChanged(GL10 gl, int width, int height);

    public void onDrawFrame(GL10 gl);

    // IScene 退出时回调
    public void dispose();

    public void setActive(boolean active);

    /**
     * 获取事件处理器
     */
    public ITouchEvent getTouchEvent();
}

package com.drarivik.browser.tabswitch.gl_draw.data;

import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import java.util.ArrayList;

/**
 * Keeps every texture the tab switcher has uploaded, so that they can be freed together on the GL
 * thread when a gallery session ends or a new one is built.
 */
public class GLResourceManager {
    private static GLResourceManager instance;
    private final ArrayList<GLBitmapData> textures = new ArrayList<GLBitmapData>();

    public static synchronized GLResourceManager getInstance() {
        if (instance == null) {
            instance = new GLResourceManager();
        }
        return instance;
    }

    synchronized void register(GLBitmapData data) {
        if (!textures.contains(data)) {
            textures.add(data);
        }
    }

    /**
     * Deletes every texture; runs on the GL thread. The bitmaps upload again if drawn later.
     */
    public synchronized void recycle() {
        for (GLBitmapData data : textures) {
            data.deleteTexture(GLRender.getGL());
        }
        textures.clear();
    }

    /**
     * After the GL context was lost the ids mean nothing; they are dropped without deleting.
     */
    public synchronized void forget() {
        for (GLBitmapData data : textures) {
            data.forgetTexture();
        }
        textures.clear();
    }
}

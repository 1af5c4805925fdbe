package com.drarivik.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap to draw on the GL thread. Its texture is made on first use and kept until
 * GLResourceManager recycles the textures; OpenGL ES 1.x wants power-of-two sizes, so the bitmap
 * is scaled to the nearest ones for the upload. The bitmap itself belongs to whoever made it.
 */
public class GLBitmapData {
    private final Bitmap bitmap;
    private int textureId = 0;

    public GLBitmapData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isEmpty() {
        return bitmap == null || bitmap.isRecycled();
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    /**
     * Binds the texture, uploading the bitmap first if needed. Returns its id, 0 for none.
     */
    public int bindTexture(GL10 gl) {
        if (textureId == 0) {
            if (isEmpty()) {
                return 0;
            }
            int[] ids = new int[1];
            gl.glGenTextures(1, ids, 0);
            if (ids[0] == 0) {
                return 0;
            }
            textureId = ids[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            int w = powerOfTwo(bitmap.getWidth());
            int h = powerOfTwo(bitmap.getHeight());
            if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            } else {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaled, 0);
                scaled.recycle();
            }
            GLResourceManager.getInstance().register(this);
            return textureId;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        return textureId;
    }

    void deleteTexture(GL10 gl) {
        if (textureId != 0 && gl != null) {
            gl.glDeleteTextures(1, new int[] {textureId}, 0);
        }
        textureId = 0;
    }

    void forgetTexture() {
        textureId = 0;
    }

    /**
     * The nearest power of two, for example 540 gives 512 and 960 gives 1024.
     */
    private static int powerOfTwo(int size) {
        int p = 1;
        while (p < size) {
            p <<= 1;
        }
        return (p - size > size - p / 2 && p > 1) ? p / 2 : p;
    }
}

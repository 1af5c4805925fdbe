package com.drarivik.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * The text bitmaps of the tab switcher (titles, counts, buttons), made once per text and size and
 * kept until clear(); and the translucent layer that groups cards so that they fade as one.
 */
public class GLBitmapCache {
    private static GLBitmapCache instance;
    private final HashMap<String, GLBitmapData> labels = new HashMap<String, GLBitmapData>();
    private int layerDepth = 0;

    public static synchronized GLBitmapCache getInstance() {
        if (instance == null) {
            instance = new GLBitmapCache();
        }
        return instance;
    }

    /**
     * A width x height label filled with backColor. With closeMark the text is left-aligned and
     * a close mark "×" takes the square at the right end; otherwise the text is centred. Long
     * text ends in an ellipsis.
     */
    public synchronized GLBitmapData getLabel(String text, float textSize, int textColor, int backColor,
                                              int width, int height, boolean closeMark) {
        String value = text != null ? text : "";
        String key = value + '\u0000' + textSize + ':' + textColor + ':' + backColor + ':' + width
                + 'x' + height + (closeMark ? ":x" : "");
        GLBitmapData data = labels.get(key);
        if (data == null) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backColor);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float baseline = (height - fm.bottom - fm.top) / 2f;
            float pad = height / 4f;
            if (closeMark) {
                float room = width - height - pad;
                CharSequence shown = TextUtils.ellipsize(value, paint, Math.max(room, 0), TextUtils.TruncateAt.END);
                canvas.drawText(shown, 0, shown.length(), pad, baseline, paint);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("\u00d7", width - height / 2f, baseline, paint);
            } else {
                CharSequence shown = TextUtils.ellipsize(value, paint, Math.max(width - pad * 2, 0), TextUtils.TruncateAt.END);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(shown, 0, shown.length(), width / 2f, baseline, paint);
            }
            data = new GLBitmapData(bitmap);
            labels.put(key, data);
        }
        return data;
    }

    /**
     * Frees the label bitmaps; GLResourceManager.recycle frees their textures.
     */
    public synchronized void clear() {
        for (GLBitmapData data : labels.values()) {
            if (data.getBitmap() != null) {
                data.getBitmap().recycle();
            }
        }
        labels.clear();
    }

    /**
     * Views drawn until endLayer take this alpha as a group instead of their own.
     */
    public void beginLayer(GL10 gl, float alpha) {
        layerDepth++;
        GLRender.pushAlpha(alpha);
    }

    public void endLayer(GL10 gl) {
        if (layerDepth > 0) {
            layerDepth--;
            GLRender.popAlpha();
        }
    }

    public boolean isInLayer() {
        return layerDepth > 0;
    }
}

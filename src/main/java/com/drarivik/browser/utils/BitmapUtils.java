package com.drarivik.browser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Icon drawing for home-screen shortcuts: scaling, centring one bitmap over another, padding and
 * rounded corners.
 */
public class BitmapUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The bitmap scaled to a size x size square. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float size) {
        int side = Math.max(1, Math.round(size));
        return Bitmap.createScaledBitmap(bitmap, side, side, true);
    }

    /**
     * A transparent square of 2 x padding dp: drawn under a small icon it gives the icon that much
     * room around it.
     */
    public static Bitmap createBadgeBitmap(Context context, int padding) {
        int side = Math.max(1, dpToPx(context, padding * 2));
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    /** A bitmap as large as the larger of the two, with base and then top drawn at its centre. */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap top) {
        int width = Math.max(base.getWidth(), top.getWidth());
        int height = Math.max(base.getHeight(), top.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, (width - base.getWidth()) / 2f, (height - base.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return result;
    }

    /** The bitmap with its corners rounded off (radius an eighth of the shorter side). */
    public static Bitmap toRoundedBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(width, height) / 8f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }
}

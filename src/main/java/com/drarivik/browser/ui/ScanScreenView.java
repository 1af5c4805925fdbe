/*
 * Paints a full-view radial gradient behind a RelativeLayout's children and can apply
 * system-window insets to its own padding. setCenter or resetCenter must run before
 * setGradientColors, since the gradient is built from the center and long side they compute;
 * onDraw then uses the resulting paint. fitSystemWindows decides, from two flags set by the
 * setters, whether insets become padding here or go to the default handling.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ScanScreenView extends RelativeLayout {

    private Context context;

    /**
     * Screen sides in pixels, always as portrait: shortSide is the smaller display dimension.
     */
    private int shortSide = 0;
    private int longSide = 0;

    private float centerX;
    private float centerY;


    private Paint gradientPaint = null;

    private boolean fitSystemWindowsSelf = false;
    private boolean fitBottomSystemWindows = true;


    public ScanScreenView(Context context) {
        super(context);
        this.context = context;
    }

    public ScanScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ScanScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void resetCenter() {
        this.setCenter(0, 0);
    }

    /**
     * Center is measured from the display, not the view, and offset by dx and dy. Example: a
     * 1920x1080 display gives shortSide 1080 and longSide 1920, and with dx 40, dy 0 a center of
     * (500, 960). Integer division drops half a pixel on odd sides.
     */
    public void setCenter(float dx, float dy) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < dm.heightPixels) {
            this.longSide = dm.heightPixels;
            this.shortSide= dm.widthPixels;
        } else {
            this.shortSide = dm.heightPixels;
            this.longSide = dm.widthPixels;
        }
        this.centerX = this.shortSide / 2 - dx;
        this.centerY = this.longSide / 2 - dy;
    }


    public void setGradientColors(int inColor, int outColor) {
        // 部分系统上可能抛出 NoSuchFieldError，此时不绘制渐变
        try {
            // The radius is half the long side, so a screen-centered gradient reaches the outer
            // color at the top and bottom edges; CLAMP fills beyond with outColor. On error the
            // previous paint stays.
            RadialGradient radialGradient = new RadialGradient(centerX,
                    this.centerY, this.longSide / 2, inColor, outColor, Shader.TileMode.CLAMP);

            gradientPaint = new Paint();
            gradientPaint.setDither(true);
            gradientPaint.setShader(radialGradient);
            invalidate();

        }catch (NoSuchFieldError e){
        }
    }

    /**
     * Handles insets here when the view fits system windows and either fitSystemWindowsSelf is set
     * or the bottom inset is to be skipped. Example: insets top 50, bottom 100 with
     * fitBottomSystemWindows false add 50 to top padding and nothing to bottom. The flag is then
     * cleared so later insets are not added again, and false is returned.
     */
    protected boolean fitSystemWindows(Rect insets) {
        boolean gotIt = false;

        boolean fitsSystemWindows = false;

        try{
            fitsSystemWindows = getFitsSystemWindows();
        }catch(NoSuchMethodError e){
            fitsSystemWindows = false;
        }

        if (fitsSystemWindows
                && (fitSystemWindowsSelf || !this.fitBottomSystemWindows)) {

            int pb = 0;
            if (this.fitBottomSystemWindows) {
                pb = insets.bottom;
            }

            this.setPadding(this.getPaddingLeft() + insets.left, this.getPaddingTop() + insets.top, this.getPaddingRight() + insets.right, pb + this.getPaddingBottom());

            this.setFitsSystemWindows(false);
        } else {
            gotIt = super.fitSystemWindows(insets);
        }

        return gotIt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient goes under whatever the layout draws next.
        if (gradientPaint != null) {
            canvas.drawPaint(gradientPaint);
        }

        super.onDraw(canvas);
    }

    public void setFitBottomSystemWindows(boolean fitBottomSystemWindows) {
        this.fitBottomSystemWindows = fitBottomSystemWindows;
    }

    public void setFitSystemWindowsSelf(boolean fitSystemWindowsSelf) {
        this.fitSystemWindowsSelf = fitSystemWindowsSelf;
    }
}

/*
 * Draws a background bitmap with a stroked arc over it that starts at the top and grows clockwise
 * with progress. The view measures itself to the bitmap, so setBackground must run before layout.
 * It draws nothing until a bitmap, oval bounds and paint all exist.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.Logger;

public class CircleProgressBar extends View {
	private Context context;
	
	private Paint paint;
	private RectF ovalbounds;
	private Bitmap mBackground;
	private int progressAngle;
	
	public CircleProgressBar(Context context,RectF bounds) {
		super(context);
		this.context = context;
		this.ovalbounds = bounds;
		float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width);
		// The value -0x1 is opaque white as an ARGB colour.
		initPaint(context, -0x1, strokeWidth);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width);
		initPaint(context, -0x1, strokeWidth);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void initPaint(
			Context context, 
			int Arccolor, 
			float strokeWidth) {
		this.paint = new Paint();

		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(strokeWidth);
		this.paint.setColor(Arccolor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBackground == null || ovalbounds == null || paint == null) {
			return;
		}
		
		canvas.drawBitmap(this.mBackground, 0, 0, null);
		
		// A start of -90 degrees is twelve o'clock. The sweep is progressAngle + 90, so the stored
		// angle sits a quarter turn behind the sweep drawn.
		canvas.drawArc(ovalbounds, -90, this.progressAngle+90,false, this.paint);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int width = mBackground.getWidth();
		int height = mBackground.getHeight();
		
		setMeasuredDimension(width, height);
	}
	
	public void setBackground(int resId) {
		try {
			this.mBackground = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
		} catch (Resources.NotFoundException e) {
			Logger.error("CircleProgressBar", "setBackground "+e.toString());
		}
	}
	
	public void setOvalBound(RectF oval) {
		this.ovalbounds = oval;
	}
	
	public void setProgress(float percent) {
		// Clamps the percent to 0..1 and maps it to -90..270. Example: 0.5 gives (0.5 - 0.25) *
		// 360 = 90, which is a sweep of 180, half the circle.
		setProgress((int)((Math.max(0.0f, Math.min(1.0f, percent)) - 0.25D) * 360.0D));
	}

	public void setProgress(int progress) {
		// The int form allows up to 450, a sweep of 540. drawArc draws the full oval for any sweep
		// of 360 or more.
		if (progress < -90)
			progress = -90;
		else if (progress > 450) {
			progress = 450;
		}
		this.progressAngle = progress;
		
		invalidate();
	}
}

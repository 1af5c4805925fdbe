/*
 * Draws a row of equal square stars from one drawable, tinting the part up to the progress point
 * with one colour and the rest with another. Stars sit at a pitch of starWidth plus starSpacing
 * from the left padding. Progress fills whole stars first and then a fraction of the next star's
 * width, so the gaps between stars are skipped. When the width is exact, measuring recomputes how
 * many stars fit, which overrides both the attribute and setNumStars.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;

/**
 * show stars as a progress bar
 * 
 */
public class StarProgressBar extends View {
	/**
	 * 星星个数
	 */
	private int numStars = 0;
	/**
	 * 星星宽度，也是星星高度
	 */
	private float starWidth;
	/**
	 * 星星间隔距离
	 */
	private float starSpacing;
	private Drawable starDrawable = null;
	/**
	 * 进度的颜色,ARGB格式
	 */
	private int progressColor;
	/**
	 * 未到达位置进度颜色
	 */
	private int backgroundColor;
	/**
	 * 进度条显示进度
	 */
	private float progress;

	public StarProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.StarProgressBar, 0, 0);

		// The drawable attribute is required; a missing or unresolved one makes construction fail
		// with a RuntimeException.
		if (!a.hasValue(2))
			throw new RuntimeException("should provide star res!");

		starDrawable = a.getDrawable(2);
		if (null == starDrawable)
			throw new RuntimeException("star res not exist!");

		// Defaults are 5 stars, no spacing, transparent colours and progress 0; a width of 0 falls
		// back to the drawable's intrinsic width.
		numStars = a.getInt(3, 5);
		starWidth = a.getDimension(6, 0);
		starSpacing = a.getDimension(5, 0);
		progressColor = a.getColor(0, Color.TRANSPARENT);
		backgroundColor = a.getColor(1, Color.TRANSPARENT);
		progress = a.getFloat(4, 0);

		if (starWidth == 0) {
			starWidth = starDrawable.getIntrinsicWidth();
		}

		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// translate到padding位置作为起始位置
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// clip到starwidth竖向
		float progressV = numStars * progress;
		// For 5 stars at progress 0.5, with width 20 and spacing 4: progressV is 2.5 and intergal
		// is 2, so progressPosition is 24*2 + 0.5*20 = 58, half-way through the third star.
		float intergal = (int) progressV;
		// 星星经过的宽度
		int progressPosition = (int) ((starWidth + starSpacing) * intergal)
				+ (int) ((progressV - intergal) * starWidth);
		canvas.save();
		canvas.clipRect(0, 0, progressPosition, starWidth);
		starDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
		// Stars that start past progressPosition are skipped; with the numbers above, the stars at
		// 0, 24 and 48 are drawn and the third is clipped at 58.
		for (int i = 0; i < numStars; i++) {
			int start = (int) (i * (starWidth + starSpacing));
			if (start > progressPosition)
				break;

			starDrawable.setBounds(start, 0, start + (int) starWidth,
					0 + (int) starWidth);
			starDrawable.draw(canvas);
		}
		canvas.restore();

		// 绘制背景位置
		canvas.save();
		canvas.clipRect(progressPosition, 0.0f, getWidth() - getPaddingLeft(),
				starWidth);
		starDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
		for (int i = 0; i < numStars; i++) {
			int start = (int) (i * (starWidth + starSpacing));
			// Skips stars that lie wholly left of the split; in the example the threshold is 38,
			// so the stars at 48, 72 and 96 are drawn, and the one at 48 shows only past 58.
			if (start < progressPosition - starWidth)
				continue;

			starDrawable.setBounds(start, 0, start + (int) starWidth,
					0 + (int) starWidth);
			starDrawable.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0, measuredHeight = 0;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

			// 宽度确定时，按宽度计算能容纳的星星个数
			numStars = (int) ((measuredWidth - getPaddingLeft() - getPaddingRight() + starSpacing) / (starWidth + starSpacing));
		} else if (widthMode == MeasureSpec.AT_MOST
				|| widthMode == MeasureSpec.UNSPECIFIED) {

			// Math.max guards numStars 0, where the formula gives minus one spacing; AT_MOST does
			// not apply its size limit here.
			measuredWidth = Math.max(0,
					(int) (numStars * starWidth + (numStars - 1) * starSpacing));
		} else {
			measuredWidth = 0;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		} else if (heightMode == MeasureSpec.AT_MOST
				|| heightMode == MeasureSpec.UNSPECIFIED) {
			measuredHeight = (int) starWidth;
		} else {
			measuredHeight = 0;
		}

		if (widthMode != MeasureSpec.EXACTLY)
			measuredWidth += getPaddingLeft() + getPaddingRight();
		if (heightMode != MeasureSpec.EXACTLY)
			measuredHeight += getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * 设置星星个数
	 * 
	 * @param num
	 */
	public void setNumStars(int num) {
		// Zero or negative counts are ignored. A new count changes the wrapped width, hence
		// requestLayout; under an exact width the next measure recomputes the count anyway.
		if (num > 0 && numStars != num) {
			numStars = num;
			requestLayout();
		}
	}

	/**
	 * 设置进度，在0～1之间
	 * 
	 * @param progress
	 */
	public void setProgress(float progress) {
		// Clamps to 0..1, so 1.3 becomes 1, and redraws only when the value changes.
		float p = Math.max(0, Math.min(1.0f, progress));
		if (p != this.progress) {
			this.progress = p;
			invalidate();
		}
	}

}

/*
 * Paints a rounded background in bgColor, then a single line of text inset by the left padding.
 * When the text is wider than the space between the paddings, it scrolls leftward with a trailing
 * copy. As in DrawableTextView, initAnimators measures the current text to size the scroll. onDraw
 * detects overflow and starts the scroll animator after marqueeDelay and the reset animator after
 * one second. Both animators drive the shared scrollOffset. No badge or image is drawn, and the
 * text starts fully opaque.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.armorfly.premium.R;

import org.chromium.base.ThreadUtils;

public class SearchDrawableTextView extends TextView {

  /**
   * Pixels between the text and its trailing copy, and how far the text must move before the copy
   * appears.
   */
  private float gap = 50f;
  /**
   * Written by both animators and read by onDraw; it is relative to the left padding.
   */
  private float scrollOffset;
  private boolean isNews;
  private float scrollDistance;

  public boolean stopped;
  public boolean overflowing;
  private int alpha = 255;
  private int iconPadding = 20;
  private int verticalOffset = 4;
  private long marqueeDelay;
  /**
   * Takes effect on the next draw, since setBgColor does not redraw.
   */
  private int bgColor = 0xFFE9EFF7;
  private ValueAnimator scrollAnimator;
  private ValueAnimator resetAnimator;

  public SearchDrawableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Cancels any earlier scroll animator and builds one moving the offset from 0 to -(text width +
   * gap) over three seconds.
   */
  private void createScrollAnimator() {
    if (scrollAnimator != null) {
      scrollAnimator.cancel();
    }

    String text = this.getText().toString();
    scrollDistance = this.getPaint().measureText(text) + gap;
    scrollAnimator = ValueAnimator.ofFloat(0, -scrollDistance);
    scrollAnimator.setDuration(3000);
    scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        if (!stopped) {
          scrollOffset = (float) animation.getAnimatedValue();
          ThreadUtils.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				invalidate();
				
			}
		});
        }
      }
    });
    scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
  }

  /**
   * Reuses scrollDistance, so it must follow createScrollAnimator, as initAnimators does. Its
   * updates ignore stopped, and its end listener nulls the field.
   */
  private void createResetAnimator() {
    if (resetAnimator != null) {
      resetAnimator.cancel();
    }

    resetAnimator = ValueAnimator.ofFloat(0, -scrollDistance);
    resetAnimator.setDuration(3000);
    resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        scrollOffset = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    resetAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        resetAnimator = null;
      }
    });
  }

  public void hide() {
    setAlphaLevel(0);
  }

  /**
   * Only levels 0 and 1 change the opacity; any level redraws.
   */
  public void setAlphaLevel(int level) {
    if (level == 1) {
      alpha = 255;
    } else if (level == 0) {
      alpha = 0;
    }
    invalidate();
  }

  /**
   * Marks the marquee stopped before cancelling so late updates are dropped.
   */
  public void stopMarquee() {
    stopped = true;
    if (scrollAnimator != null) {
      scrollAnimator.cancel();
      scrollOffset = 0;
    }
    if (resetAnimator != null) {
      resetAnimator.cancel();
    }
    invalidate();
  }

  public void initAnimators() {
    createScrollAnimator();
    createResetAnimator();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    String text = this.getText().toString();
    if (!TextUtils.isEmpty(text)) {
      float textWidth = this.getPaint().measureText(text);
      float cnWidth = this.getPaint().measureText("一");
      float center = canvas.getWidth() / 2;
      int padLeft = this.getPaddingLeft();
      int padRight = this.getPaddingRight();
      Paint paint = this.getPaint();
      // The text paint first fills the whole view with a rounded rectangle, so the background sits
      // beneath the text, and is then switched back to the text colour and alpha.
      paint.setColor(bgColor);
      float cornerRadius = getResources().getDimensionPixelSize(R.dimen.address_panel_rectangle_radius);
      canvas.drawRoundRect(new RectF(0f, 0f, this.getWidth(), this.getHeight()), cornerRadius, cornerRadius, paint);
      paint.setColor(this.getCurrentTextColor());
      paint.setAlpha((alpha * Color.alpha(this.getCurrentTextColor()) / 255));

      overflowing = false;
      // Overflow is measured against the width minus both paddings, while the text is drawn
      // starting at the left padding.
      if (textWidth > this.getWidth() - padLeft - padRight) {
        overflowing = true;
        // Both copies are shifted by the left padding: with padding 16 and offset -60 the first
        // copy starts at x -44.
        canvas.drawText(text, scrollOffset + padLeft, (this.getHeight() - cnWidth) / 2 + cnWidth, paint);
        if (scrollOffset < -gap) {
          canvas.drawText(text, scrollOffset + padLeft + scrollDistance,
              cnWidth + (this.getHeight() - cnWidth) / 2, paint);
        }
      } else {
        // Fitting text sits at the left padding with any earlier offset discarded.
        scrollOffset = 0.0f;
        canvas.drawText(text, scrollOffset + padLeft, cnWidth + (this.getHeight() - cnWidth) / 2, paint);
      }
      // Animators start from the draw pass, only on overflow and when built and not running.
      if (overflowing && (scrollAnimator != null) && (!scrollAnimator.isRunning())) {
        stopped = false;
        scrollAnimator.setStartDelay(marqueeDelay);
        scrollAnimator.start();
      }
      if (overflowing && (resetAnimator != null) && (!resetAnimator.isRunning())) {
        resetAnimator.setStartDelay(1000);
        resetAnimator.start();
      }
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (!focused) {
      if (isPressed()) {
        this.setPressed(false);
      }
      invalidate();
    } else {
      invalidate();
    }
  }

  @Override
  protected boolean onSetAlpha(int alpha) {
    if (getBackground() == null) {
      this.alpha = alpha;
      return true;
    } else {
      this.alpha = 255;
      return false;
    }
  }
  
  public void setBgColor(int color) {
	this.bgColor = color;
  }

  public void setIsNews(boolean isNews) {
    this.isNews = isNews;
  }

  public void setMarqueeDelay(long marqueeDelay) {
    this.marqueeDelay = marqueeDelay;
  }

  @Override
  public void setPressed(boolean pressed) {
    // Redraws so the pressed state shows at once.
    super.setPressed(pressed);
    invalidate();
  }
}

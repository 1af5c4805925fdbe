/*
 * Paints a single line of text itself and, when the text does not fit, scrolls it leftward with a
 * second copy trailing one text width plus a gap behind. initAnimators must run after the text is
 * set, because the scroll distance is measured from the current text. onDraw detects overflow and
 * starts the scroll animator after marqueeDelay and the reset animator after one second. Both
 * animators write the shared scrollOffset that onDraw reads. In news mode a hot badge is drawn
 * after the text or pinned to the right edge, and an alpha level scales the opacity of text and
 * badge.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.chromium.base.ThreadUtils;

/**
 * 自定义item控件,实现文字滚动.
 * */
public class DrawableTextView extends TextView {

  /**
   * Pixels between the end of the text and its trailing copy; also how far the first copy must
   * move left before the copy is drawn.
   */
  private float gap = 50f;
  /**
   * Current x of the text, running from 0 down to -scrollDistance; reset to 0 when the text fits
   * or the marquee stops.
   */
  private float scrollOffset;
  private boolean isNews;
  /**
   * Text width plus gap, so at -scrollDistance the trailing copy sits exactly at x 0, where the
   * first copy began.
   */
  private float scrollDistance;

  /**
   * Set by stopMarquee and cleared when onDraw starts the scroll animator; while set, scroll
   * updates are dropped.
   */
  public boolean stopped;
  /**
   * Recomputed on every draw pass.
   */
  public boolean overflowing;
  /**
   * Opacity multiplier from 0 to 255 applied on top of the text colour's own alpha.
   */
  private int alpha = 204;
  private int iconPadding = 20;
  private int iconVerticalOffset = 4;
  private long marqueeDelay;
  private ValueAnimator scrollAnimator;
  private ValueAnimator resetAnimator;

  public DrawableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Skipped while pressed; otherwise the image is drawn flush right and vertically centred, so a
   * 40x30 bitmap in a 200x60 view lands at (160, 15).
   */
  private void drawIcon(Canvas canvas) {
    if (isPressed()) {
      return;
    }
    int iconRes = PrefSettingsModel.getInstance().isNightMode() ? R.drawable.hotword_alpha_night
        : R.drawable.hotword_alpha;
    Bitmap bmIcon = BitmapFactory.decodeResource(this.getResources(), iconRes);
    canvas.drawBitmap(bmIcon, this.getWidth() - bmIcon.getWidth(),
        (this.getHeight() - bmIcon.getHeight()) / 2, null);
  }

  /**
   * Cancels any earlier scroll animator and builds one moving scrollOffset from 0 to
   * -scrollDistance over three seconds; for text 150 px wide that is 0 to -200.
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
   * Reads scrollDistance, so it must follow createScrollAnimator. Unlike the scroll animator, its
   * updates ignore stopped, and its end listener nulls the field so onDraw will not restart it
   * until initAnimators rebuilds it.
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
   * Level 1 is fully opaque and 0 fully transparent; any other value leaves alpha as it is but
   * still redraws.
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
   * stopped is set before cancelling so late updates are ignored; the offset returns to 0 only
   * when a scroll animator exists.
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
      // The width of one CJK character stands in for the glyph height: the baseline is (height -
      // cnWidth) / 2 + cnWidth, so height 60 and cnWidth 30 put it at y 45.
      float cnWidth = this.getPaint().measureText("一");
      Paint paint = this.getPaint();
      paint.setColor(this.getCurrentTextColor());
      // Alpha 204 on an opaque colour gives 204; on a colour with alpha 128 it gives 204 * 128 /
      // 255 = 102.
      paint.setAlpha((alpha * Color.alpha(this.getCurrentTextColor()) / 255));
      overflowing = false;
      Drawable top = getResources().getDrawable(R.drawable.img_hot);
      int width = top.getIntrinsicWidth();
      if (isNews) {
        canvas.drawText(text, scrollOffset, (this.getHeight() - cnWidth) / 2 + cnWidth, paint);
        // The trailing copy appears once the first copy has moved more than gap pixels left.
        if (scrollOffset < -gap) {
          canvas.drawText(text, scrollOffset + scrollDistance,
              (this.getHeight() - cnWidth) / 2 + cnWidth, paint);
        }
        int height = top.getIntrinsicHeight();
        // Here overflow counts the badge: text 150, badge 30 and padding 20 overflow any view up
        // to 200 wide, so the badge is pinned to the right edge; otherwise it follows the text at
        // textWidth + iconPadding.
        if (textWidth + width + iconPadding >= this.getWidth()) {
          overflowing = true;
          drawIcon(canvas);
          top.setBounds(this.getWidth() - width, (int) (this.getHeight() - cnWidth) / 2
              + iconVerticalOffset, this.getWidth(), height
              + (int) (this.getHeight() - cnWidth) / 2 + iconVerticalOffset);
          top.setAlpha(alpha);
          top.draw(canvas);
        } else {
          top.setBounds((int) textWidth + iconPadding, (int) (this.getHeight() - cnWidth) / 2
              + iconVerticalOffset, (int) textWidth + width + iconPadding, height
              + (int) (this.getHeight() - cnWidth) / 2 + iconVerticalOffset);
          top.setAlpha(alpha);
          top.draw(canvas);
        }
      } else if (textWidth > this.getWidth()) {
        overflowing = true;
        canvas.drawText(text, scrollOffset, (this.getHeight() - cnWidth) / 2 + cnWidth, paint);
        if (scrollOffset < -gap) {
          canvas.drawText(text, scrollOffset + scrollDistance,
              cnWidth + (this.getHeight() - cnWidth) / 2, paint);
        }
        drawIcon(canvas);
      } else {
        // Fitting text is pinned at x 0, discarding any offset left from an earlier scroll.
        scrollOffset = 0.0f;
        canvas.drawText(text, scrollOffset, cnWidth + (this.getHeight() - cnWidth) / 2, paint);
      }
      // Animators are started from the draw pass, only on overflow and when built and not running;
      // stopped is cleared so scroll updates take effect again.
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
    // Losing focus clears the pressed state so drawIcon draws the image again.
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

  public void setIsNews(boolean isNews) {
    this.isNews = isNews;
  }

  public void setMarqueeDelay(long marqueeDelay) {
    this.marqueeDelay = marqueeDelay;
  }

  @Override
  public void setPressed(boolean pressed) {
    // Redraws because drawIcon depends on the pressed state.
    super.setPressed(pressed);
    invalidate();
  }
}

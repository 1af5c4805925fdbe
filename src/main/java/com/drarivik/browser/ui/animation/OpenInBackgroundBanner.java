/*
 * Shows a transient banner with a favicon and a title. It slides up from one banner height below
 * over 600 ms, slides straight back down over the next 600 ms, and is then hidden. Its width is
 * fixed once at construction to the shorter screen side, falling back to a dimension resource.
 */
package com.drarivik.browser.ui.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.DeviceUtils;

import org.chromium.base.ApiCompatibilityUtils;

public class OpenInBackgroundBanner {

    View bannerView;
    ImageView faviconView;
    TextView titleView;

    /**
     * The banner view and its children must exist under parent; the title is forced onto one line
     * with an ellipsis at the end.
     */
    public OpenInBackgroundBanner(View parent) {
        bannerView = parent.findViewById(R.id.open_in_background_view);
        faviconView = (ImageView) bannerView.findViewById(R.id.fav_icon);
        titleView = (TextView) bannerView.findViewById(R.id.background_window_title);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The shorter screen side keeps the banner the same width in portrait and landscape; for
        // example, a 1080 by 1920 screen gives 1080.
        int minWidth = Math.min(DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight());
        setBannerWidth(minWidth);
    }

    /**
     * A non-positive width falls back to the open_in_bg_width dimension. The banner must already
     * have layout params, since they are modified in place.
     */
    private void setBannerWidth(int width) {
        if (width <= 0) {
            width = bannerView.getResources().getDimensionPixelSize(R.dimen.open_in_bg_width);
        }
        ViewGroup.LayoutParams params = bannerView.getLayoutParams();
        params.width = width;
        bannerView.setLayoutParams(params);
    }

    /**
     * A null bitmap falls back to the default bookmark icon and a null title to the
     * open-in-new-window string. The view is made visible before the animation starts.
     */
    public void showBanner(final Bitmap bmp, final String title) {
        if (bmp != null) {
            BitmapDrawable drawable = new BitmapDrawable(bannerView.getResources(), bmp);
            ApiCompatibilityUtils.setBackgroundForView(faviconView, drawable);
        } else {
            faviconView.setBackgroundResource(R.drawable.bookmark_default_icon);
        }
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.open_in_new_window);
        }
        bannerView.setVisibility(View.VISIBLE);

        // Y values are fractions of the banner's own height, running from 1 (one full height
        // below) to 0; fillAfter holds it at 0 once done.
        Animation flingIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        flingIn.setDuration(600);
        flingIn.setFillAfter(true);
        flingIn.setInterpolator(new TailDecelerateInterpolator());

        Animation flingOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        flingOut.setDuration(600);
        // Starts exactly as flingIn ends, so there is no rest between the two and the whole run
        // takes 1200 ms.
        flingOut.setStartOffset(600);
        flingOut.setInterpolator(new AccelerateInterpolator(2));

        // Passing false lets each child keep its own interpolator instead of sharing one from the
        // set.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(flingIn);
        set.addAnimation(flingOut);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Once both parts finish, GONE removes the banner from layout.
            public void onAnimationEnd(Animation animation) {
                bannerView.setVisibility(View.GONE);
            }
        });
        bannerView.startAnimation(set);
    }

    /**
     * Decelerates over the first 90% of input, scaled into 0 to 0.9, then grows linearly at a
     * tenth of the rate. For example, input 0.5 gives (1 - 0.5^4.4) * 0.9, about 0.857, and input
     * 0.95 gives 0.9 + 0.05 * 0.1 = 0.905.
     */
    class TailDecelerateInterpolator implements Interpolator {

        private Interpolator decelerator = new DecelerateInterpolator(2.2f);
        private float threshold = 0.9f;

        public float getInterpolation(float input) {
            if (input < threshold) {
                return decelerator.getInterpolation(input) * threshold;
            } else {
                float t = (input - threshold) * (1 - threshold);
                return threshold + t;
            }
        }

    }

}

/*
 * Bottom menu layout with a single clean button that slides up into view and down out of it. Child
 * views are bound once inflation finishes, and the button starts disabled in the disabled colour.
 * The setters guard against unbound views and keep the button's enabled state and its text and
 * icon colours in step. Taps on the enabled button report type 0 to the registered listener.
 */
package com.drarivik.browser.ui.smart.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.IconFontTextView;

public class SmartPopRootMenu extends RelativeLayout implements View.OnClickListener {
    /**
     * Set to false by a slideIn that runs, and to true by every slideOut call.
     */
    private boolean menuHidden = true;
    private KRootMenuListener rootMenuListener = null;
    private RelativeLayout cleanLayout;
    private IconFontTextView deleteIcon;
    private TextView cleanText;

    public interface KRootMenuListener {
        public void onCleanClick(int type);
    }

    public SmartPopRootMenu(Context context) {
        super(context);
    }

    public SmartPopRootMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The inflated children must contain these ids; otherwise the setTextColor and listener calls
     * throw.
     */
    private void bindViews() {
        cleanLayout = (RelativeLayout) findViewById(R.id.rootmenu_btn_clean_layout);
        deleteIcon = (IconFontTextView) findViewById(R.id.rootmenu_delete_icon);
        deleteIcon.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
        cleanText =  (TextView) findViewById(R.id.rootmenu_btn_clean);
        cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
        // A disabled view gets no clicks, so onCleanClick cannot fire until
        // setRootMenuButtonEnable(true) is called.
        cleanLayout.setEnabled(false);
        cleanLayout.setOnClickListener(this);
    }

    /**
     * Works only when the view is already VISIBLE, so callers must make it visible first.
     * Otherwise it returns early and menuHidden stays unchanged.
     */
    public void slideIn() {
        if (getVisibility() == View.VISIBLE) {
            // A view resting at 0 is first moved down by its height, or by 50dp while its height
            // is still 0 before layout. The animation then slides it up into place.
            if (getTranslationY() == 0) setTranslationY(getHeight() == 0 ?
                        ScreenMetrics.dpToPx(50.0F) : getHeight());
            // animate() returns the view's single animator. cancel stops any slide in progress,
            // and setListener replaces the GONE listener left by slideOut.
            ViewPropertyAnimator animator = animate();
            animator.cancel();
            animator.translationY(0);
            animator.setDuration(200);
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(VISIBLE);
                }
            });
            animator.start();
        } else {
            return;
        }
        menuHidden = false;
    }

    /**
     * Slides down by the view's height over 200 ms and sets GONE at the end. If the view is not
     * VISIBLE, the call only records menuHidden.
     */
    public void slideOut() {
        menuHidden = true;
        if (getVisibility() == View.VISIBLE) {
            ViewPropertyAnimator animator = animate();
            animator.cancel();
            animator.translationY(getHeight());
            animator.setDuration(200);
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            });
            animator.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rootmenu_btn_clean_layout:
                if (rootMenuListener != null) {
                    rootMenuListener.onCleanClick(0);
                }
                break;
        }
    }

    /**
     * Children exist only after inflation. A menu built in code without inflating keeps null
     * fields, which the setters below check.
     */
    @Override
    protected void onFinishInflate() {
        bindViews();
    }

    public void setKRootMenuListener(KRootMenuListener rootMenuListener) {
        this.rootMenuListener = rootMenuListener;
    }

    public void setRootLayoutActivated(boolean activated) {
        if (cleanLayout != null) {
            cleanLayout.setActivated(activated);
        }
    }

    public void setRootLayoutBackground(int resid) {
        if (cleanLayout != null) {
            cleanLayout.setBackgroundResource(resid);
        }
    }

    public void setRootLayoutBackgroundColor(int colorId) {
        if (cleanLayout != null) {
            cleanLayout.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * Keeps the colours in step with the enabled state. Does nothing before the views are bound.
     */
    public void setRootMenuButtonEnable(boolean enable) {
        if (cleanLayout != null) {
            cleanLayout.setEnabled(enable);
            setRootMenuButtonImg(enable);
        }
    }

    public void setRootMenuButtonImg(boolean enabled) {
        if (cleanText == null || deleteIcon == null) return;
        if (enabled) {
            cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_enable));
            deleteIcon.setTextColor(getResources().getColor(R.color.btn_foot_delete_enable));
        } else {
            cleanText.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
            deleteIcon.setTextColor(getResources().getColor(R.color.btn_foot_delete_unenable));
        }
    }

    public void setRootMenuButtonText(int text_id) {
        if (cleanText != null) {
            cleanText.setText(text_id);
        }
    }
}

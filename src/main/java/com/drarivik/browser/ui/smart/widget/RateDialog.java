/*
 * Builds and runs a rating prompt dialog. The constructor inflates the layout into a SmartDialog,
 * sizes the window, binds the face, text, five stars and three buttons, and fills in the text for
 * the chosen prompt type. show() displays the dialog and logs a show event. After a delay it
 * starts a handler-driven sequence that pulses each star in turn, then plays the face animation
 * once the last star settles. A button tap dismisses the dialog, updates the rating preferences,
 * logs the tap with a scenario code for the prompt type and starts the matching follow-up.
 * Dismissal clears pending star messages and stores the current time.
 */
package com.drarivik.browser.ui.smart.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.env.AppConfig;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.MarketLauncher;
import com.drarivik.toolkit.ToolkitActivity;

import text.style.font.util.TextStyler;

public class RateDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private SmartDialog dialog;
    private Context context;
    private RatePromptType promptType;
    private PopupRateController.RateButtonClickListener clickListener;
    private ImageView faceView;
    private TextView titleView;
    private TextView contentView;
    private ImageView star1View;
    private ImageView star2View;
    private ImageView star3View;
    private ImageView star4View;
    private ImageView star5View;
    private Button rateButton;
    private Button feedbackButton;
    private ImageView closeView;
    /**
     * Orientation captured at construction. The hidden watcher view dismisses the dialog when a
     * later configuration reports a different one.
     */
    private int orientation;
    /**
     * Handler message codes. They are final ints with constant initializers, so they count as
     * constant expressions, which lets them appear as case labels in the handler's switch.
     */
    public final int msgStartTimer = 1;
    public final int msgStar1 = 2;
    public final int msgStar2 = 3;
    public final int msgStar3 = 4;
    public final int msgStar4 = 5;
    public final int msgStar5 = 6;
    /**
     * Milliseconds from show() until the star sequence begins.
     */
    public final int startDelay = 500;
    /**
     * Length of each half of a star's pulse and also the gap between successive stars. Star n
     * therefore lights at 500 + (n-1)*100 ms after show(): 500, 600, 700, 800, 900.
     */
    public final int animationDuration = 100;

    public static enum RatePromptType {
        EXITAPPLICATION, STOPVISITING, VIRUSCHECK
    }

    /**
     * Created without an explicit Looper, so messages run on the constructing thread's looper. The
     * callbacks touch views, so the constructor belongs on the UI thread.
     */
    private Handler handler;

    public RateDialog(Context context, RatePromptType promptType, PopupRateController.RateButtonClickListener clickListener) {
        // Each star message switches that star to the bright image and then animates it.
        // msgStartTimer only fans out the five star messages.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msgStartTimer:
                        scheduleStars();
                        break;
                    case msgStar1:
                        star1View.setImageResource(R.drawable.gp_guide_star_bright);
                        animateStarIn(star1View);
                        break;
                    case msgStar2:
                        star2View.setImageResource(R.drawable.gp_guide_star_bright);
                        animateStarIn(star2View);
                        break;
                    case msgStar3:
                        star3View.setImageResource(R.drawable.gp_guide_star_bright);
                        animateStarIn(star3View);
                        break;
                    case msgStar4:
                        star4View.setImageResource(R.drawable.gp_guide_star_bright);
                        animateStarIn(star4View);
                        break;
                    case msgStar5:
                        star5View.setImageResource(R.drawable.gp_guide_star_bright);
                        animateStarIn(star5View);
                        break;
                }
                // Returning true marks every message as handled, including unknown codes, so the
                // Handler's own handleMessage is not called.
                return true;
            }
        });

        this.promptType = promptType;
        this.context = context;
        this.clickListener = clickListener;

        Configuration configuration = this.context.getResources().getConfiguration();
        orientation = configuration.orientation;

        // The dialog is created on the application's top context, while the view inflation and
        // resources below come from the passed context.
        Context topContext = KApplication.getInstance().getTopContext();
        dialog = new SmartDialog(topContext);

        // Registering this class means onDismiss runs however the dialog closes: a button, the
        // orientation watcher or the system.
        dialog.setOnDismissListener(this);
        Window window = dialog.getWindow();
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.gp_guide_dialog, null);
        dialog.setContentView(dialogView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        // Invisible child view used to dismiss the dialog when the orientation changes
        ViewGroup group = (ViewGroup) dialogView;
        // The cast above requires the gp_guide_dialog layout to have a ViewGroup root. The
        // zero-size, centred params keep the watcher from taking any space.
        group.addView(new View(this.context) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // Compares against the orientation captured at construction, so configuration
                // changes that keep the orientation leave the dialog open.
                if (newConfig.orientation != orientation) {
                    dialog.dismiss();
                }
            }
        }, layoutParams);

        // Copies the current window attributes so that only gravity and width change.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(window.getAttributes());
        windowParams.gravity = Gravity.CENTER;
        float density = this.context.getResources().getDisplayMetrics().density;
        // Width is the screen width minus 20dp, rounded. Example: at 1080 px and density 3, 1080/3
        // = 360dp, minus 20 = 340dp, times 3 = 1020, plus 0.5 truncates to 1020 px.
        windowParams.width = (int) ((this.context.getResources().getDisplayMetrics().widthPixels / density - 20) * density + 0.5f);
        window.setAttributes(windowParams);

        // Views are looked up through the window after setContentView. A missing id leaves a null
        // field, and the listener calls below then throw.
        faceView = (ImageView) window.findViewById(R.id.gp_guide_face);
        titleView = (TextView) window.findViewById(R.id.gp_guide_title);
        contentView = (TextView) window.findViewById(R.id.gp_guide_content);
        star1View = (ImageView) window.findViewById(R.id.gp_guide_star_0);
        star2View = (ImageView) window.findViewById(R.id.gp_guide_star_1);
        star3View = (ImageView) window.findViewById(R.id.gp_guide_star_2);
        star4View = (ImageView) window.findViewById(R.id.gp_guide_star_3);
        star5View = (ImageView) window.findViewById(R.id.gp_guide_star_4);
        rateButton = (Button) window.findViewById(R.id.gp_guide_rate_5_star);
        feedbackButton = (Button) window.findViewById(R.id.gp_guide_feedback);
        closeView = (ImageView) window.findViewById(R.id.gp_guide_close);
        rateButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        TextStyler.applyStyle(this.context, titleView);
        TextStyler.applyStyle(this.context, contentView);
        TextStyler.applyStyle(this.context, rateButton);
        TextStyler.applyStyle(this.context, feedbackButton);
        rateButton.getPaint().setFakeBoldText(true);

        // A null prompt type makes the enum switch throw NullPointerException here, during
        // construction.
        setPromptText(promptType);
    }

    /**
     * Maps the prompt type to the same scenario code that reportShow uses, then lets
     * reportClickCode pick the action code.
     */
    private void reportClick(int id) {
        switch (promptType) {
            case EXITAPPLICATION:
                reportClickCode(id, "72");
                break;
            case STOPVISITING:
                reportClickCode(id, "73");
                break;
            case VIRUSCHECK:
                reportClickCode(id, "74");
                break;
        }
    }

    /**
     * Logs one event per recognised button: rate sends action "1", feedback "2" and close "3". Any
     * other id logs nothing.
     */
    private void reportClickCode(int id, String scenario) {
        switch (id) {
            case R.id.gp_guide_rate_5_star:// 前往评价
                UserBehaviorLogManager.report(scenario, "1");
                break;
            case R.id.gp_guide_feedback: // 反馈页面
                UserBehaviorLogManager.report(scenario, "2");
                break;
            case R.id.gp_guide_close:
                UserBehaviorLogManager.report(scenario, "3");
                break;
        }
    }

    /**
     * First half of a star's pulse. Over animationDuration, all three animators play together: the
     * star scales from 1 to 1.5 on both axes and fades from transparent to half opacity. The end
     * listener chains into animateStarOut for the same view.
     */
    private void animateStarIn(final View view) {
        AnimatorSet set = new AnimatorSet();
        AnimatorSet.Builder builder;
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 1.5f);
        builder = set.play(scaleXAnimator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.5f);
        builder.with(scaleYAnimator);
        ObjectAnimator alphaYAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 0.5f);
        builder.with(alphaYAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateStarOut(view);
            }
        });
        set.setDuration(animationDuration);
        set.setInterpolator(new LinearInterpolator());
        set.start();
    }

    private void setPromptText(RatePromptType promptType) {
        switch (promptType) {
            case EXITAPPLICATION:
                titleView.setText(context.getResources().getString(R.string.gp_guide_title_exit_application));
                contentView.setText(context.getResources().getString(R.string.gp_guide_content_exit_application));
                break;
            case VIRUSCHECK:
                titleView.setText(context.getResources().getString(R.string.gp_guide_title_virus_check));
                contentView.setText(context.getResources().getString(R.string.gp_guide_content_virus_check));
                break;
            case STOPVISITING:
                titleView.setText(context.getResources().getString(R.string.gp_guide_title_stop_visiting));
                contentView.setText(context.getResources().getString(R.string.gp_guide_content_stop_visiting));
                break;
        }
    }

    /**
     * Second half of the pulse: the star shrinks from 1.5 back to 1 and its alpha rises from 0.5
     * to 1, so it ends at normal size and fully opaque.
     */
    private void animateStarOut(final View view) {
        AnimatorSet set = new AnimatorSet();
        AnimatorSet.Builder builder;
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.5f, 1.0f);
        builder = set.play(scaleXAnimator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.5f, 1.0f);
        builder.with(scaleYAnimator);
        ObjectAnimator alphaYAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        builder.with(alphaYAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only gp_guide_star_4, which is star5View, triggers the face. The face therefore
                // starts about 500 + 400 + 100 + 100 = 1100 ms after show().
                if (view.getId() == R.id.gp_guide_star_4) {
                    startFaceAnimation();
                }
            }
        });
        set.setDuration(animationDuration);
        set.setInterpolator(new LinearInterpolator());
        set.start();
    }

    /**
     * The cast requires the gp_guide_face_animation_start resource to produce an
     * AnimationDrawable. Otherwise it throws ClassCastException.
     */
    private void startFaceAnimation() {
        faceView.setImageResource(R.anim.gp_guide_face_animation_start);
        AnimationDrawable animationDrawable = (AnimationDrawable) faceView.getDrawable();
        animationDrawable.start();
    }

    /**
     * Posts the five star messages at 0, 100, 200, 300 and 400 ms. Each pulse lasts 2 × 100 ms, so
     * each star's pulse overlaps half of the next one's.
     */
    private void scheduleStars() {
        handler.sendEmptyMessage(msgStar1);
        handler.sendEmptyMessageDelayed(msgStar2, animationDuration);
        handler.sendEmptyMessageDelayed(msgStar3, animationDuration * 2);
        handler.sendEmptyMessageDelayed(msgStar4, animationDuration * 3);
        handler.sendEmptyMessageDelayed(msgStar5, animationDuration * 4);
    }

    /**
     * Logs a show event with action "0" under the same per-type scenario code that reportClick
     * uses.
     */
    private void reportShow() {
        switch (promptType) {
            case EXITAPPLICATION:
                UserBehaviorLogManager.report("72", "0");
                break;
            case STOPVISITING:
                UserBehaviorLogManager.report("73", "0");
                break;
            case VIRUSCHECK:
                UserBehaviorLogManager.report("74", "0");
                break;
        }
    }

    /**
     * Shows and logs only when the dialog is not already showing, but posts the start message on
     * every call. A second call while visible therefore queues another star sequence.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            reportShow();
        }
        handler.sendEmptyMessageDelayed(msgStartTimer, startDelay);
    }

    /**
     * Does nothing unless the dialog is showing. When it does dismiss, onDismiss runs and clears
     * pending star messages.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Every branch dismisses first, which runs onDismiss and stores the current time as the
     * later-tips timestamp. Close and rate both switch the rate-tips preference off. Only close
     * notifies clickListener. Feedback stores a new timestamp and opens the feedback toolkit
     * screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.gp_guide_close:
                dismiss();
                PrefSettingsModel.getInstance().saveGpRateTips(false);
                reportClick(v.getId());
                if (clickListener != null) {
                    clickListener.onRateButtonClick();
                }
                break;
            case R.id.gp_guide_rate_5_star:
                dismiss();
                // Opens the store page for this app's package, using the context passed to the
                // constructor.
                MarketLauncher.openMarket(context ,AppConfig.packageName);
                PrefSettingsModel.getInstance().saveGpRateTips(false);
                reportClick(v.getId());
                break;
            case R.id.gp_guide_feedback:
                dismiss();
                PrefSettingsModel.getInstance()
                        .saveGpRateLaterTips(System.currentTimeMillis());
                reportClick(v.getId());
                ToolkitActivity.startToolkit(context, R.layout.feedback_layout);   // 反馈人口
                break;
        }
    }

    /**
     * Passing a null token removes every queued star and start message, so none fire after the
     * dialog has closed. Animations already running are not cancelled here. The dismissal time is
     * saved on every close path.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        handler.removeCallbacksAndMessages(null);
        PrefSettingsModel.getInstance().saveGpRateLaterTips(
                System.currentTimeMillis());
    }
}

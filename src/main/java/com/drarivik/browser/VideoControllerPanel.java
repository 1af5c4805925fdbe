/*
 * Overlay laid above a playing video that turns touches into gestures. A vertical drag that starts
 * in the left third sets window brightness, one in the right third sets music volume, and taps are
 * replayed to the video view while the controls panel is toggled. The lock button switches to a
 * locked mode. There, touches only show or hide the panel, the orientation is pinned to the
 * current landscape side, and a progress bar refreshes once per second. MessageHandler drives that
 * refresh and the 3 s auto-hide. setVideoView must be called before any tap or lock, because both
 * dispatch to videoView. release restores system brightness and drops queued messages.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.armorfly.premium.R;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.impl.CircleProgressBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 视频播放时覆盖在视频上的控制面板，功能包括：
 * <ul>
 * <li>屏幕锁定
 * <li>音量调节、亮度调节
 * </ul>
 */
public class VideoControllerPanel extends FrameLayout implements GestureDetector.OnGestureListener,
        View.OnClickListener {
    /**
     * Message codes handled by MessageHandler: auto-hide of the panel, and one tick of the locked
     * progress loop.
     */
    private static final int MSG_HIDE = 1;
    private static final int MSG_UPDATE_LOCKED_PROGRESS = 2;
    // 自动隐藏控制按钮
    private static final int AUTO_HIDE_DELAY = 3 * 1000;

    /**
     * The first-time guide removes itself after 10 s unless a drag dismisses it sooner.
     */
    private static final int AUTO_HIDE_DELAY_GUIDE_VIEW = 10 * 1000;

    // 常量
    private static final double LEFT_BOUND_RATIO = 0.33;
    /**
     * The horizontal start of a drag picks the mode: x below 0.33·width is brightness, above
     * 0.67·width is volume, and the middle is ignored. For a width of 1080 these bounds are 356.4
     * and 723.6.
     */
    private static final double RIGHT_BOUND_RATIO = 0.67;
    /**
     * Brightness floor, so the window is never set fully dark. resetGestureState also uses it to
     * tell that a brightness drag has started.
     */
    private static final float MIN_BRIGHTNESS = 0.01f;

    /**
     * Chosen on the first scroll event of a gesture and kept until resetGestureState.
     */
    private static enum ScrollMode {
        UNDEFINED,
        LEFT,
        RIGHT,
    }

    /**
     * Set by setVideoView; taps, lock and unlock dispatch touch events to it.
     */
    private View videoView;
    private View contentView;
    private View guideView;
    private ImageView lockButton;
    private Drawable lockDrawable;
    private Drawable unlockDrawable;
    private ProgressBar lockedProgress;
    private CircleProgressBar volumeProgress;
    /**
     * Assigned the same widget as volumeProgress in initViews, so a single circular indicator
     * shows both values.
     */
    private CircleProgressBar brightnessProgress;
    private Activity activity;
    private Window window;
    /**
     * Comes from getMediaPlayerControl; null before API 14 or when no player control is found, in
     * which case the lock progress and timeout report are skipped.
     */
    private MediaController.MediaPlayerControl mediaController;
    private AudioManager audioManager;
    private WindowManager windowManager;
    private GestureDetector gestureDetector;

    // 屏幕是否处于锁定状态
    private boolean locked;

    // 控制面板是否可见
    private boolean panelVisible;
    // 是否已经安排了自动隐藏
    private boolean hideScheduled;
    // 锁定状态下，是否正在更新播放进度
    private boolean lockProgressActive;

    // 触摸手势相关
    private float maxVolume;
    /**
     * -1 means no volume drag is in progress; the first adjustVolume call of a drag reads the
     * current stream volume into these.
     */
    private float startVolume = -1;
    private float currentVolume = -1;
    private float startBrightness = -1;
    private float currentBrightness = -1;

    /**
     * Copy of the ACTION_DOWN event, kept so onSingleTapUp can replay the down and up pair to the
     * video view.
     */
    private MotionEvent downEvent;
    private ScrollMode scrollMode = ScrollMode.UNDEFINED;
    /**
     * Only the first onScroll of a gesture classifies it; later scrolls in UNDEFINED mode do
     * nothing.
     */
    private boolean firstScroll = true;
    /**
     * Once true, onTouchEvent stops feeding the gesture detector until ACTION_UP or ACTION_CANCEL
     * resets it.
     */
    private boolean gestureConsumed;
    /**
     * The handler holds the panel only weakly; a message that arrives after the panel has been
     * collected is ignored.
     */
    private Handler messageHandler = new MessageHandler(new WeakReference<VideoControllerPanel>(
            this));

    private Runnable hideGuideRunnable;

    public VideoControllerPanel(Context context) {
        this(context, null);
    }

    public VideoControllerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Depth-first search that returns the first SurfaceView in child order, or null if there is
     * none.
     */
    private SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        } else if (view instanceof ViewGroup) {
            return findSurfaceViewInGroup((ViewGroup) view);
        }
        return null;
    }

    private SurfaceView findSurfaceViewInGroup(ViewGroup parent) {
        final int count = parent.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View view = parent.getChildAt(i);
            if (view instanceof SurfaceView) {
                return (SurfaceView) view;
            } else if (view instanceof ViewGroup) {
                SurfaceView result = findSurfaceViewInGroup((ViewGroup) view);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Reports only when the duration is not positive, meaning the video never loaded. It sends the
     * page URL, the playing flag, the duration, the position and the buffer percentage.
     */
    public void reportPlayTimeout(String url) {
        if (mediaController == null || url == null){
            return;
        }

        // 目前只报告没有成功加载出视频的情况
        final int duration = mediaController.getDuration();
        if (duration <= 0) {
            HashMap<String,String> params = new HashMap<String,String>(5);
            params.put("weburl", url);
            params.put("is_play", mediaController.isPlaying() ? "1" : "0");
            params.put("duration", Integer.toString(duration));
            params.put("position", Integer.toString(mediaController.getCurrentPosition()));
            params.put("percent", Integer.toString(mediaController.getBufferPercentage()));
            UserBehaviorLogManager.reportWithParams("video", "play_timeout", params);
        }
    }

    /**
     * deltaY is the total upward drag since touch-down as a fraction of panel height, not a
     * per-event step. The target is start + maxVolume·deltaY, clamped to [0, maxVolume]: with max
     * 15 and start 5, a drag of 0.2 gives 8. The int cast truncates, and exceptions from
     * setStreamVolume are swallowed.
     */
    private void adjustVolume(float deltaY) {
        if (startVolume < 0) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = startVolume;

            volumeProgress.setVisibility(View.VISIBLE);
            updateVolumeIndicator(0, startVolume);
        }

        final float targetVolume = Math.min(Math.max(startVolume + maxVolume * deltaY, 0),
                maxVolume);
        if (targetVolume != currentVolume) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) targetVolume, 0);
            } catch(Exception e) {
            }
            updateVolumeIndicator(currentVolume, targetVolume);
            currentVolume = targetVolume;
        }

        dismissGuideOnScroll(deltaY);
    }

    /**
     * Shows the mute icon when the target reaches 0, and brings back the volume icon only when
     * rising from exactly 0.
     */
    private void updateVolumeIndicator(float originVolume, float targetVolume) {
        volumeProgress.setProgress(targetVolume / maxVolume);
        if (Float.compare((float) 0, targetVolume) == 0) {
            volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_mute);
        } else if (Float.compare((float) 0, originVolume) == 0) {
            volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_volumn);
        }
    }

    /**
     * Clears the flag on the view and on every descendant, writing only where the flag is set.
     */
    private void clearSystemUiFlag(final View view, final int flag) {
        final int systemUiVisibility = view.getSystemUiVisibility();
        if ((systemUiVisibility & flag) != 0) {
            view.setSystemUiVisibility(systemUiVisibility & (~flag));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) view;
            for (int i = parent.getChildCount() - 1; i >= 0; --i) {
                clearSystemUiFlag(parent.getChildAt(i), flag);
            }
        }
    }

    private void setPanelVisibleIfUnlocked(boolean visible) {
        if (!locked) {
            setPanelVisible(visible);
        }
    }

    /**
     * The guide is dismissed only once a drag covers at least 10% of the height; its timed
     * runnable is cancelled first so it cannot fire again.
     */
    private void dismissGuideOnScroll(float marginY) {
        if (guideView != null && Math.abs(marginY) >= 0.1f) {
            messageHandler.removeCallbacks(hideGuideRunnable);
            hideGuide();
        }
    }

    private void setup() {
        Context context = getContext();
        // The context is cast to Activity, so the panel can only be built inside an activity; the
        // window and orientation calls rely on it.
        activity = (Activity) context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        gestureDetector = new GestureDetector(context, this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        window = activity.getWindow();

        initViews();
    }

    /**
     * Unlike volume, the drag fraction is added directly, so a full-height drag spans the whole
     * 0–1 range. A negative window value means "follow the system", so the start comes from the
     * 0–255 system setting. For example, 128 gives about 0.502, and a 0.3 upward drag then gives
     * 0.802, clamped to [0.01, 1].
     */
    private void adjustBrightness(float deltaY) {
        if (startBrightness < 0) {
            float brightness = window.getAttributes().screenBrightness;
            if (brightness < 0) {
                brightness = ScreenMetrics
                        .getSystemBrightness(getContext()) / 255.0f;
            }
            currentBrightness = startBrightness = Math.min(Math.max(brightness, MIN_BRIGHTNESS), 1);
            brightnessProgress.setVisibility(View.VISIBLE);
            brightnessProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_brightness);
            updateBrightnessIndicator(startBrightness);
        }
        final float targetBrightness = Math.min(
                Math.max(startBrightness + deltaY, MIN_BRIGHTNESS), 1);
        if (targetBrightness != currentBrightness) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = targetBrightness;
            window.setAttributes(lp);
            updateBrightnessIndicator(targetBrightness);
            currentBrightness = targetBrightness;
        }

        dismissGuideOnScroll(deltaY);
    }

    private void initViews() {
        final Context context = VideoControllerPanel.this.getContext();
        final Resources resources = context.getResources();

        // The layout is inflated into this panel, and the controls container starts hidden.
        LayoutInflater.from(context).inflate(R.layout.video_controller_panel, this);
        contentView = findViewById(R.id.content);
        contentView.setVisibility(View.GONE);

        lockButton = (ImageView) findViewById(R.id.lock_btn);
        lockDrawable = resources.getDrawable(R.drawable.akbm_mediacontroller_lock);
        unlockDrawable = resources.getDrawable(R.drawable.akbm_mediacontroller_unlock);
        lockButton.setOnClickListener(this);

        lockedProgress = (ProgressBar) findViewById(R.id.locked_progress);
        // A max of 1000 makes the locked progress bar count in per-mille, which matches
        // updateProgressAndGetPosition.
        lockedProgress.setMax(1000);

        volumeProgress = (CircleProgressBar) findViewById(R.id.volume_progress);
        float density = resources.getDisplayMetrics().density;
        // The oval bounds are given in dp and converted through the screen density.
        RectF boundRect = new RectF(6.5f * density, 6.5f * density, 75 * density, 75 * density);
        volumeProgress.setOvalBound(boundRect);
        volumeProgress.setVisibility(View.GONE);
        volumeProgress.setBackground(R.drawable.akbm_mediacontroller_gesture_volumn);

        brightnessProgress = volumeProgress;

        // The guide is shown only on the first video ever loaded; the preference is cleared before
        // showing it.
        if (BrowserPrefs.isFirstLoadVideo()) {
            BrowserPrefs.setFirstLoadVideo(false);
            showGuide();
        }
    }

    private void updateBrightnessIndicator(float brightness) {
        brightnessProgress.setProgress(brightness);
    }

    /**
     * Inflates the guide into this panel and schedules its removal after 10 s. The lock button is
     * hidden while the guide is up.
     */
    private void showGuide() {
        LayoutInflater.from(getContext()).inflate(R.layout.akbm_video_guide_view, this);
        guideView = findViewById(R.id.akbm_guide_video_layout);

        hideGuideRunnable = new Runnable() {
            @Override
            public void run() {
                hideGuide();
            }
        };
        messageHandler.postDelayed(hideGuideRunnable, AUTO_HIDE_DELAY_GUIDE_VIEW);

        // 隐藏掉Lock 按钮
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Reached either from the timer or from a drag; the drag path cancels the timer before calling
     * this.
     */
    private void hideGuide() {
        removeView(guideView);
        guideView = null;

        hideGuideRunnable = null;

        // 显示Lock 按钮
        lockButton.setVisibility(View.VISIBLE);
    }

    /** 重置手势处理的状态 */
    private void resetGestureState() {
        // Each indicator is hidden only if its drag actually started, so a tap or a middle drag
        // leaves visibility alone.
        if (startVolume >= 0) {
            startVolume = -1;
            currentVolume = -1;
            volumeProgress.setVisibility(View.GONE);
        }
        // The start value is clamped to at least MIN_BRIGHTNESS, so this test is true exactly when
        // a brightness drag ran.
        if (startBrightness >= MIN_BRIGHTNESS) {
            currentBrightness = -1;
            startBrightness = -1;
            brightnessProgress.setVisibility(View.GONE);
        }

        downEvent = null;
        scrollMode = ScrollMode.UNDEFINED;
        firstScroll = true;
        gestureConsumed = false;
    }

    /**
     * Returns null before API 14. From API 14 to 18 it reflects on the static mHTML5VideoView
     * field of the webkit proxy player, and any failure is logged and gives null. From API 19 it
     * uses videoView itself when that view implements the control interface.
     */
    private MediaController.MediaPlayerControl getMediaPlayerControl() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // 参看 android/webkit/HTML5VideoViewProxy.java
            final String proxyClassName = "android.webkit.HTML5VideoViewProxy$VideoPlayer";
            try {
                Class<?> playerClass = Class.forName(proxyClassName);
                Field field = playerClass.getDeclaredField("mHTML5VideoView");
                field.setAccessible(true);
                final Object videoView = field.get(playerClass);
                if (videoView instanceof MediaController.MediaPlayerControl) {
                    return (MediaController.MediaPlayerControl) videoView;
                }
            } catch (ClassNotFoundException e) {
                Logger.d("VideoControllerPanel", "Can't find class " + proxyClassName);
            } catch (NoSuchFieldException e) {
                Logger.d("VideoControllerPanel", "Can't find field mHTML5VideoView in " + proxyClassName);
            } catch (IllegalArgumentException e) {
                Logger.d("VideoControllerPanel", "Fail to get value of mHTML5VideoView: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.d("VideoControllerPanel", "Illegal access to  mHTML5VideoView: " + e.getMessage());
            }
        } else {
            if (videoView instanceof MediaController.MediaPlayerControl) {
                return (MediaController.MediaPlayerControl) videoView;
            }
        }
        return null;
    }

    /**
     * Cancels any queued hide before scheduling a new one, so only one MSG_HIDE is pending and the
     * 3 s countdown restarts.
     */
    private void showControls() {
        setPanelVisible(true);
        cancelAutoHide();
        scheduleAutoHide();
    }

    private void hideControls() {
        cancelAutoHide();
        setPanelVisible(false);
    }

    /**
     * hideScheduled lets cancelAutoHide skip removeMessages when nothing is queued.
     */
    private void scheduleAutoHide() {
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE, AUTO_HIDE_DELAY);
        hideScheduled = true;
    }

    private void cancelAutoHide() {
        if (hideScheduled) {
            messageHandler.removeMessages(MSG_HIDE);
            hideScheduled = false;
        }
    }

    private void toggleLock() {
        locked = !locked;

        if (locked) {
            lockScreen();
        } else {
            unlockScreen();
        }
    }

    /**
     * Stops the progress loop, taps the video to bring back its own controls, restores sensor
     * landscape and cancels auto-hide; the panel's visibility is left as it is.
     */
    private void unlockScreen() {
        lockButton.setImageDrawable(unlockDrawable);
        if (lockProgressActive) {
            lockProgressActive = false;
            lockedProgress.setVisibility(View.GONE);
            messageHandler.removeMessages(MSG_UPDATE_LOCKED_PROGRESS);
        }
        // 模拟单击事件来显示底层视频的控制面板
        dispatchTapToVideo();
        // 锁定时会固定屏幕方向，解锁时恢复为随传感器切换的横屏
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        cancelAutoHide();

        ToastHelper.showToast(getContext(), R.string.akbm_screen_unlocked);
    }

    /**
     * With a known duration it shows the progress bar and aligns the first update to the next
     * whole second: at position 12345 ms the delay is 1000 - 345 = 655 ms. It then taps the video
     * to close its controls, clears low profile on the video tree and pins the orientation.
     * ROTATION_90 maps to LANDSCAPE and any other rotation to REVERSE_LANDSCAPE.
     */
    private void lockScreen() {
        lockButton.setImageDrawable(lockDrawable);

        if (mediaController != null) {
            final int duration = mediaController.getDuration();
            if (duration > 0) {
                lockProgressActive = true;
                lockedProgress.setVisibility(View.VISIBLE);
                int position = updateProgressAndGetPosition();
                // 更新进度的消息循环与播放时间同步
                messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOCKED_PROGRESS,
                        1000 - position % 1000);
            }
        }

        // 模拟单击事件来关闭底层视频的控制面板
        dispatchTapToVideo();
        clearSystemUiFlag(videoView, View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // 选择特定的屏幕方向进行锁定
        switch (windowManager.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        default:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        }
        scheduleAutoHide();

        ToastHelper.showToast(getContext(), R.string.akbm_screen_locked);
    }

    /**
     * Progress is per-mille: position 30000 of duration 120000 gives 250. The long multiply keeps
     * position·1000 from overflowing int for positions past about 2147483 ms. Buffer percent ×10
     * fits the same scale. Returns 0 when there is no controller or the duration is unknown.
     */
    private int updateProgressAndGetPosition() {
        int position = 0;
        if (mediaController != null) {
            final int duration = mediaController.getDuration();
            if (duration > 0) {
                position = mediaController.getCurrentPosition();
                long p = ((long) position) * 1000 / duration;
                lockedProgress.setProgress((int) p);
                int b = mediaController.getBufferPercentage();
                lockedProgress.setSecondaryProgress(b * 1000 / 100);
            } else {
                lockedProgress.setProgress(0);
                lockedProgress.setSecondaryProgress(0);
            }
        }
        return position;
    }

    // 向底层视频发送一个单击事件，以实现 show/hide 控制面板的效果
    private void dispatchTapToVideo() {
        // The synthetic down is placed at the panel's centre; the up is sent only if the video
        // accepted the down, and both events are recycled.
        final long now = SystemClock.uptimeMillis();
        final MotionEvent down = MotionEvent
                .obtain(now, now, MotionEvent.ACTION_DOWN, getWidth() / 2, getHeight() / 2, 0);
        if (videoView.dispatchTouchEvent(down)) {
            final MotionEvent up = MotionEvent.obtain(down);
            up.setAction(MotionEvent.ACTION_UP);
            videoView.dispatchTouchEvent(up);
            up.recycle();
        }
        down.recycle();
    }

    private void setPanelVisible(boolean visible) {
        panelVisible = visible;
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A visible panel shows the system UI and a hidden one switches to low profile.
        setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // While locked progress is active, updates run only while the panel is visible;
        // sendEmptyMessage triggers an immediate tick, which then reschedules itself.
        if (lockProgressActive) {
            if (panelVisible) {
                messageHandler.sendEmptyMessage(MSG_UPDATE_LOCKED_PROGRESS);
            } else {
                messageHandler.removeMessages(MSG_UPDATE_LOCKED_PROGRESS);
            }
        }
    }

    public void release() {
        // 恢复使用系统的屏幕亮度
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 hands brightness back to the system setting; removeCallbacksAndMessages(null) also
        // drops the guide's timed runnable.
        lp.screenBrightness = -1;
        window.setAttributes(lp);

        messageHandler.removeCallbacksAndMessages(null);
    }

    /** 返回值表示事件是否已被消费掉 */
    public boolean consumeBackWhenLocked() {
        // When locked, Back shows the controls and a toast and reports the key as consumed; when
        // unlocked it returns false and does nothing.
        if (locked) {
            showControls();
            ToastHelper.showToast(getContext(), R.string.akbm_back_key_locked);
        }
        return locked;
    }

    @Override
    public void onClick(View v) {
        if (v == lockButton) {
            toggleLock();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // 需要 copy 后再保存
        downEvent = e.copy();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean processed = false;
        // While locked, any scroll marks the gesture consumed, so the rest of it bypasses the
        // detector and only resetGestureState runs.
        if (locked) {
            gestureConsumed = true;
        } else {
            switch (scrollMode) {
            case LEFT:
            case RIGHT:
                // 向上滑动为正值：右侧调节音量，左侧调节亮度
                float step = (e1.getY() - e2.getY()) / getHeight();
                if (scrollMode == ScrollMode.RIGHT) {
                    adjustVolume(step);
                } else {
                    adjustBrightness(step);
                }
                break;
            case UNDEFINED:
                if (firstScroll) {
                    firstScroll = false;
                    // Vertical motion must dominate the first scroll step; a horizontal or
                    // middle-third start consumes the gesture and nothing is adjusted.
                    if (Math.abs(distanceY) > Math.abs(distanceX)) {
                        final float x = e1.getX();
                        final int width = getWidth();
                        if (x < width * LEFT_BOUND_RATIO) {
                            scrollMode = ScrollMode.LEFT;
                        } else if (x > width * RIGHT_BOUND_RATIO) {
                            scrollMode = ScrollMode.RIGHT;
                        } else {
                            gestureConsumed = true;
                        }
                    } else {
                        gestureConsumed = true;
                    }
                }
                break;
            default:
                break;
            }
            processed = true;
        }
        return processed;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // When locked, a tap only toggles the panel. When unlocked it replays the saved down and
        // this up to the video, ignoring IllegalStateException, and on API 21 and above also
        // toggles the panel.
        if (locked) {
            if (panelVisible) {
                hideControls();
            } else {
                showControls();
            }
        } else {
            try {
                if (videoView.dispatchTouchEvent(downEvent)) {
                    videoView.dispatchTouchEvent(e);
                }
            } catch (IllegalStateException err) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!panelVisible) {
                    showControls();
                } else {
                    hideControls();
                }
            }
        }

        downEvent = null;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the panel receives the whole gesture; ACTION_UP and
        // ACTION_CANCEL always reset state, even for consumed gestures.
        if (!gestureConsumed) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            resetGestureState();
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus shows the panel and regaining it hides it; nothing changes while
        // locked.
        setPanelVisibleIfUnlocked(!hasWindowFocus);
    }

    // 设置底层视频视图，并取消其 SurfaceView 的置顶显示
    public void setVideoView(View videoView) {
        this.videoView = videoView;
        // The control is resolved again whenever the video view changes, so it always matches the
        // current view.
        mediaController = getMediaPlayerControl();
        final SurfaceView surfaceView = findSurfaceView(videoView);
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(false);
        }
    }

    /**
     * MSG_HIDE clears hideScheduled and hides the panel. MSG_UPDATE_LOCKED_PROGRESS refreshes the
     * bar and reschedules itself, forming a loop that only removeMessages or a collected panel
     * ends.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<VideoControllerPanel> panelRef;

        public MessageHandler(WeakReference<VideoControllerPanel> ref) {
            panelRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerPanel panel = panelRef.get();
            if (panel != null) {
                switch (msg.what) {
                case MSG_HIDE:
                    panel.hideScheduled = false;
                    panel.setPanelVisible(false);
                    break;
                case MSG_UPDATE_LOCKED_PROGRESS:
                    // The returned position sets the next delay, so each tick lands on a whole
                    // second of playback time.
                    final int position = panel.updateProgressAndGetPosition();
                    // 根据播放时间调整下一次更新的时机
                    sendEmptyMessageDelayed(MSG_UPDATE_LOCKED_PROGRESS, 1000 - position % 1000);
                    break;
                }
            }
        }
    }
}

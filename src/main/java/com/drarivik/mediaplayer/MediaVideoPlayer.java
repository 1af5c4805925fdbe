/*
 * Full-screen video player view that wraps an IjkVideoView with a top status bar, a bottom
 * controller bar, lock and play buttons, an info dialog, a first-use wizard image, a share/open
 * popup menu and a loading spinner. Playback begins with playVideo, which stores the path,
 * refreshes the wizard preference and calls startPlayback; player callbacks then drive the loading
 * panel, the play button and the controls. One Handler runs all delayed work: progress and clock
 * refreshes that repeat only while their flags are set, and one-shot hides of the controls, info
 * dialog and wizard. Touches on the video area go through a gesture detector: horizontal drags
 * seek, vertical drags on the right or left third change volume or brightness, and a confirmed
 * single tap toggles the controls. User actions are passed to PlaybackReport with numeric action
 * codes, and setActivity must be called before the share menu is used, because that path
 * dereferences the activity.
 */
package com.drarivik.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.mediaplayer.player.IMediaPlayer;
import com.drarivik.mediaplayer.player.MediaInfo;
import com.drarivik.mediaplayer.player.misc.IMediaFormat;
import com.drarivik.mediaplayer.player.misc.ITrackInfo;
import com.drarivik.mediaplayer.player.misc.IjkMediaFormat;
import com.drarivik.mediaplayer.widget.media.IjkVideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class MediaVideoPlayer extends FrameLayout {

    /**
     * What the current drag controls. It is chosen once per touch in onScroll and reset to None on
     * ACTION_UP, so a drag that began as a seek stays a seek even if it later turns vertical.
     */
    enum GestureMode {
        None, ChangeVolume, ChangeBrightness, SeekProgress
    }

    /**
     * Callbacks to the host: onBack comes from the status bar's back action, and onRotate from the
     * controller bar's switchSource action.
     */
    public interface MediaPlayerInterface {
        void onBack();

        void onRotate();
    }

    private static final int MSG_UPDATE_PROGRESS = 10;
    private static final int MSG_UPDATE_INFO = 11;
    private static final int MSG_HIDE_CONTROLS = 12;
    private static final int MSG_HIDE_INFO = 13;
    private static final int MSG_HIDE_WIZARD = 14;
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;
    private static final int INFO_UPDATE_INTERVAL_MS = 60000;
    private static final int CONTROLS_HIDE_DELAY_MS = 5000;

    private static final int INFO_DIALOG_HIDE_DELAY_MS = 3000;
    /**
     * 24 * 3600 * 1000 * 3 = 259,200,000 ms, which is three days and still fits in an int.
     * updateWizardState compares the time since the last recorded wizard or gesture event against
     * it.
     */
    private static final int WIZARD_SHOW_INTERVAL = 24 * 3600 * 1000 * 3;
    private static final int WIZARD_SHOW_TIMES = 3;

    private Activity activity;
    private MediaStatusBar statusBar;
    private MediaControllerBar controllerBar;
    private FrameLayout videoHolder;
    private IjkVideoView videoView;
    private IconFontTextView lockButton, playButton;
    private MediaInfoDialog infoDialog;
    private ImageView wizardView;
    private MediaPopupMenu popupMenu;
    private ProgressBar loadingPanel;

    /**
     * While a flag is true, the matching Handler message reposts itself; clearing the flag
     * together with removeMessages ends the loop.
     */
    private boolean progressUpdating = false, infoUpdating = false;
    private boolean autoHideControllers = true;
    /**
     * True after hideControls and false after showControls. Many paths check it to decide whether
     * the play button should come back.
     */
    private boolean controlsHidden = false;
    private boolean screenLocked = false;
    private boolean playing = false;
    /**
     * Set by the prepared listener and cleared by playVideo. startPlayback shows the loading panel
     * only while it is false.
     */
    private boolean prepared = false;
    private String videoPath;
    /**
     * Passed unchanged to every PlaybackReport call. It stays -1 until setVideoSource is called.
     */
    private int videoSource = -1;

    private GestureDetectorCompat gestureDetector;
    private GestureMode gestureMode = GestureMode.None;
    /**
     * Values captured on ACTION_DOWN. Drag offsets are applied to these baselines, not to the live
     * values, so each scroll event sets an absolute result instead of adding up deltas.
     */
    private int startVolume, startPosition;
    private float startBrightness;
    /**
     * A private copy of the down event. onGestureEnd uses it to measure the total horizontal
     * travel and then recycles it.
     */
    private MotionEvent lastDownEvent;
    /**
     * Cached by readScreenSize. They set the gesture zones and scale how far a drag must travel to
     * reach full seek, volume or brightness.
     */
    private int screenWidth, screenHeight;

    private MediaPlayerInterface playerInterface;

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every case runs on the main thread, so each update and hide below happens in the
            // order its message was queued. Returning false lets the Handler's own handleMessage
            // run as well, which does nothing here.
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // The loop keeps ticking while the controls are hidden but skips the view
                    // work. Once they reappear, the next tick refreshes the time and bar.
                    if (!controlsHidden) {
                        updatePlayTime();
                        updateProgressBar();
                    }
                    if (progressUpdating) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_UPDATE_INTERVAL_MS);
                    }
                    break;
                case MSG_UPDATE_INFO:
                    if (!controlsHidden) {
                        updateTitleAndTime();
                    }
                    if (infoUpdating) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_INFO, INFO_UPDATE_INTERVAL_MS);
                    }
                    break;
                case MSG_HIDE_CONTROLS:
                    hideControls();
                    break;
                case MSG_HIDE_INFO:
                    hideInfoDialog();
                    // The play button returns after the info dialog closes only if the controls
                    // are visible, or if they are hidden while the screen is unlocked and playback
                    // is paused.
                    if (controlsHidden && (screenLocked || isPlaying())) {
                        // controls hidden and either locked or playing
                        break;
                    }
                    showPlayButton();
                    break;
                case MSG_HIDE_WIZARD:
                    // The same steps as the wizard's click listener in startPlayback. When the
                    // wizard times out after three seconds, the controls appear and the wizard is
                    // turned off for later sessions.
                    wizardView.setVisibility(GONE);
                    showControls();
                    PrefSettingsModel.getInstance().saveVideoPlayerNeedWizard(false);
                    break;
            }
            return false;
        }
    });

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mp_lock:
                    toggleScreenLock();
                    break;
                case R.id.mp_play_button:
                    // The button toggles: it pauses and shows the controls while playing, and
                    // otherwise resumes from the current position, since -1 skips the seek in
                    // startPlayback.
                    if (isPlaying()) {
                        pause(true);
                        PlaybackReport.reportPlayback(activity, 6, 0, videoPath, videoSource);
                    } else {
                        startPlayback(-1);
                        PlaybackReport.reportPlayback(activity, 7, 0, videoPath, videoSource);
                    }
                    break;
                default:
                break;
            }
        }
    };

    private MediaControllerBar.MediaControlInterface controlInterface = new MediaControllerBar.MediaControlInterface() {

        @Override
        public void play() {
            if (hasVideoPath()) {
                PlaybackReport.reportPlayback(activity, 7, 0, videoPath, videoSource);
                startPlayback(-1);
            }
        }

        @Override
        public void seekTo(int progress, boolean touch) {
            // progress is a percentage of the duration. For example, 40 on a 200000 ms clip gives
            // pos = 200000 * 40 / 100 = 80000 ms.
            int pos = videoView.getDuration() * progress / 100;
            // A true touch value commits the seek and restarts the hide timer. A false value
            // happens while the thumb is still moving: it only cancels auto-hide, so the bar stays
            // up while the user drags.
            if (touch) {
                PlaybackReport.reportPlayback(activity, 10, 0, videoPath, videoSource);
                videoView.seekTo(pos);
                updateProgressBar();
                updatePlayTime();
                if (autoHideControllers) {
                    scheduleControlsHide();
                }
            } else {
                cancelControlsHide();
            }
            // The icon direction compares the target with the playing position before the seek.
            // After a committed seek the position may already equal pos, so the reverse icon can
            // show.
            showInfo(pos > videoView.getCurrentPosition() ? R.string.iconfont_fast_forward
                    : R.string.iconfont_fast_reverse, formatTime(pos));
        }

        @Override
        public void pause() {
            if (hasVideoPath()) {
                PlaybackReport.reportPlayback(activity, 6, 0, videoPath, videoSource);
                MediaVideoPlayer.this.pause(true);
            }
        }

        @Override
        public boolean isPlaying() {
            return MediaVideoPlayer.this.isPlaying();
        }

        @Override
        public void switchSource() {
            if (playerInterface != null) {
                playerInterface.onRotate();
            }
        }
    };

    private MediaStatusBar.MediaStatusBarInterface statusBarInterface = new MediaStatusBar.MediaStatusBarInterface() {

        @Override
        public void onBack() {
            if (playerInterface != null) {
                playerInterface.onBack();
            }
        }

        @Override
        public void onOpen() {
            // Opens the popup as an "open with" list, false meaning a view intent rather than a
            // send. It cancels the hide timer so the controls stay up while the menu is open.
            showShareMenu(false);
            if (autoHideControllers) {
                cancelControlsHide();
            }
            PlaybackReport.reportPlayback(activity, 9, 0, videoPath, videoSource);
        }

        @Override
        public void onShare() {
            showShareMenu(true);
            if (autoHideControllers) {
                cancelControlsHide();
            }
            PlaybackReport.reportPlayback(activity, 3, 0, videoPath, videoSource);
        }
    };

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Codec and track stats are recorded before any other state changes, so they are ready
            // for later reports.
            recordMediaInfo();
            prepared = true;
            hideLoading();
            // showPlayButton itself returns early while playing. This check also keeps the button
            // away when the screen is locked and the controls are hidden.
            if (controlsHidden && (screenLocked || isPlaying())) {
                // controls hidden and either locked or playing
                return;
            }
            showPlayButton();
        }
    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // The flag is cleared before showControls, so showControls does not restart progress
            // updates and can leave the play button visible. The progress bar is then reset with
            // the full duration.
            playing = false;
            stopProgressUpdates();
            cancelControlsHide();
            showControls();
            controllerBar.resetProgress(videoView.getDuration());
        }
    };

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            onGestureDown(e);
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // dx and dy are measured from the original down event, not from the previous scroll
            // step, so they give the total travel so far.
            float dy = e2.getY() - e1.getY();
            float dx = e2.getX() - e1.getX();
            int offsetX = (int) e1.getX();
            // The mode is chosen only after one axis passes 50 px. Vertical drags in the middle
            // third of the screen never pick a mode, so they do nothing for the rest of the touch.
            if (gestureMode == GestureMode.None) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) > 50) {
                        gestureMode = GestureMode.SeekProgress;
                        PlaybackReport.reportPlayback(
                                activity, 13, 0, videoPath, videoSource);
                        // Each gesture start stamps the wizard time, which pushes out the next
                        // three-day wizard showing in updateWizardState.
                        PrefSettingsModel.getInstance().saveVideoPlayerWizardTime(System.currentTimeMillis());
                    }
                } else {
                    if (Math.abs(dy) > 50) {
                        if (offsetX > getScreenWidth() * 2 / 3) {
                            gestureMode = GestureMode.ChangeVolume;
                            PlaybackReport.reportPlayback(
                                    activity, 11, 0, videoPath, videoSource);
                            PrefSettingsModel.getInstance().saveVideoPlayerWizardTime(System.currentTimeMillis());
                        } else if (offsetX < getScreenWidth() / 3) {
                            gestureMode = GestureMode.ChangeBrightness;
                            PlaybackReport.reportPlayback(
                                    activity, 12, 0, videoPath, videoSource);
                            PrefSettingsModel.getInstance().saveVideoPlayerWizardTime(System.currentTimeMillis());
                        }
                    }
                }
            }

            switch(gestureMode) {
                case ChangeBrightness:
                    // dy is negated because screen y grows downward, so dragging up gives a
                    // positive offset that raises brightness or volume.
                    changeBrightness((int) -dy);
                    break;
                case ChangeVolume:
                    changeVolume((int) -dy);
                    break;
                case SeekProgress:
                    // While the finger moves, the seek is only previewed (touch false).
                    // onGestureEnd commits it on ACTION_UP.
                    seekByOffset((int) dx, false);
                    break;
                default:
                    break;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_UP is handled before the detector sees the event, so a pending seek is
            // committed and the mode reset no matter what the detector does with the up event.
            if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                onGestureEnd(event);
            }
            gestureDetector.onTouchEvent(event);
            // The listener always consumes the event so the video holder keeps receiving the move
            // and up events of the gesture.
            return true;
        }
    };

    public MediaVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resumes or starts playback. A pos of 0 or more seeks first, and a negative pos keeps the
     * current position. The completion, error and info listeners are installed again on each call.
     * When the wizard is due, it is shown instead of the controls, and the show count is raised.
     */
    public void startPlayback(int pos) {
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                showOpenError();
                // pause(false) is given so the controls are not shown under the error dialog. The
                // play button can still appear if the screen is unlocked.
                pause(false);
                return true;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Code 701 brings up the loading panel, which also hides the play button and info
                // dialog. Code 702 removes it and brings the play button back under the same
                // visibility rule as the prepared listener.
                switch (what) {
                    case 701:
                        showLoading();
                        break;
                    case 702:
                        hideLoading();
                        if (controlsHidden && (screenLocked || isPlaying())) {
                            // controls hidden and either locked or playing
                            break;
                        }
                        showPlayButton();
                        break;
                }
                return false;
            }
        });
        if (pos >= 0) {
            videoView.seekTo(pos);
        }
        // playing is set before start(), so the showControls call below sees playback as active.
        // That makes it start the progress loop and hide the play button.
        playing = true;
        videoView.start();
        if (!prepared) {
            showLoading();
        }
        if (PrefSettingsModel.getInstance().isVideoPlayerNeedWizard()) {
            wizardView.setVisibility(VISIBLE);
            PrefSettingsModel.getInstance().saveVideoPlayerWizardTime(System.currentTimeMillis());
            PrefSettingsModel.getInstance().saveVideoPlayerWizardCount(
                    PrefSettingsModel.getInstance().getVideoPlayerWizardCount() + 1);
            // Auto-hides the wizard after 3 seconds. A tap before then removes this message and
            // does the same steps at once.
            handler.sendEmptyMessageDelayed(MSG_HIDE_WIZARD, 3 * 1000);
            wizardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_WIZARD);
                    wizardView.setVisibility(GONE);
                    showControls();
                    PrefSettingsModel.getInstance().saveVideoPlayerNeedWizard(false);
                }
            });
        } else {
            showControls();
        }
    }

    /**
     * An empty or null path is ignored. Otherwise the prepared flag is reset, so the loading panel
     * shows until the prepared listener fires. updateWizardState runs before startPlayback so the
     * need-wizard preference it writes is already set when startPlayback reads it. Playback starts
     * at position 0.
     */
    public void playVideo(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoPath = path;
        prepared = false;
        videoView.setOnPreparedListener(preparedListener);
        videoView.setVideoPath(path);
        updateWizardState();
        startPlayback(0);
    }

    /**
     * Builds a send or view intent for the file and shows the system chooser. Unlike
     * createShareOrViewIntent, it uses FileUtils' MIME type as it is, with no fallback from the
     * file extension. The error dialog's "open with other" choice calls it with isShare false.
     */
    public void shareVideo(String path, boolean isShare) {
        File photo = new File(path);
        String shareOrView = getContext().getString(isShare ?
                R.string.share_private_album_file : R.string.more_menu_view_with);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(isShare ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareOrView);
        Uri mediaUri = toMediaUri(path);
        if (isShare) {
            intent.setType(FileUtils.getFileMimeType(photo));
            intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        } else {
            intent.setDataAndType(mediaUri, FileUtils.getFileMimeType(photo));
        }
        getContext().startActivity(Intent.createChooser(intent, shareOrView));
    }

    public void pause(boolean showControlsAfter) {
        // playing is cleared first so the controller bar gets the paused state and showPlayButton
        // does not return early.
        playing = false;
        videoView.pause();
        controllerBar.setPlayState(isPlaying());
        cancelControlsHide();
        stopProgressUpdates();
        if (showControlsAfter) {
            showControls();
        }
        // When the screen is locked, the play button stays hidden even though playback is paused.
        if (!screenLocked) {
            showPlayButton();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Any pending hide is removed first, so repeated calls push the hide back to 5 seconds after
     * the latest call instead of stacking timers.
     */
    public void scheduleControlsHide() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY_MS);
    }

    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    public void cancelControlsHide() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
    }

    /**
     * Calls each show method again only for parts that are already visible. Those methods update
     * their content (title, clock, progress, play state) and then return early, because the view
     * is already visible, so no enter animation runs.
     */
    public void refreshControls() {
        if (controllerBar.getVisibility() == View.VISIBLE) {
            showControllerBar();
        }
        if (statusBar.getVisibility() == View.VISIBLE) {
            showTopBar();
        }
        if (playButton.getVisibility() == View.VISIBLE) {
            showPlayButton();
        }
        if (lockButton.getVisibility() == View.VISIBLE) {
            updateLockButton();
        }
    }

    /**
     * Reads the top margin from resources again and sets it on the info dialog.
     */
    public void updateInfoDialogMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) infoDialog.getLayoutParams();
        params.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.mp_info_dialog_margin_top);
        infoDialog.setLayoutParams(params);
    }

    /**
     * Reads the default display size into the cached width and height. init calls it once, and
     * callers can call it again whenever the display size changes, so the gesture zones stay
     * correct.
     */
    public void readScreenSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }

    public boolean getAutoHideControllers() {
        return autoHideControllers;
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAutoHideControllers(boolean visible) {
        autoHideControllers = visible;
    }

    public void setMediaPlayerInterface(MediaPlayerInterface playerInterface) {
        this.playerInterface = playerInterface;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopProgressUpdates();
        stopInfoUpdates();
    }

    private void init(Context context) {
        // The layout must supply every id looked up below; the casts fail at inflation time if a
        // view has another type.
        View.inflate(context, R.layout.mp_media_player, this);
        statusBar = (MediaStatusBar) findViewById(R.id.mp_status_bar);
        videoHolder = (FrameLayout) findViewById(R.id.mp_video_holder);
        videoView = (IjkVideoView) findViewById(R.id.mp_video_view);
        lockButton = (IconFontTextView) findViewById(R.id.mp_lock);
        playButton = (IconFontTextView) findViewById(R.id.mp_play_button);
        infoDialog = (MediaInfoDialog) findViewById(R.id.mp_info_dialog);
        wizardView = (ImageView) findViewById(R.id.mp_wizard);
        controllerBar = (MediaControllerBar) findViewById(R.id.mp_media_controller_bar);
        popupMenu = (MediaPopupMenu) findViewById(R.id.mp_menu);
        loadingPanel = (ProgressBar) findViewById(R.id.mp_loading_panel);

        lockButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        controllerBar.setMediaControlInterface(controlInterface);
        statusBar.setMediaStatusBarInterface(statusBarInterface);

        setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Touches on the video holder only feed the gesture detector. The overlays above it handle
        // their own clicks.
        videoHolder.setOnTouchListener(touchListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                PlaybackReport.reportPlayback(activity, 14, 0, videoPath, videoSource);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // Every overlay starts invisible. The first startPlayback call reveals the controls or the
        // wizard.
        controllerBar.setVisibility(INVISIBLE);
        statusBar.setVisibility(INVISIBLE);
        lockButton.setVisibility(INVISIBLE);
        playButton.setVisibility(INVISIBLE);
        infoDialog.setVisibility(INVISIBLE);
        wizardView.setVisibility(INVISIBLE);
        popupMenu.setVisibility(INVISIBLE);
        loadingPanel.setVisibility(INVISIBLE);

        readScreenSize();
    }

    private void toggleControls() {
        // Any open popup menu is closed first, so a tap that toggles the controls never leaves the
        // menu floating over hidden bars.
        hidePopupAndBar();
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    private void toggleScreenLock() {
        // The action code is picked from the state before the flip, so locking and unlocking
        // report different codes.
        int action = screenLocked ? 5 : 4;
        PlaybackReport.reportPlayback(activity, action, 0, videoPath, videoSource);
        screenLocked = !screenLocked;
        // updateLockButton makes the lock button visible, but when locking, hideControls then
        // hides it again. Only the lock/unlock info message stays, and scheduleControlsAutoHide
        // clears it after 3 seconds.
        updateLockButton();
        if (screenLocked) {
            hideControls();
        } else {
            showControls();
        }

        showInfo(screenLocked ? R.string.iconfont_lock_screen
                : R.string.iconfont_unlock_screen,
                getResources().getString(screenLocked ? R.string.video_player_screen_locked
                        : R.string.video_player_screen_unlocked));
        scheduleControlsAutoHide();
    }

    private void hideLoading() {
        loadingPanel.setVisibility(INVISIBLE);
    }

    private void showLoading() {
        hidePlayButton();
        hideInfoDialog();
        loadingPanel.setVisibility(VISIBLE);
    }

    /**
     * The button is kept away while the info dialog or loading panel is on screen, or while
     * playback runs, because both overlays use the same central area.
     */
    private void showPlayButton() {
        if (infoDialog.getVisibility() == View.VISIBLE
                || loadingPanel.getVisibility() == View.VISIBLE
                || isPlaying()) {
            return;
        }
        playButton.setText(isPlaying() ? R.string.iconfont_pause
                : R.string.iconfont_play);
        playButton.setVisibility(View.VISIBLE);
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void hideInfoDialog() {
        infoDialog.setVisibility(View.INVISIBLE);
    }

    /**
     * Despite its name, this schedules the hide of the info dialog, 3 seconds after the last call,
     * and not the hide of the controls. It also decides whether the play button returns.
     */
    private void scheduleControlsAutoHide() {
        handler.removeMessages(MSG_HIDE_INFO);
        handler.sendEmptyMessageDelayed(MSG_HIDE_INFO, INFO_DIALOG_HIDE_DELAY_MS);
    }

    /**
     * Called once per playVideo. It never shows the wizard itself; it only writes the need-wizard
     * preference that startPlayback reads.
     */
    private void updateWizardState() {
        if (PrefSettingsModel.getInstance().getVideoPlayerWizardCount() >= WIZARD_SHOW_TIMES) {
            // having shown 3 times, no need to show it any longer
            PrefSettingsModel.getInstance().saveVideoPlayerNeedWizard(false);
            return;
        }
        long lastTime = PrefSettingsModel.getInstance().getVideoPlayerWizardTime();
        long currentTime = System.currentTimeMillis();
        // if 3 days away from last action, need show
        if (currentTime - lastTime > WIZARD_SHOW_INTERVAL) {
            PrefSettingsModel.getInstance().saveVideoPlayerNeedWizard(true);
        }
    }

    /**
     * Stores container format and duration in PlaybackReport's static fields and reports one
     * MediaFileInfoReport entry per IjkMediaFormat track. PlaybackReport.fileType and codec are
     * set only from the first qualifying track while fileType is still 0. The method returns early
     * for player type 1 or when any metadata is missing.
     */
    private void recordMediaInfo() {
        if (PrefSettingsModel.getInstance().getPlayerType() == 1) {
            return;
        }
        // record video codec data
        MediaInfo mediaInfo = videoView.getMediaInfo();
        ITrackInfo[] trackInfos = videoView.getTrackInfo();
        String path = videoView.getDataSource();
        if (mediaInfo == null || trackInfos == null
                || mediaInfo.mMeta == null || path == null) {
            return;
        }
        int duration = mediaInfo.mMeta.getInt("duration_us");
        String format = mediaInfo.mMeta.getString("format");
        PlaybackReport.format = format == null ? "" : format;
        PlaybackReport.duration = duration;

        // The reported name is the last path segment, cut to its final 49 characters when it has
        // 50 or more. For example, a 60-character name keeps characters 11 through 60.
        String filename = null;
        if (path.lastIndexOf("/") < path.length()) {
            filename = path.substring(path.lastIndexOf("/") + 1, path.length());
        }
        if (filename != null && filename.length() >= 50) {
            filename = filename.substring(filename.length() - 49, filename.length());
        }

        for (ITrackInfo trackInfo : trackInfos) {
            int trackType = trackInfo.getTrackType();
            IMediaFormat mediaFormat = trackInfo.getFormat();
            if (mediaFormat == null || !(mediaFormat instanceof IjkMediaFormat)) {
                continue;
            }
            String codec = mediaFormat.getString("codec_name");
            int bitrate = mediaFormat.getInteger("bitrate");
            int type = 0;
            if (trackType == 1) {
                type = 1;
                if (PlaybackReport.fileType == 0) {
                    PlaybackReport.fileType = 1;
                    PlaybackReport.codec = codec;
                }
            } else if (trackType == 2) {
                type = 2;
                if (PlaybackReport.fileType == 0) {
                    PlaybackReport.fileType = 2;
                    PlaybackReport.codec = codec;
                }
            } else {
                type = 3;
                if (PlaybackReport.fileType == 0) {
                    PlaybackReport.fileType = 3;
                    PlaybackReport.codec = codec;
                }
            }
            // If no file name was found, the container format string is reported in its place.
            if (filename == null) {
                filename = format;
            }
            MediaFileInfoReport.reportFileInfo(codec, bitrate, duration, type, filename);
        }
    }

    /**
     * Stats are recorded and reported before being reset, so the failed attempt is still counted.
     * When activity was never set, the dialog falls back to the view's context. Button 0 opens the
     * file in another app through a chooser.
     */
    private void showOpenError() {
        recordMediaInfo();
        PlaybackReport.reportPlayback(activity, 19, 0, videoPath, videoSource);
        PlaybackReport.resetStats();
        SmartDialog smartDialog = new SmartDialog(activity != null ? activity : getContext());
        smartDialog.setContentGravity(Gravity.LEFT);
        smartDialog.showDialogByType(0,
                getContext().getString(R.string.video_player_open_error), null,
                new String[] { getContext().getString(R.string.video_player_open_with_other) });
        smartDialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int which, boolean[] checkStates) {
                if (which == 0) {
                    shareVideo(videoPath, false);
                    PlaybackReport.reportPlayback(activity, 20, 0, videoPath, videoSource);
                }
            }
        });
        smartDialog.showWithDelay();
    }

    private String getMimeType(String path) {
        String extension = UrlUtils.getExtension(path);
        String mimeType = "video/*";
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    private boolean hasVideoPath() {
        return !TextUtils.isEmpty(videoPath);
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(long timeMs) {
        SimpleDateFormat formatter = new SimpleDateFormat(timeMs >= 3600000 ? "H:mm:ss" : "mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timeMs));
    }

    private void startProgressUpdates() {
        progressUpdating = true;
        // The first tick runs at once, and later ticks repeat every second until
        // stopProgressUpdates.
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    private void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    private void startInfoUpdates() {
        infoUpdating = true;
        handler.sendEmptyMessage(MSG_UPDATE_INFO);
    }

    private void stopInfoUpdates() {
        infoUpdating = false;
        handler.removeMessages(MSG_UPDATE_INFO);
    }

    private void updatePlayState() {
        controllerBar.setPlayState(isPlaying());
    }

    private void updateProgressBar() {
        // No update is made while the user drags the seek thumb, so the timer does not pull it
        // back.
        if (controllerBar.isTracking()) {
            return;
        }
        int duration = videoView.getDuration();
        int process = videoView.getCurrentPosition();
        int percent = videoView.getBufferPercentage();

        // The primary progress is a percentage. For example, position 30000 of 120000 ms gives 25,
        // and an unknown duration of 0 gives 0. Buffered progress shows only for non-local paths,
        // because local files need no buffer indicator.
        int primaryProgress = duration > 0 ? (process * 100) / duration : 0;
        int secondaryProgress = isLocalPath(videoPath) ? 0 : percent;
        controllerBar.setProgressBar(primaryProgress, secondaryProgress);
    }

    private void updatePlayTime() {
        controllerBar.setPlayProgressTime(videoView.getCurrentPosition(), videoView.getDuration());
    }

    private void updateTitleAndTime() {
        // The title is the last segment of the path parsed as a URI. The clock shows the device's
        // current time.
        statusBar.setMediaTitle(Uri.parse(videoPath).getLastPathSegment());
        statusBar.setCurrTime(System.currentTimeMillis());
    }

    /**
     * Seeks relative to the position captured on ACTION_DOWN. It does nothing with no path or
     * while locked. With touch false it only previews the target in the info dialog; with touch
     * true it seeks the player and refreshes the bar and time.
     */
    private void seekByOffset(int offset, boolean touch) {
        if (!hasVideoPath() || screenLocked) {
            return;
        }
        int pos = calcSeekPosition(offset);
        if (touch) {
            videoView.seekTo(pos);
            updatePlayTime();
            updateProgressBar();
        }
        showInfo(pos > videoView.getCurrentPosition() ? R.string.iconfont_fast_forward
                : R.string.iconfont_fast_reverse, formatTime(pos));
        scheduleControlsAutoHide();
    }

    private void showInfo(int iconRes, String text) {
        // While buffering, the loading panel has priority. Volume, brightness and seek feedback
        // are dropped rather than layered over the spinner.
        if (loadingPanel.getVisibility() == View.VISIBLE) {
            // don't show info dlg while buffering start
            return;
        }
        hidePlayButton();
        infoDialog.setVisibility(View.VISIBLE);
        infoDialog.setInfoType(iconRes);
        infoDialog.setInfoText(text);
    }

    private void showTopBar() {
        // The title and clock are refreshed even when the bar is already shown, which lets
        // refreshControls update it without animating.
        updateTitleAndTime();
        if (statusBar.getVisibility() == VISIBLE) {
            return;
        }
        // Visibility becomes VISIBLE only when the enter animation ends. Until then the
        // early-return check still sees the old state, and clearAnimation cancels any animation in
        // progress before the new one starts.
        Animation animEnter = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_enter_from_top);
        animEnter.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener calls the container's onAnimationEnd. The bar's own visibility is
                // set on the next line.
                MediaVideoPlayer.super.onAnimationEnd();
                statusBar.setVisibility(VISIBLE);
            }
        });
        statusBar.clearAnimation();
        statusBar.startAnimation(animEnter);
    }

    private void hideTopBar() {
        // The exit animation is skipped when the bar is not fully visible. The bar becomes
        // INVISIBLE only when the animation ends.
        if (statusBar.getVisibility() != VISIBLE) {
            return;
        }
        Animation animExit = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_exit_from_top);
        animExit.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                statusBar.setVisibility(INVISIBLE);
            }
        });
        statusBar.clearAnimation();
        statusBar.startAnimation(animExit);
    }

    private void showControllerBar() {
        // Play state, progress and time are refreshed first, so the bar shows current values
        // whether or not it is about to animate in.
        updatePlayState();
        updateProgressBar();
        updatePlayTime();
        if (controllerBar.getVisibility() == VISIBLE) {
            return;
        }
        Animation animEnter = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_enter_from_bottom);
        animEnter.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(VISIBLE);
            }
        });
        controllerBar.clearAnimation();
        controllerBar.startAnimation(animEnter);
    }

    private void hideControllerBar() {
        // The bar stays VISIBLE while the exit animation runs and becomes INVISIBLE only when it
        // ends.
        if (controllerBar.getVisibility() != VISIBLE) {
            return;
        }
        Animation animExit = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_exit_from_bottom);
        animExit.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(INVISIBLE);
            }
        });
        controllerBar.clearAnimation();
        controllerBar.startAnimation(animExit);
    }

    private void refreshLockState() {
        updateLockButton();
    }

    private void hideLockButton() {
        lockButton.setVisibility(INVISIBLE);
    }

    /**
     * Picks the lock or unlock glyph, plus a highlighted or normal color, from screenLocked. It
     * always makes the button visible, so callers that want it hidden must hide it afterwards.
     */
    private void updateLockButton() {
        if (screenLocked) {
            lockButton.setText(R.string.iconfont_lock_screen);
            lockButton.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.mp_media_player_icon_font_clicked));
        } else {
            lockButton.setText(R.string.iconfont_unlock_screen);
            lockButton.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.mp_media_player_icon_font));
        }
        lockButton.setVisibility(VISIBLE);
    }

    /**
     * While locked, only the lock button comes back, so the user has a way to unlock. The bars,
     * the play button and the update loops stay off. Either way controlsHidden becomes false, and
     * the hide timer is restarted when auto-hide is on.
     */
    private void showControls() {
        controlsHidden = false;
        if (screenLocked) {
            lockButton.setVisibility(VISIBLE);
        } else {
            showControllerBar();
            showTopBar();
            refreshLockState();
            if (hasVideoPath()) {
                showPlayButton();
            }
            startInfoUpdates();
            // While playing, progress updates start and the play button is hidden again right
            // after it may have been shown.
            if (isPlaying()) {
                startProgressUpdates();
                hidePlayButton();
            }
        }
        if (autoHideControllers) {
            scheduleControlsHide();
        }
    }

    /**
     * The play button is hidden only while playing, so a paused video keeps its play button when
     * the bars go away. Both update loops and any pending hide are stopped, so nothing redraws the
     * hidden views.
     */
    private void hideControls() {
        hideControllerBar();
        hideTopBar();
        hideLockButton();
        if (hasVideoPath() && isPlaying()) {
            hidePlayButton();
        }
        hideInfoDialog();
        controlsHidden = true;
        stopProgressUpdates();
        stopInfoUpdates();
        cancelControlsHide();
    }

    /**
     * Closes the popup menu and resets the status bar's state.
     */
    private void hidePopupAndBar() {
        popupMenu.setVisibility(INVISIBLE);
        statusBar.resetState();
    }

    private int calcSeekPosition(int offset) {
        // A drag across two thirds of the screen width covers the whole duration. For example,
        // with width 1080, d = 720; an offset of 360 on a 600000 ms clip starting at 100000 gives
        // 100000 + 300000 = 400000. The result is clamped to 0..duration.
        float d = (float)getScreenWidth() * 2 / 3;
        int pos = startPosition + (int)((float)offset / d * (float)videoView.getDuration());
        if (pos < 0) {
            pos = 0;
        }
        if (pos > videoView.getDuration()) {
            pos = videoView.getDuration();
        }
        return pos;
    }

    private int calcVolume(int offset) {
        int maxVolume = VolumeBrightnessUtil.getMaxVolume(getContext());
        // Half the screen height covers the full volume range, and integer division truncates. For
        // example, with max 15 and height 1920, 480 px gives 480 * 15 / 960 = 7, while 50 px gives
        // 0. The result is added to startVolume and clamped to 0..max.
        int delta = offset * maxVolume / (getScreenHeight() / 2);
        int volume = startVolume + delta;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        return volume;
    }

    private void changeVolume(int offset) {
        if (screenLocked) {
            return;
        }
        int volume = calcVolume(offset);
        VolumeBrightnessUtil.setVolume(getContext(), volume);
        // The percentage is taken from the volume step. For example, step 12 of 15 shows "80%",
        // and 0 switches to the mute icon.
        showInfo(volume > 0 ? R.string.iconfont_volume_max : R.string.iconfont_volume_mute,
                Integer.toString(volume * 100 / VolumeBrightnessUtil.getMaxVolume(getContext())) + "%");
        scheduleControlsAutoHide();
    }

    private float calcBrightness(int offset) {
        // Half the screen height spans the whole 0..1 range. For example, with height 1920, 480 px
        // adds 0.5, so a start of 0.3 becomes 0.8. Values at or below zero are lifted to 0.004
        // instead of 0, and values above 1 are capped at 1.
        float delta = (float)offset / (float)(getScreenHeight() / 2);
        float brightness = startBrightness + delta;
        if (brightness <= 0) {
            brightness = 0.004f;
        }
        if (brightness > 1) {
            brightness = 1.0f;
        }
        return brightness;
    }

    private void changeBrightness(int offset) {
        if (screenLocked) {
            return;
        }
        float brightness = calcBrightness(offset);
        // The activity is preferred over the plain context for setting brightness, and the same
        // fallback is used when the start brightness is read.
        VolumeBrightnessUtil.setBrightness(activity != null ? activity : getContext(), brightness);
        showInfo(R.string.iconfont_brightness, Integer.toString((int)(brightness * 100)) + "%");
        scheduleControlsAutoHide();
    }

    private void onGestureDown(MotionEvent e) {
        // Baselines for the whole gesture. The calc methods add scroll offsets to these, so each
        // event sets an absolute value.
        startVolume = VolumeBrightnessUtil.getVolume(getContext());
        startBrightness = VolumeBrightnessUtil.getBrightness(activity != null ? activity : getContext());
        startPosition = videoView.getCurrentPosition();
        // A copy is taken because the framework reuses the MotionEvent object it passes in. The
        // copy is released in onGestureEnd.
        lastDownEvent = MotionEvent.obtain(e);
    }

    /**
     * Commits a seek only if the gesture had become a seek. The travel is measured from the stored
     * down event, the same baseline onScroll used for its preview. The mode is reset even without
     * a stored down event.
     */
    private void onGestureEnd(MotionEvent e) {
        if (lastDownEvent != null) {
            float dx = e.getX() - lastDownEvent.getX();
            if (gestureMode == GestureMode.SeekProgress) {
                seekByOffset((int) dx, true);
            }
            lastDownEvent.recycle();
            lastDownEvent = null;
        }
        gestureMode = GestureMode.None;
    }

    /**
     * Fills the popup with matching apps from other packages. Picking one sends the share or view
     * intent straight to that activity through the activity field, then closes the menu and
     * restarts auto-hide.
     */
    private void showShareMenu(final boolean share) {
        popupMenu.setMenuTitle(getResources().getString(share ? R.string.mp_share_with : R.string.mp_open_with));
        popupMenu.setMenuList(queryShareActivities(videoPath, share));
        popupMenu.setMediaMenuInterface(new MediaPopupMenu.MediaMenuInterface() {

            @Override
            public void onMenuItemSelected(ResolveInfo appInfo) {
                int action = share ? 21 : 22;
                PlaybackReport.reportPlayback(activity, action, 0, videoPath, videoSource);
                Intent intent = createShareOrViewIntent(videoPath, share);
                intent.setComponent(new ComponentName(
                        appInfo.activityInfo.packageName, appInfo.activityInfo.name));
                activity.startActivity(intent);

                hidePopupAndBar();
                if (autoHideControllers) {
                    scheduleControlsHide();
                }
            }
        });
        popupMenu.setVisibility(VISIBLE);
    }

    /**
     * Lists the activities that can handle the same intent later sent on selection, so the list
     * matches what will launch.
     */
    private List<ResolveInfo> queryShareActivities(String path, boolean share) {
        Intent it = createShareOrViewIntent(path, share);
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(it, 0);
        infos = filterOwnPackage(infos);
        return infos;
    }

    private Intent createShareOrViewIntent(String path, boolean share) {
        File photo = new File(path);
        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        String mimeType = FileUtils.getFileMimeType(photo);
        if (mimeType.equals("*/*")) {
            mimeType = getMimeType(path);
        }
        Uri mediaUri = toMediaUri(path);
        if (share) {
            it.setType(mimeType);
            it.putExtra(Intent.EXTRA_STREAM, mediaUri);
        } else {
            it.setDataAndType(mediaUri, mimeType);
        }
        return it;
    }

    /**
     * Removes this app's own activities from the list in place and returns the same list. It needs
     * activity to be set.
     */
    private List<ResolveInfo> filterOwnPackage(List<ResolveInfo> infos) {
        ListIterator<ResolveInfo> it = infos.listIterator();
        while (it.hasNext()) {
            ResolveInfo info = it.next();
            if (info.activityInfo.packageName.equals(activity.getPackageName())) {
                it.remove();
            }
        }
        return infos;
    }

    /** A path starting with "/" is a local file; any other path is already a URI. */
    private static Uri toMediaUri(String path) {
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }

    private boolean isLocalPath(String path) {
        return (path.startsWith("/")) || (path.startsWith("file://") &&
                !path.startsWith("file:///android_asset/") &&
                !path.startsWith("file:///android_res/"));
    }

    private int getScreenHeight() {
        return screenHeight;
    }

    private int getScreenWidth() {
        return screenWidth;
    }

}

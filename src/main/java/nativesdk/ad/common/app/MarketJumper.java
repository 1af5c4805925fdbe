/*
 * Runs one ad click-through to the app market. It first fires an AdClickTask when a download URL
 * is given, then, for type "jump_to_market", starts an ActivityAdJumper with itself as the
 * listener and schedules a timeout and an optional early jump on a Handler. The first outcome
 * removes both pending runnables, and success, failure and timeout each null the listener after
 * reporting, so the caller hears at most one final result. The timedOut flag turns every later
 * callback into a no-op. The no-argument Handler binds to the current thread's Looper, so
 * construction needs a thread that has one.
 */
package nativesdk.ad.common.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import nativesdk.ad.common.common.support.Logger;
import nativesdk.ad.common.modules.activityad.jump.ActivityAdJumper;
import nativesdk.ad.common.task.AdClickTask;
import nativesdk.ad.common.utils.AdConfig;
import nativesdk.ad.common.utils.JsonUtils;

public class MarketJumper implements AdJumpListener {

    private AdJumpListener listener;

    private String type;
    private String clickUrl;

    private long timeoutMillis;

    private Context context;

    private String downloadUrl;
    /**
     * Once true, all jumper callbacks and jumpImmediately return without doing anything.
     */
    private boolean timedOut = false;
    /**
     * Set by the early jump; it stops the timeout from reporting a failure.
     */
    private boolean jumpedImmediately = false;
    private ActivityAdJumper marketJumper;

    private long immediateDelayMillis;
    private Handler handler;
    /**
     * Backup URL opened by jumpImmediately; it is set only by the nine-argument constructor.
     */
    private String jumpUrl;

    private String extraInfoA;
    private String extraInfoB;
    private String extraInfoC;

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    final Runnable immediateTask = new Runnable() {
        @Override
        public void run() {
            jumpImmediately();
        }
    };

    public MarketJumper(Context context,
                        AdJumpListener l,
                        String type,
                        String clickUrl,
                        String downloadUrl,
                        String extraInfoA,
                        String extraInfoB,
                        String extraInfoC) {

        this.context = context.getApplicationContext();
        this.listener = l;
        this.type = type;

        this.clickUrl = clickUrl;
        this.downloadUrl = downloadUrl;
        // Both delays are read from AdConfig once, so later config changes do not affect this
        // instance.
        timeoutMillis = AdConfig.getInstance(this.context).getJumpTimeout();
        immediateDelayMillis = AdConfig.getInstance(this.context).getImmediateJumpDelay();
        this.extraInfoA = extraInfoA;
        this.extraInfoB = extraInfoB;
        this.extraInfoC = extraInfoC;
        handler = new Handler();
    }

    public MarketJumper(Context context,
                        AdJumpListener l,
                        String type,
                        String clickUrl,
                        String downloadUrl,
                        String extraInfoA,
                        String extraInfoB,
                        String extraInfoC,
                        String backupUrl) {

        this(context, l, type, clickUrl, downloadUrl, extraInfoA, extraInfoB, extraInfoC);
        jumpUrl = backupUrl;
    }

    private void onTimeout() {
        // Guards against a second run if the task fires again.
        if (timedOut) {
            return;
        }
        Logger.error("VC- mjump Timeout: mClickUrl: " + clickUrl);
        timedOut = true;
        // Action type stays 0 when no jumper was created.
        int op = 0;
        if (null != marketJumper) {
            op = marketJumper.getActionType();
        }

        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(immediateTask);

        // After an early jump, the timeout reports nothing; otherwise it reports code 1 and clears
        // the listener so nothing more is forwarded.
        if (!jumpedImmediately && null != listener) {
            listener.onJumpToMarketFail(1, clickUrl, op);
            listener = null;
        }
    }

    private void jumpImmediately() {
        if (timedOut) {
            return;
        }
        // timeoutTask is not removed here; it still fires later, but it only sets timedOut because
        // this flag suppresses the failure report.
        jumpedImmediately = true;
        Logger.error("VC- jumpToGpImmediate: mClickUrl: " + clickUrl);

        if (null != marketJumper) {
            // Finishes the jumper with an empty string, then opens the backup URL directly;
            // nothing happens if start never created a jumper.
            marketJumper.finishJump("");
            JsonUtils.openMarket(context.getApplicationContext(), JsonUtils.parseMarketUrl(jumpUrl));
        }
    }

    public void start() {
        Logger.debug("VC- jump");

        // The download click is tracked whatever the jump type or outcome; a null or empty URL
        // skips it.
        if (!TextUtils.isEmpty(downloadUrl)) {
            new AdClickTask(
                    context,
                    downloadUrl,
                    0,
                    true,
                    extraInfoA,
                    extraInfoB,
                    -1L,
                    extraInfoC
            ).execute();
        }

        // type must not be null; for any other type there is no jumper and no timers, and the
        // listener is never called.
        if (type.equals("jump_to_market")) {
            int mode = AdConfig.getInstance(context).getJumpMode();
            marketJumper = ActivityAdJumper.create(context, this, mode);
            marketJumper.jump(clickUrl);

            // For example, with a timeout of 5000 and an early delay of 2000, the backup URL opens
            // at 2 s and at 5 s timedOut is set with no failure report. A delay of 0 schedules
            // only the timeout.
            handler.postDelayed(timeoutTask, timeoutMillis);
            if (immediateDelayMillis != 0) {
                handler.postDelayed(immediateTask, immediateDelayMillis);
            }
        }
    }

    /**
     * The listener is cleared first so no later callback reaches the caller; timedOut is left
     * unchanged.
     */
    public void cancel() {
        Logger.debug("VC- cancel JumpTask");

        listener = null;

        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(immediateTask);
        if (marketJumper != null) {
            marketJumper.cancel();
        }
    }

    @Override
    public void onJumpToMarketFail(int errorCode, String url, int actionType) {
        // A failure that arrives after the timeout is dropped, because the timeout has already
        // settled the outcome.
        if (timedOut) {
            Logger.error("AvJumpMarket: ", "VC-onJump Fail time is out");
            return;
        } else {
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(immediateTask);
        }
        Logger.error("AvJumpMarket: ", "VC- onJump Fail " + errorCode + " url:" + url);

        if (null != listener) {
            listener.onJumpToMarketFail(errorCode, url, actionType);
            listener = null;
        }
    }

    @Override
    public void onJumpToMarketStart() {
        if (timedOut) {
            return;
        }
        Logger.debug("VC- onJump Start");
        // The listener is kept, since a success or failure still follows.
        if (null != listener) {
            listener.onJumpToMarketStart();
        }
    }

    @Override
    public void onJumpToMarketSuccess(String url, int actionType) {
        if (timedOut) {
            return;
        } else {
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(immediateTask);
        }
        Logger.debug("VC- onJump is Success: " + url);
        // Clearing the listener means any later success or failure from the jumper is not
        // forwarded.
        if (null != listener) {
            listener.onJumpToMarketSuccess(url, actionType);
            listener = null;
        }
    }
}

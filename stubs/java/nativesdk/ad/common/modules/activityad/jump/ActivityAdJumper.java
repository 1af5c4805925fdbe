package nativesdk.ad.common.modules.activityad.jump;

import android.content.Context;

import nativesdk.ad.common.app.AdJumpListener;
import nativesdk.ad.common.common.support.Logger;

/**
 * Stand-in for the ad SDK's click-redirect follower (nativesdk.ad.common.modules.activityad.jump
 * .ActivityAdJumper, not published). Plain: the ad network's click URL is not followed, so the
 * jump only reports its start and the caller's timeout decides.
 */
public class ActivityAdJumper {
    private final AdJumpListener listener;
    private final int mode;
    private boolean finished;

    private ActivityAdJumper(AdJumpListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    public static ActivityAdJumper create(Context context, AdJumpListener listener, int mode) {
        return new ActivityAdJumper(listener, mode);
    }

    public void jump(String clickUrl) {
        Logger.debug("ActivityAdJumper", "not followed: " + clickUrl);
        if (listener != null && !finished) {
            listener.onJumpToMarketStart();
        }
    }

    public int getActionType() {
        return mode;
    }

    public void finishJump(String url) {
        finished = true;
    }

    public void cancel() {
        finished = true;
    }
}

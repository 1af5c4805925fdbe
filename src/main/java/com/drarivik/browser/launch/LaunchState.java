package com.drarivik.browser.launch;

import com.drarivik.browser.utils.Logger;

/**
 * Start-up timing of the process: when it started, when the browser screen was created and
 * resumed, and when the start finished with the home screen up. The page-error report reads the
 * times since launch and since the home screen was shown, and whether this was a cold start.
 */
public class LaunchState {
    private static final String TAG = "LaunchState";

    /** Start of this launch: the process start, or the screen's creation on a warm start. */
    public static long launchTime;
    /** When the start finished and the home screen was shown (stage 0). */
    public static long homeShownTime;
    /** True while the browser screen is the first one created in this process. */
    public static boolean coldStart;

    private static boolean created;
    private static long resumeTime;
    private static int stage = -1;
    private static int step;
    private static int homeState;
    private static int backgroundState;

    public static void recordStart() {
        launchTime = System.currentTimeMillis();
        coldStart = true;
        created = false;
    }

    public static void markCreated() {
        if (created) {
            // The screen is created again in a running process: a warm start.
            coldStart = false;
            launchTime = System.currentTimeMillis();
        }
        created = true;
    }

    public static void markResumed() {
        resumeTime = System.currentTimeMillis();
        Logger.debug(TAG, "resumed after " + (resumeTime - launchTime) + "ms");
    }

    public static void recordStage(int stage) {
        LaunchState.stage = stage;
        if (stage == 0) {
            homeShownTime = System.currentTimeMillis();
        }
        Logger.debug(TAG, "stage " + stage + " after " + (System.currentTimeMillis() - launchTime) + "ms");
    }

    public static void recordStep(int step) {
        LaunchState.step = step;
    }

    public static void record(String tag, int step) {
        LaunchState.step = step;
        Logger.debug(TAG, tag + " step " + step + " after " + (System.currentTimeMillis() - launchTime) + "ms");
    }

    public static void setHomeState(int state) {
        homeState = state;
    }

    public static void setBackgroundState(int state) {
        backgroundState = state;
    }
}

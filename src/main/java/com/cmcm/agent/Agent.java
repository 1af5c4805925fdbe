/*
 * Static entry point holding one ReportManager: init builds and starts it once, and report
 * forwards events to it, dropping them until init has run.
 */
package com.cmcm.agent;

import android.util.Log;

import java.util.HashMap;

public class Agent {
    private static ReportManager core;

    /**
     * Synchronized so two concurrent first calls cannot both create and start a manager; later
     * calls only log a warning.
     */
    public static synchronized void init(ReportConfig config) {
        if (core != null) {
            Log.w("CMAgent", "CMAgent has initialized!");
        } else {
            core = new ReportManager(config);
            core.start();
        }
    }

    /**
     * @param eventName 活跃统计代号
     * @param param 活跃的具体属性信息
     */
    public static void report(String eventName, HashMap<String, String> param, boolean isLocal) {
        if (core != null) {
            core.report(eventName, param, isLocal);
        }
    }
}

/*
 * Static gate over android.util.Log that prefixes tags with "NEWS_SDK: " and drops messages below
 * one shared minimum level.
 */
package com.news.base;

import android.util.Log;

public class NewsLogger {
    private static boolean debugEnabled = false;
    private static int level = Log.VERBOSE;
    private static boolean traceEnabled = false;

    static {
        // getLogMask gives 65535, which is above Log.DEBUG (3) and Log.INFO (4), so debug and info
        // return 0 without logging until setLevel lowers the level.
        setLevel(getLogMask());
    }

    public static int getLogMask() {
        return 65535;
    }

    public static int debug(String tag, String msg) {
        if (level > Log.DEBUG) {
            return 0;
        }
        // A null message becomes an empty string.
        if (msg == null) {
            msg = "";
        }
        return Log.d("NEWS_SDK: " + tag, msg);
    }

    public static void setLevel(int level) {
        NewsLogger.level = level;
    }

    public static int info(String tag, String msg) {
        if (level > Log.INFO) {
            return 0;
        }
        if (msg == null) {
            msg = "";
        }
        return Log.i("NEWS_SDK: " + tag, msg);
    }

}

/*
 * Declares the crash library's host hooks as abstract methods, which the host app implements;
 * among these stubs, MyCrashHandler calls only getFileSavePath, getLogFileName, getCrashKey and
 * GetProcName while writing a crash file, then saveRecentCrashTime.
 */
package com.alterel.base.crash;

import android.content.Context;

/**
 * Stand-in for the crash-report library's (com.alterel.base.crash) host hooks: the app says
 * where crash files go, what they are named, and keeps the library's times and counts.
 */
public abstract class BaseDependence {
    public abstract int GetActivityNumber();

    public abstract long GetAppStartTime();

    public abstract String GetForegroundActName();

    public abstract long GetLastUpdateDbTime();

    public abstract String GetProcName();

    public abstract boolean IsServiceProcess();

    public abstract boolean IsUIProcess();

    public abstract boolean checkRoot();

    public abstract void clearDbFiles();

    public abstract String getChannelIdString();

    public abstract Context getContext();

    public abstract String getCrashKey();

    public abstract String getDB_NAME_COMMON();

    public abstract int getDataVersionInt();

    public abstract String getFileSavePath();

    public abstract int getLastBugFeedCount();

    public abstract long getLastBugFeedTime();

    public abstract long getLastCrashFeedbackTime();

    public abstract String getLogFileName();

    public abstract String getLogTagName();

    public abstract String getSQLiteDatabaseVersion();

    public abstract int getVERSION_CODE();

    public abstract String getVIP_Assert();

    public abstract int getVersionCode(Context context);

    public abstract boolean isAllowAccessNetwork(Context context);

    public abstract boolean isHasGmail(Context context);

    public abstract boolean isMobileRoot();

    public abstract void killMyself();

    public abstract void onAppFinish();

    public abstract boolean onCrashFeedback(Context context, String crashMessage, String detailMessage);

    public abstract void onFinishReport();

    public abstract void reportProbeExpToInfoC(int probe, int value, String message);

    public abstract void saveRecentCrashTime(long time);

    public abstract void setLastBugFeedCount(int count);

    public abstract void setLastBugFeedTime(long time);

    public abstract void setLastCrashFeedbackTime(long time);
}

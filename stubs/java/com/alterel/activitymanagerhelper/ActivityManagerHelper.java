package com.alterel.activitymanagerhelper;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the process-list helper library com.alterel.activitymanagerhelper: the running
 * processes as ActivityManager reports them (on recent Android, the app's own processes).
 */
public class ActivityManagerHelper {
    public List<RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        List<RunningAppProcessInfo> result = new ArrayList<RunningAppProcessInfo>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                result.add(new RunningAppProcessInfo(info.processName, info.pid, info.uid));
            }
        }
        return result;
    }
}

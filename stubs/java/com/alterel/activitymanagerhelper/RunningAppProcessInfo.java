package com.alterel.activitymanagerhelper;

/**
 * Stand-in for the process record of the com.alterel.activitymanagerhelper library.
 */
public class RunningAppProcessInfo {
    public String processName;
    public int pid;
    public int uid;

    public RunningAppProcessInfo(String processName, int pid, int uid) {
        this.processName = processName;
        this.pid = pid;
        this.uid = uid;
    }
}

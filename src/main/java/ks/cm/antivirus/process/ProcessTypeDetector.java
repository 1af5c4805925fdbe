/*
 * Classifies the current process from its name and records the result in static flags plus a
 * suffix string. A name with no ':' marks the main process. Otherwise the first listed ":Name"
 * substring that appears sets its flag and stores the name without the colon. The package name is
 * resolved once, from the application context, when the class is initialized.
 */
package ks.cm.antivirus.process;

import com.alterel.security.util.PackageInfoUtil;
import com.drarivik.browser.KApplication;

public class ProcessTypeDetector {
    /**
     * Evaluated during class initialization, so KApplication.getInstance() is called the first
     * time this class is touched.
     */
    public final static String currentPackageName = PackageInfoUtil.getCurPkgName(KApplication.getInstance().getApplicationContext());

    /**
     * The thread that last called detectProcessType.
     */
    private static Thread processThread = null;
    private static boolean isDefendService = false; // if this process is defend service
    private static boolean isScanService = false;
    private static boolean isMainProcess = false;
    private static boolean isCrashReport = false;
    private static boolean isAppLock = false;
    private static boolean isBackupService = false;
    private static boolean isSsoLogin = false;
    private static boolean isLocker = false;
    private static boolean isPrivateWebView = false;
    private static boolean isLeakCanary = false;
    private static boolean isWebViewAct = false;
    private static boolean isPerms = false;
    private static boolean isMarket = false;
    private static boolean isWallPaperService = false;
    private static boolean isManageSpaceActivity = false;
    private static boolean isWorker = false;
    /**
     * Stays "" for the main process or for an unmatched ':' name; otherwise it is the matched name
     * without the colon, for example "ScanService".
     */
    private static String processSuffix = "";

    /**
     * process must be non-null. Matching uses contains, not equality, and the checks run in order,
     * so the first match wins: "pkg:ScanService" sets only isScanService. A ':' name that matches
     * none of the entries leaves every flag false. Flags are only ever set to true here.
     */
    public static void detectProcessType(String process) {
        processThread = Thread.currentThread();
        if (process.contains(":") == false) {
            isMainProcess = true;
        } else if (process.contains(":DefendService")) {
            isDefendService = true;
            processSuffix = ":DefendService".replace(":", "");
        } else if (process.contains(":ScanService")) {
            isScanService = true;
            processSuffix = ":ScanService".replace(":", "");
        } else if (process.contains(":CrashReport")) {
            isCrashReport = true;
            processSuffix = ":CrashReport".replace(":", "");
        } else if (process.contains(":AppLock")) {
            isAppLock = true;
            processSuffix = ":AppLock".replace(":", "");
        } else if (process.contains(":BackupService")) {
            isBackupService = true;
            processSuffix = ":BackupService".replace(":", "");
        } else if (process.contains(":ssologin")) {
            isSsoLogin = true;
            processSuffix = ":ssologin".replace(":", "");
        } else if (process.contains(":locker")) {
            isLocker = true;
            processSuffix = ":locker".replace(":", "");
        } else if (process.contains(":PrivateWebView")) {
            isPrivateWebView = true;
            processSuffix = ":PrivateWebView".replace(":", "");
        } else if (process.contains(":leakcanary")) {
            isLeakCanary = true;
            processSuffix = ":leakcanary".replace(":", "");
        } else if (process.contains(":webviewact")) {
            isWebViewAct = true;
            processSuffix = ":webviewact".replace(":", "");
        } else if (process.contains(":perms")) {
            isPerms = true;
            processSuffix = ":perms".replace(":", "");
        } else if (process.contains(":market")) {
            isMarket = true;
            processSuffix = ":market".replace(":", "");
        } else if (process.contains(":WallPaperService")) {
            isWallPaperService = true;
            processSuffix = ":WallPaperService".replace(":", "");
        } else if (process.contains(":ManageSpaceActivity")) {
            isManageSpaceActivity = true;
            processSuffix = ":ManageSpaceActivity".replace(":", "");
        } else if (process.contains(":worker")) {
            isWorker = true;
            processSuffix = ":worker".replace(":", "");
        }
    }
}

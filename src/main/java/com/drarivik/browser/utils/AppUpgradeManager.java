/*
 * Detects, once per process start, whether the installed version code differs from the one saved
 * in preferences, sets a stored upgrade flag when it does, and then saves the running code for the
 * next start. getInstance builds the single manager on the main process and runs checkVersion
 * before publishing it, so isNeedUpgrade always reads a finished result.
 */
package com.drarivik.browser.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.ProcessTypeResolver;
import com.drarivik.browser.model.impl.PrefSettingsModel;

public class AppUpgradeManager {
    private static volatile AppUpgradeManager instance = null;
    private boolean needUpgrade = true;
    private int lastVersionCode = -1;

    private AppUpgradeManager() {
    }


    /**
     * @return 返回app更新管理器
     */
    public static AppUpgradeManager getInstance() {
        if (instance == null) {
            synchronized (AppUpgradeManager.class) {
                // The manager is stored in the volatile field only after checkVersion finishes, so
                // a thread passing the outer null check never sees half-set flags.
                if (instance == null) {
                    Context context = KApplication.getInstance().getApplicationContext();
                    // 0 表示主进程
                    if (ProcessTypeResolver.getProcessType(AppRuntimeUtils.getProcessName())
                            != 0) {
                        throw new RuntimeException("AppUpgradeManager.getInstance() "
                                + "must be called on main process");
                    }
                    AppUpgradeManager manager = new AppUpgradeManager();
                    manager.checkVersion(context);
                    instance = manager;
                }
            }
        }
        return instance;
    }

    private void checkVersion(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("AppUpgradeManager", "NameNotFoundException when get getPackageInfo info", e);
        } catch (Exception e) {
            Logger.logException("AppUpgradeManager", "Exception when get getPackageInfo info", e);
        }
        // Without package info nothing is compared or saved, and needUpgrade keeps its default of
        // true.
        if (info == null) {
            lastVersionCode = -1;
            return;
        }
        int curNum = info.versionCode;
        int num = PrefSettingsModel.getInstance().getSavedVersionCode(0);
        // A saved 0 means no code was stored yet and is not treated as an upgrade. Example: saved
        // 5 and running 6 sets the upgrade flag; saved 0 and running 6 clears needUpgrade.
        if (curNum != num && num != 0) {
            //版本不同，更新
            PrefSettingsModel.getInstance().saveHasUpgrade(true);
        } else {
            needUpgrade = false;
        }
        // lastVersionCode ends as -2 when unchanged, as the previous code when changed (0 on first
        // run), or as -1 when package info failed.
        if (curNum == num) {
            lastVersionCode = -2;
        } else {
            lastVersionCode = num;
        }
        // The running version is what the next start compares with.
        PrefSettingsModel.getInstance().setPrefInt("saved_version_code", curNum);
    }

    /**
     * @return 版本号与已保存的版本号不同时返回true；否，返回false
     */
    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

}

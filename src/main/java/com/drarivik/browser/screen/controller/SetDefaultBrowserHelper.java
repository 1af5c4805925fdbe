/*
 * Guides the user to make this app the default browser and reports how it went.
 * openDefaultBrowserSettings takes one of two paths, depending on whether DeviceUtils finds any
 * default browser. The static fields carry state between calls: awaitingResult is set by the path
 * that finds a default and consumed by the next call that finds none, and resultCode records which
 * path led to the chooser. handleSettingsResult later recognises the marked VIEW intent, checks
 * default status and reports success with that resultCode.
 */
package com.drarivik.browser.screen.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.SetDefaultBrowserActivity;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.toolkit.SearchEngineHelper;
import com.drarivik.toolkit.ToolkitActivity;

/**
 * 打开系统默认浏览器设置
 * 
 */
public class SetDefaultBrowserHelper {
    public static boolean awaitingResult;
    public static int resultCode;
    public static int requestType = 0;

    public static void openDefaultBrowserSettings(final Context context, final int type) {
        // Reset on every call, so a type other than 0 or 1 leaves 0 for handleSettingsResult to
        // report.
        resultCode = 0;
        SetDefaultBrowserHelper.requestType = type;

        if (DeviceUtils.getDefaultBrowsers(context).size() <= 0) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // handleSettingsResult treats an intent carrying this extra as the return from
                // this flow.
                intent.putExtra("set_browser_congratulation",
                        "set_browser_congratulation"); // 监听设置默认浏览器
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse("http://www.browser.example");
                intent.setData(uri);
                context.startActivity(intent);

                // 延迟启动设置引导界面
                BackgroundExecutor.postDelayed(0, new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(new Intent(context, SetDefaultBrowserActivity.class));
                    }
                }, 300L);
                // The two blocks are exclusive. For type 0, a call with no prior awaitingResult
                // yields 32, while a call that follows one which found a default browser yields 31
                // and clears the flag. Type 1 gives 34 and 33 in the same way.
                if (!awaitingResult) {
                    if (type == 0) {
                        resultCode = 32;
                        SearchEngineHelper.reportSetting(4, 93, 32);
                    } else if (type == 1) {
                        resultCode = 34;
                        SearchEngineHelper.reportSetting(4, 93, 34);
                    }
                }

                if (awaitingResult) {
                    awaitingResult = false;
                    if (type == 0) {
                        resultCode = 31;
                        SearchEngineHelper.reportSetting(4, 93, 31);
                    } else if (type == 1) {
                        resultCode = 33;
                        SearchEngineHelper.reportSetting(4, 93, 33);
                    }
                }

            } catch (Exception e) {
                // Any exception from starting the VIEW intent or from the reporting calls shows
                // the failure toast and reports 95 instead.
                Toast
                        .makeText(context.getApplicationContext(),
                                context.getResources().getString(R.string.setting_default_browser_failure),
                                Toast.LENGTH_SHORT).show();
                SearchEngineHelper.reportSetting(4, 95, 0);
            }
        } else {
            // Marks that the next call finding no default browser came through this path.
            awaitingResult = true;

            if (context instanceof ToolkitActivity) {
                ((Activity) context).setContentView(R.layout.setting_default_browser_activity);
            } else {
                ToolkitActivity.startToolkit(context, R.layout.setting_default_browser_activity);
            }

            UserBehaviorLogManager.report("set", "set_default");
        }

    }

    public static boolean handleSettingsResult(Context context, Intent data) {
        boolean handled = false;
        String flag = null;
        // Any RuntimeException while reading the extra leaves flag null, so the intent is returned
        // as unhandled.
        if (data != null) {
            try {
                flag = data.getStringExtra("set_browser_congratulation");
            } catch (RuntimeException e) {

            }
        }

        // 监听设置默认浏览器
        if (!TextUtils.isEmpty(flag) && flag.equals("set_browser_congratulation")) {
            handled = true;
            if (false == DeviceUtils.isDefaultBrowser(context.getApplicationContext())) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.setting_default_browser_failure), Toast.LENGTH_SHORT).show();
                SearchEngineHelper.reportSetting(4, 95, 0);

            } else {
                Toast.makeText(context.getApplicationContext(),
                        context.getResources().getString(R.string.setting_default_browser_success), Toast.LENGTH_SHORT).show();
                UserBehaviorLogManager.report("set", "set_default_succ");
                SearchEngineHelper.reportSetting(4, 94, resultCode);

            }
        }
        // True whenever the marker was present, whether or not this app became the default.
        return handled;
    }
}

package com.drarivik.browser.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcm.push.PushConfig;
import com.drarivik.browser.utils.BackgroundExecutor;

/**
 * Registration with the push server. The push library registers the device itself and keeps the
 * registration id; once it has one, the device info report is sent once for that id.
 */
public class PushRegistrar {
    private static final String PREF = "push_registrar";
    private static final String KEY_REPORTED_REGID = "reported_regid";

    public static void register(Context context) {
        final Context appContext = context.getApplicationContext();
        final String regId = PushConfig.getInstance(appContext).getRegId();
        if (TextUtils.isEmpty(regId)) {
            return;
        }
        final SharedPreferences prefs = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (regId.equals(prefs.getString(KEY_REPORTED_REGID, null))) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (DeviceInfoUrlBuilder.create(appContext).send()) {
                    prefs.edit().putString(KEY_REPORTED_REGID, regId).apply();
                }
            }
        });
    }
}

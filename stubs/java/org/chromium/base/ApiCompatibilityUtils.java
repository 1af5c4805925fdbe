package org.chromium.base;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

/**
 * Stand-in for Chromium's base library class org.chromium.base.ApiCompatibilityUtils (not
 * published on Maven Central): the version-dependent calls the browser makes.
 */
public class ApiCompatibilityUtils {

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void setBackgroundForView(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Creates the notification channel of this id (named by its id) on Android 8 and later. */
    public static void ensureNotificationChannelCreated(String channelId) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static Notification getNotification(NotificationCompat.Builder builder) {
        return builder.build();
    }

    /**
     * WebSettings.setPageCacheCapacity is a hidden setter of the old WebView; it is called when
     * the WebView has it (two pages are kept, as a low-memory default).
     */
    public static void setPageCacheCapacity(WebSettings settings, Context context) {
        invokeHidden(settings, "setPageCacheCapacity", new Class<?>[] {int.class}, 2);
    }

    /** WebSettings.setProperty is a hidden setter of the old WebView; called when present. */
    public static void setProperty(WebSettings settings, String key, String value) {
        invokeHidden(settings, "setProperty", new Class<?>[] {String.class, String.class}, key, value);
    }

    private static void invokeHidden(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getMethod(name, types);
            m.invoke(target, args);
        } catch (Exception e) {
            // Not in this WebView.
        }
    }
}

package com.drarivik.toolkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.BackgroundExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the toolkit tests share: Robolectric makes a new KApplication for every test but keeps the
 * classes loaded, so a test ends its process's singletons as the end of the process would; and the
 * browser window is started the way the display would show it.
 */
public class TestProcess {

    public static void end() throws Exception {
        Field field = CrashLogManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The app's worker threads outlive a test; one that an earlier test's task ended is started
     * again, as a new process would have it.
     */
    public static void freshWorkerThreads() throws Exception {
        Field field = BackgroundExecutor.class.getDeclaredField("handlers");
        field.setAccessible(true);
        Handler[] handlers = (Handler[]) field.get(null);
        for (int i = 1; i < handlers.length; i++) {
            if (handlers[i] != null && !handlers[i].getLooper().getThread().isAlive()) {
                handlers[i] = null;
            }
        }
    }

    /**
     * The start waits for the window's first frames, so the looper runs and the window is drawn.
     */
    public static BrowserActivity startBrowser() {
        // the user has accepted the agreement, so the browser opens instead of the welcome page
        BrowserPrefs.setAgreementAccepted();
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, launcher).setup().get();
        View decor = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 6; frame++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
        return activity;
    }
}

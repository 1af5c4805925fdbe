package com.drarivik.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the program under Robolectric, KApplication (from the
 * manifest) and then BrowserActivity, with the URL of -Durl=... handed over as an ACTION_VIEW
 * intent, after starting the stand-in HTTP server (stubs/server). It lets the main looper run,
 * prints the visible text of the screen and saves a screenshot of the window as
 * target/start-screen.png.
 *
 * Not part of the normal test run (surefire's default includes skip this name); run it with
 * mvn -B -q test -Dtest=StartBrowser [-Durl=http://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartBrowser {

    @Test
    public void start() throws Exception {
        // The stand-in for the web services the code names (stubs/server), reached through stubs/hosts.
        StandInServer.start();
        String url = System.getProperty("url", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), BrowserActivity.class);

        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).create();
        // The first run shows the user agreement (BrowserActivity finishes in onCreate and starts
        // WelcomeActivity); accept it as the user would, then start the browser again.
        if (controller.get().isFinishing()) {
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            controller.destroy();
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            welcome.findViewById(com.armorfly.premium.R.id.welcome_accept).performClick();
            controller = Robolectric.buildActivity(BrowserActivity.class, intent).create();
        }
        controller.start().postCreate(null).resume().visible();
        Activity shown = controller.get();

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = null;
        // Frames: let the main looper run, then draw the window, as the display would.
        for (int frame = 0; frame < 10; frame++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            bitmap = draw(decor);
        }

        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        System.out.println("---- visible text ----");
        System.out.print(text);
        System.out.println("----------------------");

        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static Bitmap draw(View decor) {
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t == null || t.length() == 0) {
                t = ((TextView) view).getHint();
            }
            if (t != null && t.toString().trim().length() > 0) {
                out.append(t.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}

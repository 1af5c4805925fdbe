package com.drarivik.browser.model.impl.manager;

import android.app.Application;
import android.net.ConnectivityManager;

import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.env.AppEnvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The crash handler: KApplication installs it, an exception that no one catches is written to a
 * crash log, and the service (its own process) posts the logs zipped to the crash server
 * (stats.example/crash/ on the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogManagerTest {

    @Test
    public void anUncaughtExceptionIsLoggedAndUploadedByTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(CrashLogManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom on a worker");
            }
        });
        worker.start();
        worker.join(10000);

        // The service process has its own manager, which uploads instead of starting the service.
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
        CrashLogManager.createInstance(app, null);
        StandInServer.start();
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildService(KBrowserService.class, AppEnvUtils.createCrashLogIntent()).create().startCommand(0, 1);

        StandInServer.Request post = null;
        for (int i = 0; i < 200 && post == null; i++) {
            List<StandInServer.Request> received = StandInServer.received("stats.example", "/crash/");
            post = received.isEmpty() ? null : received.get(0);
            Thread.sleep(50);
        }
        assertNotNull("crash log not uploaded", post);
        assertTrue("crash log sent in the clear", post.secure);
        String log = unzip(post.body);
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom on a worker"));
    }

    /** The text of the files in the zip inside the multipart body. */
    private static String unzip(byte[] body) throws Exception {
        int start = new String(body, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
        assertTrue("no zip in the upload", start >= 0);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (zip.getNextEntry() != null) {
            int n;
            while ((n = zip.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

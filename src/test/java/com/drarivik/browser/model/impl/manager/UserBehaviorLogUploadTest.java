package com.drarivik.browser.model.impl.manager;

import android.app.Application;
import android.net.ConnectivityManager;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.ChannelManager;
import com.drarivik.browser.utils.AppUtils;
import com.drarivik.browser.utils.DeviceUtils;

import com.drarivik.browser.TestKApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The behaviour log: reportWithParams lines go to the click file in tens; at the next start on
 * Wi-Fi the file of the previous run is zipped, encrypted and posted to the log server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class UserBehaviorLogUploadTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestKApplication.newSettings(app);
        BrowserEngine.setAppContext(app);
        AppEnvUtils.init(app);
        ChannelManager.initPrefs(app);
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        StandInServer.start();
    }

    @Test
    public void linesOfTheLastRunArePostedEncryptedAtTheNextStart() throws Exception {
        UserBehaviorLogManager.init(app);
        for (int i = 0; i < 10; i++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", "v" + i);
            UserBehaviorLogManager.reportWithParams("90", "6", params);
        }
        // The app's own start reports too (the data updates' 85_* lines), so its lines are written
        // as they come; the flush writes what is left, as the app does when it goes to the background.
        UserBehaviorLogManager.getInstance().flush();
        File clickFile = new File(DeviceUtils.getLogDir(app), "clickr.kdb");
        for (int i = 0; i < 100 && !clickFile.isFile(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertTrue(clickFile.isFile());

        // The next run: a new manager rotates the file and uploads it.
        UserBehaviorLogManager.init(app);
        UserBehaviorLogManager.getInstance().recordLaunchCount();
        StandInServer.Request post = null;
        for (int i = 0; i < 200 && post == null; i++) {
            List<StandInServer.Request> received = StandInServer.received("stats.example", "/data/");
            post = received.isEmpty() ? null : received.get(received.size() - 1);
            Thread.sleep(50);
        }
        assertTrue("no upload", post != null);
        assertEquals("POST", post.method);
        assertTrue(post.query.contains("type=1"));

        byte[] body = post.body;
        AppUtils.KeyInfo key = AppUtils.getKeyInfo(AppUtils.getDefaultKeyId());
        assertEquals("KSID1.00" + key.keyId, new String(body, 0, 12, StandardCharsets.US_ASCII));
        int length = Integer.parseInt(new String(body, 12, 8, StandardCharsets.US_ASCII));
        assertEquals(body.length - 20, length);
        String lines = decrypt(Arrays.copyOfRange(body, 20, body.length), key.key);
        int ours = 0;
        for (String line : lines.split("\r\n")) {
            if (line.startsWith("action=90_6&clktime=")) {
                ours++;
            }
        }
        assertEquals(lines, 10, ours);
        assertTrue(lines, lines.contains("&value=v9"));
        // The device id in the log comes from the user-id service, asked over HTTPS.
        List<StandInServer.Request> idRequests = StandInServer.received("mlb.userid.example", "/mlb/");
        assertTrue("no user-id request", !idRequests.isEmpty() && idRequests.get(0).secure);
        // The posted file and its encrypted copy are deleted (new lines may start a new click file).
        File logDir = DeviceUtils.getLogDir(app);
        FilenameFilter uploaded = (dir, name) -> name.contains("uploadr");
        for (int i = 0; i < 400 && logDir.list(uploaded).length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("uploaded file kept: " + Arrays.toString(logDir.list()), 0, logDir.list(uploaded).length);
    }

    private static String decrypt(byte[] zipped, String key) throws Exception {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            encrypted.write(buf, 0, n);
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return new String(cipher.doFinal(encrypted.toByteArray()), StandardCharsets.UTF_8);
    }
}

package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Loading the stored rule files. A file that cannot be read is fetched again from update.example
 * (the stand-in server) at once, as a missing one is.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadAdFilterTaskTest {

    @Test
    public void unreadableRuleFileIsDownloadedAgainWithoutWaiting() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        // The list was installed and the last update was just now.
        context.getSharedPreferences("adblock", 0).edit().putLong("update_last_time", System.currentTimeMillis())
                .putInt("adblock_rule_version_local", 1).commit();
        // The stored list was cut short, as when the browser stops while writing it.
        InputStream in = context.getAssets().open("adblocklist.zip");
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) > 0; ) {
            list.write(buffer, 0, len);
        }
        in.close();
        FileOutputStream out = new FileOutputStream(LoadAdFilterTask.getRulePath(RuleType.TYPE_LOCAL));
        out.write(list.toByteArray(), 0, list.size() / 2);
        out.close();
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        PBAdBlocker blocker = activity.getMainController().getService(1);
        blocker.setCurrentUrl("http://news.test/");

        blocker.loadFilters(true);

        long end = System.currentTimeMillis() + 20000;
        boolean blocked = false;
        while (!blocked && System.currentTimeMillis() < end) {
            blocked = blocker.shouldBlock("http://tracker.test/t.js", null, null, null);
            Thread.sleep(50);
        }
        assertTrue(blocked);
    }
}

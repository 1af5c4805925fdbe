package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivik.browser.RunningBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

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
        PBAdBlocker blocker = AdblockUpdateTaskTest.startBlockerOnAPage();

        blocker.loadFilters(true);

        assertTrue(AdblockUpdateTaskTest.blocksTheTrackerWithin20s(blocker));
    }
}

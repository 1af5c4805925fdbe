/*
 * Stores a newer cloud file of recommended sites and checks that the loader adds it after the
 * built-in sites and records its version. The file goes to the path UpdateManager gives for type
 * 3, and its version and updated flag are saved to preferences before the loader starts. A
 * blocking task on a background worker keeps that worker busy while startup() is called. The
 * resulting list is then read on the data thread.
 */
package com.drarivik.browser.data_manage.provider.recommendCloud;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BackgroundExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import ks.cm.antivirus.common.utils.FileUtils;

import static org.junit.Assert.assertEquals;

/**
 * A newer cloud file of recommended sites, as CloudConfig stores it before starting the loader.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendCloudLoaderTest {

    @Test
    public void freshUserWithUpdatedCloudSitesGetsThemAsTheRecommendList() throws Exception {
        DataThread.sync();
        // The file holds one site at position 1, with an empty favicon and a trailing slash on its
        // url.
        FileUtils.writeToFile("{\"items\":[{\"title\":\"Example\",\"url\":\"http://www.example.com/\","
                + "\"favicon\":\"\",\"position\":1}]}", UpdateManager.getInstance().getFilePath(3), false);
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();
        prefs.saveRecommendCloudJsonVer(2);
        prefs.saveRecommendCloudUpdated(true);

        // The loader is started from another thread while the data thread is still busy.
        final CountDownLatch busy = new CountDownLatch(1);
        // The latch parks this task until countDown runs after startup(), so the loader starts
        // while the worker is still occupied. An interrupt just ends the task.
        BackgroundExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        });
        DataManager.getInstance().getRecommendCloudProvider().getLoader().startup();
        busy.countDown();
        // The call runs on the data thread and returns what the method named isOnHandlerThread
        // gives back, which here is the recommend list.
        List<RecommandUtil.RecommendItem> items = DataThread.call(new Callable<List<RecommandUtil.RecommendItem>>() {
            @Override
            public List<RecommandUtil.RecommendItem> call() {
                return DataManager.getInstance().getRecommendProvider().isOnHandlerThread();
            }
        });
        // The stored database version follows the json version saved above.
        assertEquals(2, prefs.getRecommendCloudDbVer());
        // The two built-in sites come first.
        assertEquals(3, items.size());
        // Index 2 follows the two built-in sites, and the trailing slash from the file is gone in
        // the stored url.
        assertEquals("http://www.example.com", items.get(2).url);
    }
}

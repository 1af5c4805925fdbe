/*
 * Checks the cloud-config wrapper against config JSON written straight into cloud_config.json in
 * the app's files directory. Before each test, the static singletons of the SDK, the deep loader
 * and CloudConfig are nulled by reflection, and StandInServer is started. Each test then calls
 * initialize, writes the JSON and calls startDeepCloudSync, in that order. The sync finishes off
 * the test thread, so each test polls with sleeps until the value it watches changes, and the
 * first test also idles the main looper on each round.
 */
package com.drarivik.browser;

import android.app.Application;

import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.cloudconfig.core.CloudConfigSdk;
import com.drarivik.cloudconfig.deepcloudconfig.DeepCloudConfigLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CloudConfig over the cloud-config library: its switches take the cloud's value over their
 * computed default, and a newer recommended-sites version makes it download the sites file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class CloudConfigTest {
    private Application app;


    /**
     * Overwrites the file that the sync then picks up; both tests write it after initialize and
     * before startDeepCloudSync.
     */
    private void writeConfig(String json) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "cloud_config.json"));
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestKApplication.newSettings(app);
        BrowserEngine.setAppContext(app);
        AppEnvUtils.init(app);
        // Nulling the static instances makes this test's initialize build them again against this
        // test's application, instead of reusing them from an earlier test.
        ReflectionHelpers.setStaticField(CloudConfigSdk.class, "context", null);
        ReflectionHelpers.setStaticField(DeepCloudConfigLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudConfig.class, "instance", null);
        StandInServer.start();
    }

    @Test
    public void newerRecommendedSitesAreDownloadedWhenTheConfigUpdates() throws Exception {
        // A stored version of 1 against the cloud's 2 makes the cloud version the newer one, so
        // the download is expected; the loop below waits for the stored version to read 2.
        PrefSettingsModel.getInstance().saveRecommendCloudJsonVer(1);
        CloudConfig.getInstance().initialize(app);
        writeConfig("{\"3\":{\"armorfly_recommended_site_cloud_config\":{"
                + "\"armorfly_recommended_site_version_config\":2,"
                + "\"armorfly_recommended_site_url_config\":\"http://updates.example/recommend/sites.json\"}}}");

        CloudConfig.getInstance().startDeepCloudSync();
        // Up to 100 rounds of 50 ms, about five seconds; each round also idles the main looper so
        // that work posted to it runs.
        for (int i = 0; i < 100 && PrefSettingsModel.getInstance().getRecommendCloudJsonVer() != 2; i++) {
            Thread.sleep(50);
            shadowOf(app.getMainLooper()).idle();
        }

        assertEquals(2, PrefSettingsModel.getInstance().getRecommendCloudJsonVer());
        // Reads back the file at the path UpdateManager gives, and checks by its text that the
        // download wrote it.
        File sites = new File(UpdateManager.getInstance().getFilePath(3));
        String text = new String(Files.readAllBytes(sites.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("http://www.example.com/"));
    }

    @Test
    public void switchesTakeTheCloudValueOverTheirDefault() throws Exception {
        CloudConfig.getInstance().initialize(app);
        // These are the computed defaults, before any cloud value exists; the JSON below overrides
        // home search and rating but not the adblock rule.
        assertTrue(CloudConfig.isHomeSearchShown());
        assertEquals(2, CloudConfig.getInstance().getGpRating());
        assertEquals(1, CloudConfig.getInstance().getAdblockRule());

        // The pull-tips count arrives as the string "5" and is read back as the int 5.
        writeConfig("{\"3\":{\"cmb_homesearch_cfg\":{\"cmb_homesearch_show\":false},"
                + "\"armorfly_gp_rating\":{\"val\":0},"
                + "\"armorfly_pop-up_pull_tips\":{\"pull_tips_num\":\"5\"}}}");
        CloudConfig.getInstance().startDeepCloudSync();
        // The loop watches only the home-search switch and does not idle the looper; the rating
        // and pull-tips assertions rely on those values arriving from the same file at the same
        // time.
        for (int i = 0; i < 100 && CloudConfig.isHomeSearchShown(); i++) {
            Thread.sleep(50);
        }
        assertFalse(CloudConfig.isHomeSearchShown());
        assertEquals(0, CloudConfig.getInstance().getGpRating());
        assertEquals(5, CloudConfig.getPullTipsNum());
    }
}

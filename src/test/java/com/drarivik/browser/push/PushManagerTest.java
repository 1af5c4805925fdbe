/*
 * Feeds PushMessage objects built by message into PushManager.dispatch and inspects the
 * notifications posted and the report requests sent. setUp starts StandInServer before
 * PushManager.init, and awaitRequest polls StandInServer for a request to a given host and path
 * whose query contains a given fragment. The update test looks up its notification by the fixed id
 * 12. The news tests look theirs up by the hash of the pushid.
 */
package com.drarivik.browser.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cmcm.push.pushapi.PushMessage;

import com.drarivik.browser.TestKApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages handed to PushManager by the push library become notifications; a tap opens the
 * browser or the update dialog with what MainController and PushMsgActivity read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class PushManagerTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandInServer.start();
        PushManager.init(app);
    }

    private static PushMessage message(PushTypes.Channel channel, PushTypes.ActionType action, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        // params alternate key and value, so i steps by two, and an odd count throws on the
        // missing value. For example, (pushid, u-17, title, New version) maps pushid to u-17 and
        // title to New version.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // A null action becomes 0 in the message, and the update test passes null.
        return new PushMessage(channel.getValue(), action == null ? 0 : action.getValue(), map);
    }

    private static StandInServer.Request awaitRequest(String host, String path, String queryPart) throws InterruptedException {
        // Up to 100 polls at 50 ms, about 5 seconds. null means no matching request arrived, which
        // fails the caller's assertNotNull or makes its .query throw.
        for (int i = 0; i < 100; i++) {
            List<StandInServer.Request> received = StandInServer.received(host, path);
            for (StandInServer.Request r : received) {
                // Requests without a query string are skipped. contains matches the fragment
                // anywhere, so pushid=p-5 would also match pushid=p-50.
                if (r.query != null && r.query.contains(queryPart)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void updatePushShowsItsNotificationWithTheFlagsAndReportsArrival() throws Exception {
        PushManager.dispatch(message(PushTypes.Channel.UPDATE_CHANNEL, null,
                "pushid", "u-17", "title", "New version", "update_subtitle", "Faster pages",
                "udpate_version", "5.2", "update_url", "http://www.browser.example/get"));

        // The update notification is looked up by id 12 rather than by its pushid.
        Notification n = shadowOf(notifications).getNotification(12);
        assertNotNull(n);
        // Masking n.flags with the three wanted bits checks that all three are set and ignores any
        // others.
        int flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        assertEquals(flags, n.flags & flags);
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("New version", shadowOf(n).getContentTitle().toString());
        assertEquals("Faster pages", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushMsgActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the version and download url under the push's own keys for
        // PushMsgActivity to read.
        assertEquals("5.2", open.getStringExtra("udpate_version"));
        assertEquals("http://www.browser.example/get", open.getStringExtra("update_url"));

        // Arrival is reported as action=1 for this pushid, and the request arrives asynchronously,
        // so the test polls for it.
        assertNotNull(awaitRequest("push.example", "/report", "pushid=u-17&action=1"));
    }

    @Test
    public void newsPushesOpenTheirUrlOrYoutubeVideoFromTheNotification() {
        PushManager.dispatch(message(PushTypes.Channel.NEWS_CHANNEL, PushTypes.ActionType.URL_ACTION,
                "pushid", "n-1", "title", "Headline", "content", "Body", "news_url", "http://news.example/a"));
        PushManager.dispatch(message(PushTypes.Channel.NEWS_CHANNEL, PushTypes.ActionType.YOUTUBE_ACTION,
                "pushid", "y-1", "title", "Clip", "youtube_video_id", "abc123",
                "youtube_video_url", "https://m.youtube.com/watch?v=abc123"));
        // Idles the main looper so any notification work posted there has run before the lookups.
        shadowOf(app.getMainLooper()).idle();

        // News notifications use pushid.hashCode() as their id, so each push gets its own
        // notification.
        Notification news = shadowOf(notifications).getNotification("n-1".hashCode());
        assertNotNull(news);
        Intent open = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://news.example/a", open.getDataString());
        // Besides the pushid, the open intent carries a boolean extra under the
        // notify-notification key set to true.
        assertTrue(open.getBooleanExtra("com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION", false));
        assertEquals("n-1", open.getStringExtra("pushid"));

        Notification video = shadowOf(notifications).getNotification("y-1".hashCode());
        assertNotNull(video);
        Intent play = shadowOf(video.contentIntent).getSavedIntent();
        assertEquals("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO", play.getAction());
        assertEquals("abc123", play.getStringExtra("youtube_video_id"));
    }

    @Test
    public void newsPushesWithoutTitleOrInAnotherLanguageAreNotShown() {
        // Picks a language that differs from the device's: fr, or de when the device language is
        // already fr.
        String other = Locale.getDefault().getLanguage().equals("fr") ? "de" : "fr";
        PushManager.dispatch(message(PushTypes.Channel.NEWS_CHANNEL, PushTypes.ActionType.NEWS_ACTION,
                "pushid", "n-2", "title", "Nouvelles", "news_id", "9", "language_family", other,
                "original_url", "http://news.example/9"));
        // n-3 has a url but no title.
        PushManager.dispatch(message(PushTypes.Channel.NEWS_CHANNEL, PushTypes.ActionType.URL_ACTION,
                "pushid", "n-3", "news_url", "http://news.example/b"));
        PushManager.dispatch(message(PushTypes.Channel.NEWS_CHANNEL, PushTypes.ActionType.NEWS_ACTION,
                "pushid", "n-4", "title", "News", "news_id", "10",
                "language_family", Locale.getDefault().getLanguage(), "original_url", "http://news.example/10"));
        shadowOf(app.getMainLooper()).idle();

        // Neither the other-language push nor the untitled one is posted, while n-4 in the
        // device's language is.
        assertNull(shadowOf(notifications).getNotification("n-2".hashCode()));
        assertNull(shadowOf(notifications).getNotification("n-3".hashCode()));
        Notification shown = shadowOf(notifications).getNotification("n-4".hashCode());
        assertEquals("http://news.example/10", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void reportsLeaveOutAMissingRegistrationIdAndAnUnknownAction() throws Exception {
        // With a null registration id, the query carries only pushid and action, and send returns
        // true.
        assertTrue(ReportUrlBuilder.create(app).setPushId("p-5").setAction(2).setRegId(null).send());
        assertEquals("pushid=p-5&action=2", awaitRequest("push.example", "/report", "pushid=p-5").query);
        // With action 4, the query holds only the pushid.
        assertTrue(ReportUrlBuilder.create(app).setPushId("p-6").setAction(4).send());
        assertEquals("pushid=p-6", awaitRequest("push.example", "/report", "pushid=p-6").query);
    }
}

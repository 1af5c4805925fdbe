package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter update: a due update asks update.example (here a server on this machine, reached
 * through the hosts file) for the list, downloads it and blocks by its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockUpdateTaskTest {
    private HttpServer server;
    private volatile String askedQuery;

    @Before
    public void startServer() throws IOException {
        final byte[] zip = zip("||tracker.test^\n");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/adblock/getAll", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                askedQuery = exchange.getRequestURI().getQuery();
                send(exchange, "{\"code\":0,\"ver\":7,\"url\":\"http://update.example/adblock/rules.zip\"}".getBytes("UTF-8"));
            }
        });
        server.createContext("/adblock/rules.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, zip);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] zip(String rules) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("rules.txt"));
        zip.write(rules.getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void dueUpdateDownloadsTheListAndBlocksByIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The last update was long ago.
        context.getSharedPreferences("adblock", 0).edit().putLong("update_last_time", 1L).commit();
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MainController controller = activity.getMainController();
        PBAdBlocker blocker = controller.getService(1);
        blocker.setCurrentUrl("http://news.test/");

        blocker.loadFilters(true);

        long end = System.currentTimeMillis() + 20000;
        boolean blocked = false;
        while (!blocked && System.currentTimeMillis() < end) {
            blocked = blocker.shouldBlock("http://tracker.test/t.js", null, null, null);
            Thread.sleep(50);
        }
        assertTrue(blocked);
        assertTrue(askedQuery, askedQuery.contains("type=local"));
        assertEquals(7, context.getSharedPreferences("adblock", 0).getInt("adblock_rule_version_local", 0));
    }
}

/*
 * Runs a local HttpServer with three paths: plain text, gzip-encoded bytes, and a 404 with no
 * body. Each HttpMsg is sent through HttpManager's queue, and a Recorder listener keeps the
 * status, text, bytes or error. The send helper sets the listener, enqueues the message and blocks
 * for up to ten seconds. Each test therefore reads the Recorder only after the answer has come in.
 */
package com.drarivik.browser.http;

import android.app.Application;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HttpManager's queue sends each message through HttpClient2 and reports the answer to the
 * message's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpManagerTest {

    private HttpServer server;
    /**
     * The base URL with the chosen port, built once the server has started.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/text", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The reply echoes the request method, so a plain HttpMsg is expected to be sent
                // as GET.
                byte[] reply = ("got " + exchange.getRequestMethod()).getBytes("ISO-8859-1");
                // The declared charset matches the bytes, so the text decodes to the same string.
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.createContext("/gzip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The four bytes are gzip-compressed here and sent with Content-Encoding gzip, and
                // the test expects the listener to get them back uncompressed.
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(new byte[] { 1, 2, 3, 4 });
                gz.close();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, zipped.size());
                exchange.getResponseBody().write(zipped.toByteArray());
                exchange.close();
            }
        });
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 tells HttpExchange that the response has no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A listener that stores what each callback gives. Its fields are volatile because the test
     * thread reads them after waiting on the latch.
     */
    private static class Recorder extends HttpMsg.HttpMsgListenerAdapter {
        /**
         * Released once per request, either by onError or by the delayed countdown that onFinish
         * starts.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        volatile String text;
        volatile byte[] data;
        volatile int status;
        volatile HttpException error;

        @Override
        public void onTextResponse(int status, HashMap<String, String> headers, int length, String s) {
            this.status = status;
            this.text = s;
        }

        @Override
        public void onBinaryResponse(int status, HashMap<String, String> headers, int length, byte[] data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public void onError(HttpException ex) {
            error = ex;
            finished.countDown();
        }

        @Override
        public void onFinish() {
            // At onFinish the recorder cannot yet tell whether onError will follow. It waits 200
            // ms on another thread before releasing the test, and if onError comes, that releases
            // the latch at once. A second countDown on a latch already at zero does nothing, so
            // both paths firing is harmless.
            if (error == null) {
                // onFinish comes before onError, so a failed request is only counted down there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        finished.countDown();
                    }
                }).start();
            }
        }
    }

    private Recorder send(HttpMsg msg) throws InterruptedException {
        Recorder recorder = new Recorder();
        msg.setListener(recorder);
        HttpManager.getInstance().enqueue(msg);
        // A false from await means no answer came within ten seconds; that fails the test instead
        // of hanging it.
        assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void queuedRequestsAreAnsweredAsTextOrBytes() throws Exception {
        HttpMsg get = new HttpMsg(base + "/text");
        Recorder text = send(get);
        assertEquals(200, text.status);
        assertEquals("got GET", text.text);
        assertNull(text.error);

        HttpMsg binary = new HttpMsg(base + "/gzip");
        // BINARY makes the answer arrive through onBinaryResponse instead of onTextResponse.
        binary.setResponseType(HttpMsg.ResponseType.BINARY);
        Recorder bytes = send(binary);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytes.data);
    }

    @Test
    public void anErrorStatusReachesOnErrorAndNoResponse() throws Exception {
        Recorder missing = send(new HttpMsg(base + "/missing"));
        // A 404 is reported to onError as an HttpStatusException, and no text response is
        // delivered.
        assertTrue(missing.error instanceof HttpStatusException);
        assertNull(missing.text);
    }
}

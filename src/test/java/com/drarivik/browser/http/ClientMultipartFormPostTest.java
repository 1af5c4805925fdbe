/*
 * Posts a three-part form built by MultipartFormBuilder to a local HttpServer and checks both
 * sides. The handler keeps the request's Content-Type and body. The observer's callbacks keep the
 * response, any error and the param passed to post. The assertions run right after post returns,
 * so the test expects post to call the observer before it returns.
 */
package com.drarivik.browser.http;

import android.app.Application;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The multipart POST used by the data update inquiry: the form built by MultipartFormBuilder is
 * sent with a pooled HttpClient and the answer reaches the observer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientMultipartFormPostTest {

    /**
     * Created fresh before each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String contentType;
    private volatile String body;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress
        // when it builds the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/inquire", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps each byte to exactly one char, so any byte in the body survives
                // the conversion, and the text checks still find the ASCII parts.
                body = out.toString("ISO-8859-1");
                byte[] reply = "ok".getBytes("UTF-8");
                // The reply length is given up front, so the client gets a fixed-length "ok" body.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                // close ends the exchange; without it the client would keep waiting for the rest
                // of the response.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPartsAreSentAndTheResponseReachesTheObserver() throws Exception {
        final HttpResponse[] response = new HttpResponse[1];
        final Exception[] error = new Exception[1];
        final Object[] succeeded = new Object[1];
        // Each of the observer's three callbacks fills its own single-slot array, so the test can
        // read all of them after post.
        ClientMultipartFormPost post = new ClientMultipartFormPost(HttpClientPool.getInstance().getClient(1),
                new ClientMultipartFormPost.IObserver() {
                    @Override
                    public void onError(Object param, Exception e) {
                        error[0] = e;
                    }

                    @Override
                    public void onResponse(Object param, HttpResponse r) {
                        response[0] = r;
                    }

                    @Override
                    public void onSuccess(Object param) {
                        succeeded[0] = param;
                    }
                });
        // The part with a null value checks that addStringPart skips it, and the file part carries
        // a field name, a file name and bytes.
        MultipartFormBuilder form = new MultipartFormBuilder()
                .addStringPart("ver", "12")
                .addStringPart("skipped", null)
                .addFilePart("data", "list.txt", "abc".getBytes("UTF-8"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/inquire";
        // The last argument comes back as the param of onSuccess, checked below as "id-1".
        post.post(url, form, false, false, "id-1");

        assertNull(error[0]);
        assertEquals("id-1", succeeded[0]);
        assertEquals(200, response[0].getStatusLine().getStatusCode());
        // The entity is still readable here, so the response reaches onResponse before its body is
        // consumed.
        assertEquals("ok", EntityUtils.toString(response[0].getEntity()));
        // startsWith is used because the header also carries the boundary parameter after the
        // media type.
        assertTrue(contentType.startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"ver\"") && body.contains("12"));
        // A file part's header carries both the field name and the file name.
        assertTrue(body.contains("name=\"data\"; filename=\"list.txt\"") && body.contains("abc"));
        // A null value adds no part.
        assertTrue(!body.contains("skipped"));
    }
}

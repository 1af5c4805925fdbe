/*
 * Runs the JDK's built-in HTTP server with one handler per path. The handlers share the byte
 * array, the log of Range headers, the hold gate and a count of requests to refuse, and tests set
 * or read these fields directly. A request first uses up a pending failure; otherwise its Range
 * header is logged and the body is written from the requested offset. stop releases the gate
 * before stopping the server, so no handler is left in its slow loop.
 */
package com.drarivik.download_refactor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves one file on 127.0.0.1 (a free port) for the download tests: /ranged.bin honours Range
 * requests, /plain.bin always sends the whole file. After hold(), bodies go on slowly after their
 * first 4 KB (1 KB every 20 ms) until release(), so a test can act on a transfer in flight.
 */
class TestFileServer {
    final byte[] data;
    private final HttpServer server;
    /**
     * Each request that gets past the failure check adds its Range header here, or the string
     * "null" when there is none. The list is synchronized because the server's thread adds to it
     * while the test reads it.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Starts with a count of zero, so await returns at once and bodies go out whole until hold
     * swaps in a fresh latch. The field is volatile so the handler sees the swap.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * The number of upcoming requests, on either path, that are answered 503 with no body.
     */
    volatile int failuresLeft;

    TestFileServer(int size) throws IOException {
        data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*31+7 cut to a byte, for example 7, 38, 69 for the first three. The
            // content therefore depends on position, and a slice taken from a wrong offset differs
            // unless the error is a multiple of 256.
            data[i] = (byte) (i * 31 + 7);
        }
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ranged.bin", new Handler(true));
        server.createContext("/plain.bin", new Handler(false));
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Bodies slow down after their first 4 KB until release(). */
    void hold() {
        gate = new CountDownLatch(1);
    }

    void release() {
        gate.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }

    private class Handler implements HttpHandler {
        private final boolean ranged;

        Handler(boolean ranged) {
            this.ranged = ranged;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (failuresLeft > 0) {
                failuresLeft--;
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = 0;
            if (ranged) {
                ex.getResponseHeaders().add("Accept-Ranges", "bytes");
                if (range != null && range.startsWith("bytes=")) {
                    // Only N in "bytes=N-" is read, so a request for bytes=1000- is sent from byte
                    // 1000 to the end, and any end value after the dash is ignored.
                    from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                }
            }
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // On /plain.bin, from stays 0 whatever the request asks, so that path always answers
            // 200 with the full length. A ranged request for bytes=1000- of a 10000-byte file gets
            // 206, Content-Range bytes 1000-9999/10000 and a 9000-byte body.
            if (from > 0) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                ex.sendResponseHeaders(206, data.length - from);
            } else {
                ex.sendResponseHeaders(200, data.length);
            }
            OutputStream out = ex.getResponseBody();
            try {
                // The first chunk is at most 4096 bytes. After that, each 20 ms wait on the gate
                // that times out sends up to 1024 more. Once the gate opens, the loop ends and the
                // remainder goes out in one write.
                int sent = Math.min(4096, data.length - from);
                out.write(data, from, sent);
                out.flush();
                while (sent < data.length - from && !gate.await(20, TimeUnit.MILLISECONDS)) {
                    int n = Math.min(1024, data.length - from - sent);
                    out.write(data, from + sent, n);
                    out.flush();
                    sent += n;
                }
                out.write(data, from + sent, data.length - from - sent);
            } catch (IOException | InterruptedException e) {
                // the client went away (pause)
            } finally {
                ex.close();
            }
        }
    }
}

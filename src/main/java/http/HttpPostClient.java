/*
 * Sends one POST with a raw byte body through HttpURLConnection and returns a Response holding the
 * status code and the body text. Any IOException or RuntimeException, including a malformed URL,
 * gives null instead of an exception, so callers must check for null.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a binary body and reads the answer.
 */
public class HttpPostClient {

    /** The server's answer: its status code and its body as UTF-8 text. */
    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Posts body as application/octet-stream; null when the server cannot be reached. */
    public static Response post(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 15000 ms; a timeout throws and so gives null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and above come through the error stream, so the text of an error page
            // still reaches the caller; that stream can be null, which leaves the body empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                in.close();
            }
            return new Response(code, bytes.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

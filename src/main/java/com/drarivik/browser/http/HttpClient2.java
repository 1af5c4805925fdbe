/*
 * Runs one HTTP request on the calling thread and blocks until the response has been delivered. It
 * builds the connection from the HttpMsg's url, method, headers and body, checks the status,
 * collects the response headers and unzips a gzip body. It then hands the response to the
 * message's listener in the form its response type picks. Cancellation is checked before
 * connecting, once the response has started and again before a text or binary callback, so a
 * cancelled message can still have sent its request but gets no callback. The stream and
 * connection are closed on every way out of execute.
 */
package com.drarivik.browser.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends one HttpMsg over HttpURLConnection and hands the answer to the message's listener as
 * text, bytes or a stream, as the message asks. A status outside 2xx throws HttpStatusException;
 * a failed connection or read throws HttpRequestException.
 */
public class HttpClient2 {

	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 20 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	public void execute(final HttpMsg msg) throws HttpException {
		if (msg.isCancelled()) {
			return;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(msg.getMethod().name());
			// This is set before the message's own headers, so a header of the same name in the
			// message replaces it.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			for (Map.Entry<String, String> header : msg.getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			byte[] body = msg.getBody();
			// A raw byte body wins over text; text is encoded with the message's charset, or UTF-8
			// when none is set.
			if (body == null && msg.getText() != null) {
				body = msg.getText().getBytes(msg.getCharset() != null ? msg.getCharset() : "UTF-8");
			}
			// A GET never writes a body, even when the message has one.
			if (body != null && msg.getMethod() != HttpMsg.HttpMethod.GET) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new HttpStatusException(status, "HTTP " + status + " for " + msg.getUrl());
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
				// The status line appears in this map under a null key and is skipped; a header
				// with several values keeps only the first.
				if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
					headers.put(field.getKey(), field.getValue().get(0));
				}
			}
			// This is the raw Content-Length header, -1 when absent; for a gzip response it is the
			// compressed size, not the number of bytes the listener will read.
			int contentLength = conn.getContentLength();
			is = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
			if (msg.isCancelled()) {
				return;
			}

			HttpMsg.HttpMsgListener listener = msg.getListener();
			switch (msg.getResponseType()) {
				case STREAM:
					if (listener != null) {
						// The stream is closed in the finally block as soon as this returns, so
						// the listener must read all it needs inside the callback.
						listener.onStreamResponse(status, headers, contentLength, is);
					}
					break;
				case BINARY:
					byte[] data = readAll(is);
					if (listener != null && !msg.isCancelled()) {
						listener.onBinaryResponse(status, headers, contentLength, data);
					}
					break;
				default:
					String text = new String(readAll(is), charsetOf(conn.getContentType(), msg.getCharset()));
					if (listener != null && !msg.isCancelled()) {
						listener.onTextResponse(status, headers, contentLength, text);
					}
					break;
			}
		} catch (IOException e) {
			// Connect, write and read failures are reported as HttpRequestException carrying only
			// the exception's text.
			throw new HttpRequestException(e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The charset named in the Content-Type header, else the message's own, else UTF-8.
	 */
	private static String charsetOf(String contentType, String fallback) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// Eight characters are skipped, the length of "charset="; for "text/html;
					// charset=\"utf-8\"" the part is charset="utf-8" and the result is utf-8.
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return fallback != null ? fallback : "UTF-8";
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

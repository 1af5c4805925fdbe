/*
 * Fetches a URL's body as text with a blocking HttpURLConnection GET, undoing gzip or deflate
 * encoding and decoding the result as UTF-8. Every failure path leaves a null result, and the
 * finally block closes the stream and disconnects the connection.
 */
package com.drarivik.browser.http;

import android.text.TextUtils;

import com.drarivik.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 公网连接工具类.<br>
 */
public class HttpUtils {

	/**
	 * TAG
	 */
	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * 私有构造函数
	 */
	private HttpUtils() {
	};

	/**
	 * 获取文本
	 * 
	 * @param url
	 *            访问的URL
	 * @return 网页内容
	 */
	public static String fetchText(final String url) {
		String content = null;
		HttpURLConnection httpConn = null;
		InputStream is = null;

		try {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setRequestMethod("GET");
			// Allows 10 seconds to connect and 20 seconds between reads.
			httpConn.setConnectTimeout(10 * 1000); // 设置连接主机超时（单位：毫秒）
			httpConn.setReadTimeout(20 * 1000); // 设置从主机读取数据超时（单位：毫秒）
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Charset", "utf-8");
			httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			httpConn.setRequestProperty("Accept", "*/*");

			// Only status 200 yields content; any other code, such as 204 or 404, leaves the
			// result null.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				final String contentEncoding = httpConn.getHeaderField("Content-Encoding");
				// The header is compared exactly, so a value like "GZIP" or a list of several
				// encodings falls through to the plain stream.
				if (TextUtils.equals(contentEncoding, "gzip")) {
					is = new GZIPInputStream(httpConn.getInputStream());
				} else if (TextUtils.equals(contentEncoding, "deflate")) {
					is = new InflaterInputStream(httpConn.getInputStream());
				} else {
					is = httpConn.getInputStream();
				}

				final StringBuilder sb = new StringBuilder(2048);
				final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				// readLine drops CR/LF terminators and each line gets "\n" back, so "a\r\nb"
				// becomes "a\nb\n", with a trailing newline.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					sb.append(line).append("\n");
				}
				content = sb.toString();
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			DebugLog.log(TAG, e + "");
		} catch (final Exception e) {
			DebugLog.log(TAG, e + "");
		} finally {
			closeQuietly(is);

			if (null != httpConn) {
				httpConn.disconnect();
			}

		}

		return content;
	}

	/**
	 * 关闭流
	 * 
	 * @param is
	 *            - InputStream对象
	 */
	private static void closeQuietly(final InputStream is) {
		// Null is allowed because the stream stays unset when the request fails or the status is
		// not 200; errors from close are ignored.
		if (null != is) {
			try {
				is.close();
			} catch (final IOException e) {
			}
		}
	}

}

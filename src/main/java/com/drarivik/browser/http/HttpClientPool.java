/*
 * Keeps a process-wide singleton holding two lazily built Apache HttpClient instances, each with
 * its own thread-safe connection manager. getClient(index) returns the client in that slot and
 * builds it with createClient on first use; both accessors are synchronized, so concurrent callers
 * share one client per slot.
 */
package com.drarivik.browser.http;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientPool {

    /**
     * Two null slots; only indices 0 and 1 are valid, and any other index makes getClient throw
     * IndexOutOfBoundsException from the list.
     */
    private List<HttpClient> clients = new ArrayList<HttpClient>(Collections.nCopies(2, (HttpClient)null));

    private static HttpClientPool instance = null;

    private HttpClientPool() {
    }

    public static synchronized HttpClientPool getInstance() {
        if (null == instance) {
            instance = new HttpClientPool();
        }
        return instance;
    }

    @SuppressLint("UseValueOf")
	private HttpClient createClient() {
        DefaultHttpClient httpClient = null;
        try {
            HttpParams params = new BasicHttpParams();
            // Socket read and connect timeouts are both 20000 ms, that is 20 seconds.
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(20000));
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(20000));
            ConnManagerParams.setMaxTotalConnections(params, 100);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // The thread-safe manager lets one client serve requests from several threads at once,
            // up to the 100-connection cap set above.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);

        } catch (Exception e) {
            e.printStackTrace();
            httpClient = null;
        } catch (Throwable e) {
        }
        // Null here means some step of the setup threw.
        return httpClient;
    }

    public synchronized HttpClient getClient(int index) {
        HttpClient httpClient = clients.get(index);
        // A null result from createClient is stored back, so the next call for this slot tries to
        // build the client again.
        if (null == httpClient) {
            httpClient = createClient();
            clients.set(index, httpClient);
        }
        return httpClient;
    }

}

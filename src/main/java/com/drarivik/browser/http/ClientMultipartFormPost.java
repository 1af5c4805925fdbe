/*
 * Sends a multipart form POST through a supplied Apache HttpClient and reports progress to an
 * IObserver. post chooses the thread: with ensureBackground a new Thread runs doPost, otherwise
 * the caller's own thread does. doPost first reports onSuccess, then builds the entity from the
 * MultipartFormBuilder parts, executes it and reports either onResponse or onError. Each report
 * goes through a dispatch method that either calls the observer directly or posts it to
 * BackgroundExecutor, depending on the async flag stored by the latest post call.
 */
package com.drarivik.browser.http;

import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Posts multipart form data and reports the server response to an observer.
 */
public class ClientMultipartFormPost {
    public interface IObserver {
        void onError(Object param, Exception e);
        void onResponse(Object param, HttpResponse r);
        void onSuccess(Object param);
    }

    /**
     * Shared by every call on this instance: each post overwrites it, so overlapping posts with
     * different async values all use whichever value was set last.
     */
    private boolean async = true;
    private boolean acceptGzip = false;
    private org.apache.http.client.HttpClient httpClient = null;
    private IObserver observer = null;

    public ClientMultipartFormPost(org.apache.http.client.HttpClient _httpClient, IObserver _observer) {
        httpClient = _httpClient;
        observer = _observer;
    }

    private void notifySuccess(Object id) {
        // The observer is read into a local once, so the null check and the call use the same
        // reference.
        IObserver l = observer;
        if (l != null)
            l.onSuccess(id);
    }

    private void notifyError(Object id, Exception e) {
        IObserver l = observer;
        if (l != null)
            l.onError(id, e);
    }

    private void notifyResponse(Object id, HttpResponse r) {
        IObserver l = observer;
        if (l != null)
            l.onResponse(id, r);
    }

    private void postTask(Runnable r){
    	BackgroundExecutor.post(0, r);
    }

    private void doPost(String url, MultipartFormBuilder formBuilder, Object id) {
        // onSuccess is delivered before the request is built or sent, so it arrives even for a
        // post that later reports onError.
        dispatchSuccess(id);
        try {
            HttpPost post = new HttpPost(url);
            if (acceptGzip)
                post.addHeader("Accept-Encoding", "gzip");

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            for (FormBodyPart part : formBuilder.getParts()) {
                entity.addPart(part);
            }
            post.setEntity(entity.build());
            // Blocks until the server answers; the HttpResponse is passed to the observer as it
            // is, so reading its entity is left to onResponse.
            HttpResponse response = httpClient.execute(post);
            dispatchResponse(id, response);
        } catch (Exception e) {
            // Any exception while building or executing the request, including one from a null
            // formBuilder, ends up here and is reported through onError.
            dispatchError(id, e);
            e.printStackTrace();
            Logger.error("ClientMultipartFormPost", e.toString());
        }
    }

    private void dispatchSuccess(final Object id) {
        if (async) {
            postTask(new Runnable() {
                @Override public void run() {
                    notifySuccess(id);
                };
            });
        } else {
            notifySuccess(id);
        }
    }

    private void dispatchError(final Object id, final Exception e) {
        if (async) {
            postTask(new Runnable() {
                @Override public void run() {
                    notifyError(id, e);
                };
            });
        } else {
            notifyError(id, e);
        }
    }

    private void dispatchResponse(final Object id, final HttpResponse r) {
        if (async) {
            postTask(new Runnable() {
                @Override public void run() {
                    notifyResponse(id, r);
                };
            });
        } else {
            notifyResponse(id, r);
        }
    }

    public void post(final String url, final MultipartFormBuilder formBuilder, boolean ensureBackground, boolean async, final Object id) {
        this.async = async;
        if (ensureBackground) {
            new Thread(new Runnable() {
                @Override public void run() {
                    doPost(url, formBuilder, id);
                }
            }).start();
        }
        else {
            doPost(url, formBuilder, id);
        }
    }

    public void setAcceptGzip(boolean acceptGzip) {
        this.acceptGzip = acceptGzip;
    }
}

/*
 * Describes one request for HttpManager: URL, method, expected response form, headers and a
 * listener, plus the bookkeeping HttpManager writes into it. HttpManager.enqueue assigns requestId
 * and orders queued messages by getPriority, higher first. A worker then calls the listener's
 * onStart, then onFinish, then onError if every attempt failed. The cancelled flag, retry count
 * and charset are reachable only from this package.
 */
package com.drarivik.browser.http;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Net message.
 */
public class HttpMsg {
	public enum ResponseType {
		TEXT, STREAM, BINARY
	}

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Gives empty bodies for every listener callback, so a subclass overrides only the ones it
	 * needs.
	 */
	public static abstract class HttpMsgListenerAdapter implements HttpMsg.HttpMsgListener {

		@Override
		public void onStreamResponse(final int status, final HashMap<String, String> headers, final int contentLength,
				final InputStream is) {

		}

		@Override
		public void onTextResponse(final int status, final HashMap<String, String> headers, final int contentLength,
				final String s) {
		}

		@Override
		public void onBinaryResponse(final int status, final HashMap<String, String> headers, final int contentLength,
				final byte[] data) {
		}

		@Override
		public void onError(final HttpException ex) {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onStart() {

		}
	}

	/**
	 * A listener which listens the http message request.
	 */
	public static interface HttpMsgListener {
		/**
		 * Called by stream response from server.
		 */
		void onStreamResponse(int status, HashMap<String, String> headers, int contentLength, InputStream is);

		/**
		 * Called by text response from server
		 */
		void onTextResponse(int status, HashMap<String, String> headers, int contentLength, String s);

		/**
		 * Called by binary response from server
		 */
		void onBinaryResponse(int status, HashMap<String, String> headers, int contentLength, byte[] data);

		/**
		 * Called when an error has occurred
		 */
		void onError(HttpException ex);

		/**
		 * Called when the request has finished
		 */
		void onFinish();

		/**
		 * Called when the request has started
		 */
		void onStart();
	}

	/**
	 * By default a message is a GET whose response is read as TEXT.
	 */
	private ResponseType responseType = ResponseType.TEXT;
	private HttpMethod method = HttpMethod.GET;
	private String url;
	/**
	 * Stays 0 unless changed within this class; HttpManager's comparator puts larger values first
	 * and gives equal values no set order.
	 */
	private int priority = 0;
	/**
	 * Set by HttpManager.cancel or cancelAll when a worker already holds the message; messages
	 * still queued are removed instead.
	 */
	private boolean cancelled = false;
	private HttpMsgListener listener;
	/**
	 * Written by HttpManager.enqueue with the next id counting up from 1000, so enqueuing the same
	 * object twice leaves only the newer id on it.
	 */
	private int requestId;
	private String text;
	private byte[] body;
	/**
	 * HttpManager makes retryCount + 1 attempts, so with the default of 0 a request is tried once.
	 */
	private int retryCount;
	private String charset;
	private HashMap<String, String> headers = new HashMap<String, String>();

	public HttpMsg(final String url) {
		this.url = url;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public void setRequestId(final int requestId) {
		this.requestId = requestId;
	}

	public void setListener(final HttpMsgListener listener) {
		this.listener = listener;
	}

	public void setMethod(final HttpMethod method) {
		this.method = method;
	}

	public void setResponseType(final ResponseType responseType) {
		this.responseType = responseType;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	void setCancelled(final boolean cancelled) {
		this.cancelled = cancelled;
	}

	void setCharset(final String charset) {
		this.charset = charset;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public int getPriority() {
		return priority;
	}

	public String getText() {
		return text;
	}

	public byte[] getBody() {
		return body;
	}

	public HttpMsgListener getListener() {
		return listener;
	}

	boolean isCancelled() {
		return cancelled;
	}

	public int getRequestId() {
		return requestId;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	int getRetryCount() {
		return retryCount;
	}

	String getCharset() {
		return charset;
	}
}

package com.drarivik.browser.http;

/**
 * A exception from the http status returned by the server.
 */
public class HttpStatusException extends HttpException {
	private static final long serialVersionUID = 5534878268376282140L;

	/**
	 * Keeps the HTTP status code the server returned alongside the message.
	 */
	private int statusCode = 0;

	public HttpStatusException(final int statusCode, final String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}
}

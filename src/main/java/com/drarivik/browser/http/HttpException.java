package com.drarivik.browser.http;

/**
 * An Exception from {@link HttpManager} interface
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 4619079551592196841L;

	/**
	 * Base type for failures reported by the HttpManager request path.
	 */
	public HttpException() {
		super();
	}

	public HttpException(final String detailMessage) {
		super(detailMessage);
	}
}

/*
 * An HttpException subtype that carries only a detail message.
 */
package com.drarivik.browser.http;

public class HttpRequestException extends HttpException {

	private static final long serialVersionUID = 7647139445058291438L;

	public HttpRequestException(final String detailMessage) {
		super(detailMessage);
	}
}

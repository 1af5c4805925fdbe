/*
 * Declares no methods; IKWebViewProvider.setBackForwardListClient accepts an implementation.
 */
package com.drarivik.browser.core.apis;

public interface IKWebBackForwardListClient {
	
}

/*
 * Carries a new-window request as a WebView plus a Message; getMessage returns the Message passed
 * to the constructor, and the view is stored alongside it.
 */
package com.drarivik.browser.core.glue;

import android.os.Message;
import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKCreateWindowParams;

public class CreateWindowParamsImpl implements IKCreateWindowParams {
	private Message message;
	private WebView webView;
	
	public CreateWindowParamsImpl(WebView view, Message message) {
		this.webView = view;
		this.message = message;
	}

	@Override
	public Message getMessage() {
		return message;
	}

}

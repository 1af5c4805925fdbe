/*
 * Exposes one Android Message and nothing else.
 */
package com.drarivik.browser.core.apis;

import android.os.Message;

public interface IKCreateWindowParams {
	Message getMessage();
}

package com.drarivik.browser.webdata;

import java.io.Serializable;

/**
 * The saved back-forward history of one tab's web view, kept inside a SessionTab.
 */
public interface IWebViewHistory extends Serializable {
}

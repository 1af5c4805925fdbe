/*
 * Empty interface; implementing it requires no methods.
 */
package com.drarivik.browser.core.apis;

public interface IKWebViewType {
}

/*
 * Empty marker interface; it declares no members.
 */
package com.drarivik.browser.view.observable;

public interface Scrollable {
}

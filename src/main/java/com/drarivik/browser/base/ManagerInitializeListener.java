/*
 * Empty interface declaring no methods, so implementers take on no callbacks.
 */
package com.drarivik.browser.base;

public interface ManagerInitializeListener {
}

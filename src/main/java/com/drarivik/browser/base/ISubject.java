/*
 * Empty marker type whose instances MessageDispatcher uses as map keys for observer lists.
 */
package com.drarivik.browser.base;

public interface ISubject {
}

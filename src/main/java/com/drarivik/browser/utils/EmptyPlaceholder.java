/*
 * Declares an empty class with no fields or methods.
 */
package com.drarivik.browser.utils;

public class EmptyPlaceholder {
}

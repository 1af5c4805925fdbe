/*
 * Declares an empty package-private interface with no constants or methods.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

interface QuickAccessJsonNames {
}

/*
 * Extends HomeNavItem with one extra int field, position3, for package use.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import com.drarivik.browser.home.data.HomeNavItem;

class QuickAccessItemExtra extends HomeNavItem {
	public int position3;
}

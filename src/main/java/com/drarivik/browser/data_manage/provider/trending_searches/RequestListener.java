/*
 * Callback with a single no-argument notification that an update happened.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

public interface RequestListener {

  void onUpdate();
}

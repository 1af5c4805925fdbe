/*
 * Callback for a raw loaded object: start, success, error and finish notifications.
 */
package com.drarivik.browser.home;

public interface KLoadListener<T> {
  public void onLoadStart();

  public void onLoadSuccess(T object);

  public void onLoadError(Exception e);
  
  public void onLoadFinish();
}

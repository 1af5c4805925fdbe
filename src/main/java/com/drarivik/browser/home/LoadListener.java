/*
 * Callback handed the whole LoadTask; on success, its result holds the loaded data.
 */
package com.drarivik.browser.home;

public interface LoadListener<T> {

    public void onLoadSuccess(LoadTask<T> loadtask);

    public void onLoadFail(LoadTask<T> loadtask, Exception e);
}

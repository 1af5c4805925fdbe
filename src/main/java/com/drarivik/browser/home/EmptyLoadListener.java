/*
 * A no-op KLoadListener whose four callbacks do nothing, for places where a listener is required
 * but no reaction to loading is wanted.
 */
package com.drarivik.browser.home;

public class EmptyLoadListener<T> implements KLoadListener<T>
{

    public EmptyLoadListener()
    {
    }

    @Override
    public void onLoadStart()
    {
    }

    @Override
    public void onLoadError(Exception exception)
    {
    }

    @Override
    public void onLoadSuccess(T obj)
    {
    }

    @Override
    public void onLoadFinish()
    {
    }
}

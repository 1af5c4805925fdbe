/*
 * Callback that lets a view react when its parent scrolls.
 */
package com.drarivik.browser.home.view;

public interface IParentScrolled {
    public void OnParentScrollChanged();
}

/*
 * View contract whose one method hands the view its presenter of type T.
 */
package com.drarivik.toolkit.filesmanager.base;

/**
 * base view，view层接口
 */

public interface IBaseView<T> {
    void setPresenter(T presenter);
}

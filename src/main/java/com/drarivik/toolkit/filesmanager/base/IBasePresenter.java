/*
 * Lifecycle contract for presenters, typed by the view they serve: start, stop and destroy.
 */
package com.drarivik.toolkit.filesmanager.base;

/**
 * base presenter，view的具体逻辑部分,Android中不处理View的逻辑，交由Presenter去处理
 */

public interface IBasePresenter<T extends IBaseView> {
    void start();
    void stop();
    void destroy();

}

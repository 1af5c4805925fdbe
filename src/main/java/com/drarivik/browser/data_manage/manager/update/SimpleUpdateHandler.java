/*
 * Concrete handler that keeps every BaseUpdateHandler behavior unchanged and only forwards its
 * constructor arguments.
 */
package com.drarivik.browser.data_manage.manager.update;

/**
 * 一个简单的升级处理器
 */
public class SimpleUpdateHandler extends BaseUpdateHandler {

    public SimpleUpdateHandler(int moduleId, INotifyUpdate notifier) {
        super(moduleId, notifier);
    }
}

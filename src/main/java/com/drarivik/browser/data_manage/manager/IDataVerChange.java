package com.drarivik.browser.data_manage.manager;

/**
* 数据版本变化事件
* 
*/
public interface IDataVerChange
{
    /**
     * 事件处理函数
     * @param module 处理数据版本变化的数据模块
     * @param version
     * @param content 数据变化对应的额外信息
     */
    public void onVersionChange(int module,String version,String content);
}

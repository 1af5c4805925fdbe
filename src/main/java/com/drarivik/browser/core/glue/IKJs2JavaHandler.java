package com.drarivik.browser.core.glue;

public interface IKJs2JavaHandler {
    // 负责处理 js 到 java 的调用
    // param 为 js 传入的参数对象
    // funcName 为要调用的方法名
    String handleJs2Java(Object param, String funcName);
}

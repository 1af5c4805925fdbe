package com.drarivik.cloudconfig.callback;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig): holds the host app's callback.
 */
public class InnerCallBackHolder {
    private static InnerCallBack callBack;

    public static void set(InnerCallBack cb) {
        callBack = cb;
    }
}

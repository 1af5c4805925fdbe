/*
 * Holds only an empty listener interface, a marker type with no methods.
 */
package com.news.base.http;

public class HttpMsg {
    public interface HttpMsgListener {
    }
}

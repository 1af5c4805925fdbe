/*
 * Adapts the platform HttpAuthHandler to IKHttpAuthHandler, forwarding cancel and proceed, with
 * user name and password, unchanged to the wrapped handler.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.webkit.HttpAuthHandler;

import com.drarivik.browser.core.apis.IKHttpAuthHandler;

class HttpAuthHandlerWrapper implements IKHttpAuthHandler {
    private HttpAuthHandler handler;
    
    public HttpAuthHandlerWrapper(HttpAuthHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public void cancel() {
        handler.cancel();
        
    }
    
    @Override
    public void proceed(String userName, String password) {
        handler.proceed(userName, password);
        
    }
    
}

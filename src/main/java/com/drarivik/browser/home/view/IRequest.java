/*
 * Contract for a cancellable, possibly delayed, blocking or non-blocking request with success and
 * error callbacks and a continue flag.
 */
package com.drarivik.browser.home.view;

public interface IRequest {

    enum RunningType{
        Blocking,
        UnBlocking,
    }

    public interface OnRequestListener{
        void OnRequestOK(IRequest request);
        void OnRequestError(IRequest request , String errorInfomation);
    }

    public RunningType getType();

    public void doRequest();

    public void cancel();

    public long getDelay();

    public boolean isContinue();
}

/*
 * Keeps a web view sized to the visible height of a scroll container and resets scroll positions
 * when a page starts loading. The constructor connects the container's layout changes to
 * resizeWebViewToFit and its scroll events to onScrollChanged. setWebView supplies the view and,
 * for an ElementWebView, registers this object for page events. Finished pages trigger another
 * resize, and started pages scroll both the container and the web view back to the top. Resizing
 * does nothing until a web view has been set.
 */
package com.drarivik.browser.ad;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.core.kandroidwebview.IWebViewEventHandler;
import com.drarivik.browser.screen.BrowserActivity;

public class AdWebViewHandler implements IWebViewEventHandler{
    private WebView webView;
    /**
     * The container passed as the first constructor argument; all sizing and scrolling here uses
     * it.
     */
    private MyNestedScrollView scrollView;
    private LinearLayout contentLayout;
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            syncScrollPosition();
        }
    };

    public AdWebViewHandler(MyNestedScrollView contentScrollView, MyNestedScrollView scrollView) {
        this.scrollView = contentScrollView;
        // The cast requires the container's first child to be a LinearLayout, otherwise
        // construction throws ClassCastException.
        contentLayout = (LinearLayout) this.scrollView.getChildAt(0);
        this.scrollView.setFillViewport(true);

        this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in top or bottom triggers a resize; width-only layout changes are
                // ignored.
                if (oldTop != top || oldBottom != bottom) {
                    resizeWebViewToFit();
                }
            }
        });
        this.scrollView.setOnScrollChangeListener(new android.support.v4.widget.NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(android.support.v4.widget.NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                MyNestedScrollView scrollView = (MyNestedScrollView) v;
                if (scrollView != null) {
                    onScrollChanged(scrollY);
                }
            }
        });
    }

    private void onScrollChanged(int scrollY) {
        if (webView != null) {
            if (scrollY > webView.getHeight() - scrollView.getHeight()) {
            }
        }
    }

    private void syncScrollPosition() {
        int webViewTop = webView.getHeight() - scrollView.getHeight();
        int scrollAmout = scrollView.getScrollY() - webViewTop;
    }

    public void resizeWebViewToFit() {
        if (webView != null) {
            LinearLayout.LayoutParams browserLp = (LinearLayout.LayoutParams)
                    BrowserActivity.getInstance().getMainController().getMainContainer().getLayoutParams();
            // The height is the container height minus the main container's vertical margins, for
            // example 1000 - 48 - 56 = 896.
            int newHeight = this.scrollView.getHeight() - browserLp.bottomMargin - browserLp.topMargin;
            FrameLayout.LayoutParams webViewLayout = (FrameLayout.LayoutParams)webView.getLayoutParams();
            // Layout params are null before the view is attached; the height is then left alone,
            // but the relayout below is still posted.
            if(webViewLayout != null) {
                webViewLayout.height = newHeight;
                webView.setLayoutParams(webViewLayout);
            }

            // Posting runs requestLayout on a later message-loop turn, outside the layout pass
            // that may have called this method.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    contentLayout.requestLayout();
                }
            });
        }
    }

    public void setScrollViewVisibility(int visibility) {
        scrollView.setVisibility(visibility);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
        // Only an ElementWebView delivers onPageStarted and onPageFinished here; other web views
        // are held but receive no page events.
        if (this.webView instanceof ElementWebView){
            ((ElementWebView) this.webView).registerEventHandler(this);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        resizeWebViewToFit();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Precondition: setWebView must have been called, because webView is dereferenced without
        // a null check.
        scrollView.scrollTo(0, 0);
        webView.scrollTo(0, 0);
    }

    /**
     * Returns the container's height, not the web view's.
     */
    public int getViewHeight(){
        return scrollView.getHeight();
    }
}

/*
 * Shows a web page in a WebView, taking the page URL and the activity title from two intent
 * extras, and destroys the WebView when the view is destroyed.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.armorfly.premium.R;

public class ClauseView extends ToolkitContentView {

    private WebView webView;

    public ClauseView(Context context) {
        super(context);
    }

    public ClauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClauseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDestroy() {
        // Nothing to release if setUp never ran and the WebView was never looked up.
        if (webView == null)
            return;

        // The WebView is detached from this layout before destroy is called on it.
        removeView(webView);
        webView.destroy();
    }

    @Override
    public void setTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(
                "com.armorfly.premium.setting_clause_title");
        if (title != null) {
            activity.setTitle(title);
        } else {
            // A missing title extra leaves an empty title instead of keeping the previous screen's
            // title.
            activity.setTitle("");
        }
    }

    @Override
    public void setUp() {
        Activity activity = (Activity) getContext();
        String url = activity.getIntent().getStringExtra(
                "com.armorfly.premium.setting_clause_load_url");

        webView = (WebView) findViewById(R.id.clause_view);
        webView.loadUrl(url);
    }
}

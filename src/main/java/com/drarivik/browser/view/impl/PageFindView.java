/*
 * Finds its views and hooks up the input and buttons in onFinishInflate, so it works only when
 * inflated from XML. attachWebView makes this bar the page's find listener and resets the query;
 * typing starts findAllAsync, whose results come back through onFindResult to update the count,
 * while the arrows and the keyboard action call findNext. dismiss clears the highlights and drops
 * the page, after which typing and arrow taps do nothing.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.core.apis.IKFindListener;
import com.drarivik.browser.core.glue.KWebView;

/**
 * Find-in-page bar: the text typed is searched in the attached page as it changes, the bar shows
 * "current/total", the arrows step through the matches, and the close button (or dismiss) clears
 * the highlights and hides the bar.
 */
public class PageFindView extends LinearLayout implements View.OnClickListener, TextWatcher,
        IKFindListener, TextView.OnEditorActionListener {

    public interface OnPageFindListener {
        void onDismiss();
    }

    private EditText input;
    private TextView countView;
    private KWebView webView;
    private OnPageFindListener listener;

    public PageFindView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        input = (EditText) findViewById(R.id.find_input);
        countView = (TextView) findViewById(R.id.find_count);
        input.addTextChangedListener(this);
        input.setOnEditorActionListener(this);
        findViewById(R.id.find_previous).setOnClickListener(this);
        findViewById(R.id.find_next).setOnClickListener(this);
        findViewById(R.id.find_close).setOnClickListener(this);
    }

    public void setListener(OnPageFindListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the bar for this page with an empty query and the keyboard up.
     */
    public void attachWebView(KWebView view) {
        webView = view;
        if (webView != null) {
            // With a null page the bar still shows, but searches are skipped until a page is
            // attached.
            webView.setFindListener(this);
        }
        // Setting empty text runs afterTextChanged; as webView is already set, that clears any old
        // matches on the new page.
        input.setText("");
        countView.setText("");
        setVisibility(VISIBLE);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);
    }

    public void dismiss() {
        if (webView != null) {
            // The listener stays: the provider wraps a null one in an adapter that a late
            // result would call.
            webView.clearMatches();
            // Dropping the page makes later typing and arrow taps do nothing.
            webView = null;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_previous:
                if (webView != null) {
                    webView.findNext(false);
                }
                break;
            case R.id.find_next:
                if (webView != null) {
                    webView.findNext(true);
                }
                break;
            case R.id.find_close:
                // When a listener is set, closing the bar is left to it; dismiss runs here only
                // when there is none.
                if (listener != null) {
                    listener.onDismiss();
                } else {
                    dismiss();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, such as the keyboard's search key, steps to the next match; returning
        // true consumes it.
        if (webView != null) {
            webView.findNext(true);
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (webView == null) {
            return;
        }
        // Empty text clears the highlights and the count; otherwise the search runs asynchronously
        // and the count arrives later in onFindResult.
        if (s.length() == 0) {
            webView.clearMatches();
            countView.setText("");
        } else {
            webView.findAllAsync(s.toString());
        }
    }

    @Override
    public void onFindCount(int numberCounted) {
    }

    @Override
    public void onFindResult(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            // Interim results while counting go unshown. The ordinal starts at zero: the third of
            // five matches shows "3/5", and no matches show "0/0".
            countView.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
        }
    }
}

/*
 * Drives a search input page. Typing in the address bar's edit text switches between a history
 * panel and a suggestion list, and remote suggestions are fetched after a short pause. On
 * confirmation it builds a URL from the default search engine and hands it to the page-state
 * listener once the address bar's transition animation ends. Search history is read and written on
 * a background looper through SearchHistoryHandler, which posts refreshed title lists back to
 * uiHandler as message code 3. initialize must run before any other use, because it creates the
 * views, the handlers' targets and the input method manager that every callback relies on.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController.PageState;
import com.drarivik.browser.home.HomeDataManager;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.SearchHistoryTable;
import com.drarivik.browser.home.data.HomeWordGroup;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.data.SuggestionItem;
import com.drarivik.browser.home.view.SearchCategoryView;
import com.drarivik.browser.http.HttpException;
import com.drarivik.browser.http.HttpManager;
import com.drarivik.browser.http.HttpMsg;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.style.ListViewStyle;
import com.drarivik.browser.style.SearchAddressBarStyle;
import com.drarivik.browser.ui.widget.HorizenScrollLayout;
import com.drarivik.browser.utils.BackgroundExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Smart search input page
 */
public class SmartSearchInputView extends FrameLayout
        implements TextView.OnEditorActionListener, HttpMsg.HttpMsgListener, SmartInputPage{

    //search
    private EditText editText;
    private ListView suggestionListView;
    private InputMethodManager inputMethodManager;
    private SearchSuggestionAdapter suggestionAdapter;
    private int requestId;
    /**
     * The suggestion load currently in flight. loadSuggestions replaces it and
     * cancelSuggestionLoad cancels and clears it. The success callback compares the finished task
     * against it by identity, so results from a superseded or cancelled load are dropped.
     */
    private LoadTask<HomeWordGroup> suggestionRequest = null;

    private LayoutInflater layoutInflater;
    private SearchContentView contentView;
    private SearchCategoryView categoryView;

    private HomeSearchAddressBar addressBar;
    /**
     * Read from the "is_homepage" bundle key in initialize; it decides whether the address bar
     * animates back to the HomePage or the WebPage state.
     */
    private boolean isHomePage; // Is there a web page in background
    /**
     * Read from the "incognito" bundle key; when set, searches and history clicks are not written
     * to the search history table.
     */
    private boolean isIncognito;
    private SearchInputListener inputListener;
    /**
     * Raised around the programmatic replacement in autoFillText so the text watcher neither
     * starts a new suggestion cycle nor updates lastInputText.
     */
    private boolean ignoreTextChange;
    /**
     * Text as of the previous user edit, recorded in afterTextChanged; autoFillText compares new
     * text against it.
     */
    private String lastInputText = "";
    private OnPageStateChangedListener pageStateListener;

    private boolean isNightMode;

    /**
     * Refreshed from preferences before each search and whenever the engine changes; while it is
     * null, searches and suggestion loads do nothing.
     */
    private SearchEngine homeSearchData; // default search engine;
    /**
     * Runs on the background looper; message codes are 0 query, 1 delete one, 2 delete all, 3
     * insert.
     */
    private SearchHistoryHandler workHandler;

    /**
     * Only one fade runs at a time; animateContentAlpha cancels the previous one before starting
     * another.
     */
    private ValueAnimator alphaAnimator;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Posted with a 100 ms delay on every user edit, and cancelSuggestionLoad removes
                // pending ones, so only a pause in typing reaches loadSuggestions.
                case 0: // load suggestions
                    loadSuggestions();
                    break;
                case 1: // suggestions received
                    if(msg.obj instanceof List) {
                        suggestionAdapter.updateTextSuggestions((List<String>) msg.obj);
                    }
                    break;


                // obj is null after a clear-all; every child of contentView is made visible and
                // given the list.
                case 3: // history updated
                    int childCount = contentView.getChildCount();
                    List<String> historyList = (List<String>) msg.obj;
                    for(int i = 0; i < childCount; i++) {
                        // The cast assumes each child of contentView is a SearchCategoryView;
                        // initViews adds categoryView there.
                        SearchCategoryView categoryView = (SearchCategoryView) contentView.getChildAt(i);
                        categoryView.setVisibility(View.VISIBLE);
                        categoryView.setHistory(historyList);
                    }
                    break;
            }
        }
    };

    public SmartSearchInputView(Context context) {
        super(context);
    }

    public SmartSearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fades the content out and notifies onPageShow. It then animates the address bar into
     * HomePage or WebPage according to isHomePage and attaches the listener to that transition, so
     * the caller's follow-up work runs when the transition ends.
     */
    private void switchToPageWithListener(Animator.AnimatorListener listener) {
        animateContentAlpha(false);
        if(pageStateListener != null) {
            pageStateListener.onPageShow();
        }
        if(addressBar != null) {
            if(isHomePage) { // home page state
                addressBar.setState(PageState.HomePage, true);
                addressBar.setTransitionListener(PageState.HomePage, listener);
            } else { // page state
                addressBar.setState(PageState.WebPage, true);
                addressBar.setTransitionListener(PageState.WebPage, listener);
            }
        }
    }

    /**
     * Hide soft keyboard
     */
    private void hideKeyboard(View v) {
        // Both null checks make this a no-op before initialize has fetched the input method
        // manager.
        if(inputMethodManager != null && v != null) {
            try{
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (RuntimeException e) {
                // Ignored.
            }
        }
    }

    /**
     * User wants to search for the specified keyword
     * @param keyword the keyword, or empty to use the input hint
     */
    private void performSearch(String keyword) {
        // Example: confirming an empty box whose hint is set searches for the hint text instead.
        // If the hint is also empty or null, the search is abandoned with no side effects.
        if(TextUtils.isEmpty(keyword)) {
            CharSequence hint = editText.getHint();
            if(hint != null) {
                keyword = hint.toString();
            }
        }
        if(TextUtils.isEmpty(keyword)) {
            return;
        }
        // The insert (code 3) runs on the background looper, so the database write stays off this
        // thread.
        if(!isIncognito) {
            workHandler.obtainMessage(3, keyword).sendToTarget();
       }
        PrefSettingsModel.getInstance().saveSearchWord(keyword);

        // Re-reads the default engine so that a change made elsewhere applies to this search.
        refreshSearchData();
        if(homeSearchData != null) {
            PrefSettingsModel.getInstance().saveSearchWord(keyword);
            // buildSearchUrl turns the keyword into the engine's result URL. Navigation waits for
            // the address bar animation in runSearchAfterAnimation.
            String url = homeSearchData.buildSearchUrl(keyword);
            runSearchAfterAnimation(url);
            reportSearch(keyword); // Report user behavior statistics
        }

    }

    /**
     * Fades contentView in or out over 266 ms. With isStart true, the alpha is forced to 0 and
     * then rises to 1; with isStart false, it falls from its current value to 0. The animator
     * always runs from 0 to 1 and the update listener interpolates: with start 0.4 and end 0, a
     * value of 0.5 gives 0.4 + 0.5 * (0 - 0.4) = 0.2.
     */
    private void animateContentAlpha(boolean isStart) {
        if(alphaAnimator != null){
            alphaAnimator.cancel();
        }

        if(contentView != null) {
            if(isStart) {
                contentView.setAlpha(0);
            }
            // Cancelling a running animator also delivers onAnimationEnd, so the cancel above has
            // already snapped the alpha to the previous fade's target before this value is read.
            final float startAlpha = contentView.getAlpha();
            final float endAlpha = isStart ? 1: 0;

            alphaAnimator = ValueAnimator.ofFloat(0, 1);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float a = (Float)animation.getAnimatedValue();
                    contentView.setAlpha(startAlpha + a * (endAlpha - startAlpha));
                }
            });
            alphaAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets the exact target alpha when the fade ends, and also when it is
                    // cancelled.
                    contentView.setAlpha(endAlpha);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            alphaAnimator.setDuration(266);
            alphaAnimator.start();
        }
    }

    //short history
    private void searchHistoryItem(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        if(!isIncognito) {
            // Re-inserting the clicked title through code 3 keeps it in history through
            // saveOrUpdate.
            workHandler.obtainMessage(3, title).sendToTarget();
        }
            refreshSearchData();
            if(homeSearchData != null) {
                String url = homeSearchData.buildSearchUrl(title);
                runSearchAfterAnimation(url);
                UserBehaviorLogManager.reportWithLabel("homepage",
                        "search_history", title);
            }
    }

    /**
     * Report search behavior
     * @param word Keywords
     */
    private void reportSearch(String word) {
        // Only reached from performSearch after homeSearchData has been checked for null.
        String engine = homeSearchData.getKeyword();
        HashMap<String, String> logInfo = new HashMap<String,String>();
        logInfo.put("value", word);
        logInfo.put("value1", engine);
        // value2 is "1" or "0" according to the engine's isEnabled flag.
        logInfo.put("value2", homeSearchData.isEnabled() ? "1" : "0");
        UserBehaviorLogManager.reportWithParams("homepage", "search_web",
                logInfo);
    }

    /**
     * Wires up the inflated layout. The history category view is added to contentView but stays
     * hidden until the first history list arrives. The address bar's edit text gets the text
     * watcher and the editor-action listener, and the suggestion list gets its adapter and
     * listeners. This must run before updateAddressBarForPage and before any callback touches
     * editText, contentView or suggestionListView.
     */
    private void initViews() {
        isNightMode = PrefSettingsModel.getInstance().isNightMode();

        layoutInflater = LayoutInflater.from(getContext());
        // One listener object serves every callback, so all of its methods work on this view's
        // shared state.
        inputListener = new SearchInputListener();
        refreshSearchData();

        // Container page
        contentView = (SearchContentView) findViewById(R.id.search_view_content);
        categoryView = (SearchCategoryView) layoutInflater.inflate(R.layout.search_category_layout, null);

        categoryView.setOnHistoryClickListener(inputListener);
        // Stays invisible until uiHandler's code 3 shows it along with the first history list.
        categoryView.setVisibility(View.INVISIBLE);
        contentView.addView(categoryView);


        // Search bar
        addressBar = (HomeSearchAddressBar) findViewById(R.id.home_search_address_bar);
        addressBar.setAddressBarClickListener(inputListener);
        addressBar.setSearchInputView(this);
        addressBar.setIsNightMode(isNightMode);

        // Search box initialization
        editText = addressBar.getInputEditText();

        editText.addTextChangedListener(inputListener);
        editText.setOnEditorActionListener(this);

        // Re-reading preferences here keeps homeSearchData in step with the engine chosen in the
        // bar.
        addressBar.setSearchEngineChangeListener(new OnEngineSearchChangeListener() {
            @Override
            public void onSearchEngineChanged(String newSE, int where) {
                refreshSearchData();
            }
        });

        // Suggestion list adapter
        suggestionAdapter = new SearchSuggestionAdapter(getContext(), inputListener);

        contentView.setOnInterceptTouchEvent(inputListener);

        // Search content area
        suggestionListView = (ListView) findViewById(R.id.search_listview);
        suggestionAdapter = new SearchSuggestionAdapter(getContext(), inputListener);
        suggestionListView.setAdapter(suggestionAdapter);
        suggestionListView.setOnScrollListener(inputListener);
        suggestionListView.setOnItemClickListener(inputListener);
        suggestionListView.setOnTouchListener(inputListener);
        setOnClickListener(inputListener);

        // Started after the views exist, so the reply to the initial history query (code 3 on
        // uiHandler) finds contentView already populated.
        initSearchHandler();
        getResources().getDimensionPixelSize(R.dimen.search_input_tab_header_height);
        // Uses contentView, addressBar, categoryView, suggestionListView and suggestionAdapter,
        // all of which are assigned above.
        setAddressBarStyle(isNightMode);
    }

    /**
     * The URL is delivered to the page-state listener only when the address bar transition ends.
     * An empty URL still runs the transition but navigates nowhere and leaves the keyboard and
     * page as they are.
     */
    private void runSearchAfterAnimation(final String url) {
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!TextUtils.isEmpty(url)) {
                    if (pageStateListener != null) {
                        pageStateListener.onPageUrlChanged(url);
                    }
                    onSearchFinished();
                }
            }
        };

        switchToPageWithListener(animatorListenerAdapter);
    }

    /**
     * Ends the input session: it hides the keyboard first, then reports onPageHide.
     */
    private void onSearchFinished() {
        hideKeyboard(editText);
        if(pageStateListener != null) {
            pageStateListener.onPageHide();
        }
    }

    /**
     * Example: with lastInputText "abc" and new text "abc. ", the new text ends with ". " and
     * differs, so the box is replaced by "abc." with the trailing space trimmed. The flag keeps
     * that replacement from re-entering onTextChanged.
     */
    private void autoFillText(String sText) {
        if(!TextUtils.isEmpty(sText)) {
            if(sText.endsWith(". ") && !TextUtils.isEmpty(lastInputText) && !lastInputText.equalsIgnoreCase(sText)) {
                ignoreTextChange = true;
                editText.getText().replace(0, editText.getText().length(), sText.trim());
                ignoreTextChange = false;
            }
        }
    }



    /**
     * The single callback hub for text, touch, list, history, address bar and tab events; several
     * interface methods are deliberately empty.
     */
    private class SearchInputListener implements TextWatcher, View.OnClickListener,
            View.OnFocusChangeListener, View.OnTouchListener, AbsListView.OnScrollListener,
            AdapterView.OnItemClickListener, SearchCategoryView.OnHistoryClickListener,
            HorizenScrollLayout.PageListener, AddressBar.OnAddressBarClickListener, KTabHeader.OnTabIndexChangedListener {

        // EditText text changed
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // On each user edit, empty input shows the history panel; otherwise stale suggestions
            // are cleared and the list is shown. In-flight work is cancelled and a new load is
            // scheduled 100 ms later. Typing "a", "b", "c" quickly leaves only the last scheduled
            // message, so one request goes out, for "abc".
            if(!ignoreTextChange && s != null) {
                if(isInputEmpty()) {
                    showContentView();
                } else {
                    suggestionAdapter.updateTextSuggestions(null);
                    showSuggestionList();
                }

                suggestionAdapter.updateThroughItems(null);
                suggestionAdapter.updateBaiduSuggestions(null);

                cancelSuggestionLoad();
                cancelPendingRequest();

                autoFillText(s.toString());

                uiHandler.sendEmptyMessageDelayed(0, 100);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if ((!ignoreTextChange) && (null != s)) {
                lastInputText = s.toString();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch-down on the suggestion list closes the keyboard. Returning false leaves
            // scrolling and item clicks to the list itself.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hideKeyboard(editText);
                    break;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The tag carries the suggestion text, which is copied into the box with the
                // cursor at its end. That fires onTextChanged and starts a new suggestion cycle.
                case R.id.result_add:
                    Object o = v.getTag();
                    if(o instanceof String) {
                        String s = (String) o;
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Suggestion list item clicked
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // A plain string is searched as a keyword. A SuggestionItem with a title navigates
            // straight to its URL, without writing history or reporting statistics.
            Object o = suggestionAdapter.getItem(position);
            if(o instanceof String) {
                String word = (String) o;
                performSearch(word);
            } else if (o instanceof SuggestionItem) {
                SuggestionItem item = (SuggestionItem) o;
                if (!TextUtils.isEmpty(item.getTitle())) {
                    runSearchAfterAnimation(item.getUrl());
                }
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

        @Override
        public void onHistoryClick(String title) {
            searchHistoryItem(title);
        }

        @Override
        public void onHistoryContextMenuOpen(String url) {
            searchHistoryItem(url);
        }

        @Override
        public void onHistoryContextMenuDelete(String title) {
            // Delete and clear go to the background handler, which replies with the refreshed
            // list.
            workHandler.obtainMessage(1, title).sendToTarget();
        }

        @Override
        public void onHistoryContextMenuClear() {
            workHandler.sendEmptyMessage(2);
        }

        private void showSuggestionList() {
            contentView.setVisibility(View.GONE);
            suggestionListView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageChanged(int index) {
        }

        @Override
        public void onConfirmClick() {
            // Searches the current box text; performSearch falls back to the hint when the text is
            // empty.
            performSearch(editText.getText().toString());
        }

        @Override
        public void onCancelClick() {
            // Cancel animates back to the underlying page without navigating anywhere.
            show();
        }

        @Override
        public void onTabChanged(int index) {
        }

    }

    /**
     * Sets the underlying page state without animation first, then animates into the Search state,
     * so the bar has a known state to return to later.
     */
    private void updateAddressBarForPage() {
        if(isHomePage) {
            addressBar.setState(PageState.HomePage, false);
        } else {
            addressBar.setState(PageState.WebPage, false);
        }
        addressBar.setState(PageState.Search, true);
    }

    private void showContentView() {
        contentView.setVisibility(View.VISIBLE);
        suggestionListView.setVisibility(View.GONE);
    }

    /**
     * Runs on the background looper. Every branch except insert posts the resulting list to
     * uiHandler as code 3, and the list is null after a clear-all.
     */
    private class SearchHistoryHandler extends Handler {

        SearchHistoryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // remove one entry
                    if(msg.obj instanceof String) {
                        String title = (String) msg.obj;
                        SearchHistoryTable.deleteByTitle(title);
                        // Re-queries after the delete so the panel shows the remaining titles.
                        List<String> historyList = SearchHistoryTable.queryTitles(String.valueOf(6));
                        uiHandler.obtainMessage(3, historyList).sendToTarget();
                    }
                    break;
                case 2: // remove all entries
                    SearchHistoryTable.deleteAll();
                    UserBehaviorLogManager.report("homepage", "history_clear");
                    uiHandler.obtainMessage(3, null).sendToTarget();
                    break;
                case 3: // insert entry
                    if(msg.obj instanceof String) {
                        String title = (String) msg.obj;
                        // No reply is posted here, so the panel is not refreshed from this insert.
                        SearchHistoryTable.saveOrUpdate(title);
                    }
                    break;
                case 0: // query entries
                    List<String> list = SearchHistoryTable.queryTitles(String.valueOf(6));
                    uiHandler.obtainMessage(3, list).sendToTarget();
                    break;
                default:
                    break;
            }
        }

    }

    private void initSearchHandler() {
        // Do this in a background working thread
        workHandler = new SearchHistoryHandler(BackgroundExecutor.getLooper());
        // Message 0 loads the initial history for the panel.
        workHandler.sendEmptyMessage(0);
    }

    private boolean isInputEmpty() {
        String inputText = editText.getText().toString();
        return inputText == null || inputText.length() == 0;
    }

    private void cancelPendingRequest() {
        if(requestId > 0) {
            HttpManager.getInstance().cancel(requestId);
        }
    }

    /**
     * Loads suggestions for the current input text
     */
    private void loadSuggestions() {
        // Builds the engine's suggestion URL for the current text and loads it through
        // HomeDataManager; on success the word list goes to uiHandler as code 1, which hands it to
        // the adapter. Nothing happens for empty text or a missing engine.
        final String text = editText.getText().toString();
        if (TextUtils.isEmpty(text) || null == homeSearchData) {
            return;
        }
        String url = homeSearchData.buildSuggestUrl(text);
        suggestionRequest = new LoadTask<HomeWordGroup>(HomeDataManager.DataType.SEARCH_SUGGESTION);
        suggestionRequest.setUrl(url);

        HomeDataManager.getInstance().load(suggestionRequest, new LoadListener<HomeWordGroup>() {

            @Override
            public void onLoadSuccess(LoadTask<HomeWordGroup> task) {
                // A cancelled or superseded request no longer matches suggestionRequest, so its
                // late result is ignored.
                if(suggestionRequest != null && suggestionRequest == task) {
                    List<String> words = task.getResult().getWords();
                    Message msg = uiHandler.obtainMessage(1, words);
                    msg.arg1 = 1;
                    msg.sendToTarget();
                    List<String> candidates = new ArrayList<String>();
                    candidates.add(text);
                    if(words != null) {
                        candidates.addAll(words);
                    }
                }
            }

            @Override
            public void onLoadFail(LoadTask<HomeWordGroup> task, Exception e) {
                List<String> candidates = new ArrayList<String>();
                candidates.add(text);
            }
        });
    }

    private void cancelSuggestionLoad() {
        // Removes any delayed trigger that has not run yet and cancels the in-flight load.
        // Clearing the field makes any late callback fail the identity check.
        uiHandler.removeMessages(0);
        if(suggestionRequest != null) {
            HomeDataManager.getInstance().cancelLoad(suggestionRequest);
            suggestionRequest = null;
        }
    }

    private void setAddressBarStyle(boolean isNight) {
        // Mode 256 for night or 0 for day is passed to every styled part. The background colour
        // comes from SearchAddressBarStyle entry 5 and the divider from ListViewStyle entry 7.
        int mMode = isNight ? 256 : 0 ;
        int res = SearchAddressBarStyle.getResource(mMode, 5);
        int color = getResources().getColor(res);
        contentView.setBackgroundColor(color);
        addressBar.setAddressBarStyle(mMode);
        categoryView.setNightModeStyle(mMode);

        suggestionListView.setBackgroundColor(color);
        res = ListViewStyle.getResource(mMode, 7);
        suggestionListView.setDivider(getResources().getDrawable(res));
        suggestionListView.setDividerHeight(ListViewStyle.getDividerWidth(getContext()));

        suggestionAdapter.setThemeMode(mMode);
    }

    @Override
    public void show() {
        // Returns to the underlying page without searching: the content fades, the bar animates
        // back, and at the end the keyboard is hidden and onPageHide is called.
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onSearchFinished();
            }
        };
        switchToPageWithListener(animatorListenerAdapter);
    }

    @Override public void onStreamResponse(int reqId, HashMap<String, String> headers, int statusCode, InputStream stream) {}
    @Override public void onTextResponse(int reqId, HashMap<String, String> headers, int statusCode, String text) {}
    @Override public void onBinaryResponse(int reqId, HashMap<String, String> headers, int statusCode, byte[] data) {}

    public void initialize(Bundle bundle) {
        // Must be called once after inflation and before any other use. It reads "is_homepage" and
        // "incognito" (both default false), builds the views, fetches the input method manager and
        // puts the bar into the Search state.
        isHomePage = bundle.getBoolean("is_homepage", false);
        isIncognito = bundle.getBoolean("incognito", false);

        initViews();

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        updateAddressBarForPage();
    }

    @Override   public void onError(HttpException e) {}

    @Override
    public void onFinish() {

    }

    @Override
    public void onStart() {}

    /**
     * Only hides the keyboard; the page state is left to show or to a search.
     */
    @Override public void dismiss() { hideKeyboard(editText); }

    @Override
    public void restoreState(Bundle bundle) {

    }

    public void refreshSearchData() {
        // The default engine from preferences may be null, which disables search and suggestions.
        homeSearchData = PrefSettingsModel.getInstance().getDefaultSearchItem();
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        // The Enter key (IME_NULL on key down, or with no event), Done and Go all search the box
        // text. Returning true consumes every action, including ones that do not search.
        if( (actionId == EditorInfo.IME_NULL && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) ||
                actionId == EditorInfo.IME_ACTION_DONE  ||
                actionId == EditorInfo.IME_ACTION_GO) {
            // Jump to the search results page from the search page
            performSearch(editText.getText().toString());
        }
        return true;
    }

    public void setOnPageStateChangedListener(OnPageStateChangedListener listener) {
        // Receives page show, hide and URL-changed callbacks; it may be left null, in which case
        // those calls are skipped.
        pageStateListener = listener;
    }
}

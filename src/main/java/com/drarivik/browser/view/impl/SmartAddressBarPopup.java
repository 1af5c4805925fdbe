/*
 * Drives the full-screen address input popup. restoreArguments reads the mode flags and the
 * security result, builds the views, shows any paste or copy helper buttons and registers on the
 * event bus; most other methods use those views and the bus, so it has to run first. Each edit in
 * the field goes through the TextWatcher into updateSearchState and scheduleQuery, which post
 * QueryTasks to QueryHandler's background thread. The results come back through
 * ThreadUtils.runOnUiThread and are dropped unless their query still equals lastQueryText.
 * Submitting turns the input into a URL or an engine search URL for the page-state listener. Every
 * exit goes through hideWithTransition, whose animation-end callback calls closeSearch to
 * unregister from the bus, stop the query thread and hide the keyboard.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.events.UrlOpenedEvent;
import com.drarivik.browser.events.MostVisitedPageChangedEvent;
import com.drarivik.browser.event.HistoryChangedEvent;
import com.drarivik.browser.events.HistoryItemDeletedEvent;
import com.drarivik.browser.event.SearchSuggestionState;
import com.drarivik.browser.event.TextHolder;
import com.drarivik.browser.home.data.HomeCard;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.data.SuggestionItem;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.SearchItemRepository;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.SearchPageStats;
import com.drarivik.browser.style.PopupAddressBarStyle;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.AddressInputEditText;
import com.drarivik.browser.view.AddressInputHelper;
import com.drarivik.browser.widget.tablayout.CustomViewPager;
import com.drarivik.safe.SafeService;
import com.drarivik.browser.utils.UrlUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.chromium.base.ThreadUtils;

/**
 * Handles the address bar's confirm and cancel callbacks and the SmartInputPage show, dismiss and
 * restoreState calls, and receives bus events through the onEventMainThread methods while
 * registered.
 */
public class SmartAddressBarPopup extends FrameLayout implements AddressBar.OnAddressBarClickListener, SmartInputPage {

    /**
     * Static, so it is shared by every popup instance in the process. It records each URL the copy
     * button has been offered for, so that button appears once per URL. The stored value is always
     * 1; only whether the key is present matters.
     */
    private static HashMap<String, Integer> shownUrls = new HashMap<String, Integer>();

    private View contentTabPane;
    /**
     * When true, a Back release submits currentInput instead of letting the key go on;
     * dispatchKeyEventPreIme is the only reader.
     */
    private boolean backKeyEnabled = false;
    private boolean nightMode;
    private boolean privateMode;
    /**
     * The text that navigate acts on. It is set from the trimmed field at submit time and from
     * clicked rows, and markQueryChanged compares against it.
     */
    private String currentInput;
    /**
     * Text of the field just before the latest edit, captured in beforeTextChanged so
     * updateSearchState can tell a deletion from growth.
     */
    private String previousInput;
    private SearchEngine searchEngine;
    /**
     * Chooses the page state the bar animates back to on exit and whether a copy URL is written
     * into the field.
     */
    private boolean isHomePage = true;
    private OnPageStateChangedListener pageStateListener;
    private InputMethodManager inputMethodManager;
    private PopupAddressBar popupAddressBar;
    private LinearLayout userHelperView;
    private TextView pasteView;
    private TextView pasteAndSearchView;
    private TextView pasteAndGoView;
    private TextView copyView;
    private List<HomeCard> historyList;
    private Activity activity;
    private View mostVisitHistoryView;
    ListView suggestionListView;
    private AddressInputHelper inputHelper;
    /**
     * Gate for scheduleQuery: queries are only posted while it is true. markQueryChanged sets it
     * once the text differs from currentInput, and the helper buttons clear it when shown.
     */
    private boolean needsRequery;
    /**
     * Query text recorded by getCookie when a task is posted; UI-thread callbacks drop any result
     * whose query differs from it, ignoring case.
     */
    private String lastQueryText;
    private UrlSuggestionAdapter suggestionAdapter;
    private LayoutAnimationController listLayoutAnimation;
    private CustomViewPager historyPager;
    /**
     * Cleared by a hot-search click so the suggestion list stays hidden while the chosen term is
     * submitted.
     */
    private boolean allowSuggestions = true;
    private AddressBar.TriggerPoint triggerPoint;
    /**
     * When true, a shrink to a prefix of the old text is scheduled with needCache true like any
     * other edit; it is reset after each handled edit.
     */
    private boolean suppressAutoComplete;
    /**
     * True while the code itself rewrites the field. The watcher then skips its query logic and
     * afterTextChanged does not record lastEditedText, so rewrites are not mistaken for typing.
     */
    private boolean isSettingText;
    /**
     * True while the suggestion list's hide animation runs, so repeated hide calls do not stack
     * listeners or restart the slide.
     */
    private boolean panelAnimating = false;
    KTabHeader tabHeader;
    private ListViewOnItemClickListener historyItemClickListener;
    private ListViewOnTouchListener touchListener;
    private ListViewOnItemLongClickListener longClickListener;
    private Boolean underlineFlag = false;
    private EventBus eventBus;
    /**
     * Text after the last user edit, or the text at the moment the field was tapped.
     * updateSearchState uses it to detect growth, and replaceTrailingDot uses it to tell whether
     * the text actually changed.
     */
    private String lastEditedText = "";
    private AddressInputEditText addressEditText;
    private ValueAnimator hideAnimator;
    private QueryHandler queryHandler = new QueryHandler();
    /**
     * Stays -1 until restoreArguments reads "security_result". It drives the bar's security icon
     * and the SafeService branches in getAddressBarStyle.
     */
    private int securityResult = -1;
    /**
     * Set when any helper button is shown and cleared on its click or by hideUserHelper;
     * restoreState repositions the helper only while it is true.
     */
    private boolean pasteViewsShown = false;
    /**
     * One-shot flag set before list clicks write the field: the watcher swallows the next
     * onTextChanged call and clears the flag, so that call starts no query.
     */
    public boolean skipNextTextChange;

    /**
     * Hot-search click: the view's tag is an index into historyList. The item's subtitle becomes
     * the query, is reported together with its link, and is submitted at once.
     */
    private View.OnClickListener hotSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v != null) {
                Integer index = (Integer) v.getTag();
                // The bounds check keeps an out-of-range tag from throwing on historyList.get.
                if (index >= 0 && index < historyList.size()) {
                    allowSuggestions = false;
                    currentInput = historyList.get(index).getSubtitle();
                    StringBuffer label = new StringBuffer(historyList.get(index).getLink());
                    label.append("_")
                            .append(currentInput);
                    UserBehaviorLogManager.reportWithLabel("adressbar", "hotsearch_click", label.toString());
                    // Clearing the field first makes the next setText a full replacement from
                    // empty, so the watcher sees the whole term as newly inserted.
                    addressEditText.setText("");
                    addressEditText.setText(currentInput);
                    addressEditText.setSelection(currentInput.length());
                    submitSearchText(currentInput);
                }
            }
        }
    };

    /**
     * INIT loads the starting history list, DEFAULTSUGGESTION loads local suggestions for the
     * typed text, and SUGGESTIONDELY loads search-engine suggestions, posted 100 ms later.
     */
    private enum QueryType {
        INIT, DEFAULTSUGGESTION, SUGGESTIONDELY
    }

    public SmartAddressBarPopup(Context context) {
        super(context);
    }

    public SmartAddressBarPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnPageStateChangedListener(
            OnPageStateChangedListener listener) {
        pageStateListener = listener;
    }

    /**
     * Cancels a running hide animator, then plays the same exit transition as cancel and closes
     * the search when it ends.
     */
    @Override
    public void show() {
        cancelHideAnimatorIfNeeded();
        hideWithTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                closeSearch();
            }
        });
    }

    /**
     * Tells the listener the underlying page is shown again, then animates the bar back to its
     * home or web state and attaches the listener to that state's transition. Callers put
     * closeSearch in the listener, so teardown waits for the animation to end.
     */
    private void hideWithTransition(Animator.AnimatorListener listener) {
        if (pageStateListener != null) {
            pageStateListener.onPageShow();
        }

        if (isHomePage) {
            popupAddressBar.setMode(MainController.PageState.HomePage, true);
        } else {
            popupAddressBar.setMode(MainController.PageState.WebPage, true);
        }
        if (isHomePage) {
            popupAddressBar.setTransitionListener(MainController.PageState.HomePage, listener);

        } else {
            popupAddressBar.setTransitionListener(MainController.PageState.WebPage, listener);
        }
    }

    @Override
    public void restoreState(Bundle args) {
        // The trigger point is stored as an enum ordinal. A missing key reads as 0, the first
        // constant, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        triggerPoint = AddressBar.TriggerPoint.values()[args.getInt("trigger_point")];
        handlePasteArgs(args);
        // The helper is only placed when handlePasteArgs just showed one of its buttons.
        if (pasteViewsShown) {
            updateUserHelperPosition();
        }
        if (popupAddressBar != null) {
            popupAddressBar.refresh();
        }
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard(final View view) {
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the trimmed field at click time, then navigates with fromOKAction true, which reports
     * "go" rather than "go_action", once the exit transition ends.
     */
    @Override
    public void onConfirmClick() {
        currentInput = addressEditText.getText().toString().trim();
        Logger.debug("drarivik", " >>> : " + currentInput);
        SearchPageStats.reportSearchPage(getContext(), 15);
        hideWithTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                navigate(true);
                closeSearch();
            }
        });
    }

    @Override
    public void onCancelClick() {
        SearchPageStats.reportSearchPage(getContext(), 16);
        hideWithTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                closeSearch();
            }
        });
    }


    /**
     * 处理返回键
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the release of Back is intercepted; its press and all other keys go to the default
        // pre-IME dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (backKeyEnabled) {
                submitSearchText(currentInput);
                return true;
            } else {
                // Returning false leaves Back unhandled here, so the input method and the window
                // still get it.
                return false;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children handle the event first, so a tap on a helper button fires its click on
        // ACTION_UP before the helper is hidden.
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hideUserHelper();
        }
        return handled;
    }

    /**
     * Only hides the keyboard. It does not unregister from the bus or stop the query thread;
     * closeSearch does that.
     */
    @Override
    public void dismiss() {
        hideKeyboard(addressEditText);
    }

    /**
     * 显示粘贴按钮
     *
     * @param url       要粘贴的文本
     * @param pasteType 文本类型 (链接或是搜索词)
     */
    private void showPasteView(final String url, final PasteSource pasteType) {
        pasteView = (TextView) findViewById(R.id.paste);
        pasteView.setVisibility(View.VISIBLE);
        pasteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time, so a later showPasteView call with other text
                // changes what this button pastes.
                final String triggeredPasteString = (String) pasteView.getTag();
                addressEditText.setText("");
                addressEditText.setText(triggeredPasteString);
                addressEditText.setSelection(triggeredPasteString.length());
                pasteViewsShown = false;
                // Only the report differs between paste sources: "7" with the text as label for
                // paste-and-go, and "10" with content and value params otherwise.
                if (pasteType == PasteSource.FromPasteAndGo) {
                    UserBehaviorLogManager.reportWithLabel("83", "7", triggeredPasteString);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("content", triggeredPasteString);
                    params.put("value", "0");
                    UserBehaviorLogManager.reportWithParams(
                            "83", "10", params);
                }
            }
        });
        pasteView.setTag(url);
        pasteViewsShown = true;
        needsRequery = false;
    }

    /**
     * Chooses the needCache argument for scheduleQuery; changedCount is the number of characters
     * inserted. Old "ab", new "abc", count 1 gives true. Old "", new "a", count 1 gives true. Old
     * "abc", new "ab", count 0 with lastEditedText "abc" gives false, since length 2 is not
     * greater than 3.
     */
    private void updateSearchState(String oldText, String newText, int changedCount) {
        if (oldText != null && oldText.length() > 0 && changedCount > 0) {
            // A replacement that leaves a strict prefix of the old text is scheduled with
            // needCache false, unless suppressAutoComplete is set.
            if (oldText.startsWith(newText) && !oldText.equals(newText)
                    && !suppressAutoComplete) {
                isSettingText = false;
                scheduleQuery(false);
            } else {
                scheduleQuery(true);
            }
        } else {
            if (changedCount > 0) {
                scheduleQuery(true);
            } else if (lastEditedText != null && newText != null && newText.length() > lastEditedText.length()) {
                scheduleQuery(true);
            } else {
                scheduleQuery(false);
            }
        }
    }

    /**
     * 显示补全建议及历史建议
     */
    private void scheduleQuery(final boolean needCache) {
        if (needsRequery && addressEditText.getText() != null
                && addressEditText.getText().toString().trim().length() > 0) {
            // getCookie also stores lastQueryText, which the result callbacks compare against.
            String query = getCookie();
            QueryTask task = new QueryTask(query, needCache, QueryType.DEFAULTSUGGESTION);
            queryHandler.postQuery(2, task, 0L, true);
            if (query.indexOf(".") < 0) {
                task = new QueryTask(query, needCache, QueryType.SUGGESTIONDELY);
                queryHandler.postQuery(3, task, 100L, true);
            }
        } else {
            // Empty or blank text, or a cleared needsRequery, falls back to the history panel and
            // its initial history query.
            showHistoryPanel();
        }
    }

    /**
     * 加载和显示起始历史记录
     */
    private void loadInitialHistory(final String query) {
        final SuggestionResult result = new SuggestionResult(); // 历史记录
        result.query = "";
        result.results = UrlSuggestionQuery.getSuggestions(mContext,
                null, 2);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (query.equalsIgnoreCase(lastQueryText)) {
                    showHistoryList(result);
                }
                notifyHistoryChanged();
            }
        });
    }

    /**
     * 加载和显示补全建议及历史建议
     */
    private void loadHistorySuggestions(final String query, String keyword,
                                        boolean needCache) {
        final SuggestionResult result = new SuggestionResult();
        result.results = UrlSuggestionQuery.getSuggestions(mContext, keyword, -1);
        UrlSuggestionQuery.getInlineCompletion();
        result.query = keyword;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (query.equalsIgnoreCase(lastQueryText) && hasValidInput()) {
                    handleSuggestionResult(result);
                }
            }
        });
    }

    /**
     * 加载和显示SuggestionResult
     */
    private void loadSuggestions(final String query, final String keyword) {
        final SuggestionResult result = new SuggestionResult();
        result.results = getSuggestions(keyword);
        result.query = keyword;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (query.equalsIgnoreCase(lastQueryText) && hasValidInput()) {
                    updateSuggestionList(result);
                }
            }
        });

    }

    /**
     * If needsRequery was cleared after the task was posted, for example by a helper button, this
     * result is dropped and the flag re-armed. Otherwise the list is rebuilt and revealed.
     */
    private void handleSuggestionResult(SuggestionResult result) {
        if (!needsRequery) {
            needsRequery = true;
        } else {
            showSuggestionList(result);
            showSuggestionListAnimated();
        }
    }

    /**
     * 加载和显示搜索建议
     */
    private void showSuggestionList(final SuggestionResult result) {
        suggestionAdapter = new UrlSuggestionAdapter(mContext, result.results, result.query,
                -1);
        suggestionAdapter.setBubbleClickListener(new SearchItemOnClickListener("suggestion_list"));
        if (suggestionAdapter.getCount() > 0) {
            mostVisitHistoryView.setVisibility(View.GONE);
            suggestionListView.setPadding(0, 0, 0, 0);
        }
        suggestionAdapter.setHighlightEnabled(nightMode);
        suggestionListView.setAdapter(suggestionAdapter);
    }

    /**
     * Does nothing until showSuggestionList has built an adapter. Bubbles are cleared even when
     * the result is empty, but the list is only revealed when at least one entry was added.
     */
    private void updateSuggestionList(SuggestionResult result) {
        if (suggestionAdapter != null) {
            suggestionAdapter.clearBubbles();
            final Vector<HistoryEntry> results = result.results;
            if (results != null && results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    suggestionAdapter.addItem(results.get(i));
                }
                showSuggestionListAnimated();
            }
        }

    }

    /**
     * Formats the input, strips one trailing slash and escapes whitespace when UrlFormatter
     * requires it. Text that has an external scheme or matches Patterns.WEB_URL is used as the
     * target. Anything else becomes a search URL from the current engine and is saved as a search
     * word. fromOKAction only selects the report event, "go" or "go_action".
     */
    private void navigate(boolean fromOKAction) {
        String text = UrlFormatter.formatInput(currentInput);
        // When the formatted text is empty, nothing is loaded and the popup just closes.
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            // Drops a single trailing slash; for example "a.com/" becomes "a.com".
            if (text.charAt(text.length() - 1) == '/')
                text = text.substring(0, text.length() - 1);
            if (UrlFormatter.needsSpaceEscape(text))
                text = text.replaceAll("\\s", "%20");
            if (UrlUtils.isExternalScheme(text)
                    || android.util.Patterns.WEB_URL.matcher(text).matches()) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("value", UserBehaviorLogManager.extractHost(text));
                params.put("value4", text);
                params.put("value5", String.valueOf(triggerPoint.ordinal()));
                if (fromOKAction) {
                    UserBehaviorLogManager.reportWithParams("adressbar", "go", params);
                } else {
                    UserBehaviorLogManager.reportWithParams("adressbar", "go_action", params);
                }
            } else {
                // With no search engine, the formatted input is still passed on as the target.
                if (searchEngine != null) {
                    final PrefSettingsModel pref = PrefSettingsModel.getInstance();
                    pref.saveSearchWord(currentInput);
                    // The search URL is built from the raw currentInput, not from the trimmed and
                    // escaped text above.
                    text = searchEngine.buildSearchUrl(currentInput);
                    String keyword = searchEngine.getKeyword();
                    StringBuffer value = new StringBuffer(keyword).append("+").append(currentInput);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("value", value.toString());
                    params.put("value1", keyword);
                    params.put("value2", (searchEngine.isEnabled() ? "1" : "0"));
                    params.put("value3", currentInput);
                    params.put("value5", String.valueOf(triggerPoint.ordinal()));
                    if (fromOKAction) {
                        UserBehaviorLogManager.reportWithParams("adressbar", "go", params);
                    } else {
                        UserBehaviorLogManager.reportWithParams("adressbar", "go_action", params);
                    }
                }
            }
            Intent intent = new Intent();
            intent.putExtra("url", text);
            // The page-state listener receives the final target, either a URL or a search URL.
            if (pageStateListener != null) {
                pageStateListener.onPageUrlChanged(text);
            }
        }
        closeSearch();
    }

    /**
     * Empty input is ignored. At the end of the animation the field is re-read, because list
     * clicks write the field before calling this. Navigation then runs with fromOKAction false.
     */
    private void submitSearchText(String searchString) {
        if (!TextUtils.isEmpty(searchString)) {
            currentInput = searchString;
            hideWithTransition(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    currentInput = addressEditText.getText()
                            .toString().trim();
                    navigate(false);
                    closeSearch();
                }
            });
        }
    }

    /**
     * When the text ends in ". " and differs from the last edited text, the whole field is
     * replaced with its trimmed form; for example "news. " becomes "news.". isSettingText brackets
     * the write so the watcher ignores it.
     */
    private void replaceTrailingDot(String text) {
        if (!TextUtils.isEmpty(text) && text.endsWith(". ")) {
            if (!TextUtils.isEmpty(lastEditedText) && !lastEditedText.equalsIgnoreCase(text)) {
                isSettingText = true;
                addressEditText.getText().replace(0,
                        addressEditText.getText().length(),
                        text.trim());
                isSettingText = false;
            }
        }
    }

    /**
     * Safe or unchecked results use getPrivateStyle. Otherwise the base is 256 at night or 0 by
     * day, ORed with 3 for a danger result or with 2 for anything else. For example, night with
     * danger gives 259, and day with no danger gives 2.
     */
    public int getAddressBarStyle() {
        int style = 2;
        if (SafeService.isSafeResult(securityResult)
                || SafeService.isUncheckedResult(securityResult)) {
            style = getPrivateStyle();
        } else {
            if (nightMode) {
                style = 256;
            } else {
                style = 0;
            }
            if (SafeService.isDangerResult(securityResult)) {
                style = style | 3;
            } else {
                style = style | 2;
            }
        }
        return style;
    }

    /**
     * Applies the style to the input helper and looks up the helper background and text color by
     * style. Only helper views that already exist are recolored, which is why restoreArguments
     * calls this after handlePasteArgs.
     */
    private void updateColors() {
        final int addressBarStyle = getAddressBarStyle();
        final Resources r = getResources();
        inputHelper.setNightModeStyle(addressBarStyle);
        if (userHelperView != null) {
            userHelperView.setBackgroundResource(PopupAddressBarStyle.getResource(addressBarStyle,
                    22));
        }
        int textColor = r.getColor(PopupAddressBarStyle.getResource(addressBarStyle,
                23));
        if (pasteAndGoView != null) {
            pasteAndGoView.setTextColor(textColor);
        }
        if (pasteAndSearchView != null) {
            pasteAndSearchView.setTextColor(textColor);
        }
        if (copyView != null) {
            copyView.setTextColor(textColor);
        }
        if (pasteView != null) {
            pasteView.setTextColor(textColor);
        }
    }

    /**
     * Night mode wins over private mode: night gives 256 even when private, private by day gives
     * 1, and anything else gives 0.
     */
    private int getPrivateStyle() {
        int style = 0;
        if (nightMode) {
            style = 256;
        } else if (privateMode) {
            style = 1;
        }
        return style;
    }

    /**
     * The copy button copies its tagged URL to the clipboard. Showing it is reported at once; it
     * is only called from handlePasteArgs, once per URL.
     */
    private void showCopyView(String url) {
        copyView = (TextView) findViewById(R.id.copy);
        copyView.setVisibility(View.VISIBLE);
        copyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.copyToClipboard(getContext(), (String) copyView.getTag());
                pasteViewsShown = false;
                UserBehaviorLogManager.reportWithLabel("83", "5",
                        (String) copyView.getTag());
            }
        });
        copyView.setTag(url);
        pasteViewsShown = true;
        needsRequery = false;
        UserBehaviorLogManager.report("83", "4");
    }

    /**
     * Paste-and-go writes the tagged URL into the field and confirms it immediately.
     */
    private void showPasteAndGoView(String url) {
        pasteAndGoView = (TextView) findViewById(R.id.paste_and_go);
        pasteAndGoView.setVisibility(View.VISIBLE);
        pasteAndGoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads this view's own tag, which is set to the URL when the view is shown.
                final String triggeredPasteString = (String) pasteAndGoView.getTag();
                addressEditText.setText("");
                addressEditText.setText(triggeredPasteString);
                addressEditText.setSelection(triggeredPasteString.length());
                pasteViewsShown = false;
                // onConfirmClick reads the field, which was just set to the pasted text.
                onConfirmClick();

                // onConfirmClick only starts the exit transition, so this report is sent before
                // navigation happens.
                UserBehaviorLogManager.reportWithLabel("83", "8",
                        triggeredPasteString);
            }
        });
        pasteViewsShown = true;
        pasteAndGoView.setTag(url);
        needsRequery = false;
    }

    /**
     * Paste-and-search pastes and confirms in one step; its own tag holds the keyword, while the
     * pasted text comes from pasteView's tag.
     */
    private void showPasteAndSearchView(String keyword) {
        pasteAndSearchView = (TextView) findViewById(R.id.paste_and_search);
        pasteAndSearchView.setVisibility(View.VISIBLE);
        pasteAndSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String triggeredPasteString = (String) pasteView.getTag();
                addressEditText.setText("");
                addressEditText.setText(triggeredPasteString);
                addressEditText.setSelection(triggeredPasteString.length());
                pasteViewsShown = false;
                onConfirmClick();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("content", triggeredPasteString);
                params.put("value", "0");
                UserBehaviorLogManager.reportWithParams(
                        "83", "11", params);
            }
        });
        pasteViewsShown = true;
        pasteAndSearchView.setTag(keyword);
        needsRequery = false;
    }

    /**
     * Does not touch views directly. It posts the entries and the four listeners as a
     * SearchSuggestionState on the bus for a subscriber to render.
     */
    private void showHistoryList(final SuggestionResult result) {
        final Vector<HistoryEntry> entries = result.results;
        eventBus.post(
                new SearchSuggestionState(entries, new SearchItemOnClickListener("history_list"),
                        historyItemClickListener, touchListener, longClickListener));
    }

    /**
     * Teardown for every exit path. After stop, QueryHandler skips any task still queued, so late
     * results never reach a closed popup.
     */
    private void closeSearch() {
        eventBus.unregister(this);
        queryHandler.stop();
        hideKeyboard(addressEditText);
        if (pageStateListener != null) {
            pageStateListener.onPageHide();
        }
    }

    private void cancelHideAnimatorIfNeeded() {
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
    }

    /**
     * inputHelper has to be found before setupEditText, which attaches the edit text to it.
     * setupAddressBar relies on privateMode and securityResult already read by restoreArguments.
     */
    private void initViews() {
        popupAddressBar = (PopupAddressBar) findViewById(R.id.common_addressbar);
        setupAddressBar();
        contentTabPane = findViewById(R.id.content_tab_pane);
        inputHelper = (AddressInputHelper) findViewById(R.id.address_bar_input_helper_container);
        mostVisitHistoryView = findViewById(R.id.most_visit_history_view);
        historyPager = (CustomViewPager) findViewById(R.id.most_visit_history_pager);
        addressEditText = (AddressInputEditText) findViewById(R.id.address_bar_edit_text);
        setupEditText();
        // These listeners are created once and reused in every SearchSuggestionState that
        // showHistoryList posts.
        historyItemClickListener = new ListViewOnItemClickListener("history_list");
        touchListener = new ListViewOnTouchListener();
        longClickListener = new ListViewOnItemLongClickListener();

        suggestionListView = (ListView) findViewById(R.id.address_bar_listview);
        suggestionListView.setOnItemClickListener(new ListViewOnItemClickListener("suggestion_list"));
        suggestionListView.setOnTouchListener(new ListViewOnTouchListener());
        // Reported each time the views are set up.
        UserBehaviorLogManager.report("adressbar", "hotsearch_show");
    }

    private void setupAddressBar() {
        popupAddressBar.setIsPrivateBrowsing(privateMode);
        popupAddressBar.setSecurity(securityResult);
        popupAddressBar.setSecurityIcon(securityResult);
        popupAddressBar.setAddressBarClickListener(this);
        popupAddressBar
                .setSearchEngineChangeListener(new OnEngineSearchChangeListener() {
                    @Override
                    public void onSearchEngineChanged(String curEngineName,
                                                      int curEngineIdx) {
                        reloadSearchEngine();
                        SearchPageStats.reportSearchPage(getContext(), 22);
                    }
                });
    }

    private void setupEditText() {
        // NO_SUGGESTIONS keeps the keyboard from offering its own corrections on top of the
        // popup's suggestion list.
        addressEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // NO_EXTRACT_UI keeps the input method from opening its full-screen editor, so the popup
        // and its lists stay visible, for example in landscape.
        addressEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);

        inputHelper.setTargetEditText(addressEditText);
        addressEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // IME_NULL covers a hardware Enter. Returning true for every action stops
                        // the editor's default handling, even for actions not listed here.
                        if (actionId == EditorInfo.IME_NULL
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO) {
                            currentInput = addressEditText.getText()
                                    .toString().trim();
                            submitSearchText(currentInput);
                        }
                        return true;
                    }
                });
        addressEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the text at tap time so the next edit is compared with what the user
                // saw.
                if (addressEditText.hasFocus() && addressEditText.getText() != null) {
                    lastEditedText = addressEditText.getText().toString();
                }
            }
        });

        addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the history panel, which also posts the initial history
                // query.
                if (hasFocus) {
                    showHistoryPanel();
                }
            }

        });

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Swallows exactly one callback set up by a list click, then returns to normal
                // handling.
                if (skipNextTextChange) {
                    skipNextTextChange = false;
                } else {
                    String text=s.toString();
                    // Runs even without focus or during a programmatic rewrite, so needsRequery
                    // can be armed by any change; only the steps below are gated.
                    markQueryChanged(text);
                    if (addressEditText.hasFocus() && !isSettingText && s != null) {
                        // The number of removed characters is passed as the helper's start
                        // argument, so its check means one character was inserted and none
                        // removed.
                        trimTrailingSpace(underlineFlag, s, previousInput, before, count);
                        checkUnderlineSpan(underlineFlag, s, start, count);
                        updateSearchState(previousInput, text, count);
                        replaceTrailingDot(text);
                        suppressAutoComplete = false;
                        return;
                    } else {
                        Logger.error("SmartAddressBar", "text changed, but do not need query");
                    }
                }
            }

            /**
             * 删除后一个空字符
             */
            private void trimTrailingSpace(Boolean needFlag, CharSequence string, String
                    previousInput, int start, int count) {
                String newStr = string.toString();
                if (needFlag && start == 0 && count == 1
                        && newStr.endsWith(" ")) {
                    needFlag = false;
                    isSettingText = true;
                    addressEditText.getText().replace(0,
                            addressEditText.getText().length(),
                            newStr.substring(0, newStr.length() - 1));
                    isSettingText = false;
                    addressEditText.setSelection(newStr.length() - 1);
                    newStr = newStr.substring(0, newStr.length() - 1);
                    previousInput = previousInput.substring(0, previousInput.length() - 1);
                }
            }

            /**
             * 当前所输入的符串有下划线效果
             */
            private void checkUnderlineSpan(Boolean needFlag, CharSequence s, int start, int count) {
                if (s instanceof Spanned) {
                    Spanned spanned = (Spanned) s;
                    Object[] spans = spanned.getSpans(start, start
                            + count, UnderlineSpan.class);
                    if (spans.length == 1 && spans[0] != null
                            && spanned.getSpanEnd(spans[0]) == s.length()) {
                        needFlag = true;
                    }
                } else {
                    needFlag = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Defaults to empty so updateSearchState never sees null from here.
                previousInput = "";
                if (s != null) {
                    previousInput = s.toString();
                }
                // Any edit hides the helper bubble and clears pasteViewsShown.
                hideUserHelper();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic rewrites are skipped so lastEditedText only follows the user's own
                // typing.
                if (!isSettingText && s != null) {
                    lastEditedText = s.toString();
                }
            }
        });
    }

    /**
     * The parameter holds the new field text. The flag only ever turns true here; for example,
     * currentInput "" with text "a" sets it, while currentInput "abc" with text "abc" leaves it
     * false. It is cleared elsewhere, by the helper buttons.
     */
    private void markQueryChanged(String previous) {
        if (!needsRequery) {
            String newQuery = previous;
            needsRequery = (TextUtils.isEmpty(currentInput) && !TextUtils.isEmpty(newQuery))
                    || (!TextUtils.isEmpty(currentInput) && !currentInput
                    .equals(newQuery));
        }
    }

    /**
     * The placeholder string counts as no input, just like empty text.
     */
    private boolean hasValidInput() {
        String input = addressEditText.getText().toString();
        return (!TextUtils.isEmpty(input) && !input.equals(getResources().getString(R.string.inputorsearch)));
    }

    public void restoreArguments(Bundle extras) {
        // Missing keys read as false or 0; a missing "security_result" gives 0, not the -1 the
        // field starts with.
        nightMode = extras.getBoolean("is_night_mode", false);
        privateMode = extras.getBoolean("is_private", false);
        securityResult = extras.getInt("security_result");
        isHomePage = extras.getBoolean("is_homepage", false);
        triggerPoint = AddressBar.TriggerPoint.values()[extras.getInt("trigger_point")];
        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        searchEngine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        // Views are built after the flags and the search engine are read, because setupAddressBar
        // uses them. Paste handling then needs addressEditText, colors need the helper buttons,
        // and bus registration comes last.
        initViews();
        handlePasteArgs(extras);
        updateColors();
        prepareInputView();
        SearchPageStats.reportSearchPage(getContext(), 1);
        eventBus = BrowserActivity.getInstance().getMainController().getEventBus();
        // From here until closeSearch unregisters, the onEventMainThread methods receive bus
        // events.
        eventBus.register(this);
    }

    /**
     * Sets the base state without animation, then animates into the Address state. On the home
     * page it also reports the engine type, which requires a non-null searchEngine.
     */
    private void prepareInputView() {
        if (isHomePage) {
            popupAddressBar.setMode(MainController.PageState.HomePage, false);
            byte engId = MainController
                    .getSearchEngineType(searchEngine.getKeyword());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action", "9");
            map.put("engine", engId + "");
            StatsReporter.reportEvent("cmbrowser_browsing_search", map);
        } else {
            popupAddressBar.setMode(MainController.PageState.WebPage, false);
        }
        popupAddressBar.setMode(MainController.PageState.Address, true);
    }

    /**
     * Click on a history or bubble item tagged with a HistoryEntry. Types 4 and 5 report a query
     * label, and the entry's URL, not its title, is submitted.
     */
    public class SearchItemOnClickListener implements OnClickListener {
        private String source;

        public SearchItemOnClickListener(String source) {
            this.source = source;
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof HistoryEntry) {
                final HistoryEntry entry = (HistoryEntry) v.getTag();
                String text = entry.getTitle();
                UserBehaviorLogManager.report("adressbar_url", "adressbar_searchnums");
                if (!TextUtils.isEmpty(text)) {
                    String queryContent = "";
                    if (entry.getType() == 4) {
                        // For type 4 the label is the text between the first and last double
                        // quote, so Search "cats" gives cats; a title with no quote gives an empty
                        // label.
                        int start = text.indexOf("\"");
                        int end = text.lastIndexOf("\"");
                        if (start >= 0 && end < text.length() && start <= end) {
                            queryContent = text.substring(start + 1, end);
                        }
                    } else if (entry.getType() == 5) {
                        queryContent = text;
                    }
                    UserBehaviorLogManager.reportWithLabel("adressbar_url", "adressbar_query",
                            queryContent);
                }
                currentInput = entry.getUrl();
                addressEditText.setText(currentInput);
                addressEditText.setSelection(currentInput.length());
                submitSearchText(currentInput);
            }
            // Suggestion-list stats are reported even when the tag is not a HistoryEntry.
            if ("suggestion_list".equals(source)) {
                SearchPageStats.reportSearchPage(getContext(), 11);
            }
        }
    }


    /**
     * item点击事件监听
     */
    public class ListViewOnItemClickListener implements
            AdapterView.OnItemClickListener {

        private String source;

        public ListViewOnItemClickListener(String source) {
            this.source = source;
        }

        /**
         * Rows of view type 0 in the suggestion list are ignored. Otherwise the row's visible
         * address text is submitted, unless the row's item is a SuggestionItem with a keyword,
         * which is submitted instead. The rest only reports which row was chosen.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if ("suggestion_list".equals(source) && suggestionAdapter != null &&
                    suggestionAdapter.getItemViewType(position) == 0) {
                return;
            }
            Object adapterItem = null;
            if (suggestionAdapter != null) {
                adapterItem = suggestionAdapter.getItem(position);
            }

            if ("suggestion_list".equals(source) && adapterItem == null) {
                return;
            }
            TextView addressTextView = (TextView) view.findViewById(R.id.address);
            // This default text from the row view is what gets submitted unless a keyword
            // overrides it.
            currentInput = addressTextView.getText().toString();

            if (adapterItem instanceof SuggestionItem) {
                SuggestionItem suggestion = (SuggestionItem) adapterItem;
                if (!TextUtils.isEmpty(suggestion.getKeyword())) {
                    currentInput = suggestion.getKeyword();
                    skipNextTextChange = true;
                    addressEditText.setText("");
                    addressEditText.setText(currentInput);
                    addressEditText.setSelection(currentInput.length());
                    submitSearchText(currentInput);
                    return;
                }
            }
            // Submitting only starts the exit transition, so the analytics below run before
            // navigation.
            skipNextTextChange = true;
            addressEditText.setText(currentInput);
            addressEditText.setSelection(currentInput.length());
            submitSearchText(currentInput);
            if (suggestionAdapter != null && position >= 0 && position < suggestionAdapter.getCount()) {
                if (suggestionAdapter.getItemViewType(position) == 0) {
                    return;
                }
                if (adapterItem instanceof SuggestionItem) {
                    String text = ((SuggestionItem) adapterItem).getTargetUrl();
                    if (!TextUtils.isEmpty(text)) {
                        skipNextTextChange = true;
                        addressEditText.setText(currentInput);
                        addressEditText.setSelection(currentInput.length());
                        submitSearchText(currentInput);
                        UserBehaviorLogManager.reportWithLabel("adressbar_url", "addressthrough_click", text);
                    }
                    return;
                }
                // Converts position into a 1-based rank among history rows by subtracting the
                // non-history rows before the first HistoryEntry. With two leading non-history
                // rows, position 3 gives 4 - 2 = 2. With no HistoryEntry at all, three rows and
                // position 1 give -1, which is not reported.
                int adjustPosition = position + 1;
                for (int i = 0; i < suggestionAdapter.getCount(); i++) {
                    Object item = suggestionAdapter.getItem(i);
                    if (item instanceof HistoryEntry) {
                        break;
                    } else {
                        adjustPosition--;
                    }
                }
                if (adjustPosition >= 0) {
                    UserBehaviorLogManager.reportWithLabel("adressbar_url", "adressbar_urlposition",
                        String.valueOf(adjustPosition));
                }
                // Rows reaching this point are expected to be HistoryEntry; any other item would
                // throw ClassCastException.
                final HistoryEntry entry = (HistoryEntry) suggestionAdapter.getItem(position);
                // Type 1 reports the full URL and type 2 only its host; other types add no report.
                switch (entry.getType()) {
                    case 1: {
                        String query = entry.getUrl();
                        if (!TextUtils.isEmpty(query)) {
                            UserBehaviorLogManager.reportWithLabel("adressbar_url", "adressbar_preseturl", query);
                        }
                        break;
                    }
                    case 2: {
                        String url = entry.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            url = UserBehaviorLogManager.extractHost(url);
                            UserBehaviorLogManager.reportWithLabel("adressbar_url", "adressbar_historyurl_domain", url);
                        }
                        break;
                    }
                }
            }
            if ("suggestion_list".equals(source)) {
                SearchPageStats.reportSearchPage(getContext(), 17);
            } else if ("history_list".equals(source)) {
                SearchPageStats.reportSearchPage(getContext(), 19);
            }
        }
    }

    public class ListViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touching the list hides the keyboard and the input helper so the rows are not
            // covered while scrolling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(addressEditText);
                inputHelper.setVisibility(View.GONE);
            }
            // Returns false so the list still scrolls and delivers clicks.
            return false;
        }
    }

    public class ListViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getItemAtPosition(position) instanceof HistoryEntry) {
                HistoryEntry historyEntry = (HistoryEntry) parent.getItemAtPosition(position);
                if (historyEntry != null) {
                    showItemMenu(view, historyEntry);
                }
            }
            return true;
        }
    }

    /**
     * Posted as message 1 without cancelling earlier ones, so repeats queue up. Only the latest is
     * shown, because getCookie moves lastQueryText on each post.
     */
    private void requestInitialHistory() {
        String query = getCookie();
        QueryTask task = new QueryTask(query, false, QueryType.INIT);
        queryHandler.postQuery(1, task, 0L, false);
    }

    private void showHistoryPanel() {
        // When suggestions must be hidden, both panels are hidden and no history query is posted.
        if (BrowserModeUtil.shouldHideSuggestions()) {
            mostVisitHistoryView.setVisibility(View.GONE);
            suggestionListView.setVisibility(View.GONE);
        } else {
            hideSuggestionListAnimated();
            mostVisitHistoryView.setVisibility(View.VISIBLE);
            // The pager stays invisible until the list's hide animation ends and shows it again.
            if (suggestionListView.getVisibility() == View.VISIBLE) {
                historyPager.setVisibility(View.INVISIBLE);
            }
            int height = getResources().getDimensionPixelSize(R.dimen.search_input_tab_header_height);
            // Top padding equal to the tab header height keeps list rows below the header while
            // the history panel is up.
            suggestionListView.setPadding(0, height, 0, 0);
            requestInitialHistory();
        }
    }

    private void showSuggestionListAnimated() {
        // Acts only when the list is GONE, so repeated calls do not restart the animation. With
        // allowSuggestions false, both panels stay hidden.
        if (suggestionListView.getVisibility() == View.GONE) {
            mostVisitHistoryView.setVisibility(View.GONE);
            if (allowSuggestions) {
                suggestionListView.setVisibility(View.VISIBLE);
                ViewPropertyAnimator animator = suggestionListView.animate();
                // Removes the hide animation's end listener, which ViewPropertyAnimator would
                // otherwise keep and run, setting the list back to GONE when this show animation
                // ends.
                animator.setListener(null);
                animator.translationY(0.0F);
                animator.setDuration(200L);
                animator.start();
                if (suggestionListView.getLayoutAnimation() == null) {
                    suggestionListView.setLayoutAnimation(listLayoutAnimation);
                }
                suggestionListView.startLayoutAnimation();
            }
        }
    }

    private void hideSuggestionListAnimated() {
        // Slides the list down 43 dp over 200 ms, then hides it and shows the pager.
        // panelAnimating blocks a second hide until this one ends.
        if (suggestionListView.getVisibility() == View.VISIBLE && !panelAnimating) {
            ViewPropertyAnimator animator = suggestionListView.animate();
            animator.translationY(ScreenMetrics.dpToPx(43.0F));
            panelAnimating = true;
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    historyPager.setVisibility(View.VISIBLE);
                    suggestionListView.setVisibility(View.GONE);
                    panelAnimating = false;
                }
            });
            animator.setDuration(200L);
            animator.start();
        }
    }

    private void ensureUserHelper() {
        if (userHelperView == null) {
            // Inflating with this as root attaches the layout to the popup and returns the popup,
            // so the lookup below searches the whole popup. This happens once, and the helper
            // stays hidden until it is positioned.
            View view = LinearLayout.inflate(getContext(), R.layout.address_bar_user_help, this);
            if (view != null) {
                userHelperView = (LinearLayout) view.findViewById(R.id.address_bar_user_helper);
                if (userHelperView != null) {
                    userHelperView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 隐藏用户帮助浮层
     */
    private void hideUserHelper() {
        // pasteViewsShown is cleared even when the helper was not visible.
        if (userHelperView != null && userHelperView.getVisibility() == VISIBLE) {
            userHelperView.setVisibility(View.GONE);
        }
        pasteViewsShown = false;
    }

    public void updateUserHelperPosition() {
        if (userHelperView != null) {
            // Lines the helper up with the text start: the edit text's parent left plus its own
            // left, two margin dimensions and both paddings, minus 24 px. For example, 0 + 10 + 8
            // + 12 + 20 + 4 - 24 gives 30 px. The top is placed at the edit text's bottom.
            final float leftMargin = ((View) addressEditText
                    .getParent()).getLeft()
                    + addressEditText.getLeft()
                    + mContext
                    .getResources()
                    .getDimension(
                            R.dimen.address_edit_input_margin_left)
                    + mContext
                    .getResources()
                    .getDimension(
                            R.dimen.address_input_horizontal_margin)
                    + addressEditText.getCompoundPaddingLeft() + addressEditText.getPaddingLeft();
            userHelperView.setX(leftMargin - 24.0F);
            userHelperView.setY(addressEditText.getBottom());
            userHelperView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private so TabAnimationUpdateListener can fade the tab pane together with the list.
     */
    final void setTabAlpha(final float f) {
        if (contentTabPane != null) {
            contentTabPane.setAlpha(f);
        }
    }

    /**
     * Called after the user picks another engine, so later searches and suggestions use the new
     * default.
     */
    public void reloadSearchEngine() {
        searchEngine = PrefSettingsModel.getInstance().getDefaultSearchItem();
    }

    /**
     * Runs on the query thread. Each engine suggestion is wrapped in a HistoryEntry whose URL is
     * that suggestion's search URL. A request report is sent on every call, even when the result
     * is empty.
     */
    private Vector<HistoryEntry> getSuggestions(String query) {
        Vector<HistoryEntry> entries = new Vector<HistoryEntry>();
        Vector<String> suggestions = SearchItemRepository.fetchSuggestions(
                searchEngine,
                BrowserEngine.getAppContext(), query);
        for (int i = 0; suggestions != null && i < suggestions.size(); i++) {
            String url = searchEngine.buildSearchUrl(suggestions.get(i));
            HistoryEntry entry = new HistoryEntry(suggestions.get(i),
                    url, null, 5, 0, 0L, 0L, 0, null, 4);
            entries.add(entry);
        }
        UserBehaviorLogManager.reportWithLabel("adressbar_url", "sugget_request",
                searchEngine.getKeyword() + "_" + query);
        return entries;
    }

    /**
     * When part of the text is selected, for example an inline completion, only the text before
     * the selection counts. With "google.com" and "gle.com" selected from index 3, the query is
     * "goo". Selections that start at 0 or are empty keep the whole text.
     */
    private String getCookie() {
        String query = addressEditText.getText().toString();
        int selectionStart = addressEditText.getSelectionStart();
        int selectionEnd = addressEditText.getSelectionEnd();
        if (selectionStart > 0 && query.length() > selectionStart
                && selectionStart != selectionEnd) {
            query = query.substring(0, selectionStart);
        }
        lastQueryText = query;
        return query;
    }

    private void notifyHistoryChanged() {
        eventBus.post(new HistoryChangedEvent());
    }

    /**
     * Reads up to three extras. A copy URL shows the copy button once per URL but is written into
     * the field on every web-page entry. A paste URL shows the paste and paste-and-go buttons, and
     * paste content shows the paste and paste-and-search buttons.
     */
    public void handlePasteArgs(Bundle extras) {
        final String triggeredPasteURL = extras.getString("url_to_paste");
        final String triggeredPasteContent = extras.getString("content_to_copy");
        String urlWantToCopy = extras.getString("url_to_copy");

        if (!TextUtils.isEmpty(urlWantToCopy) && !shownUrls.containsKey(urlWantToCopy)) {
            ensureUserHelper();
            showCopyView(urlWantToCopy);
        }

        if (!TextUtils.isEmpty(urlWantToCopy)) {
            // Recorded whether or not the button was shown, so the same URL never offers the copy
            // button again in this process.
            shownUrls.put(urlWantToCopy, 1);
            if (!isHomePage) {
                addressEditText.setText(urlWantToCopy);
                // Selecting all lets the first keystroke replace the URL.
                addressEditText.selectAll();
            }
        }
        if (!TextUtils.isEmpty(triggeredPasteURL)) {
            ensureUserHelper();
            // showPasteView must precede the paste-and-search view, which reads its tag. If both
            // extras are present, the content extra re-tags pasteView last.
            showPasteView(triggeredPasteURL, PasteSource.FromPasteAndGo);
            showPasteAndGoView(triggeredPasteURL);
            UserBehaviorLogManager.report("83", "6");
        }
        if (!TextUtils.isEmpty(triggeredPasteContent)) {
            ensureUserHelper();
            showPasteView(triggeredPasteContent, PasteSource.FromPasteAndSearch);
            showPasteAndSearchView(triggeredPasteContent);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", "0");
            UserBehaviorLogManager.reportWithParams(
                    "83", "9", params);
        }
    }

    /**
     * Carries one query to the background thread and, on run, sends it to the loader for its type.
     * queryCopy always holds the same string as query.
     */
    private class QueryTask implements Runnable {
        private String query;
        private String queryCopy;
        private boolean fromCache;
        private QueryType type;

        public QueryTask(String query, boolean fromCache, QueryType type) {
            this.query = query;
            queryCopy = this.query;
            this.fromCache = fromCache;
            this.type = type;
        }

        @Override
        public void run() {
            switch (type) {
                case INIT:
                    loadInitialHistory(query);
                    break;
                case DEFAULTSUGGESTION:
                    loadHistorySuggestions(query, queryCopy, fromCache);
                    break;
                case SUGGESTIONDELY:
                    loadSuggestions(query, queryCopy);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Lazily starts one HandlerThread on the first post and runs every task on it. stop flags the
     * handler and quits its looper.
     */
    static class QueryHandler implements Handler.Callback {
        private Handler handler;
        /**
         * volatile because stop writes it on the UI thread while handleMessage reads it on the
         * query thread.
         */
        private volatile boolean stopped;

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
            if (handler != null) {
                handler.getLooper().quit();
            }
        }


        private Message buildMessage(int msgId, Runnable task) {
            if (handler == null) {
                // Suggestion query thread
                HandlerThread thread = new HandlerThread("AddressBarQueryThread");
                thread.start();
                handler = new Handler(thread.getLooper(), this);
            }
            return handler.obtainMessage(msgId, task);
        }

        public void postQuery(int msgId, Runnable task, long delay, boolean cancelOngoing) {
            Message msg = buildMessage(msgId, task);
            if (cancelOngoing) {
                // The new message is obtained but not yet queued, so only earlier pending messages
                // with this id are removed.
                handler.removeMessages(msgId);
            }
            if (delay > 0)
                handler.sendMessageDelayed(msg, delay);
            else
                handler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Tasks still queued when stop was called are skipped instead of run.
            if (isStopped()) {
                return false;
            }
            Runnable task = (Runnable) msg.obj;
            task.run();
            return true;
        }

    }

    /**
     * Holds results and their query across the hop from the query thread to the UI thread.
     */
    private class SuggestionResult {
        Vector<HistoryEntry> results;
        String query;
    }

    /**
     * Only type-2 entries get a menu, with a single delete item. After a successful delete the
     * initial history is requested again and a HistoryChangedEvent is posted.
     */
    public void showItemMenu(View anchorView, HistoryEntry entry) {
        if (entry.getType() == 2) {
            Integer[] items = new Integer[]{R.string.contextmenu_delete_history};
            SmartListDialog dialog = new SmartListDialog(activity);
            final HistoryEntry toBeDeletedEntry = entry;
            final SmartListDialog finalDialog = dialog;
            dialog.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    finalDialog.dismiss();
                    // The clicked row's tag under R.id.tag_id is compared with the string resource
                    // id of the delete item.
                    int menuItemIdx = (Integer) view.getTag(R.id.tag_id);
                    switch (menuItemIdx) {
                        case R.string.contextmenu_delete_history:
                            if (BrowserEngine.getInstance().getManagers().getHistory().deleteHistory(
                                    toBeDeletedEntry.getTitle(), toBeDeletedEntry.getUrl(), 0L, null)) {
                                requestInitialHistory();
                                eventBus.post(new HistoryChangedEvent());
                            }
                            break;
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Selects which report the paste button sends when clicked.
     */
    enum PasteSource {
        FromPasteAndSearch, FromPasteAndGo
    }

    ////标签总线处理部分///////////

    public void onEventMainThread(UrlOpenedEvent event) {
        // Opening a URL elsewhere closes the popup through the normal exit transition.
        hideWithTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                closeSearch();
            }
        });
    }

    public void onEventMainThread(HistoryItemDeletedEvent event) {
        // Reloads the initial history list after an item is deleted elsewhere.
        requestInitialHistory();
    }

    public void onEventMainThread(TextHolder event) {
        event.getText();
        // Closes the popup the same way a URL-opened event does.
        hideWithTransition(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                closeSearch();
            }
        });
    }


    public void onEventMainThread(MostVisitedPageChangedEvent event) {
        hideKeyboard(addressEditText);
    }

}

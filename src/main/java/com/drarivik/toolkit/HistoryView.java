/*
 * Shows browsing history in an expandable list and lets the user open, share, bookmark, delete or
 * clear entries. setUp builds the adapter and list once, loads history into them through a
 * HistoryLoader observer, and creates the Handler that every confirmed action posts to.
 * handleMessage then does the work: 11 removes one entry, 12 starts the exit animation, and 10
 * (posted when that animation ends) clears both the model and the adapter. After each message
 * except 12, the title-bar delete button is recoloured to show whether there is anything to clear.
 * setTitle and setUp must run before any of these actions, because they assign deleteButton,
 * adapter and handler.
 */
package com.drarivik.toolkit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.BrowserHistoryModel;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.impl.KTitle;
import com.drarivik.browser.view.impl.ShareUtils;

import java.util.HashMap;

public class HistoryView extends ToolkitContentView implements
      Handler.Callback, View.OnClickListener, View.OnTouchListener {

    private ExpandableListView historyList;
    protected BrowserHistoryModel historyModel;
    private HistoryAdapter adapter;
    private Handler handler;
    private IconFontTextView deleteButton;
    /**
     * Static, so a single callback is shared by every instance until it is replaced. setTitle
     * invokes it only when it is non-null.
     */
    private static QuitEditStatusCallBack quitEditStatusCallBack;
    public static void setQuitEditStatusCallBack(
            QuitEditStatusCallBack callBack) {
        quitEditStatusCallBack = callBack;
    }

    public static interface QuitEditStatusCallBack{
        public void quitEditStatus();
    }
    
    // 临时存储点击后退浏览器时的动画相关属性
    OpenInBackgroundBanner itemAnimator = null;

    public HistoryView(Context context) {
        super(context);
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rebuilt on every setUp call and handed to loadHistory, which passes it the loaded results.
     */
    private BrowserHistoryModel.HistoryObserver historyObserver;

    private void addToBookmark(final IHistory.HistoryItem entry) {

        UserBehaviorLogManager.report("56", "4");

        final IBookmark bookmarkModel = BrowserEngine.getInstance()
                .getManagers().getBookmark();
        // The listener is registered before mergeNode() so it sees this add. It removes itself on its
        // first callback, so it runs at most once.
        bookmarkModel.addListener(new IBookmark.BookmarkActionListener() {

            @Override
            public void onNodeMerged(IBookmark.BookmarkNode oldNode, IBookmark.BookmarkNode newNode,
                    boolean existed, int result) {
                bookmarkModel
                        .removeListener(this);
                // Starts as the "already exists" message. Only a newly added node picks success or
                // error from the sign of result, and only then is the bookmark list told to
                // refresh; every callback shows a toast.
                int toastMessageId = R.string.addbookmark_exist;
                if (!existed) {
                    toastMessageId = result < 0 ? R.string.addbookmark_error
                            : R.string.addbookmark_succ;

                    Intent intent = new Intent(
                            "ACTION_REFRESH_BOOKMARK_LIST");
                    ((Activity) getContext()).sendBroadcast(intent);
                }
            	Toast.makeText(getContext(), getResources().getString(toastMessageId), Toast.LENGTH_SHORT).show();
            }
        });

        // Only the title and url are copied from the history entry into the new bookmark node.
        IBookmark.BookmarkNode sheetNode = new IBookmark.BookmarkNode(false);
        sheetNode.title = entry.title;
        sheetNode.url = entry.url;
        bookmarkModel.mergeNode(IBookmark.BookmarkNode.createFolder(""),
                sheetNode);
    }

    /**
     * Shows a confirm dialog instead of deleting at once. Button 0 posts message 11 carrying the
     * entry, so the removal and the button refresh happen in handleMessage; button 1 only
     * dismisses the dialog.
     */
    private void deleteHistory(final IHistory.HistoryItem entry) {

        UserBehaviorLogManager.report("56", "3");

        String content = mContext.getString(R.string.history_delete_content);
        final SmartDialog dialog = new SmartDialog(this.getContext());
        dialog.showDialogByType(1, content, null, new String[]{getResources().getString(R.string.history_ok), getResources().getString(R.string.history_cancle)});
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {

            @Override
            public void onDialogClosed(int btnIndex, boolean[] bln) {
                if (0 == btnIndex) {
                    Message msg = handler.obtainMessage();
                    msg.what = 11;
                    msg.obj = entry;
                    handler.sendMessage(msg);
                } else if (1 == btnIndex) {
                    dialog.dismissSafely();
                }
            }
        });
		dialog.showWithDelay();
    }

    /**
     * Does nothing, not even the usage report, when there is no main controller. Otherwise it
     * opens the URL in a tab with fixed flag values and shows a banner naming the page.
     */
    private void openInBackground(IHistory.HistoryItem entry) {
        if (BrowserActivity.getInstance().getMainController() != null) {
            UserBehaviorLogManager
                    .report("56", "2");
            BrowserActivity.getInstance().getMainController()
                    .openTabWithEntry(new UrlEntity(entry.url),
                    		-1610612704,
                            4);
			
			if (itemAnimator == null)
				itemAnimator = new OpenInBackgroundBanner(HistoryView.this); 
			itemAnimator.showBanner(entry.icon, entry.title);
        }
    }
    
    /**
     * Counts as empty before setUp has created the adapter as well as when it has no groups.
     */
    private boolean isAdapterEmpty() {
    	return adapter == null || adapter.getGroupCount() == 0;
    }
    
    /**
     * The button is made visible in every case and shows the same icon; only its colour changes,
     * to the unusable colour when there is nothing to clear.
     */
    private void updateDeleteButton() {
   		deleteButton.setVisibility(View.VISIBLE);
    	if (isAdapterEmpty()) {
            deleteButton.setText(R.string.iconfont_ktitle_delete);
    		deleteButton.setTextColor(getResources().getColor(R.color.ktitle_icon_unusable_color));
    	} else {
            deleteButton.setText(R.string.iconfont_ktitle_delete);
			deleteButton.setTextColor(getResources().getColor(R.color.ktitle_icon_color));
    	}
    }
    
    /**
     * The usage report is sent as soon as the dialog opens, whether or not the user confirms.
     */
    private void clearHistory() {
        showClearDialog();
        
        UserBehaviorLogManager.report("56", "0");
    }

    private void showClearDialog() {

        String message = getResources().getString(R.string.history_clear_records);
        String delete = getResources().getString(R.string.records_clear);
        String genelCal = getResources().getString(R.string.s_general_cancel);
        final SmartDialog dlg = new SmartDialog(this.getContext());
        String[] contents = { delete, genelCal };
        dlg.showDialogByType(1, message, null, contents);
        dlg.setCloseListener(new SmartDialog.KSmartDialogListener() {

            @Override
            public void onDialogClosed(int btnIndex, boolean[] mCheckedFlags) {

                // Confirming posts 12, which runs the exit animation first; the data is cleared
                // only when message 10 arrives.
                if (0 == btnIndex) {
                    handler.sendEmptyMessage(12);
                } else if (1 == btnIndex) {
                    dlg.dismissSafely();
                }
            }
        });
		dlg.showWithDelay();
    }

    /**
     * Slides every visible row right by the list's width, then clears the data when all of the
     * rows have finished.
     */
    private void playExitAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();

        final int first = historyList.getFirstVisiblePosition();
        final int last = historyList.getLastVisiblePosition();
        final int listWidth = historyList.getWidth();

        // One holder is shared by every row animator; each animator gets its own target view.
        PropertyValuesHolder animationX = PropertyValuesHolder.ofFloat(
                "translationX", 0,
                listWidth);

        for (int position = first; position <= last; ++position) {

            // Child views are indexed from the first visible row, so adapter position p maps to
            // child p - first.
            View view = historyList.getChildAt(position - first);
            if (view != null) {
                ObjectAnimator animation = ObjectAnimator
                        .ofPropertyValuesHolder(view, animationX);
                // Lower rows run for less time. With first 3 and last 7, row 7 runs for 100 ms and
                // row 3 for 100 + 4*60 = 340 ms, so rows leave from the bottom up.
                animation.setDuration(100 + ((last - position) * 60));
                animatorSet.playTogether(animation);
            }

        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaches the listener from the set before posting 10, the message that clears
                // the model and the adapter.
                animation.removeAllListeners();
                handler.sendEmptyMessage(10);
            }
        });

        animatorSet.start();
    }

    /**
     * Wipes the stored history through the model, then hands the adapter null groups so the list
     * empties as well.
     */
    private void clearAdapterData() {
        historyModel.clearAll(null, null);
        adapter.setGroups(null);
    }

    /**
     * Returns the chosen URL to the host activity as the result intent's action, then leaves
     * through onBackPressed. Action 0 marks a click, 1 a new window and 2 incognito; any other
     * value adds no flag. The report label is "1" except for incognito, where it is "5".
     */
    void finishWithResult(int action, String url) {

        Intent intent = new Intent();
        intent.setAction(url);
        String reportAction = "1";
        switch (action) {
            case 0:
                intent.putExtra("_click_", true);
                break;
            case 1:
                intent.putExtra("_new_window_", true);
                break;
            case 2:
                intent.putExtra("_incognito_", true);
                reportAction = "5";
                break;
        }
        
        UserBehaviorLogManager.report(
                "56", reportAction);

        // Requires the view's context to be an Activity.
        Activity host = (Activity) getContext();
        host.setResult(Activity.RESULT_OK, intent);
        host.onBackPressed();
    }

    /**
     * Both menus list six items in the same order, so only the open labels change in incognito
     * mode.
     */
    void showContextMenu(final IHistory.HistoryItem entry, View view) {
        Integer[] menuContent = null;
        if (MultiWindowController.isIncognito()) {
            menuContent = new Integer[]{
                    R.string.contextmenu_open_incognito_newtab,
                    R.string.contextmenu_open_incognito_back,
                    R.string.contextmenu_share,
                    R.string.contextmenu_add_to_bookmark,
                    R.string.contextmenu_delete_history,
                    R.string.sliding_menu_add_navigator};
        } else {
            menuContent = new Integer[]{
                    R.string.contextmenu_openon_newtab,
                    R.string.contextmenu_openon_background,
                    R.string.contextmenu_share,
                    R.string.contextmenu_add_to_bookmark,
                    R.string.contextmenu_delete_history,
                    R.string.sliding_menu_add_navigator};
        }

        final SmartPopupWindow popWindow = new SmartPopupWindow(getContext());

        popWindow.setItems(menuContent, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                    long id) {
                popWindow.dismiss();

                // The clicked item is identified by the string id stored under tag_id on its row
                // view, not by its index, so the switch below matches those ids.
                Integer tag = Integer.valueOf((Integer)view
                        .getTag(R.id.tag_id));
                switch (tag) {
                    // A new tab in either mode goes back to the host as action 1.
                    case R.string.contextmenu_openon_newtab:
                    case R.string.contextmenu_open_incognito_newtab:
                        finishWithResult(
                                1,
                                entry.url);
                        break;
                    // In incognito mode, "open in background" goes through the same
                    // openInBackground call as in normal mode.
                    case R.string.contextmenu_open_incognito_back: {
                        openInBackground(entry);
                        break;
                    }
                    case R.string.contextmenu_openon_background:
                        openInBackground(entry);
                        break;
                    case R.string.contextmenu_add_to_bookmark:
                        addToBookmark(entry);
                        break;
                    case R.string.contextmenu_share:
                        ShareUtils.share(getContext(), entry.url, entry.title);
                        break;
                    case R.string.contextmenu_delete_history:
                        deleteHistory(entry);
                        break;
                    case R.string.contextmenu_open_in_incognito_tab:
                        finishWithResult(
                                2,
                                entry.url);
                        break;
					case R.string.sliding_menu_add_navigator:
						// The URL is normalized before the duplicate check and the add, so both
						// compare the same form. An existing URL only produces a toast.
						if(!BrowserEngine.getInstance().containsHomeItem(UrlFormatter.normalizeUrl(entry.url))){
							new QuickSiteSelfDefineView(getContext()).addSiteToNavigator(6, UrlFormatter.normalizeUrl(entry.url), entry.title);
						}else{
							Toast.makeText(mContext, getResources().getString(R.string.quicksite_navigator_exist_url), Toast.LENGTH_SHORT).show();
						}
						break;
                }
            }

        });

        popWindow.showAsDropDown(view);

    }

    void refreshActionButton() {
        updateDeleteButton();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Messages are posted by the dialog listeners and by the animation end listener.
        switch (msg.what) {
            case 11:
                adapter.removeHistory((IHistory.HistoryItem) msg.obj);
                break;
            // Only starts the animation. Message 10, posted when the animation ends, does the
            // clearing.
            case 12:

                playExitAnimation();
                break;
            case 10:
                clearAdapterData();
                break;
            default:
                break;
        }

        // The clear-all animation refreshes the button once its data is cleared
        if (12 != msg.what)
            updateDeleteButton();

        // Returning true marks every message as handled, including unknown codes.
        return true;
    }

    @Override
    public void onClick(View v) {
        new HashMap<String, Integer>();
        switch (v.getId()) {
            // A click anywhere in the row flips the checkbox by hand, saves the new value as the
            // restore-tabs-on-start setting and reports it as "1" or "0".
            case R.id.layout_tab_restore: {
                CheckBox checkBox = (CheckBox) findViewById(R.id.toggle_tab_restore);
                boolean checked = !checkBox.isChecked();
                checkBox.setChecked(checked);
                PrefSettingsModel.getInstance().saveRestoreTabOnStart(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "56",
                        "6",
                        checked ? "1" : "0");
                break;
            }
            case R.id.action_right_layout:

                // Clearing is offered only when there is data, matching the greyed-out button.
                if (!isAdapterEmpty()) {
                    clearHistory();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the list still handles the touch itself (scrolling and clicks).
        return false;
    }

    /**
     * Leaves the edit state through the static callback, then shows only the right action in the
     * title bar, routes its clicks to onClick and recolours the delete button. This relies on
     * setUp having already assigned deleteButton.
     */
    @Override
    public void setTitle(Activity window) {
		if(quitEditStatusCallBack != null){
			quitEditStatusCallBack.quitEditStatus();
		}
		
        window.setTitle(getResources().getString(R.string.title_history));
        KTitle title = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
        title.getActionEdit().setVisibility(View.GONE);
        title.getActionLeft().setVisibility(View.GONE);
        title.getMoreLayout().setVisibility(View.GONE);
        title.getActionRight().setVisibility(View.VISIBLE);
        title.getActionRightLayout().setOnClickListener(this);;
        refreshActionButton();
    }

    @Override
    public void setUp() {
        // The delete button belongs to the activity's title bar, so it is looked up through the
        // activity and not inside this view.
        deleteButton = (IconFontTextView) ((Activity) getContext()).findViewById(R.id.action_right);

        // The adapter, the list and its listeners are created only on the first call. Later calls
        // reuse them but still reload history and replace the observer and the handler.
        if (adapter == null) {
            adapter = new HistoryAdapter(this.getContext(), this);
            historyList = (ExpandableListView)findViewById(R.id.history_list);

            historyList.setAdapter(adapter);
            historyList.setOnTouchListener(this);
	    	historyList.setDivider(null);
            historyList.setEmptyView(findViewById(R.id.history_empty_view));
            historyList.setGroupIndicator(null);

    		// Keeps at most one group open at a time. Tapping an open group closes it; tapping a
    		// closed group closes the last one opened, opens the tapped one with animation and
    		// scrolls to it. For example, with group 2 open, tapping 5 collapses 2 and expands 5.
    		historyList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
    			private int lastExpandedGroup = 0;
    			@Override
    			public boolean onGroupClick(ExpandableListView parent,
    					View v, int groupPosition, long id) {
    				if (parent.isGroupExpanded(groupPosition)) {
    					parent.collapseGroup(groupPosition);
    				} else {
    					if (groupPosition != lastExpandedGroup) {
    						parent.collapseGroup(lastExpandedGroup);
    					}
    					lastExpandedGroup = groupPosition;
    					parent.expandGroup(groupPosition, true);
    					parent.setSelectedGroup(groupPosition);
    				}
    				// Returning true consumes the click, so the list does not toggle the group a
    				// second time.
    				return true;
    			}
    		});
        }
        
        // For one device identifier, the list's overscroll effect is turned off.
        if ("M040".equals(DeviceID.DevicecID())) {
        	historyList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        findViewById(R.id.layout_tab_restore).setOnClickListener(this);
        CheckBox checkBox = (CheckBox) this.findViewById(R.id.toggle_tab_restore);
        checkBox.setChecked(PrefSettingsModel.getInstance().isRestoreTabOnStart());
        historyModel = (BrowserHistoryModel) BrowserEngine.getInstance().getManagers().getHistory();
        historyObserver = new HistoryLoader(historyModel, historyList, adapter);
        // HistoryLoader holds the model, the list and the adapter, so the loaded history reaches
        // the list through it.
        historyModel.loadHistory("limit", historyObserver, true);
        // Created last, on the thread that runs setUp. Every dialog and animation message is
        // handled on that thread.
        handler = new Handler(this);
    }
}

/*
 * Builds the most-visited section as a two-column grid of rows inside a LinearLayout. Each history
 * entry becomes a cell with an icon and title, and each pair of entries shares one row.
 * notifyDataSetChanged rebuilds all rows from scratch. Every constructor triggers it through
 * setNightModeBg, and a night-mode notification on channel one triggers it again. A click submits
 * the entry's URL to the home view delegate. A long click opens a menu whose choice goes through
 * processUrlClick to open, open incognito or delete. The address-bar flag also forwards these
 * events to an OnClickMostVisitedListener.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.manager.DatabaseManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.stats.LongPressStats;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.style.HomeViewStyle;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.browser.ui.widget.VibrateHelper;

import java.util.HashMap;
import java.util.Vector;

import org.chromium.base.ThreadUtils;

public class MostVisitDataAdapter implements View.OnClickListener,View.OnLongClickListener,NotificationService.Listener {

	private Context mContext = null;
	private LinearLayout mParent = null;
	private Vector<HistoryEntry> mData = null;
	private LayoutInflater mInflater = null;
	/**
	 * Row height in pixels. initUI loads it before any row is built, and it becomes the height of
	 * every grid cell.
	 */
	private int mTextHeight = 0;
	/**
	 * When true, clicks, background and incognito opens, and deletions are also forwarded to
	 * mOnClickMostVisitedListener.
	 */
	private boolean mIsFromAddressBar = false;
	private boolean mIsNightMode = false;
	private int mDefaultIcon;
	private int mTextColor;

	private HomeViewDelegate mHomeViewDelegate;
	private OnClickMostVisitedListener mOnClickMostVisitedListener;

	/**
	 * Entries per row. getCount and bindLeftImgRightTextView both map rows to entries by this
	 * value.
	 */
	public static final int CONTENT_VIEW_COLUMNS = 2;


	/**
	 * Registers for night-mode notifications. Because mParent is already set, the rows are built
	 * right away through setNightModeBg.
	 */
	public MostVisitDataAdapter(Context context,  LinearLayout parent,
								Vector<HistoryEntry> data) {
		this.mContext = context;
		this.mParent = parent;
		this.mData = data;
		this.mInflater = LayoutInflater.from(mContext);
		mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
		setNightModeBg(mIsNightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
	}

	public MostVisitDataAdapter(Context context,  LinearLayout parent,
								Vector<HistoryEntry> data, boolean isFromAddressBar) {
		mIsFromAddressBar = isFromAddressBar;
		this.mContext = context;
		this.mParent = parent;
		this.mData = data;
		this.mInflater = LayoutInflater.from(mContext);
		mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
		setNightModeBg(mIsNightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
	}

	public void setOnClickMostVisitedListener(OnClickMostVisitedListener l) {
		mOnClickMostVisitedListener = l;
	}

	/**
	 * With no parent, the first build in setNightModeBg returns early. Rows appear only after
	 * setParent followed by notifyDataSetChanged.
	 */
	public MostVisitDataAdapter(Context context, Vector<HistoryEntry> data) {
		this.mContext = context;
		this.mData = data;
		this.mInflater = LayoutInflater.from(mContext);
		mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
		setNightModeBg(mIsNightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
	}


	public void setParent(LinearLayout mParent) {
		this.mParent = mParent;
	}



	private void addView(View view, int width, int height, int left, int top,
						 int right, int bottom) {
		// Nothing is added without a parent. Each row goes in full-width with wrapped height and
		// the given margins.
		if (mParent == null || view == null || !(mParent instanceof LinearLayout)) {
			return;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(left, top, right, bottom);
		mParent.addView(view, lp);
	}



	private void bindContentViewInternal(View view, int pos, ViewGroup parent) {
		if (view == null) {
			return;
		}
		bindLeftImgRightTextView(view, pos, parent);
	}



	/**
	 * pos is a row index, not an entry index: row pos holds entries pos*2 and pos*2+1. With 5
	 * entries, row 2 reads entry 4, then pointer 5 reaches the size and the loop stops, leaving
	 * one cell.
	 */
	private void bindLeftImgRightTextView(View view, int pos, ViewGroup parent) {
		if (view == null || pos < 0 || pos >= mData.size()) {
			return;
		}
		LinearLayout contentView = (LinearLayout) view;
		contentView.setWeightSum(CONTENT_VIEW_COLUMNS);
		for (int i = 0; i < CONTENT_VIEW_COLUMNS; ++i) {
			View gridSubView = null;
			int pointer = pos * CONTENT_VIEW_COLUMNS + i;
			if (pointer >= mData.size()) {
				break;
			}
			HistoryEntry itemData = mData.get(pointer);
			if (itemData != null) {
				// Even columns use the left-cell layout and odd columns the right-cell layout.
				if (i % 2 == 0) {
					gridSubView = mInflater.inflate(R.layout.most_visited_grid_sub_item, null);
				} else {
					gridSubView = mInflater.inflate(R.layout.most_visited_grid_sub_item_right, null);
				}
				ImageView tabIcon = (ImageView) gridSubView.findViewById(R.id.logo);
				TextView tabTitle = (TextView) gridSubView.findViewById(R.id.title);
				if (itemData.getIcon() != null) {
					tabIcon.setImageBitmap(itemData.getIcon());
				} else {
					tabIcon.setImageResource(getDefaultIcon());
				}
				tabTitle.setText(itemData.getTitle());
				tabTitle.setTextColor(getTextColor());
				// The entry is stored as the cell's tag, so processClick and processLongClick can
				// recover it from the clicked view.
				gridSubView.setTag(itemData);
				gridSubView.setOnClickListener(this);
				gridSubView.setOnLongClickListener(this);
			} else {
				// A null entry still gets an empty left-style cell, so the row keeps its weighted
				// cell.
				gridSubView = mInflater.inflate(R.layout.most_visited_grid_sub_item, null);
			}
			// Width 0 with weight 1, against a weight sum of 2, gives each cell half the row
			// width.
			LinearLayout.LayoutParams iconLayout =
					new LinearLayout.LayoutParams(0, mTextHeight, 1);
			contentView.addView(gridSubView, iconLayout);
		}
	}




	private SmartListDialog createListDialog(View v,final HistoryEntry itemData) {
		if (v == null) {
			return null;
		}


		Integer[] items = null;
		// In incognito the menu offers open-in-incognito and delete; otherwise it offers open,
		// open in incognito and delete. The items are string resource ids, which processUrlClick
		// matches later.
		if (MultiWindowController.isIncognito()) {
			items =
					new Integer[] {R.string.contextmenu_open_incognito_newtab,
							R.string.menu_text_delete,};
		} else {
			items =
					new Integer[] {R.string.contextmenu_open_newtab,
							R.string.contextmenu_open_in_incognito_tab,
							R.string.menu_text_delete};
		}
		final SmartListDialog dialog = new SmartListDialog(mContext);
		AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before acting. The chosen resource id is read back from
				// the tapped row view's tag.
				dialog.dismiss();
				Integer res = (Integer) view.getTag(R.id.tag_id);
				if (res != null) {
					processMenuItemClick(itemData, res);
				}
			}
		};

		dialog.setItems(items, l);
		return dialog;
	}


	private void deleteMostVisit(final String url) {
		BrowserEngine.getInstance().getManagers();
		// The history deletion is queued on DatabaseManager's serial executor rather than run on
		// the calling thread.
		DatabaseManager.serialExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BrowserEngine.getInstance().getManagers().getHistory().deleteMostVisited("", url);
				if (mIsFromAddressBar) {
					// The listener callback is posted to the UI thread 100 ms after the deletion
					// call returns.
					ThreadUtils.postOnUiThreadDelayed(new Runnable() {
						@Override
						public void run() {
							if (mOnClickMostVisitedListener != null) {
								mOnClickMostVisitedListener.onDeleteItem(url);
							}
						}
					}, 100L);

				}
			}
		});
	}

	private View getContentView(int pos, View convertView, ViewGroup parent) {
		if (mData == null) {
			return null;
		}
		// Each row starts as an empty container layout that bindContentViewInternal fills with
		// cells. convertView is not reused.
		View view = mInflater.inflate(R.layout.homesection_group_empty_item, null);
		bindContentViewInternal(view, pos, parent);
		return view;
	}


	private int getDefaultIcon() {
		return mDefaultIcon;
	}

	private int getTextColor() {
		return mTextColor;
	}

	private void initUI() {
		if (mParent == null) {
			return;
		}
		mTextHeight = mContext.getResources()
				.getDimensionPixelSize(R.dimen.home_page_content_item_height);
		// All old rows are removed first, so each call rebuilds the section from mData. A null or
		// empty list leaves the section empty.
		mParent.removeAllViews();
		if (mData != null && mData.size() != 0) {
			for (int i = 0; i < getCount(); i++) {
				View view = getContentView(i, null, null);
				addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
			}
		}

	}

	private void processClick(View v) {
		if (v == null) {
			return;
		}
		// Any exception while handling the click is caught and dropped, so it does not reach the
		// view system.
		try {
			if (mOnClickMostVisitedListener != null && mIsFromAddressBar) {
				mOnClickMostVisitedListener.onClick(v);
			}
			HistoryEntry tag = (HistoryEntry) v.getTag();
			// Entries without a URL are skipped. Otherwise the URL is submitted and its host is
			// logged.
			if (tag != null && !TextUtils.isEmpty(tag.getUrl())) {
				mHomeViewDelegate.onUrlSubmitted(tag.getUrl());
				UserBehaviorLogManager.reportWithLabel("homepage",
						"mostvisited_domain",
						new StringBuilder(UserBehaviorLogManager
								.extractHost(tag.getUrl())).toString());
			}
		} catch (Exception e) {
		}
	}

	private void processLongClick(View v) {
		if (v == null) {
			return;
		}
		HistoryEntry tag = null;
		try {
			tag = (HistoryEntry) v.getTag();
		} catch (Exception e) {
		}

		if (tag != null) {
			SmartListDialog dialog = createListDialog(v, tag);
			if (dialog == null) {
				return;
			}
			// A 50 ms vibration confirms the long press before the menu shows.
			VibrateHelper.vibrate(mContext, 50);
			dialog.show();
		}
	}

	private void processMenuItemClick(HistoryEntry itemData, int which) {
		if (itemData == null) {
			return;
		}
		String url = itemData.getUrl();
		processUrlClick(url, which);
	}


	private void setDefaultIcon(int defaultIcon) {
		this.mDefaultIcon = defaultIcon;
	}

	private void setNightModeBg(boolean isNightMode) {
		// Night mode resources are looked up from index 256 on, day mode from 0.
		int startIndex = isNightMode ? 256 : 0;
		// The resource at offset 7 becomes the title text color and the one at offset 8 the
		// fallback icon. Both come from the day or night range, and the rows are then rebuilt with
		// them.
		setTextColor(mContext.getResources().getColor(
				HomeViewStyle.getResource(startIndex, 7)));
		setDefaultIcon(HomeViewStyle.getResource(startIndex, 8));
		notifyDataSetChanged();
	}

	private void setTextColor(int textColor) {
		this.mTextColor = textColor;
	}

	public void clearAllMostVisit() {
		BrowserEngine.getInstance().getManagers();
		// Clearing is queued on the serial database executor with no receiver, so callers get no
		// completion signal.
		DatabaseManager.serialExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BrowserEngine.getInstance().getManagers().getHistory().clearMostVisited((IHistory.IHistoryReceiver) null, (Object) null);
			}
		});
	}

	public int getCount() {
		int count = 0;

		if (mData == null || mData.size() == 0) {
			return 0;
		}
		// Rows are the entry count divided by two, rounded up. For example, 5 entries give 5/2 = 2
		// plus 1 for the remainder, so 3 rows.
		count = mData.size() / CONTENT_VIEW_COLUMNS;
		if (mData.size() % CONTENT_VIEW_COLUMNS != 0) {
			count++;
		}

		return count;
	}

	@Override
	public void notify(int channelId, Object param, Object extra) {

		if (channelId == NotificationService.CHANNEL_ONE) {
			// Channel one carries a Boolean night-mode flag. Any other channel is ignored.
			mIsNightMode = (Boolean) param;
			setNightModeBg(mIsNightMode);
		}

	}

	public void notifyDataSetChanged() {
		initUI();
	}

	@Override
	public void onClick(View v) {
		processClick(v);

		// After the click is handled, a fixed browsing-page operation event is reported, whether
		// or not the cell had a URL.
		final HashMap<String,String> map = new HashMap<String,String>();
		map.put("action", "8");
		map.put("page", "1");
		map.put("types", "0");
		StatsReporter.reportEvent("armorfly_browsing_page_operation", map);
	}

	@Override
	public boolean onLongClick(View v) {
		processLongClick(v);
		// Returning true consumes the long click, so no click follows on release.
		return true;
	}

	public void processUrlClick(String url, int which) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// which is a string resource id from the long-press menu, and unknown ids do nothing. Both
		// open-in-new-tab ids share one branch. Forwarding to the address-bar listener happens
		// only in the two open branches; deletion reaches it through deleteMostVisit.
		switch (which) {
			case R.string.contextmenu_open_incognito_newtab:
			case R.string.contextmenu_open_newtab:
				LongPressStats.reportLongPress(1, 4);
				if (mHomeViewDelegate != null) {
					mHomeViewDelegate.onTitleChanged(url);
				}
				if (mOnClickMostVisitedListener != null && mIsFromAddressBar) {
					mOnClickMostVisitedListener.onOpenBackground(url);
				}
				UserBehaviorLogManager.reportWithLabel("homepage",
						"mostvisited_open",
						"0");
				break;
			case R.string.contextmenu_open_in_incognito_tab:
				LongPressStats.reportLongPress(1, 5);
				if (mHomeViewDelegate != null) {
					mHomeViewDelegate.onSearchRequested(url);
				}
				if (mOnClickMostVisitedListener != null && mIsFromAddressBar) {
					mOnClickMostVisitedListener.onOpenIncognitoTab(url);
				}
				UserBehaviorLogManager.reportWithLabel("homepage",
						"mostvisited_open",
						"3");
				break;
			case R.string.menu_text_delete:
				LongPressStats.reportLongPress(1, 2);
				deleteMostVisit(url);
				UserBehaviorLogManager.reportWithLabel("homepage",
						"mostvisited_open",
						"2");
				break;
			default:
				break;
		}
	}

	/**
	 * Only replaces the list. Call notifyDataSetChanged to rebuild the rows from it.
	 */
	public void setData(Vector<HistoryEntry> data) {
		this.mData = data;
	}


	public void setHomeViewDelegate(HomeViewDelegate homeViewDelegate) {
		this.mHomeViewDelegate = homeViewDelegate;
	}



	public interface OnClickMostVisitedListener {
		void onClick(View v);

		void onDeleteItem(String url);

		void onOpenBackground(String url);

		void onOpenIncognitoTab(String url);

		void onOpenNewTab(String url);
	}

}

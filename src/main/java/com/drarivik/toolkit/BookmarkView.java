/*
 * Shows the bookmarks of one folder at a time and lets the user open, share, edit, delete,
 * reorder, move and import them, while driving the shared title bar and the edit popups. Each user
 * action calls BookmarkModel, which answers through bookmarkListener; the listener updates the
 * model's state and calls refreshList, which hands the list to BookmarkAdapter and updates the
 * title through setTitleState. setUp must run first: it finds the views, builds the model,
 * registers the listener, starts the root folder load and registers a broadcast receiver that
 * reloads the current folder. The edit and select-folder screens replace the activity content view
 * after onPause unregisters the listener. Their results come back as activity intent extras that
 * onNavigateBack reads after registering the listener again.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.AppConfig;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkNode;
import com.drarivik.browser.model.impl.BookmarkModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.ui.widget.drag.DragSortListView;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.browser.view.impl.KTitle;
import com.drarivik.browser.view.impl.PopupEditFoot;
import com.drarivik.browser.view.impl.PopupEditTitle;
import com.drarivik.browser.view.impl.ShareUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BookmarkView extends ToolkitContentView implements View.OnClickListener, PopupEditFoot.OnEditChangeListener, PopupEditTitle.OnEditChangeListener {
	/**
	 * Holds the current folder and its children; it is created once in setUp, so every method that
	 * uses it assumes setUp has already run.
	 */
	BookmarkModel model;
	private TextView bookmark_empty_description;
	private PopupEditFoot popupEditFoot;
	private RelativeLayout mEditDialog;
	private BookmarkAdapter adapter;
	/**
	 * Created and registered once in setUp and unregistered in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver;
	// Set by the refresh broadcast; skips one title update
	private boolean refreshPending;
	/**
	 * True while the list shows checkboxes and the edit popups; it is set by setEditMode and
	 * cleared before a multiple delete or a move starts.
	 */
	protected boolean isSelectMode;
	private LockProtectionController lockProtectionController;
	/**
	 * Both flags are computed once, in field initializers, so installing or removing a browser
	 * later is not seen by this view; together they decide whether any import entry is offered.
	 */
	private boolean hasSystemBookmarks = DeviceUtils.hasAnyPackage(mContext, AppConfig.browserPackages);
	private boolean hasChromeBookmarks = DeviceUtils.isAppInstalled(mContext, "com.android.chrome");
	/**
	 * Cleared only by finishWithResult, after which handleBackPressed stops walking up folders and
	 * returns false.
	 */
	private boolean keepOpen = true;
	/**
	 * The title text captured when leaving for another screen, put back by restoreTitleActions.
	 */
	String savedTitle = null;

	private IBookmark.IBookmarkActionListener bookmarkListener = new IBookmark.BookmarkActionListener() {
		@Override
		public void onChildrenQueried(final IBookmark.BookmarkNode node, final List<IBookmark.BookmarkNode> children) {
			// The folder and its children are stored before refreshList runs, because refreshList
			// and setTitleState read them back from the model.
			model.setCurrentFolder(node);
			model.setBookmarks(children);
			refreshList();

			// Only the first load decides between the tip and the empty report
			if (notified.compareAndSet(true, false)) {
				if (children != null && children.size() > 0) {
					if (lockProtectionController != null) {
						lockProtectionController.refreshTip();
					}
				} else {
					UserBehaviorLogManager.report("58", "0");
				}
			}
		}

		@Override
		public void onNodesDeleted(List<BookmarkNode> selected, int errno) {
			// A negative errno means failure; in that case the model keeps the nodes and the list
			// is left as it is.
			if (errno >= 0) {
				model.removeBookmarks(selected);
				refreshList();
				toast(R.string.bookmarks_delete_successful);
			} else {
				toast(R.string.bookmarks_delete_failed);
			}
			// Closes the progress dialog that the multiple-delete branch of showDeleteConfirm
			// opened.
			dismissProgressDialog();
		}

		// Starts true and is cleared by the first onChildrenQueried, so the tip refresh or the empty
		// report happens once per listener, not on every later folder load.
		private AtomicBoolean notified = new AtomicBoolean(true);

		@Override
		public void onBookmarksImported(final IBookmark.BookmarkNode parent, final IBookmark.BookmarkNode firstNewItem,
		                     final IBookmark.BookmarkSource source, final int errno) {
			// The root folder is reloaded whatever the outcome, so the view leaves any subfolder;
			// the new entries arrive through onChildrenQueried.
			model.loadFolder(getRootFolder());
			if (errno >= 0) {
				toast(R.string.bookmark_successfully_imported);
			} else {
				toast(R.string.bookmark_failed_import);
			}
			dismissProgressDialog();
		}

		@Override
		public void onNodeInserted(final IBookmark.BookmarkNode parent, final IBookmark.BookmarkNode child, int errno) {
			// Inserts into a folder other than the one on screen are ignored, since the adapter
			// only shows the current folder.
			if (!parent.equals(model.getCurrentFolder())) {
				return;
			}
			if (errno >= 0) {
				model.addBookmark(child);
				refreshList();
			}
		}

		@Override
		public void onNodesAdded(final IBookmark.BookmarkNode node, final List<IBookmark.BookmarkNode> selected, int errno) {
			// On success the whole current folder is reloaded rather than patched, and the new
			// list arrives through onChildrenQueried.
			if (errno >= 0) {
				model.loadFolder(model.getCurrentFolder());
				UserBehaviorLogManager.report("67", "3");
				toast(R.string.bookmark_move_successful);
			} else {
				toast(R.string.bookmark_move_failed);
			}
			dismissProgressDialog();
		}

		@Override
		public void onNodeDeleted(final BookmarkNode node, final int errno) {
			// Single deletes open no progress dialog, so this callback has none to close.
			if (errno >= 0) {
				model.removeBookmark(node);
				refreshList();
				toast(R.string.bookmark_delete_successful);
			} else {
				toast(R.string.bookmark_delete_failed);
			}
		}

		private void toast(int textID) {
			Toast.makeText(getContext(), getResources().getString(textID), Toast.LENGTH_SHORT).show();
		}
	};

	public BookmarkView(Context context) {
		super(context);
	}

	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds an empty folder node that importBookmarks fills with the imported entries under the
	 * given title.
	 */
	private IBookmark.BookmarkNode createBookmarkNode(String title) {
		IBookmark.BookmarkNode folder = new IBookmark.BookmarkNode(true);
		folder.title = title;
		return folder;
	}

	private Dialog progressDialog = null;

	/**
	 * Offers only the import sources found when the view was built: Chrome, the system browser, or
	 * both in that order. The label goes into the report so the caller that opened the dialog can
	 * be told apart.
	 */
	private void showImportDialog(final View menuItem, final String label) {
		SmartListDialog dialog;
		Integer[] items = null;
		if (hasSystemBookmarks && hasChromeBookmarks) {
			items = new Integer[]{R.string.bookmark_import_from_chrome, R.string.bookmark_import_from_system};
		} else if (hasChromeBookmarks) {
			items = new Integer[]{R.string.bookmark_import_from_chrome};
		} else if (hasSystemBookmarks) {
			items = new Integer[]{R.string.bookmark_import_from_system};
		}
		dialog = new SmartListDialog(getContext());
		dialog.setItems(items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				dialog.dismiss();
				// Each row carries the string resource id of its text under tag_id, so the switch
				// matches on that id and not on the row position.
				int id = (Integer)view.getTag(R.id.tag_id);
				switch (id) {
					case R.string.bookmark_import_from_chrome: {
						String title = getResources().getString(R.string.bookmark_chrome_bookmarks);
						BookmarkNode node = createBookmarkNode(title);
						// Imports always go under the root folder; the progress dialog opened next
						// is closed in onBookmarksImported.
						model.importBookmarks(getRootFolder(), node, IBookmark.BookmarkSource.CHROME);
						showProgressDialog();
						UserBehaviorLogManager.reportWithLabel("58", label, "1");
						break;
					}
					case R.string.bookmark_import_from_system: {
						String title = getResources().getString(R.string.bookmark_android_browser_bookmarks);
						IBookmark.BookmarkNode node = createBookmarkNode(title);
						model.importBookmarks(getRootFolder(), node, IBookmark.BookmarkSource.SYSTEM);
						showProgressDialog();
						UserBehaviorLogManager.reportWithLabel("58", label, "0");
						break;
					}

				}
			}
		});
		dialog.show();
	}

	/**
	 * Does nothing when the main controller is missing, so no tab and no banner appear.
	 */
	private void openInBackground(BookmarkNode node) {
		if (BrowserActivity.getInstance().getMainController() != null) {
			// Flags for a background tab opened from a bookmark
			BrowserActivity.getInstance().getMainController().openTabWithEntry(new UrlEntity(node.url),
			        -1610612704, 5);

			// A ViewStub can be inflated only once, so the banner is built on the first call and
			// reused afterwards.
			if (openInBackgroundAnimation == null) {
				View inflated = ((ViewStub)findViewById(R.id.bookmark_open_inbackground_stub)).inflate();
				openInBackgroundAnimation = new OpenInBackgroundBanner(inflated);
			}
			openInBackgroundAnimation.showBanner(node.favicon, node.url);
		}
	}

	private OpenInBackgroundBanner openInBackgroundAnimation;

	/**
	 * The popup for a folder row offers only edit and delete. With a null anchor no popup is
	 * shown.
	 */
	private void showItemPopup(final BookmarkNode node, View menuItem) {
		Integer[] mContextMenuImpl;
		SmartPopupWindow popup;
		if (menuItem != null) {
			mContextMenuImpl = new Integer[]{R.string.bookmark_edit, R.string.menu_text_delete};
			popup = new SmartPopupWindow(getContext());
			popup.setItems(mContextMenuImpl, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					popup.dismiss();
					int id = (Integer) view.getTag(R.id.tag_id);
					switch (id) {
						case R.string.bookmark_edit:
							// Operator 2 tells the edit screen it is editing an existing folder.
							openEditFolder(model.getCurrentFolder(), node, 2);
							UserBehaviorLogManager.report("57", "9");
							break;
						case R.string.menu_text_delete:
							String title = String.format(mContext.getString(R.string.bookmark_delete_title), 1);
							String content = mContext.getString(R.string.bookmark_delete_content);
							// The true flag selects the single-delete path of showDeleteConfirm.
							showDeleteConfirm(title, content, node, true);
							UserBehaviorLogManager.report("57", "10");
							break;
					}
				}
			});
			popup.showAsDropDown(menuItem);
		}
	}

	/**
	 * Passes the parent and the node through the IBookmark extras and the operator through a new
	 * activity intent, then swaps the activity content to the folder editor. From the callers, 0
	 * edits a bookmark, 1 creates a folder and 2 edits a folder. onNavigateBack picks the result
	 * up when the user returns.
	 */
	private void openEditFolder(final BookmarkNode parent, final BookmarkNode node,
	                            final int operator) {
		IBookmark iBookmark = model.getBookmark();
		iBookmark.putExtra("bookmark_parent_node", parent);
		iBookmark.putExtra("bookmark_node", node);

		// Title actions are hidden and the listener is unregistered before the content view is
		// replaced, so this view does not react to title clicks or model events while the editor
		// is shown.
		hideTitleActions();
		onPause();
		Intent intent = new Intent();
		intent.putExtra("bookmark_operator", operator);
		((Activity) getContext()).setIntent(intent);
		((Activity) getContext()).setContentView(R.layout.bookmark_edit_folder);
		if (1 == operator) {
			UserBehaviorLogManager.report("57", "1");
		}
	}

	/**
	 * Button index 0 is the delete text and index 1 the keep text, matching the order of the
	 * strings array. With eventTag true, node is deleted alone; with false, node is ignored and
	 * every checked bookmark is deleted.
	 */
	private void showDeleteConfirm(String title, String content, final IBookmark.BookmarkNode node, final boolean eventTag) {
		String delText = mContext.getString(R.string.delete);
		String keptText = mContext.getString(R.string.s_dialog_keep);
		final SmartDialog dialog = new SmartDialog(mContext);
		String[] strings = {delText , keptText};
		dialog.setPresetTitle(title);
		dialog.showDialogByType(9, content, null, strings);
		dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int index, boolean[] states) {
				if (index == 0) {
					// A single delete reports through onNodeDeleted and shows no progress
					// dialog; a multiple delete does and is closed in onNodesDeleted.
					if (eventTag) {
						model.deleteBookmark(node);
					} else {
						isSelectMode = false;
						model.deleteBookmarks(adapter.getCheckedBookmarks());
						showProgressDialog();
					}
				} else if (1 == index) {
					dialog.dismissSafely();
				}
			}
		});
		dialog.showWithDelay();
	}

	/**
	 * The flag means select mode: true shows the footer and title popups, checkboxes and drag, and
	 * false hides them.
	 */
	private void setEditMode(boolean navigateMode) {
		isSelectMode = navigateMode;
		if (navigateMode) {
			popupEditFoot.show();
			// Clear and move start disabled unless something is already checked;
			// onSelectionChanged keeps them in step afterwards.
			boolean activate = adapter.getCheckedCount() > 0;
			popupEditFoot.setClearnLayoutEnable(activate);
			popupEditFoot.setMoveLayoutEnable(activate);
		} else {
			popupEditFoot.hide();
		}

		if (navigateMode) {
			// The title popup is inflated only the first time select mode opens, so it may still
			// be null when leaving select mode.
			ensurePopupEditTitle();
			mPopupEditTitle.show();
		} else if (mPopupEditTitle != null) {
			mPopupEditTitle.hide();
		}

		if (navigateMode && lockProtectionController != null) {
			lockProtectionController.hideTip();
		}
		adapter.setEditMode(navigateMode);
		listView.setDragEnabled(navigateMode);
	}

	/**
	 * Builds the long-press menu for a bookmark row. In incognito mode it adds send-to-desk and
	 * uses the incognito wording for the two open actions, which share their handlers with the
	 * normal ones.
	 */
	private void showContextMenu(final BookmarkNode node, View menuItem) {
		Integer[] mContextMenuImpl ;
		if (MultiWindowController.isIncognito()) {
			mContextMenuImpl = new Integer[]{
					R.string.contextmenu_open_incognito_newtab,
					R.string.contextmenu_open_incognito_back,
					R.string.send_to_desk,
					R.string.bookmark_edit,
					R.string.contextmenu_delete_bookmark,
					R.string.contextmenu_share,
					R.string.sliding_menu_add_navigator
			};
		} else {
			mContextMenuImpl = new Integer[]{
					R.string.contextmenu_openon_newtab,
					R.string.contextmenu_openon_background,
					R.string.bookmark_edit,
					R.string.contextmenu_delete_bookmark,
					R.string.contextmenu_share,
					R.string.sliding_menu_add_navigator
			};
		}
		final SmartPopupWindow popup = new SmartPopupWindow(mContext);
		popup.setItems(mContextMenuImpl, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				popup.dismiss();
				int id = (Integer) view.getTag(R.id.tag_id);
				switch (id) {
					case R.string.contextmenu_openon_newtab:
					case R.string.contextmenu_open_incognito_newtab:
						// Hands the URL back to the activity and closes this screen; the action
						// key tells the caller to open it in a new tab.
						finishWithResult("_new_window_", node.url);
						UserBehaviorLogManager.report("57", "5");
						break;
					case R.string.contextmenu_open_in_incognito_tab:
						finishWithResult("_incognito_", node.url);
						UserBehaviorLogManager.report("57", "11");
						break;
					case R.string.contextmenu_openon_background:
					case R.string.contextmenu_open_incognito_back:
						openInBackground(node);
						UserBehaviorLogManager.report("57", "6");
						break;

					case R.string.bookmark_edit:
						openEditFolder(model.getCurrentFolder(), node, 0);
						UserBehaviorLogManager.report("57", "7");
						break;
					case R.string.send_to_desk:
						PageSaveUtils.sendToDesktop(mContext, node.title, node.url);
						UserBehaviorLogManager.report("57", "8");
						break;
					case R.string.contextmenu_delete_bookmark:
						String title = String.format(mContext.getString(R.string.bookmark_delete_title), 1);
						String content = mContext.getString(R.string.bookmark_delete_content);
						showDeleteConfirm(title, content, node, true);
						UserBehaviorLogManager.report("57", "4");
						break;
					case R.string.contextmenu_share:
						ShareUtils.share(mContext, node.url, node.title);
						UserBehaviorLogManager.reportWithLabel("57", "12", node.url);
						break;
					case R.string.sliding_menu_add_navigator: {
						// The URL is normalized before both the duplicate check and the add
						// dialog, so a home item that differs only in form still counts as
						// existing.
						if (!BrowserEngine.getInstance().containsHomeItem(UrlFormatter.normalizeUrl(node.url))) {
							QuickSiteSelfDefineView quickSiteSelfDefineView = new QuickSiteSelfDefineView(getContext());
							quickSiteSelfDefineView.showAddSiteDialog(5, UrlFormatter.normalizeUrl(node.url), node.title);
						} else {
							Toast.makeText(mContext,
									getResources().getString(R.string.quicksite_navigator_exist_url),
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			}
		});
		popup.showAsDropDown(menuItem);
	}

	/**
	 * Compares by equals with a newly built root node, so the result depends on how BookmarkNode
	 * defines equality and not on object identity.
	 */
	private boolean isRootFolder(BookmarkNode folder) {
		return folder.equals(getRootFolder());
	}

	/**
	 * Clears the title bar listeners and popups before another screen takes over the activity
	 * content, and saves the title text for restoreTitleActions. In select mode the popups are
	 * hidden but isSelectMode is kept, so they can be shown again later.
	 */
	private void hideTitleActions() {
		KTitle title = ((KTitle) ((Activity) getContext()).findViewById(R.id.k_title));
		LinearLayout back = title.getActionEditLayout();

		RelativeLayout more = title.getMoreLayout();
		more.setVisibility(View.GONE);

		if (lockProtectionController != null) {
			lockProtectionController.hideAll();
		}

		back.setOnClickListener(null);
		more.setOnClickListener(null);

		title.getActionEdit().setVisibility(View.GONE);
		savedTitle = title.getTitleLayoutView().getText().toString();
		if (isSelectMode) {
			popupEditFoot.hide();
			if (mPopupEditTitle != null) {
				mPopupEditTitle.hide();
			}
		}
	}

	/**
	 * Undoes hideTitleActions: shows the more button, attaches this view as the click listener
	 * again, restores the saved title and reopens the edit popups if select mode is still on. The
	 * more layout is stored in mEditDialog because showMoreMenu anchors its popup there.
	 */
	private void restoreTitleActions() {
		KTitle title = ((KTitle) ((Activity) getContext()).findViewById(R.id.k_title));
		LinearLayout back = title.getActionEditLayout();

		mEditDialog = title.getMoreLayout();

		mEditDialog.setVisibility(View.VISIBLE);

		title.getActionRight().setVisibility(View.GONE);

		// In limited mode the lock title is not made visible again.
		if (!BrowserModeUtil.isLimitedMode()) {
			if (lockProtectionController != null) {
				lockProtectionController.setTitleVisibility(View.VISIBLE);
			}
		}

		back.setOnClickListener(this);
		mEditDialog.setOnClickListener(this);
		if (savedTitle != null) {
			title.getTitleLayoutView().setText(savedTitle);
		}
		if (isSelectMode) {
			popupEditFoot.show();
			if (mPopupEditTitle != null) {
				mPopupEditTitle.show();
			}
		}
	}

	private View bookmark_empty_import;

	private void initViews() {
		bookmark_empty_description = (TextView) findViewById(R.id.bookmark_empty_description);
		bookmark_empty_import = (TextView) findViewById(R.id.bookmark_empty_import);

		bookmark_empty_import.setOnClickListener(this);

		// The adapter and list wiring are created only once, so calling setUp again keeps the same
		// adapter and checked state.
		if (adapter == null) {
			adapter = new BookmarkAdapter(this);
			listView = (DragSortListView) findViewById(R.id.bookmark_list);
			listView.setAdapter(adapter);
			listView.setEmptyView(findViewById(R.id.bookmark_empty_view));
			listView.setOnItemClickListener(adapter);
			listView.setOnItemLongClickListener(adapter);
			listView.setDropListener(adapter);
		}
		popupEditFoot = (PopupEditFoot) findViewById(R.id.bookmark_popup_foot);
		popupEditFoot.setOnEditChangeListener(this);
	}

	private DragSortListView listView;

	/**
	 * Each refresh registers a new callback with HistoryView that replaces any earlier one, so the
	 * other view can close this view's select mode.
	 */
	private void refreshList() {
		// let HistoryView end this view's edit mode
		HistoryView.setQuitEditStatusCallBack(new HistoryView.QuitEditStatusCallBack() {
			@Override
			public void quitEditStatus() {
				cancelEditMode();
			}
		});
		List<BookmarkNode> bookmarks = model.getBookmarks();
		adapter.setBookmarks(bookmarks);
		// A reload started by the refresh broadcast skips exactly one title update; the flag is
		// cleared here so the next refresh updates the title again.
		if (!refreshPending) {
			setTitleState(bookmarks);
		} else {
			refreshPending = false;
		}
	}

	/**
	 * The more menu offers import and new folder; a new folder is created inside the current
	 * folder, which is passed as both parent and node.
	 */
	private void showMoreMenu() {
		Integer[] mMenuImpl = new Integer[]{
				R.string.bookmark_more_import_bookmarks,
				R.string.bookmark_more_create_new_folder
		};
		final SmartPopupWindow popup = new SmartPopupWindow(mContext);
		popup.setItems(mMenuImpl, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				popup.dismiss();
				int id = (Integer) view.getTag(R.id.tag_id);
				HashMap<String, String> map = new HashMap<String, String>();
				switch (id) {
					case R.string.bookmark_more_import_bookmarks:
						showImportDialog(view, "3");
						map.put("action1", "2");
						map.put("action2", "12");
						map.put("action3", "0");
						map.put("result", "0");
						StatsReporter.reportEvent("cmbrowser_setting", map);
						break;
					case R.string.bookmark_more_create_new_folder:
						openEditFolder(model.getCurrentFolder(), model.getCurrentFolder(), 1);
						map.put("action1", "2");
						map.put("action2", "13");
						map.put("action3", "0");
						map.put("result", "0");
						StatsReporter.reportEvent("cmbrowser_setting", map);
						break;
				}
			}
		});
		// Relies on restoreTitleActions having set mEditDialog, since that is the anchor.
		popup.showAsDropDown(mEditDialog);
	}

	private void ensurePopupEditTitle() {
		if (mPopupEditTitle == null) {
			ViewStub stub = (ViewStub) ((Activity) getContext()).findViewById(R.id.k_popup_edit_stub);
			View view = stub.inflate();
			mPopupEditTitle = (PopupEditTitle) view.findViewById(R.id.bookmark_popup_layout);
			mPopupEditTitle.setOnEditChangeListener(this);
		}
	}

	private void cancelEditMode() {
		if (mPopupEditTitle != null) {
			setEditMode(false);
		}
	}

	/**
	 * The dialog is created lazily and cannot be cancelled by the user, so it stays up until a
	 * model callback calls dismissProgressDialog.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new Dialog(getContext(), R.style.transparentDialog);
			progressDialog.setContentView(R.layout.progress_dialog);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	/**
	 * Dismiss errors are swallowed, and the field is cleared in every case, so the next
	 * showProgressDialog builds a new dialog.
	 */
	private void dismissProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// ignore
		}
		progressDialog = null;
	}

	/**
	 * Builds a new root folder node on each call; callers compare it with equals or pass it to the
	 * model.
	 */
	private BookmarkNode getRootFolder() {
		return BookmarkNode.createFolder(getResources().getString(R.string.bookmark_root_folder_name));
	}

	/**
	 * Updates the title bar and the empty-list view for the list shown. The edit action is enabled
	 * only when the list has entries, and the left action is shown only when an import source
	 * exists. The import button's final visibility depends only on the folder: hidden in
	 * subfolders, and shown at the root only when an import source exists.
	 */
	private void setTitleState(List<BookmarkNode> bk) {
		KTitle title = ((KTitle) ((Activity) getContext()).findViewById(R.id.k_title));
		LinearLayout back = title.getActionLeftLayout();
		IconFontTextView edit = title.getActionEdit();

		if (bk != null && bk.size() > 0) {
			if (hasSystemBookmarks || hasChromeBookmarks) {
				back.setVisibility(View.VISIBLE);
			} else {
				back.setVisibility(View.GONE);
			}

			bookmark_empty_import.setVisibility(View.VISIBLE);

			edit.setVisibility(View.VISIBLE);
			edit.setTextColor(getResources().getColor(R.color.white));
			title.getActionEditLayout().setOnClickListener(this);
		} else {
			if (hasSystemBookmarks || hasChromeBookmarks) {
				back.setVisibility(View.VISIBLE);
				bookmark_empty_import.setVisibility(View.VISIBLE);
			} else {
				back.setVisibility(View.GONE);
				bookmark_empty_import.setVisibility(View.GONE);
			}

			edit.setVisibility(View.VISIBLE);
			edit.setTextColor(getResources().getColor(R.color.ktitle_icon_unusable_color));
			title.getActionEditLayout().setOnClickListener(null);
		}

		BookmarkNode currentFolder = model.getCurrentFolder();
		// A subfolder shows its own title and the folder-empty text; the root shows the fixed
		// title and the import hint.
		if (!isRootFolder(currentFolder)) {
			bookmark_empty_description.setText(R.string.bookmark_folder_empty_description);
			bookmark_empty_import.setVisibility(View.GONE);
			((Activity) getContext()).setTitle(currentFolder.title);
		} else {
			bookmark_empty_description.setText(R.string.bookmark_empty_description);
			if (hasSystemBookmarks || hasChromeBookmarks) {
				bookmark_empty_import.setVisibility(View.VISIBLE);
			} else {
				bookmark_empty_import.setVisibility(View.GONE);
			}
			((Activity) getContext()).setTitle(R.string.menu_item_fav_his);
		}

		// Outside select mode this also closes the popups if they were ever inflated.
		if (!isSelectMode) {
			cancelEditMode();
		}
	}

	@Override
	public void startSelectFolder() {
		IBookmark iBookmark = model.getBookmark();
		iBookmark.putExtra("bookmark_node_list", adapter.getCheckedBookmarks());

		hideTitleActions();
		onPause();
		Intent intent = new Intent();
		intent.putExtra("bookmark_operator", 3);
		((Activity) getContext()).setIntent(intent);
		((Activity) getContext()).setContentView(R.layout.bookmark_select_folder);
		UserBehaviorLogManager.report("67", "2");
	}

	/**
	 * One null entry in the model list is not counted as a selectable row. For example, five
	 * entries, one of them null, give 4, so checking 4 rows sets the select-all state. Clear and
	 * move are enabled for any count above zero.
	 */
	public void onSelectionChanged(int count) {
		int allListLength;
		if (model.getBookmarks().contains(null)) {
			allListLength = model.getBookmarks().size() - 1;
		} else {
			allListLength = model.getBookmarks().size();
		}
		if (mPopupEditTitle != null) {
			mPopupEditTitle.setSelectAllBottonText(count == allListLength);
		}
		boolean enabled = count > 0;
		popupEditFoot.setClearnLayoutEnable(enabled);
		popupEditFoot.setMoveLayoutEnable(enabled);
	}

	/**
	 * Moves the entry in the model's list first, so before and after are indexes into the
	 * reordered list. For example, [A,B,C,D] with from 0 and to 2 becomes [B,C,A,D]; before 1 and
	 * after 3 give C and D. A negative index gives null, which marks the start or end of the list.
	 */
	public void moveItem(int from, int to, int before, int after) {
		List<BookmarkNode> list = model.getBookmarks();
		BookmarkNode moving = list.get(from);
		list.remove(from);
		list.add(to, moving);

		IBookmark.BookmarkNode bn1 = before >= 0 ? list.get(before) : null;
		IBookmark.BookmarkNode bn2 = after >= 0 ? list.get(after) : null;
		model.reorderBookmark(moving, bn1, bn2);
	}

	public void showItemMenu(int position, String label) {
		BookmarkNode node = model.getBookmarks().get(position);
		// The list's child index is the adapter position minus the first visible position; for
		// example, position 12 with 10 first visible gives child 2.
		View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
		// Returns early for a null entry or when the list has no visible child view for it.
		if (node == null || child == null) {
			return;
		}
		// Folders get the short edit and delete popup; bookmarks get the full context menu. Both
		// are anchored on the row's more button.
		if (node.isFolder()) {
			showItemPopup(node, child.findViewById(R.id.bookmark_view_more_layout));
			UserBehaviorLogManager.reportWithLabel("57", "3", label);
		} else {
			showContextMenu(node, child.findViewById(R.id.bookmark_view_more_layout));
			UserBehaviorLogManager.reportWithLabel("57", "2", label);
		}
	}

	/**
	 * The URL travels as the intent action and the boolean extra names the mode. keepOpen is
	 * cleared before onBackPressed, so handleBackPressed returns false and stops walking up
	 * folders.
	 */
	public void finishWithResult(String action, String URL) {
		keepOpen = false;
		onPause();
		Intent intent = new Intent();
		intent.setAction(URL);
		intent.putExtra(action, true);
		((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
		((Activity) getContext()).onBackPressed();
	}

	@Override
	public void deleteSelected() {
		List<BookmarkNode> selected = adapter.getCheckedBookmarks();
		if (selected.size() > 0) {
			String title = String.format(mContext.getString(R.string.bookmark_delete_title), selected.size());
			String content = mContext.getString(R.string.bookmark_delete_content);
			showDeleteConfirm(title, content, null, false);
			UserBehaviorLogManager.report("67", "4");
		}
	}

	@Override
	public void onPause() {
		model.unregisterListener(bookmarkListener);
	}

	@Override
	public void onDestroy() {
		hideTitleActions();
		dismissProgressDialog();
		onPause();
		if (refreshReceiver != null) {
			((Activity) getContext()).unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public boolean handleBackPressed() {
		boolean handled = true;
		if (!keepOpen) {
			return keepOpen;
		}
		BookmarkNode currentFolder = model.getCurrentFolder();
		if (isSelectMode) {
			cancelEditMode();
		} else if (currentFolder != null && currentFolder.parent != null) {
			model.loadFolder(currentFolder.parent);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onResume() {
		model.registerListener(bookmarkListener);
	}

	@Override
	public void onNavigateBack() {
		onResume();
		restoreTitleActions();
		setTitleState(model.getBookmarks());
		boolean isResultFromSelect = ((Activity)mContext).getIntent().getBooleanExtra("bookmark_result", false);
		if (isResultFromSelect) {
			((Activity)mContext).getIntent().putExtra("bookmark_result", false);
			int operator = ((Activity)getContext()).getIntent().getIntExtra("bookmark_operator", -1);
			switch (operator) {
				// Moves the checked bookmarks into the folder chosen on the select-folder screen;
				// the progress dialog is closed in onNodesAdded.
				case 3:
					Object object = model.getBookmark().takeExtra("bookmark_move_to_node");
					isSelectMode = false;
					BookmarkNode parent = (BookmarkNode)object;
					model.moveBookmarks(parent, adapter.getCheckedBookmarks());
					showProgressDialog();
					break;
				case -1:
					break;
				default:
					// Any other operator from the edit screen (0, 1 or 2) reloads the current
					// folder to show the changes.
					model.loadFolder(model.getCurrentFolder());
					break;
			}
		}
	}

    @Override
    public void enableDragging() {
        adapter.setAllChecked(true);
        UserBehaviorLogManager.reportWithLabel("67", "1", "0");
    }

    @Override
    public void disableDragging() {
        adapter.setAllChecked(false);
        UserBehaviorLogManager.reportWithLabel("67", "1", "1");
    }

    /**
     * Handles the empty-view import button, the more button set up by restoreTitleActions, and the
     * edit action, which turns on select mode.
     */
    @Override
	public void onClick(View view) {
		HashMap<String, String> map = new HashMap<String, String>();
		switch (view.getId()) {
			case R.id.bookmark_empty_import:
				showImportDialog(view, "2");
				break;
			case R.id.bookmark_view_more_layout:
				showMoreMenu();
				break;

			case R.id.action_edit_layout:
				setEditMode(true);
				UserBehaviorLogManager.report("67", "0");
				map.put("action1", "2");
				map.put("action2", "11");
				map.put("action3", "0");
				map.put("result", "0");
				StatsReporter.reportEvent("cmbrowser_setting", map);
				break;
		}
	}

	@Override
	public void onEditCancelled() {
		cancelEditMode();
	}

	private PopupEditTitle mPopupEditTitle;


	/**
	 * Only the first non-null controller is kept; later calls are ignored once the field is set.
	 */
	public void setLockProtectionController(LockProtectionController controller) {
		if (lockProtectionController == null) {
			lockProtectionController = controller;
		}
	}

	@Override
	public void setTitle(Activity activity) {
		restoreTitleActions();
		if (model != null) {
			setTitleState(model.getBookmarks());
		}
	}

	@Override
	public void setUp() {
		initViews();
		// The model is built once; the listener is registered before the first load so its
		// onChildrenQueried is received.
		if (model == null) {
			model = new BookmarkModel();
			model.registerListener(bookmarkListener);
			IBookmark.BookmarkNode root = getRootFolder();
			model.setCurrentFolder(root);
			model.loadFolder(model.getCurrentFolder());
		}
		// The receiver is registered only once, even when setUp runs again; onDestroy unregisters
		// it.
		if (refreshReceiver == null) {
			refreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("ACTION_REFRESH_BOOKMARK_LIST".equals(action)) {
						refreshPending = true;
						model.loadFolder(model.getCurrentFolder());
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_REFRESH_BOOKMARK_LIST");
			((Activity) getContext()).registerReceiver(refreshReceiver, filter);
		}
	}
}

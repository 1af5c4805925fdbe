/*
 * Connects a DragGridView of home navigation items to the rest of the app. setSites creates the
 * DragGridAdapter; the controller then handles drag start and stop, item clicks, removals and
 * reorders. Each change is written through DataManager's quick access provider before
 * PrefSettingsModel is notified. Starting a drag turns on the adapter's edit mode and inflates a
 * mask over the home screen, and stopping removes the mask. Taps outside edit mode open the
 * add-site screen, bookmarks, history, or the site itself through the HomeViewDelegate. Most
 * actions are also reported as statistics.
 */
package com.drarivik.browser.view.draggrid;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.RecommendStats;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.toolkit.QuickSiteSelfDefineView;
import com.drarivik.toolkit.ToolkitActivity;

import java.util.HashMap;
import java.util.List;

public class DragGridViewController implements View.OnClickListener, AdapterView.OnItemClickListener, DragGridControllerInterface<HomeNavItem>, DragGridView.DragGridChangeListener{

	/**
	 * Created on the first setSites call; until then most methods skip their adapter work.
	 */
	private DragGridAdapter adapter;
	private DragGridMaskView maskView;

	private Context context;
	private DragGridView gridView;

	private RelativeLayout maskContainer;
	private HomeViewDelegate homeDelegate;
	
	/**
	 * Set when the add-site screen opens, so repeated taps do not open it again until resetOpening
	 * clears it.
	 */
	public boolean isOpening = false;

	/**
	 * Set from outside through setEditMode and separate from the adapter's edit mode. When true,
	 * mask clicks and item clicks are ignored.
	 */
	public boolean isEditing = false;

	/**
	 * Mirrors the last drag status, so the mask is shown or hidden only when that status changes.
	 */
	private boolean isMaskShown = false;
	
	private View maskContainerView;

	private int defaultBgColor;
	
	/**
	 * The context must be an Activity: the mask container is looked up in its layout, and later
	 * calls cast it to start activities. The controller registers itself as the grid's drag and
	 * item-click listener.
	 */
	public DragGridViewController(Context context, DragGridView dragGridView){
		if(context == null || dragGridView == null){
			throw new IllegalArgumentException("GridLayoutController context & dragGridView parameter can not be null!");
		}

		this.context = context;
		this.gridView = dragGridView;
		this.gridView.setOnDragGridChangeListener(this);
		this.gridView.setOnItemClickListener(this);

		maskContainer = (RelativeLayout) ((Activity)context).findViewById(R.id.grid_mask_container);
		defaultBgColor = context.getResources().getColor(R.color.home_grid_image_default_bg_color);
	}
	
	private void deleteSite(int position, HomeNavItem item){
		// The shrink animation removes the item from the adapter when it ends, while the stored
		// entry, the preference and the recommendation are deleted right away.
		animateRemove(getItemView(position), position, item);
		
		String url = item.url;

		PrefSettingsModel.getInstance().removePref(url);
		DataManager.getInstance().getQuickAccessProvider().deleteByUrl(
				url, true, null);
		DataManager.getInstance().getRecommendProvider().markDeleted(url, item.extraData);
		reportSiteAction(position, "3", item);
	}
	
	/**
	 * The position is reported 1-based, together with the URL, the title and whether the site was
	 * recommended.
	 */
	private void reportSiteAction(int position, String operate, HomeNavItem item){
		HashMap<String, String> stats = new HashMap<String, String>();
		stats.put("value", item.url);
		stats.put("value1", item.title);
		stats.put("value2", String.valueOf(position + 1));
		stats.put("value3", item.isRecommended ? "1" : "0");
		UserBehaviorLogManager.reportWithParams("84", operate, stats);
	}
	
	/**
	 * The scale is restored to 1 before removal because GridView may reuse this child view for
	 * another item. The reported count is the adapter count after removal, minus 1.
	 */
	private void animateRemove(final View v, final int position, final HomeNavItem item){
		DragAnimator.scaleAnimation(v,new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						v.setScaleX(1f);
						v.setScaleY(1f);
						removeItemAt(position, item);
						/**
						 * 上报用户行为
						 * **/
						if(adapter != null){
							new RecommendStats((byte) 2, (item.level == 1
									|| item.level == 2 ||
									item.level == 4) ? RecommendStats.getSiteId(item.url) : 0, position + 1,
											position + 1, item.level, adapter.getCount() - 1).reportRecommend();;	   
						}
						
					}
		},1f,0f).start();
	}
	
	/**
	 * Matches each primary item by exact URL, so every duplicate is deleted and shows its own
	 * toast. The grid's adapter is not changed here.
	 */
	public static void removeFromNavigator(MainController mainController, String url){
		List<HomeNavItem> items = BrowserEngine.getInstance().getHomeData().getPrimaryItems();
		for(HomeNavItem item : items){
			if(item.url.equals(url)){
				DataManager.getInstance().getQuickAccessProvider().deleteByUrl(
						item.url, true, null);
				DataManager.getInstance().getRecommendProvider().markDeleted(item.url, item.extraData);
				Toast.makeText(mainController.getContext(), "removed from navigator", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Restricts the VIEW intent to a single package, so the item's URL opens in that app.
	 */
	private void openInStore(HomeNavItem navItem){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(navItem.url));
		intent.setPackage(
			"com.android.vending");
		context.startActivity(intent);
	}

    /**
     * Removes only one trailing slash, so "a.com//" becomes "a.com/". Null or empty input is
     * returned unchanged.
     */
    public static String trimTrailingSlash(String url) {
        if(!TextUtils.isEmpty(url) && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }

        return url;
    }
	
	/**
	 * Maps an adapter position to a child index; the result is null when the item is scrolled off
	 * screen.
	 */
	private View getItemView(int position){
		return gridView.getChildAt(position - gridView.getFirstVisiblePosition());
	}
	
	/**
	 * Ends any drag once at most one item remains.
	 */
	private void removeItemAt(int position, HomeNavItem item){
		if (adapter != null && gridView != null) {
			adapter.removeItem(position, item);

			if (adapter.getCount() <= 1) {
				gridView.stopDrag();
			}
			PrefSettingsModel.getInstance().notifyQuickSitesChanged();
		}
	}
	
	/**
	 * Adds the site to the adapter and to the quick access store. Unlike the other reports, this
	 * one uses the raw position as given.
	 */
	private void removeSite(int position, Object holderTag){
		if(holderTag != null && holderTag instanceof HomeNavItem){
			HomeNavItem navItem = (HomeNavItem) holderTag;

			if(adapter != null){
				adapter.addItem(navItem);
			}
			DataManager.getInstance().getQuickAccessProvider().insertItem(navItem,null);
			PrefSettingsModel.getInstance().notifyQuickSitesChanged();
			/**
			 * 上报用户行为
			 * **/
			if(adapter != null){
				new RecommendStats((byte) 5, (navItem.level == 1
						|| navItem.level == 2 ||
						navItem.level == 4) ? RecommendStats.getSiteId(navItem.url) : 0, position,
								position, navItem.level, adapter.getCount() - 1).reportRecommend();;	   
			}
		}
	}
	
	/**
	 * Static, so it is shared by all controllers: 0 after opening bookmarks, 1 after opening
	 * history.
	 */
	public static int lastOpenedType = 0;
	/**
	 * Passes the tapped position under editPosKey, and addSiteFromIntent reads it back from the
	 * result.
	 */
	private void openQuickSite(int position, HomeNavItem item){
		if(item != null){
			if(!isOpening){
				isOpening = true;

				Bundle args = new Bundle();
				args.putString("url", item.url);
				args.putString("title", item.title);
				args.putInt(QuickSiteSelfDefineView.editPosKey, position);
				ToolkitActivity.startToolkit(
						(Activity) context,
						R.layout.kui_tab_content,
						args,											
						-1);
			}
		}
	}
	
	/**
	 * Does nothing without a homeDelegate. The click is counted twice, in the in-memory timestamp
	 * and in the store's click count.
	 */
	private void openSite(int position, HomeNavItem item){
		if(homeDelegate != null){
			if(item.isGpType()){
				openInStore(item);
			} else {
				String url = UrlUtils
						.appendDeviceParams(item.url);

				homeDelegate.onUrlSubmitted(url);
			}

			item.timestamp++;
			DataManager.getInstance().getQuickAccessProvider().increaseClickCount(
					item.url, null);
			/**
			 * 上报用户行为
			 * **/
			if(adapter != null){
				new RecommendStats((byte) 1, (item.level == 1
						|| item.level == 2 ||
						item.level == 4) ? RecommendStats.getSiteId(item.url) : 0, position + 1,
						position + 1, item.level, adapter.getCount() - 1).reportRecommend();;	   
			}

			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("action", "4");
			stats.put("page", "1");
			stats.put("types", String.valueOf(position + 1));
			StatsReporter.reportEvent("armorfly_browsing_page_operation", stats);
		}
    }
	
	/**
	 * Stops the drag, which sends onDraggingChanged(false), then tells the delegate and removes
	 * the mask.
	 */
	private void exitEditMode(){
		if(gridView != null){
			gridView.stopDrag();
		}
		if(homeDelegate != null)
			homeDelegate.onVisibilityChanged(false);
		hideMask();
	}
	
	private void showMask() {
		if (maskContainer != null) {
			// Inflating with attach set to true returns the container itself, so the mask is
			// looked up inside it.
			maskContainerView = LayoutInflater.from(context).inflate(R.layout.home_grid_mask_container, maskContainer,true);
			maskView = (DragGridMaskView) maskContainerView.findViewById(R.id.grid_mask);
			maskView.setOnClickListener(this);

			maskContainer.setVisibility(View.VISIBLE);

			maskView.animateIn(new AnimationEndListener());
		}
	}
	
	private void hideMask(){
		// With no mask view the container is cleared at once; otherwise it is cleared only after
		// the out animation ends.
		if(maskView == null){
			maskContainer.removeAllViews();
			maskContainer.setVisibility(View.GONE);

		} else {
			maskView.animateOut(new AnimationEndListener(){
				@Override
				public void onAnimationEnd(Animator animation) {
					maskContainer.removeAllViews();
					maskContainer.setVisibility(View.GONE);
				}
			});
		}
		
	}
	
	@Override
	public void onDragStart(int position) {
		
		// The first-edit hint is shown only once, because the preference is cleared right after.
		if(BrowserPrefs.isFirstEditQuickAccess()){
			Toast.makeText(context, R.string.first_edit_quicksite_toast, Toast.LENGTH_LONG).show();
			BrowserPrefs.setFirstEditQuickAccess(false);
		}
		
		HomeNavItem sm = adapter.getItemAt(position);
		if(sm != null){
			reportSiteAction(position, "2", sm);
		}
	}

	@Override
	public void onItemRemoved(int position, Object holderTag) {
		// Only HomeNavItem tags are deleted; other tags are ignored.
		if(holderTag != null && holderTag instanceof HomeNavItem){
			deleteSite(position, (HomeNavItem) holderTag);
		}
	}
	
	public void addSiteFromIntent(Intent data) {
		Bundle bundle = data.getExtras();
		int pos = bundle.getInt(QuickSiteSelfDefineView.editPosKey);
		// pos may equal the count, which means appending. A result is ignored when the adapter is
		// empty.
		if(pos >= 0 && adapter != null && pos <= adapter.getCount()){

			if(adapter.getCount() == 0){
				return;
			}

			HomeNavItem site = new HomeNavItem();

			int from = bundle.getInt("sources");

			String url = bundle.getString("url");
			String title = bundle.getString("title");

			url = trimTrailingSlash(url);
			site.title = title;
			site.url = url;
			// The default background color is stored in the hits field.
			site.hits = defaultBgColor;
			site.extraData = null;

			if(site.url.equals("armorfly://bookmarks")){
				// 书签
				site.type = "bookmarks";
			} else if(site.url.equals("armorfly://history")) {
				// 历史
				site.type = "history";
			} else {
				site.type = "site";
			}
			site.isRecommended = false;
			site.level = from;
			removeSite(pos, site);
		}
	}
	
	public void setHomeDelegate(HomeViewDelegate homeDelegate){
		this.homeDelegate = homeDelegate;
	}

	@Override
	public void onItemsChanged(List<HomeNavItem> result) {
		// A null or empty list is neither saved nor reported.
		if(result == null || result.isEmpty()){
			return;
		}

		DataManager.getInstance().getQuickAccessProvider().saveItems(result, null);
		PrefSettingsModel.getInstance().notifyQuickSitesChanged();
		/**
		 * 上报用户行为
		 * **/
		if(adapter != null){
			DragGridAdapter.MoveRecord mr = adapter.getMoveRecord();
			// The move record's target index is checked against the adapter count before result is
			// read at that index.
			if(mr.toPosition >= 0 && mr.toPosition < adapter.getCount()){
				HomeNavItem item = result.get(mr.toPosition);
				new RecommendStats((byte) 3, (item.level == 1
						|| item.level == 2 ||
						item.level == 4) ? RecommendStats.getSiteId(item.url) : 0, mr.fromPosition + 1,
						mr.toPosition + 1, item.level, adapter.getCount() - 1).reportRecommend();	   
			}
		}
	}
	
	@Override
	public void onDraggingChanged(boolean status) {
		if(adapter != null) {
			adapter.setEditMode(status);
		}
		if(homeDelegate != null)
			homeDelegate.onVisibilityChanged(status);
		// The adapter's edit mode and the delegate follow every call, while the mask changes only
		// on a real transition.
		if(isMaskShown != status){
			isMaskShown = status;
			if(status){
				showMask();
			} else {
				hideMask();
			}
		}
	}
	
	@Override
	public boolean isDragDisabled() {
		// Only a BrowserActivity can lock dragging, through its controller's touch lock; any other
		// context always allows it.
		boolean disabled = false;
		if(context != null && context instanceof BrowserActivity){
			MainController mainController = ((BrowserActivity)context).getMainController();
			if(mainController != null){
				disabled = mainController.isTouchLocked();
			}
		}
		return disabled;
	}
	
	public void setSites(List<HomeNavItem> list){
		if (gridView == null || list == null)
			return;

		// The first call creates and attaches the adapter; later calls only replace its items.
		if(adapter == null){
			adapter = new DragGridAdapter(context, list, this);
			gridView.setAdapter(adapter);
		} else {
			adapter.setItems(list);
		}
	}
	
	public void setEditMode(boolean editMode){
		this.isEditing = editMode;
	}
	
	public boolean isSitesEditing(){
		return adapter != null ? adapter.isEditMode() : false;
	}

	public void resetDrag() {
		// Ends the drag and the adapter's edit mode, then tells the delegate and removes the mask.
		if (gridView != null) {
			gridView.resetDrag();
		}
			
		if (homeDelegate != null){
			homeDelegate.onVisibilityChanged(false);
		}
		
		hideMask();
	}
	
	public void resetOpening(){
		isOpening = false;
	}
	
	public boolean isEditMode(){
		return this.isEditing;
	}

	@Override
	public void onClick(View v) {
		// The controller's own edit flag blocks the mask's exit button.
		if(isEditMode()){
			return;
		}
		
		int id = v.getId();
		switch(id){
		case R.id.grid_mask_bottom:
			exitEditMode();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignored while either edit mode is on. Bookmarks and history open the toolkit for result
		// with request codes 8 and 7 and report the fixed ids 100 and 101. Plain sites open
		// through openSite, and the delegate is then told that edit mode changed.
		if (adapter != null && !adapter.isEditMode() && !isEditMode()) {
			HomeNavItem navItem = adapter.getItemAt(position);
			if (navItem != null) {
				if (navItem.isAddType()) {
					openQuickSite(position, navItem);
				} else if (navItem.isBookmarkType()) {
					if (adapter != null) {
						new RecommendStats((byte) 1,
								100,
								position + 1, position + 1, navItem.level,
								adapter.getCount() - 1).reportRecommend();
					}
					lastOpenedType = 0;
					ToolkitActivity.startToolkitForResult((Activity) context, 8, R.layout.bookmark_history_view);
				} else if(navItem.isHistoryType()) {
					if (adapter != null) {
						new RecommendStats((byte) 1,
								101,
								position + 1, position + 1, navItem.level, 
								adapter.getCount() - 1).reportRecommend();	   
					}
					lastOpenedType = 1;
					ToolkitActivity.startToolkitForResult((Activity) context, 7, R.layout.bookmark_history_view);
				} else {
					openSite(position, navItem);
					if(homeDelegate != null){
						homeDelegate.onEditModeChanged(true);
					}					
				}
			}
		}
	}
}

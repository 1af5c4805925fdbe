/*
 * Adapter for an editable home grid of HomeNavItems. It keeps its own copy of the list, a
 * short-title cache and a last-move record. Each cell shows the item's bitmap, a recommended
 * bitmap from BrowserEngine, or a colored short title, with a favicon fetch for some item levels.
 * In edit mode it shows delete buttons and blanks the dragged cell and the add tile; moveItem
 * reorders in place, removals are requested through the controller's onItemRemoved and applied by
 * removeItem, and new items go before the last element. Night-mode changes arrive from
 * NotificationService on CHANNEL_ONE.
 */
package com.drarivik.browser.view.draggrid;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.home.view.NetWorkImageView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.RecommendAddedStats;
import com.drarivik.browser.style.HomeViewStyle;
import com.drarivik.browser.utils.SiteColorHelper;
import com.drarivik.browser.view.IconFontTextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DragGridAdapter extends BaseAdapter implements View.OnClickListener, NotificationService.Listener,
		DragGridBaseAdapter {

	/**
	 * True in edit mode, as returned by isEditMode: delete buttons are shown and the dragged cell
	 * and add tile are drawn transparent.
	 */
	private boolean animateOnRemove;
	private Context context;
	private List<HomeNavItem> items = new ArrayList<HomeNavItem>();
	private LayoutInflater inflater;
	private DragGridControllerInterface<HomeNavItem> controller;
	private int textColor;
	private int addBgColor;
	private int defaultBgColor;
	private boolean nightMode;
	private Resources resources;
	private SiteColorHelper colorHelper;
	/**
	 * Maps url to short title for items without an icon; rebuilt whenever the list changes and
	 * used as the font icon's text and color key.
	 */
	private Map<String, String> titleCache = new HashMap<String, String>();
	/**
	 * Position of the cell being dragged, or -1 for none.
	 */
	private int editPosition = -1;
	/**
	 * Set by removeItem and cleared when the add tile's fade-in ends or is cancelled.
	 */
	private boolean isRemoving;
	private BrowserEngine recommendCache;
	private int overlayColor = -1;
	/**
	 * A single reused instance, overwritten by each completed moveItem.
	 */
	private MoveRecord moveRecord;

	public static class MoveRecord {
		public int fromPosition;
		public int toPosition;
	}

	/**
	 * Items are copied into this adapter's own list, so later changes to the caller's list are not
	 * seen. The constructor also registers for night-mode notifications.
	 */
	public DragGridAdapter(Context appCtx, List<HomeNavItem> items, DragGridControllerInterface<HomeNavItem> dataController) {
		context = appCtx;
		this.colorHelper = SiteColorHelper.getInstance();
		this.items.addAll(items);
		rebuildTitleCache();
		this.inflater = LayoutInflater.from(appCtx);
		this.controller = dataController;

		this.resources = context.getResources();
		textColor = resources.getColor(R.color.quicksite_text_color_default);
		addBgColor = resources.getColor(R.color.home_grid_image_add_bg_color);
		defaultBgColor = resources.getColor(R.color.home_grid_image_default_bg_color);
		nightMode = PrefSettingsModel.getInstance().isNightMode();
		applyNightMode(nightMode);
		NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
		
		moveRecord = new MoveRecord();
		recommendCache = BrowserEngine.getInstance();
		colorHelper.reload();
	}

	private String toSiteOrigin(String url)
	{
		String domainRoot = url;
		try
		{
			URL siteURL = new URL(url);
			String host = null;
			if(TextUtils.isEmpty(siteURL.getAuthority()))
			{
				host = siteURL.getHost();
			} else
			{
				host = siteURL.getAuthority();
			}
			if(!TextUtils.isEmpty(host))
			{
				domainRoot = siteURL.getProtocol() + "://" + host;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainRoot;
	}

	/**
	 * 1 -- icon
	 * 2 -- site color font icon
	 * @param type
	 */
	private void showIconMode(int type, ViewHolder holder)
	{
		View duplicateView = null;

		// Any type other than 1 or 2 hides both views; INVISIBLE keeps the hidden view's space in
		// the cell.
		switch( type )
		{
		case 1:duplicateView = holder.iconImage; break;
		case 2:duplicateView = holder.fontIcon; break;
		default : break;
		}

		View[] containers = new View[] { holder.iconImage, holder.fontIcon };
		for(View view : containers)
		{
			view.setVisibility(view == duplicateView ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Scales the view from 0 to 1; the removal state ends whether the animation finishes or is
	 * cancelled.
	 */
	private void playFadeIn(final View view)
	{
		DragAnimator.scaleAnimation(view, new AnimationEndListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				isRemoving = false;
			}
			@Override
			public void onAnimationCancel(Animator animation)
			{
				isRemoving = false;
			}

		}, 0.0f, 1.0f).start();
	}

	/**
	 * Picks the image in this order: the item's own icon, then a recommended bitmap for its url,
	 * then a colored short title.
	 */
	private void bindIcon(final ViewHolder holder, final HomeNavItem item)
	{
		if(item.icon != null)
		{
			showIconMode(1, holder);
			holder.iconImage.setImageBitmap(item.icon);
		} else
		{
			if(recommendCache != null)
			{
				if(recommendCache.getRecommendInfos() != null)
				{
					RecommandUtil.RecommendItem recommendItem = recommendCache.getRecommendInfos().get(item.url);
					if(recommendItem != null)
					{
						if(recommendItem.bitmap != null)
						{
							showIconMode(1, holder);
							holder.iconImage.setImageBitmap(recommendItem.bitmap);
							return;
						}
					}
				}
			}

			String title = titleCache.get(item.url);
			showIconMode(2, holder);
			// The color index depends on both the url and the cached short title.
			int colorIdx = colorHelper.getColorIndex(item.url, title);
			holder.fontIcon.setTextColor(resources.getColor(SiteColorHelper.colors[colorIdx]));
			holder.fontIcon.setText(title);
			holder.fontIcon.getPaint().setFakeBoldText(true);

			// For item levels 3, 5, 6 and 7 the site's favicon.ico is also requested at its origin
			// while the title stays shown. On success the bitmap is stored as the item's thumbnail
			// and the view switches to image mode through post, which runs on the UI thread; on
			// failure only a stats report is made.
			if((item.level == 3 || item.level == 6 || item.level == 5 || item.level == 7) && item.icon == null)
			{
				holder.iconImage.setImageURL(toSiteOrigin(item.url) + "/" + "favicon.ico", new NetWorkImageView.OnImageLoaderListener()
				{
					@Override
					public void onLoadSuccess(Bitmap bitmap)
					{
						DataManager.getInstance().getQuickAccessProvider().updateThumbnail(item.url, bitmap, null);
						holder.iconImage.post(new Runnable()
						{
							@Override
							public void run()
							{
								showIconMode(1, holder);
							}
						});
					}

					@Override
					public void onLoadFail(Bitmap bitmap, String url)
					{
						RecommendAddedStats.reportRecommendIfNew(item.level, bitmap, item.url);
					}

				});
			}
		}
	}


	/**
	 * Sets the overlay color only when night mode is on, then reloads site colors and redraws in
	 * both cases.
	 */
	private void applyNightMode(boolean dayNight)
	{
		if(dayNight == true)
		{
			int nightBgColor = context.getResources().getColor(HomeViewStyle.getResource(256, 6));
			setOverlayColor(nightBgColor);
		}

		this.colorHelper.reload();
		notifyDataSetChanged();
	}

	private void setOverlayColor(int color)
	{
		overlayColor = color;
	}

	/**
	 * Ceiling division into 5 columns, except that exactly 31 cells count one row fewer: 30 gives
	 * 6, 31 gives 7 - 1 = 6, 32 gives 7.
	 */
	private int getRowCount()
	{
		int cellCount = getCount();
		int columnCount = 5;
		int rowCount = (cellCount + columnCount - 1) / columnCount;
		rowCount = cellCount == 31 ?
				rowCount-1 : rowCount;
		return rowCount;
	}

	/**
	 * Cleared first so that urls of removed items do not linger.
	 */
	private void rebuildTitleCache()
	{
		titleCache.clear();
		for(HomeNavItem item : items)
		{
			if(item.icon == null)
			{
				titleCache.put(item.url, colorHelper.getShortTitle(item.title));
			}
		}
	}

	private void resetEditState()
	{
		editPosition = -1;
		animateOnRemove = false;
		colorHelper.reload();
		notifyDataSetChanged();
	}

	@Override
	public void persistItems()
	{
		controller.onItemsChanged(items);
	}

	@Override
	public void setDragPosition(int pos)
	{
		editPosition = pos ;
		colorHelper.reload();
		notifyDataSetChanged();
	}

	@Override
	public void moveItem(int fromPosition, int toPosition)
	{
		// Positions equal to or past getCount fail this check and the move is dropped.
		if (fromPosition >= getCount() || toPosition >= getCount()) {
			return;
		}

		// A negative fromPosition also yields null here, and the add tile can never be moved.
		HomeNavItem movedItem = getItemAt(fromPosition);
		if (movedItem == null || movedItem.isAddType()) {
			return;
		}
		// Adjacent swaps carry the item to toPosition and shift the items in between by one. For
		// example, moving [A,B,C,D] from 0 to 2 gives [B,A,C,D] and then [B,C,A,D]. The grid is
		// not redrawn here.
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; ++i) {
				Collections.swap(items, i, i + 1);
			}
		} else if (fromPosition > toPosition) {
			for (int i = fromPosition; i > toPosition; --i) {
				Collections.swap(items, i, i - 1);
			}
		}
		items.set(toPosition, movedItem);

		// Recorded for getMoveRecord.
		moveRecord.fromPosition = fromPosition;
		moveRecord.toPosition = toPosition;
	}

	/**
	 * The position only guards the range; the element removed is the first one equal to item.
	 * isRemoving makes the add tile fade in on its next bind outside edit mode.
	 */
	public void removeItem(int position, HomeNavItem item)
	{
		if (position < 0 || position >= getCount())
			return;

		isRemoving = true;
		items.remove(item);
		colorHelper.reload();
		rebuildTitleCache();
		notifyDataSetChanged();
	}

	public void addItem(final HomeNavItem item)
	{
		// When a recommended bitmap exists for the url, it becomes the item's icon and stored
		// thumbnail; if the update callback reports an id below 1, the item is inserted into quick
		// access.
		BrowserEngine engine = BrowserEngine.getInstance();
		if (engine != null)
		{
			if(engine.getRecommendInfos() != null)
			{
				RecommandUtil.RecommendItem recommendItem = engine.getRecommendInfos().get(item.url);
				if(recommendItem != null && recommendItem.bitmap != null)
				{
					final Bitmap bitmap = recommendItem.bitmap;
					item.source = recommendItem.favicon;
					item.icon = bitmap;

					final QuickAccessProvider quickAccess = DataManager.getInstance().getQuickAccessProvider();
					QuickAccessProvider.UpdateCallback finCallback = new QuickAccessProvider.UpdateCallback()
					{
						@Override
						public void onResult(long id)
						{
							if (id < 1)
							{
								quickAccess.insertItem(item, null);
							}
						}
					};
					quickAccess.updateThumbnailSilently(item.url, bitmap, finCallback);
				}
			}
		}

		//如果原先只有一个添加图标，新添加的图标应放在第一位
		if(getCount() <= 1 ) {
			items.add(0, item);
		} else {
			items.add(getCount() - 1, item);
		}

		rebuildTitleCache();
		colorHelper.reload();
		notifyDataSetChanged();
	}

	public void setItems(List<HomeNavItem> data)
	{
		// A null list is ignored and the current items stay.
		if (items == null || data == null)
			return;

		items.clear();
		items.addAll(data);

		rebuildTitleCache();
		colorHelper.reload();
		notifyDataSetChanged();
	}

	public void setEditMode(boolean value)
	{
		animateOnRemove = value;
		colorHelper.reload();
		notifyDataSetChanged();
	}

	public boolean isEditMode()
	{
		return animateOnRemove;
	}

	@Override
	public boolean isAddItem(int pos)
	{
		HomeNavItem item = getItemAt(pos);
		return item != null && item.isAddType();
	}

	/**
	 * Returns null outside 0..getCount()-1, unlike getItem, which indexes directly.
	 */
	public HomeNavItem getItemAt(int position)
	{
		if (position < 0 || position >= getCount())
			return null;

		return items.get(position);
	}

	@Override
	public void cancelEdit()
	{
		resetEditState();
	}

	public MoveRecord getMoveRecord() {
		return moveRecord;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The id is the position, so it changes when items move.
		return pos;
	}

	/**
	 * Caches a cell's child views; it is stored as the cell's tag and reused when a view is
	 * recycled.
	 */
	private class ViewHolder
	{
		NetWorkImageView iconImage;
		TextView titleView;
		IconFontTextView deleteButton;
		IconFontTextView fontIcon;
		TextView adIndicator;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final int pos = position;
		ViewHolder holder;
		if(view == null) {
			// inflate new layout using inflater
			view = inflater.inflate(R.layout.home_drag_grid_item, null);
			holder = new ViewHolder();
			holder.iconImage = (NetWorkImageView) view.findViewById(R.id.square_image_switch_icon);
			holder.titleView = (TextView) view.findViewById(R.id.grid_item_title);
			holder.deleteButton = (IconFontTextView) view.findViewById(R.id.grid_item_delete);
			holder.fontIcon = (IconFontTextView) view.findViewById(R.id.image_switch_icon_font);
			holder.adIndicator = (TextView) view.findViewById(R.id.ad_indicator);
			view.setTag(holder);

		} else {
			// recycle check layout
			holder = (ViewHolder)view.getTag();
		}

		// The position is stored on the delete button so that onClick can find the item.
		holder.deleteButton.setTag(pos);
		HomeNavItem item = items.get(pos);
		holder.fontIcon.setTextColor(textColor);
		holder.adIndicator.setVisibility(item.isGpType() ? View.VISIBLE : View.GONE);

		if(item.isAddType()) {
			holder.fontIcon.setVisibility(View.VISIBLE);
			holder.iconImage.setVisibility(View.GONE);
			holder.titleView.setText(R.string.quicksite_empty_grid_text);
			holder.fontIcon.setText(R.string.iconfont_add_site);
			holder.fontIcon.getPaint().setFakeBoldText(true);
		} else {
			holder.titleView.setText(item.title);
			bindIcon(holder, item);
		}

		// The dragged cell and the add tile keep their slots but are fully transparent.
		if(animateOnRemove) {
			//addView is always disabled
			view.setAlpha(editPosition == pos || item.isAddType()?  0.0f : 1.0f);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(this);

		} else {
			view.setAlpha(1.0f);
			holder.deleteButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(null);

			// A pending removal makes the add tile fade in outside edit mode.
			if( item.isAddType() && isRemoving ) {
				playFadeIn(view);
			}

		}

		//totalcount == 31 multi == 5
		if (pos == (getCount() - 1) && getRowCount() > 6) {
			// The last cell is hidden only past 6 rows: with 32 items getRowCount is 7 and the
			// cell is hidden; with 31 it is 6 and the cell is shown.
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void notify(int notifyID, Object arg0, Object arg1)
	{
		// arg0 must be a Boolean night-mode flag.
		if (notifyID == NotificationService.CHANNEL_ONE) {
			nightMode = (Boolean) arg0;
			applyNightMode(nightMode);
		}
	}

	@Override
	public void onClick(View v)
	{
		Integer idx = 0;
		switch (v.getId()) {
			case R.id.grid_item_delete :
			{
				// The position comes from the tag set in getView. The adapter does not remove the
				// item here; it leaves that to the controller.
				idx = (Integer) v.getTag();
				HomeNavItem item = getItemAt(idx);
				if(item != null && !item.isAddType()) {
					controller.onItemRemoved(idx, item);
				}
			}
			break;
		}
	}
}

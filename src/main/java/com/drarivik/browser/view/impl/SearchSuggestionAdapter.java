/*
 * Backs one list of search suggestions drawn from three separately replaced lists. Positions map
 * to Baidu suggestions first, then through items, then plain text strings. Each update method
 * swaps one list's contents and notifies the list, while getCount, getItem and getView read the
 * lists under the same lock. getView inflates one row layout and shows its common section for text
 * or its through section for the other two kinds. It tags child views so one shared click listener
 * can tell which entry was tapped.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.home.data.IBaiduSuggestion;
import com.drarivik.browser.home.data.SuggestionItem;
import com.drarivik.browser.home.view.AsyncImageView;
import com.drarivik.browser.style.SearchAddressBarStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists Baidu suggestions first, then through items, then plain text suggestions.
 */
public class SearchSuggestionAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	int themeMode;
	/**
	 * Shared by every tappable child view; the tag on the tapped view (a string or an
	 * IBaiduSuggestion) is what tells entries apart.
	 */
	private View.OnClickListener clickListener;

	/**
	 * Public and mutable, but the adapter itself changes these lists only inside its synchronized
	 * update methods.
	 */
	public List<String> textSuggestions = new ArrayList<String>();
	public List<SuggestionItem> throughItems = new ArrayList<SuggestionItem>();
	public List<IBaiduSuggestion> baiduSuggestions = new ArrayList<IBaiduSuggestion>();

	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; every row
	 * holds both sections and getView toggles which one is visible.
	 */
	private class ViewHolder {
		View commonView;
		TextView resultText;
		View separatorLine;
		ImageView addIcon;

		View thoughView;
		TextView titleText;
		TextView urlText;
		AsyncImageView thoughImage;

		AsyncImageView actionIcon;
		TextView actionText;
		
		View leftView;
		View rightView;
	}

	public SearchSuggestionAdapter(Context context,
			View.OnClickListener cal) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.clickListener = cal;
	}

	/**
	 * Does not refresh the list; the new value takes effect on the next getView.
	 */
	public void setThemeMode(int themeMode) {
		this.themeMode = themeMode;
	}

	/**
	 * Replaces rather than appends: the list is cleared first, and a null argument leaves it
	 * empty. The other two update methods follow the same pattern.
	 */
	public synchronized void updateTextSuggestions(List<String> textSuggestions) {
		this.textSuggestions.clear();
		if (textSuggestions != null) {
			this.textSuggestions.addAll(textSuggestions);
		}
		this.notifyDataSetChanged();
	}

	public synchronized void updateBaiduSuggestions(List<IBaiduSuggestion> suggestions) {
		this.baiduSuggestions.clear();
		if (suggestions != null) {
			this.baiduSuggestions.addAll(suggestions);
		}
		this.notifyDataSetChanged();
	}

	public synchronized void updateThroughItems(List<SuggestionItem> suggestions) {
		this.throughItems.clear();
		if (suggestions != null) {
			this.throughItems.addAll(suggestions);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		// Example: 2 Baidu suggestions, 1 through item and 3 strings give 6 rows.
		return baiduSuggestions.size() + throughItems.size() + textSuggestions.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// With the counts above, position 1 returns Baidu suggestion 1, position 2 returns through
		// item 0, and position 4 returns text suggestion 4 - 2 - 1 = 1.
		if (baiduSuggestions.size() > position) {
			return baiduSuggestions.get(position);
		} else if (throughItems.size() + baiduSuggestions.size() > position) {
			return throughItems.get(position - baiduSuggestions.size());
		} else {
			final int position2 = position - baiduSuggestions.size() - throughItems.size();
			return textSuggestions.size() == 0 ? null : textSuggestions.get(position2);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever any of the three lists changes.
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		ViewHolder vh;
		View view = convertView;
		if (convertView == null) {
			// One layout serves all three kinds of entry, so any recycled view can be rebound to
			// any position.
			view = inflater.inflate(R.layout.search_result_item, null);
			vh = new ViewHolder();
			vh.commonView = view.findViewById(R.id.CommonView);
			vh.resultText = (TextView) view.findViewById(R.id.result_text);
			vh.addIcon = (ImageView) view.findViewById(R.id.result_add);
			// Set once at inflation; the tag assigned on each bind tells the listener which
			// suggestion's add icon was tapped.
			vh.addIcon.setOnClickListener(clickListener);
			vh.separatorLine = view.findViewById(R.id.item_sep_line);

			vh.thoughView = view.findViewById(R.id.ThoughView);
			vh.titleText = (TextView) view.findViewById(R.id.AutocompleteTitle);
			vh.urlText = (TextView) view.findViewById(R.id.AutocompleteUrl);
			vh.thoughImage = (AsyncImageView) view.findViewById(R.id.ThroughImageView);

			vh.actionIcon = (AsyncImageView) view.findViewById(R.id.throughaction_icon);
			vh.actionText = (TextView) view.findViewById(R.id.throughaction_text);

			vh.leftView = view.findViewById(R.id.left);
			vh.rightView = view.findViewById(R.id.right);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		if (item instanceof IBaiduSuggestion) {
			IBaiduSuggestion baiduItem = (IBaiduSuggestion) item;
			vh.commonView.setVisibility(View.GONE);
			vh.thoughView.setVisibility(View.VISIBLE);

			vh.thoughImage.setImageResource(baiduItem.getIconResource());

			vh.titleText.setTextColor(context.getResources().getColorStateList(
					R.color.kui_address_bar_item_though_text_selector));
			vh.titleText.setText(baiduItem.getTitle());

			vh.urlText.setText(baiduItem.getUrl());
			
			vh.actionText.setText(baiduItem.getActionText());
			vh.actionIcon.setImageResource(baiduItem.getActionIconResource());

			view.setBackgroundResource(R.drawable.kui_address_bar_listitem_though_bmp);
			
			// Both halves carry the suggestion for the shared listener. Calling setOnClickListener
			// again also makes them clickable after a recycled through row disabled them.
			vh.leftView.setTag(baiduItem);
			vh.rightView.setTag(baiduItem);
			vh.leftView.setOnClickListener(clickListener);
			vh.rightView.setOnClickListener(clickListener);
		} else if (item instanceof SuggestionItem) {
			vh.commonView.setVisibility(View.GONE);
			vh.thoughView.setVisibility(View.VISIBLE);

			int favicon = 0;
			int actionIcon  = 0;
			String title = null;
			SuggestionItem thoughItem = (SuggestionItem) item;
			title = thoughItem.getTitle();
			// Only Movie and Novel pick icons; any other type leaves favicon and actionIcon at 0.
			switch (thoughItem.getType()) {
			case Movie:
				favicon = R.drawable.address_though;
				actionIcon = R.drawable.through_action_movie;
				break;
			case Novel:
				favicon = R.drawable.address_though_novel;
				actionIcon = R.drawable.through_action_novel;
				break;
			}
			
			if(TextUtils.isEmpty(thoughItem.getImageUrl())) {
				//no image,set the default image;
				vh.thoughImage.setImageResource(favicon);
			} else {
				//set the image
				vh.thoughImage.setImageURL(thoughItem.getImageUrl());
			}
			vh.titleText.setTextColor(context.getResources().getColorStateList(
					R.color.kui_address_bar_item_though_text_selector));
			vh.titleText.setText(title);
			// Empty strings are written explicitly because a recycled row would otherwise keep the
			// previous entry's text.
			if(TextUtils.isEmpty(thoughItem.getActionText())){
				vh.actionText.setText("");
			} else {
				vh.actionText.setText(thoughItem.getActionText());
			}
			
			if(TextUtils.isEmpty(thoughItem.getUrl())){
				vh.urlText.setText("");
			} else {
				vh.urlText.setText(thoughItem.getUrl());
			}
			
			if(TextUtils.isEmpty(thoughItem.getActionIconUrl())) {
				//default
				vh.actionIcon.setImageResource(actionIcon);
			} else {
				vh.actionIcon.setImageURL(thoughItem.getActionIconUrl());
			}
			// Undoes the listeners a recycled Baidu row may have left, so taps fall through to the
			// list row, which isEnabled leaves enabled.
			vh.leftView.setClickable(false);
			vh.rightView.setClickable(false);
			
			view.setBackgroundResource(R.drawable.kui_address_bar_listitem_though_bmp);
		} else {
			vh.commonView.setVisibility(View.VISIBLE);
			vh.thoughView.setVisibility(View.GONE);
			
			// The text is null when the text list is empty; the row then keeps its previous text
			// and tag.
			String mItem = (String) getItem(position);
			if (mItem != null) {
				vh.resultText.setText(mItem);
				vh.addIcon.setTag(mItem);
			}
			
			vh.addIcon.setImageResource(SearchAddressBarStyle.getResource(themeMode, 12));
			vh.resultText.setTextColor(vh.resultText.getResources()
					.getColor(
							SearchAddressBarStyle.getResource(themeMode, 4)));
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		if (item != null && item instanceof IBaiduSuggestion) {
			return false;
		}
		return super.isEnabled(position);
	}
}

/*
 * Feeds the address-bar suggestion list. Entries of type 4 or 5 collect in bubbleItems, and all of
 * them show together in one header row at position 0, as tappable bubbles in a FlowLayout of at
 * most two lines. Every other entry gets its own row below, so list positions are offset by one
 * while any bubble exists. The query, stored with its scheme removed, decides what a row's title
 * shows.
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
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UrlSuggestionAdapter extends BaseAdapter {

	private class SuggestionViewHolder {
		TextView titleView;
		ImageView iconView;
		TextView addressView;

	}

	private Context context;
	private Vector<HistoryEntry> suggestions = new Vector<HistoryEntry>();
	private Vector<HistoryEntry> bubbleItems = new Vector<HistoryEntry>();
	private LayoutInflater inflater;
	private String query;
	private int mode;
	private View.OnClickListener clickListener;
	private boolean highlightEnabled;
	/**
	 * Removes only type 5 bubbles, while type 4 ones remain. If none are left, the header row
	 * disappears and every suggestion moves up one position.
	 */
	public void clearBubbles(){
		if(bubbleItems == null || bubbleItems.size() == 0) {
			return ;
		}
		// Matches are collected first and removed afterwards, because removing from the Vector
		// while iterating it would throw ConcurrentModificationException.
		List<HistoryEntry> toRemoves = new ArrayList<HistoryEntry>();
		for(HistoryEntry e : bubbleItems){
			if(e != null && e.getType() == 5){
				toRemoves.add(e);
			}
		}
		bubbleItems.removeAll(toRemoves);
		notifyDataSetChanged();
	}
	public void setBubbleClickListener(View.OnClickListener listener){
		this.clickListener = listener;
	}
	/**
	 * The same type split as the constructor uses. The adapter is notified even when item is null.
	 */
	public void addItem(HistoryEntry item){
		
		if(item != null)
		{
			// types 4 and 5 are shown as bubbles
			if((item.getType() == 4 || 
					item.getType() == 5) && bubbleItems != null){
				bubbleItems.add(item);
			} else {
				if(suggestions != null) {
					suggestions.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}
	public UrlSuggestionAdapter(Context context,
			Vector<HistoryEntry> historyItems, String query, int mode) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		if(historyItems != null && historyItems.size() > 0)
		{
			for(HistoryEntry item : historyItems){
				if(item.getType() == 4 || 
						item.getType() == 5){
					bubbleItems.add(item);
				} else {
					suggestions.add(item);
				}
			}
		}
		if (query != null) {
			int index = query.indexOf("://");
			if (index >= 0) {
				query = query.substring(index + 3);
			}
		}
		this.query = query;
		this.mode = mode;
	}
	
	public void setHighlightEnabled(boolean enable){
		this.highlightEnabled = enable;
	}
	
	/**
	 * All bubbles count as a single row; with 3 bubbles and 4 suggestions the count is 5.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if(bubbleItems!= null && bubbleItems.size() > 0){
			count ++;
		}
		if(suggestions != null) {
			count += suggestions.size();
		}
		return count;
	}

	/**
	 * The header position returns the whole bubble Vector, not one entry. With bubbles present,
	 * position 3 maps to suggestion index 2. Any index out of range also falls back to the bubble
	 * Vector.
	 */
	@Override
	public Object getItem(int position) {
		Object ret = null;
		switch (getItemViewType(position)) {
		case 0:
			ret = bubbleItems;
			break;
		case 1:
			int realPosition = position;
			if(bubbleItems != null && !bubbleItems.isEmpty()) {
				realPosition = position - 1;
			}
			if(suggestions.size() > realPosition &&  realPosition >= 0){
				ret = suggestions.get(realPosition);
			} else {
				ret = bubbleItems;
			}
			break;

		default:
			break;
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * The header row cannot be selected as a list item; each bubble inside it handles its own
	 * clicks.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !(getItemViewType(position) == 0);
	}

	@Override
	public int getItemViewType(int position) {
		if(bubbleItems != null && !bubbleItems.isEmpty()){
			if(position == 0){
				return 0;
			}
		}
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type == 0){
			FlowLayout fl = null;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.flowlayout_view, null); 

				fl = (FlowLayout)convertView;
			} else {
				fl = (FlowLayout)convertView;
			}
			// A recycled header still holds the previous bubble views, so it is cleared and
			// rebuilt from the current bubbleItems.
			fl.removeAllViews();
			fl.setMaxLines(2);
			
			if(bubbleItems != null && bubbleItems.size() > 0){
				for(HistoryEntry item : bubbleItems){
					
					View v = LayoutInflater.from(context).inflate(R.layout.bubble_item, null);
					v.setBackgroundResource(R.drawable.address_pop_suggestion_item_background);
					v.findViewById(R.id.buble_item_icon).setVisibility(View.GONE);
					TextView tv = (TextView)v.findViewById(R.id.buble_item_text);
					tv.setText(item.getTitle());
					// The entry is stored in the tag so the shared click listener can tell which
					// bubble was tapped; a listener set after the row is built is not attached
					// until the row is redrawn.
					v.setTag(item);
					if(clickListener != null){
						v.setOnClickListener(clickListener);
					}
					fl.addView(v, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
			
			return fl;
		} else {
			SuggestionViewHolder holder = null;
			if (convertView == null) {
				View inflate = inflater.inflate(
						R.layout.address_bar_layout_list_item, null);
				holder = new SuggestionViewHolder();
				holder.titleView = (TextView) inflate
						.findViewById(android.support.v4.R.id.title);
				holder.iconView = (ImageView) inflate
						.findViewById(android.support.v4.R.id.icon);
				holder.addressView = (TextView) inflate
						.findViewById(R.id.address);
				inflate.setTag(holder);
				convertView = inflate;
			} else {
				holder = (SuggestionViewHolder) convertView.getTag();
			}

			Object item = getItem(position);
			// The bubble Vector returned for an out-of-range position fails this check, and the
			// row is returned without being filled.
			if (!(item instanceof HistoryEntry)) {
				return convertView;
			}

			HistoryEntry historyItem = (HistoryEntry) item;
			if (historyItem.getIcon() != null) {
				holder.iconView.setImageBitmap(historyItem.getIcon());
			} else {
				holder.iconView
						.setImageResource(R.drawable.bookmark_default_icon);
			}
			holder.addressView.setText(historyItem.getUrl());

			// With an empty or blank query, the title line shows the URL.
			if (query == null || query.trim().length() <= 0) {
				holder.titleView.setText(historyItem.getUrl());
				return convertView;
			}

			// Match types 1 to 3 try the title first, then the display name, then the URL; any
			// other match type always shows the URL.
			switch (historyItem.getMatchType()) {
			case 1:
			case 2:
			case 3:
				if (!TextUtils.isEmpty(historyItem.getTitle())) {
					holder.titleView.setText(historyItem.getTitle());
				} else if (!TextUtils.isEmpty(historyItem.getDisplayName())) {
					holder.titleView.setText(historyItem.getDisplayName());
				} else {
					holder.titleView.setText(historyItem.getUrl());
				}
				break;

			default:
				holder.titleView.setText(historyItem.getUrl());
				break;
			}

			return convertView;
		}
		

	}
}

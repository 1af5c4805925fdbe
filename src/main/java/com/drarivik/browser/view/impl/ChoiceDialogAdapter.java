/*
 * Supplies the rows of a search-engine choice list. Each row shows the engine's keyword, a check
 * mark on the chosen position, and a logo. The logo is the engine's large icon when it has one;
 * otherwise it is loaded by keyword with a default image. Optional per-position text sizes can
 * override the size given in the row layout.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.armorfly.premium.R;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.AsyncImageView;

import java.util.List;

public class ChoiceDialogAdapter extends BaseAdapter {

	List<SearchEngine> items;

	private LayoutInflater inflater;

	/**
	 * A change made through setCheckedPosition only shows up the next time getView binds the rows.
	 */
	private int checkedPosition;
	
	/**
	 * Sizes in scaled pixels, indexed by position. An entry of 0 or a missing entry keeps the
	 * layout's size.
	 */
	private int[] textSizes;

	public ChoiceDialogAdapter(Context context, List<SearchEngine> items, int checkedPosition) {
		this.items = items;
		this.checkedPosition = checkedPosition;
		inflater = LayoutInflater.from(context);
	}

	private int textSizeAt(int position) {
		if (textSizes == null || position < 0 || position >= textSizes.length) {
			return 0;
		}
		return textSizes[position];
	}
	
	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}
	
	public void setTextSizes(int[] textSizes) {
		this.textSizes = textSizes;
	}
	
	private class ViewHolder {
		AsyncImageView logo;
		CheckedTextView choiceText;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_choice_search_engine_item, null);
			// The tag records the layout's original text size in pixels when the row is inflated.
			// This lets a recycled row that received an override go back to that size.
			convertView.setTag(((CheckedTextView) convertView.findViewById(R.id.dialog_search_engine_choice_text)).getTextSize());
		}

		holder.logo = (AsyncImageView) convertView.findViewById(R.id.dialog_search_engine_logo);
		holder.choiceText = (CheckedTextView) convertView.findViewById(R.id.dialog_search_engine_choice_text);
		if (position == checkedPosition) {
			holder.choiceText.setChecked(true);
		} else {
			holder.choiceText.setChecked(false);
		}
		SearchEngine data = items.get(position);

		if (position != -1 && position < items.size()) {
			holder.choiceText.setText(data.getKeyword());
		}

		if (position != -1 && position < items.size()) {
			String keyword = data.getKeyword();
			Bitmap largeIcon = data.getLargeIcon();
			if (largeIcon != null) {
				holder.logo.setImageBitmap(largeIcon);
			} else {
				holder.logo.setImageURL(keyword, R.drawable.default_search_engine_logo);
			}
		}
		
		// Example: sizes {16, 0} give position 0 a 16 sp size. Position 1, and any position past
		// the end of the array, fall back to the stored pixel size.
		int size = textSizeAt(position);
		if (size != 0) {
			holder.choiceText.setTextSize(size);
		} else {
			holder.choiceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) convertView.getTag());
		}

		return convertView;
	}

}

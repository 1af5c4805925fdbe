/*
 * Adapts an array of labels to single-choice dialog rows, checking the row whose position equals
 * checkedIndex and optionally giving each row its own text size. layoutType chooses the layout.
 * Each view holder keeps the layout's original text size, so rows without an override are restored
 * after recycling.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.armorfly.premium.R;

public class SmartDialogAdapter extends BaseAdapter {
	private class ViewHolder {
		private CheckedTextView checkedText;
		private float defaultTextSize;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private CharSequence[] items;
	private int checkedIndex;
	private int layoutType;
	private int[] textSizes;
	
	public SmartDialogAdapter(Context context, CharSequence[] items, int checkedIndex, int layoutType) {
		this.context = context;
		this.items = items;
		this.layoutType = layoutType;
		this.checkedIndex = checkedIndex;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Returns 0 when no sizes are set or the index is outside the array, and getView reads 0 as
	 * "use the default". Example: sizes {14, 18} give 18 for position 1 and 0 for position 2.
	 */
	private int getTextSize(int index) {
		int size = 0;
		if(textSizes != null) {
			if(index >= 0 && index < textSizes.length) {
				size = textSizes[index];
			}
		}
		return size;
	}
	
	/**
	 * Does not notify the list; the new mark shows on the next getView.
	 */
	public void setCheckedIndex(int index) {
		this.checkedIndex = index;
	}
	public void setTextSizes(int[] sizes) {
		textSizes = sizes;
	}
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		if(position < getCount()) {
			return items[position];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;
		if(view == null) {
			switch(layoutType) {
			case 0:
				view = inflater.inflate(R.layout.dialog_choice_item, null);
				break;
			case 1:
				view = inflater.inflate(R.layout.dialog_choice_item_type_1, null);
				break;
			}
			vh = new ViewHolder();
			vh.checkedText = (CheckedTextView)view.findViewById(R.id.dialog_choice_text);
			// Read in pixels from the freshly inflated view before any override, so it is the
			// layout's own size.
			vh.defaultTextSize = vh.checkedText.getTextSize();
			view.setTag(vh);
		} else {
			vh = (ViewHolder)view.getTag();
		}
		
		if(position == checkedIndex) {
			vh.checkedText.setChecked(true);
		} else {
			vh.checkedText.setChecked(false);
		}
	
		if(position != -1 && position < items.length && items[position] != null) {
			vh.checkedText.setText(items[position]);
		}
		
		int size = getTextSize(position);
		if(size != 0) {
			vh.checkedText.setTextSize(size);
		} else {
			// The pixel unit matches what getTextSize returned, while the override above uses
			// setTextSize's default scaled-pixel unit.
			vh.checkedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, vh.defaultTextSize);
		}
		return view;
	}
}

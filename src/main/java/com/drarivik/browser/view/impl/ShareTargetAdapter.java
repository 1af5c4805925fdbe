/*
 * A list adapter that shows one ShareTarget per row, using the label text, the text colour and the
 * icon. Each row inflates the supplied layout once and caches its text and icon views in a
 * ViewHolder kept in the view's tag.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ShareTargetAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	List<ShareTarget> items;
	int layoutResId = 0;

	public ShareTargetAdapter(Context context, List<ShareTarget> items, int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutResId = layoutResId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a newly inflated row looks up its child views, and recycled rows take them from the
		// tag; the layout must contain both ids, or the setters below will throw.
		if (convertView == null) {
			// Inflating with a null parent means the root's layout parameters from the XML are not
			// applied.
			convertView = inflater.inflate(layoutResId, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(items.get(position).label);
		holder.textView.setTextColor(items.get(position).textColor);
		holder.iconView.setImageDrawable(items.get(position).icon);
		return convertView;
	}

	static class ViewHolder {
		TextView textView;
		ImageView iconView;
	}
}

/*
 * Lists entries from a string-array resource in a ListView. setUp hands the array to an adapter
 * that styles the part of each entry before the first "(" in bold black.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;

public class SpecialThanksSettingView extends ToolkitContentView {
	
	private ListView thanksListView;
	public SpecialThanksSettingView(Context context) {
		super(context);
	}

	public SpecialThanksSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpecialThanksSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTitle(Activity context) {
		context.setTitle(R.string.dummy_ae_320);
	}

	@Override
	public void setUp() {
		thanksListView = (ListView) findViewById(R.id.special_thanks_listview);
		String[] thanksArray = mContext.getResources().getStringArray(R.array.special_thanks);
		SpecialThanksAdapter adapter = new SpecialThanksAdapter(thanksArray);
		thanksListView.setAdapter(adapter);
	}

	/**
	 * Adapter over a fixed array; a null array gives a count of 0, so getView is never asked for a
	 * row.
	 */
	private class SpecialThanksAdapter extends BaseAdapter {
		private String[] names;

		public SpecialThanksAdapter(String[] names) {
			this.names = names;
		}

		@Override
		public int getCount() {
			return this.names == null ? 0 : names.length;
		}

		@Override
		public Object getItem(int position) {
			return this.names == null ? null : this.names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			// Reuses a recycled row when there is one and inflates a new one only when convertView
			// is null.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.setting_special_thanks_activity_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.special_thanks_item);
			String val = this.getItem(position).toString();
			// The styled span ends at the first "(" or, when there is none, at the end of the
			// string. For "Alex (design)" it covers indices 0 to 5, which is "Alex " including the
			// space.
			int realNameEndPos = val.contains("(") ? val.indexOf("(") : val.length();
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
			SpannableStringBuilder builder = new SpannableStringBuilder(val);
			builder.setSpan(colorSpan, 0, realNameEndPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			builder.setSpan(boldSpan, 0, realNameEndPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tv.setText(builder);
			return convertView;
		}

	}
}

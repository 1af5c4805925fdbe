/*
 * Shows a list of trending words as tappable text chips in a wrapping flow layout, and passes the
 * tapped chip to one click listener set on the whole view.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.view.FlowLayout;

import java.util.List;

/**
 * Trending words as a flow of text chips, wrapped onto as many lines as they need. Each chip
 * carries its HotWord as tag.
 */
public class TrendingView extends FlowLayout {

    public interface OnItemClickListener {
        void onClick(TextView tv);
    }

    private OnItemClickListener mListener;

    public TrendingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setData(List<HotWord> words) {
        // Old chips are removed first, so each call replaces the chips rather than adding to them;
        // a null list leaves the view empty.
        removeAllViews();
        if (words == null) {
            return;
        }
        // A 4 dp gap in pixels; at density 2.0 it is 8 px, so each chip has 16 px side and 8 px
        // vertical padding, and with 8 px margins on every side neighbouring chips sit 16 px
        // apart.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        for (HotWord word : words) {
            final TextView tv = new TextView(getContext());
            tv.setText(word.getTitle());
            tv.setTag(word);
            tv.setPadding(2 * gap, gap, 2 * gap, gap);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so one set after setData still
                    // gets clicks; it receives the TextView, whose tag holds the HotWord.
                    if (mListener != null) {
                        mListener.onClick(tv);
                    }
                }
            });
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(gap, gap, gap, gap);
            addView(tv, lp);
        }
    }
}

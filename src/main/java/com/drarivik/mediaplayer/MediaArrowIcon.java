/*
 * Compound icon view made of a glyph TextView and an arrow TextView, both inflated from one
 * layout. setIcon loads the glyph text from a string resource. setClicked switches the glyph to
 * its highlighted colour and shows the arrow, or restores the normal colour and hides the arrow.
 */
package com.drarivik.mediaplayer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class MediaArrowIcon extends FrameLayout
{
	private TextView iconView;
	private TextView arrowView;

	public MediaArrowIcon(Context context)
	{
		super(context);
		initView(context);
	}

	public MediaArrowIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public MediaArrowIcon(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * All three constructors route here, so the child views exist before setClicked or setIcon can
	 * be called.
	 */
	private void initView(Context context)
	{
		inflate(context, R.layout.mp_arrow_icon, this);
		iconView = (TextView)findViewById(android.support.v4.R.id.icon);
		arrowView = (TextView)findViewById(R.id.arrow);
	}
	
	public void setClicked(boolean clicked)
	{
		if(clicked)
		{
			iconView.setTextColor(ContextCompat.getColor(getContext(), R.color.mp_status_bar_icon_font_clicked));
			arrowView.setVisibility(View.VISIBLE);
		}
		else
		{
			iconView.setTextColor(ContextCompat.getColor(getContext(), R.color.mp_status_bar_icon_font));
			// INVISIBLE rather than GONE keeps the arrow's space, so toggling does not shift the
			// icon.
			arrowView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * icon is a string resource ID whose text is the glyph shown in iconView.
	 */
	public void setIcon(int icon)
	{
		iconView.setText(getResources().getString(icon));
	}
}

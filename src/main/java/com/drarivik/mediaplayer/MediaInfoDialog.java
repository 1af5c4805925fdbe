/*
 * Overlay that shows a message next to a type indicator. setInfoType picks the indicator. The
 * fast-forward and fast-reverse resource IDs show dedicated images and hide the glyph view. Any
 * other string resource ID is drawn as a glyph in typeIcon. setInfoText only replaces the message.
 */
package com.drarivik.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

public class MediaInfoDialog extends RelativeLayout
{
	private TextView infoText;

	private IconFontTextView typeIcon;
	private ImageView fastForwardIcon;
	private ImageView fastReverseIcon;

	public MediaInfoDialog(Context context)
	{
		super(context);
		initView(context);
	}

	public MediaInfoDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public MediaInfoDialog(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context)
	{
		inflate(context, R.layout.mp_info_dialog, this);

		typeIcon = (IconFontTextView)findViewById(R.id.mp_info_type);
		infoText = (TextView)findViewById(R.id.mp_info_text);
		fastForwardIcon = (ImageView)findViewById(R.id.mp_fast_forward);
		fastReverseIcon = (ImageView)findViewById(R.id.mp_fast_reverse);
	}

	public void setInfoText(String info)
	{
		infoText.setText(info);
	}

	/**
	 * After each call exactly one indicator is visible: an unused image is INVISIBLE, and the
	 * glyph view is GONE whenever an image is used.
	 */
	public void setInfoType(int resId)
	{
		if(resId == R.string.iconfont_fast_forward)
		{
			typeIcon.setVisibility(View.GONE);
			fastForwardIcon.setVisibility(View.VISIBLE);
			fastReverseIcon.setVisibility(View.INVISIBLE);
		}
		else if(resId == R.string.iconfont_fast_reverse)
		{
			typeIcon.setVisibility(View.GONE);
			fastForwardIcon.setVisibility(View.INVISIBLE);
			fastReverseIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			// Any other ID is treated as a glyph string, so it must name a string resource.
			typeIcon.setText(resId);
			typeIcon.setVisibility(View.VISIBLE);
			fastForwardIcon.setVisibility(View.INVISIBLE);
			fastReverseIcon.setVisibility(View.INVISIBLE);
		}
	}
}

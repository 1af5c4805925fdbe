/*
 * Top bar for the player with a back button, media title, time label, battery glyph and two arrow
 * icons for open and share. Taps go to a MediaStatusBarInterface when one is set. After an open or
 * share tap that icon is highlighted and the other cleared, so at most one arrow shows until
 * resetState clears both. The owner supplies the title and current time through setters.
 */
package com.drarivik.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStatusBar extends LinearLayout implements View.OnClickListener
{
	private IconFontTextView backButton;
	private TextView titleView;
	private MediaArrowIcon openIcon, shareIcon;
	private TextView timeView;
	private IconFontTextView batteryIcon;
	
	private View openContainer, shareContainer;

	private MediaStatusBarInterface statusBarInterface;

	public MediaStatusBar(Context context)
	{
		super(context);
		initView(context);
	}

	public MediaStatusBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public MediaStatusBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * Formats wall-clock time in the default time zone in 12-hour form, so 14:05 shows as "02:05".
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatTime(long mills)
	{
		return new SimpleDateFormat("hh:mm").format(new Date(mills));
	}

	private void initView(Context context)
	{
		inflate(context, R.layout.mp_status_bar, this);

		backButton = (IconFontTextView)findViewById(R.id.mp_status_back);
		titleView = (TextView)findViewById(R.id.mp_status_title);
		openIcon = (MediaArrowIcon)findViewById(R.id.mp_status_open);
		timeView = (TextView)findViewById(R.id.mp_status_time);
		batteryIcon = (IconFontTextView)findViewById(R.id.mp_status_battery);
		shareIcon = (MediaArrowIcon)findViewById(R.id.mp_status_share);
		
		openContainer = findViewById(R.id.mp_status_open_container);
		shareContainer = findViewById(R.id.mp_status_share_container);

		// The icons' glyphs are set here from string resources.
		openIcon.setIcon(R.string.iconfont_open_file);
		shareIcon.setIcon(R.string.iconfont_share);

		// The icons and their containers share one listener, and onClick treats each icon ID and
		// its container ID alike.
		backButton.setOnClickListener(this);
		openIcon.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		
		openContainer.setOnClickListener(this);
		shareContainer.setOnClickListener(this);
		// Starts with neither arrow showing.
		resetState();
	}

	public void resetState()
	{
		openIcon.setClicked(false);
		shareIcon.setClicked(false);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.mp_status_back:
			if(statusBarInterface != null)
			{
				statusBarInterface.onBack();
			}
			break;
		case R.id.mp_status_open_container:
		case R.id.mp_status_open:
			if(statusBarInterface != null)
			{
				statusBarInterface.onOpen();
			}
			// The highlight is set even when no interface is attached.
			openIcon.setClicked(true);
			shareIcon.setClicked(false);
			break;
		case R.id.mp_status_share_container:
		case R.id.mp_status_share:
			if(statusBarInterface != null)
			{
				statusBarInterface.onShare();
			}
			shareIcon.setClicked(true);
			openIcon.setClicked(false);
			break;
		default:
			break;
		}
	}

	public void setBatteryStatus(int level, boolean isCharging)
	{
		
	}

	public void setCurrTime(long mills)
	{
		timeView.setText(formatTime(mills));
	}

	public void setMediaStatusBarInterface(MediaStatusBarInterface statusBarInterface)
	{
		this.statusBarInterface = statusBarInterface;
	}

	public void setMediaTitle(String title)
	{
		titleView.setText(title);
	}

	public interface MediaStatusBarInterface
	{
		void onBack();

		void onOpen();

		void onShare();
	}
}

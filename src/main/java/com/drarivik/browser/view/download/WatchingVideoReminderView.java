/*
 * Controls a new-video reminder bar whose views are supplied by the caller. setRootView,
 * setReminderView and setReminderText must all run before setVisible or updateMargin, which use
 * those views without null checks. Showing the bar places it above the toolbar when the toolbar is
 * shown, fills in the text, starts a 3000 ms auto-hide on hideHandler and reports stat 1; a tap on
 * the reminder reports stat 2.
 */
package com.drarivik.browser.view.download;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.MainController;
import com.drarivik.browser.stats.PullTipsStats;

public class WatchingVideoReminderView implements View.OnClickListener{

	private View rootView;
	private View reminderView;
	private TextView reminderText;
	
	private MainController mainController;
	
	public WatchingVideoReminderView(MainController controller){
		this.mainController = controller;
	}
	
	
	/**
	 * Hides the bar when the delayed message arrives unless it is already hidden; unlike the
	 * download bar, it sends nothing to the main handler.
	 */
	private Handler hideHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(rootView.getVisibility() == View.VISIBLE)
			{
				setVisible(false);
			}
		}
	};
	
	/**
	 * Clearing the pending message first makes each show restart the 3000 ms countdown.
	 */
	private void resetHideTimer(long delay) {
	
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, delay);
	}
	
	public void setRootView( View rootView )
	{
		this.rootView= rootView; 
	}
	
	public void setReminderText(TextView view)
	{
		this.reminderText = view;
	}
	
	
	public void notifyMainHandler(boolean anim) 
	{
		Handler mainHandler = mainController.getHandler();
		// Message what is 104, with the boxed anim flag as obj.
		mainHandler.sendMessage(mainHandler.obtainMessage(104, anim));
	}
	
	public void setReminderView( View reminder ) 
	{
		this.reminderView = reminder;
		// Clicks on this view reach onClick, which reports only for the video_reminder id.
		this.reminderView.setOnClickListener(this);
	}
	
	public void updateMargin( boolean visible )
	{
		// Adjusts only while the bar is VISIBLE: the margin is the toolbar height when visible is
		// true, otherwise zero.
		if( rootView.getVisibility() == View.VISIBLE )
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)reminderView.getLayoutParams();
			if( visible )
			{
				int marginBottom = mainController.getContext().getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_height);
				params.setMargins(0, 0, 0, marginBottom);
			} else
			{
				params.setMargins(0, 0, 0, 0);
			}
			reminderView.setLayoutParams(params);
		}
	}
	
	public void setVisible(boolean visible) 
	{
		if( visible )
		{
			//区别主页和网页设置全屏之后其边距的设置
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)reminderView.getLayoutParams();
			if( mainController.getToolBar().isShown() ) 
			{
				int marginBottom = mainController.getContext().getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_height);
				params.setMargins(0, 0, 0, marginBottom);
			} else 
			{
				params.setMargins(0, 0, 0, 0);
			}
			reminderView.setLayoutParams(params);
			
			rootView.setVisibility(View.VISIBLE);
			String cloudString = CloudConfig.getPullTipsWords();
			// An empty or null cloud value falls back to the bundled reminder_new_video string.
			String reminderString = TextUtils.isEmpty(cloudString) 
					? mainController.getContext().getString(R.string.reminder_new_video) : cloudString;
					
			reminderText.setText(reminderString);
			resetHideTimer(3000);
			PullTipsStats.reportPullTips(1);
		} else 
		{
			rootView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{		
		case R.id.video_reminder:
			PullTipsStats.reportPullTips(2);
			break;

		default:
			break;
		}
	}
	
}

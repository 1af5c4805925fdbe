/*
 * Shows a transient bar when a download finishes: it names the file, picks an icon and a button
 * label from the file's category, and opens the file when the button is pressed. The layout is
 * inflated lazily from a ViewStub on the first setVisible call. The caller must set the file name,
 * download id and task beforehand, because they are read when the bar is shown and when it is
 * clicked. Each show schedules an automatic hide after 3000 ms on hideHandler; both that timer and
 * a button press hide the bar and send message 103 to MainController's handler.
 */
package com.drarivik.browser.view.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.stats.DownloadPopupStats;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.InterceptTouchRelativeLayout;
import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.toolkit.ToolkitActivity;

import ks.cm.antivirus.common.utils.ProcessUtils;

public class DownloadDoneView implements View.OnClickListener{

	private View rootView;
	private InterceptTouchRelativeLayout layout;
	
	private IconFontTextView typeIcon;
	private TextView nameView;
	private TextView playButton;
	
	private MainController mainController;
	
	/**
	 * Fallback source of DownloadItemInfo in onClick when DownloadController has no task for
	 * downloadId.
	 */
	private DownloadCallback downloadTask;
	private long downloadId;
	private String fileName;
	/**
	 * Derived from fileName in bindFileInfo; it also decides in onClick whether the offline-pages
	 * list or the file itself is opened.
	 */
	private String fileCategory;
	
	public DownloadDoneView(MainController controller){
		this.mainController = controller;
	}
	
	
	/**
	 * Created at field initialization, so it runs on the looper of the thread that constructs this
	 * view. A delayed message hides the bar only if it is still VISIBLE, so a timer left pending
	 * after a button press does nothing.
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
				notifyMainHandler(false);
			}
		}
	};
	
	/**
	 * Runs its setup once, guarded by rootView being null. After the first inflate the ViewStub is
	 * gone from the hierarchy and a later findViewById returns null, hence the null check.
	 */
	private void inflateView() {
		if (rootView == null) {
			BrowserRootView parent = mainController.getRootView();
			ViewStub vs = (ViewStub) parent.findViewById(R.id.vs_download_done_root_view);
			if (vs != null) {
				vs.inflate();
			}
			rootView = parent.findViewById(R.id.download_done_root_view);
			
			layout = (InterceptTouchRelativeLayout) rootView.findViewById(R.id.download_done_layout);
			layout.setIsInterceptTouch(true);
			nameView = (TextView) rootView.findViewById(R.id.download_name);
			typeIcon = (IconFontTextView) rootView.findViewById(R.id.download_type_icon);
			playButton = (TextView) rootView.findViewById(R.id.download_done_play_btn);
			playButton.setOnClickListener(this);
		}
	}
	
	/**
	 * If fileName is empty the category is not recomputed, so the value from an earlier show
	 * remains.
	 */
	private void bindFileInfo() 
	{
		if( !TextUtils.isEmpty(fileName) )
		{
			fileCategory = FileUtils.getFileCategory(fileName);
		}
		nameView.setText(fileName);
		
		// Switching on a null String throws NullPointerException, so a null category goes straight
		// to the generic file icon and check label. For example, "apk" gives the apk icon with the
		// install label, while "video" and "audio" use the play label.
		if( null != fileCategory)
		{
			switch(fileCategory)
			{
			case "zip":
				typeIcon.setText(R.string.iconfont_download_dialog_zip_icon);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			case "apk":
				typeIcon.setText(R.string.iconfont_download_dialog_apk_icon);
				playButton.setText(R.string.dl_complete_view_btn_install);
				break;
			case "html":
				typeIcon.setText(R.string.iconfont_download_dialog_html_icon);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			case "pic":
				typeIcon.setText(R.string.iconfont_download_dialog_picture_icon);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			case "doc":
				typeIcon.setText(R.string.iconfont_download_dialog_doc_icon);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			case "video":
				typeIcon.setText(R.string.iconfont_download_dialog_video_icon);
				playButton.setText(R.string.dl_complete_view_btn_play);
				break;
			case "audio":
				typeIcon.setText(R.string.iconfont_download_audio_icon);
				playButton.setText(R.string.dl_complete_view_btn_play);
				break;
			case "offline_pages":
				typeIcon.setText(R.string.iconfont_download_offline_pages);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			default :
				typeIcon.setText(R.string.iconfont_download_file_icon);
				playButton.setText(R.string.dl_complete_view_btn_check);
				break;
			
			}
		} else
		{
			typeIcon.setText(R.string.iconfont_download_file_icon);
			playButton.setText(R.string.dl_complete_view_btn_check);
		}
	}
	
	public void setDownloadId(long taskId) {
		this.downloadId = taskId;
	}
	
	public void setDownloadTask(DownloadCallback task) 
	{
		downloadTask = task;
	}
	
	/**
	 * Read by bindFileInfo when the bar is shown and by onClick for the stats report, so set it
	 * before setVisible(true).
	 */
	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}
	
	/**
	 * Removing the pending what=0 message first means repeated shows restart the countdown instead
	 * of queuing several hides.
	 */
	private void resetHideTimer(long delay) {
	
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, delay);
	}
	
	/**
	 * Both branches inflate first so that rootView and layout exist. Hiding uses INVISIBLE, which
	 * hideHandler and updateMargin treat as not shown.
	 */
	public void setVisible(boolean visible) 
	{
		inflateView();
		if( visible )
		{
			//区别主页和网页设置全屏之后其边距的设置
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
			// The bottom margin equals the toolbar height only while the toolbar is shown, which
			// keeps the bar above it; otherwise the bar sits at the bottom edge.
			if( mainController.getToolBar().isShown() ) 
			{
				int marginBottom = mainController.getContext().getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_height);
				params.setMargins(0, 0, 0, marginBottom);
			} else 
			{
				params.setMargins(0, 0, 0, 0);
			}
			layout.setLayoutParams(params);
			
			// Name, icon and label are refreshed on each show from the current fileName.
			bindFileInfo();
			// A finished address-bar video download counts toward the rating prompt.
			PrefSettingsModel.getInstance().removeVideoDownloadName(fileName);
			rootView.setVisibility(View.VISIBLE);
			resetHideTimer(3000);

		} else 
		{
			rootView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Called when the toolbar state changes while the bar is up. It does nothing before inflation
	 * or while the bar is hidden, since setVisible(true) recomputes the margin anyway.
	 */
	public void updateMargin( boolean visible )
	{
		if( null != rootView && rootView.getVisibility() == View.VISIBLE )
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
			if( visible )
			{
				int marginBottom = mainController.getContext().getResources().getDimensionPixelSize(R.dimen.homepage_toolbar_height);
				params.setMargins(0, 0, 0, marginBottom);
			} else
			{
				params.setMargins(0, 0, 0, 0);
			}
			layout.setLayoutParams(params);
		}
	}
	
	/**
	 * 通知主界面
	 */
	public void notifyMainHandler(boolean anim) 
	{
		Handler mainHandler = mainController.getHandler();
		// Message what is 103 and obj is the boxed anim flag; every call from this class passes
		// false.
		mainHandler.sendMessage(mainHandler.obtainMessage(103, anim));
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.download_done_play_btn:
			// The bar is hidden before acting, and MainController is notified afterward in every
			// case.
			setVisible(false);
			// The file is opened only in the main process; elsewhere a press just hides the bar
			// and reports.
			if( ProcessUtils.isMainProcess(mainController.getContext()) )
			{
				// Offline pages open the file list in the toolkit screen instead of a single file,
				// then store false for the offline filter preference and clear the menu bubble and
				// the menu popup's shown state.
				if( null != fileCategory && fileCategory.equals("offline_pages") ) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("file_category_index", "offline_pages");
					ToolkitActivity.startToolkit(mainController.getActivity(), R.layout.list_files_layout, bundle, 35);
					PrefSettingsModel.getInstance().saveOfflineFilterShown(false);
					mainController.getToolBar().setMenuBubbleVisible(false);
					mainController.menuPopWindow.setShown(false);
				} else
				{
					// Prefers the live task from DownloadController and falls back to the stored
					// callback's info; if both are null, nothing is opened.
					DownloadItemInfo info = DownloadController.getInstance().getTask(downloadId);
					if( null == info && null != downloadTask )
					{
						info = downloadTask.getInfo();
					}
					if( null != info )
					{
						DownloadActions.handleDownloadOpenInternal(mainController.getContext(), false, info, true);
					}
				}
			}
			notifyMainHandler(false);
			// Stats are reported only when a file name is known.
			if( !TextUtils.isEmpty(fileName))
			{
				DownloadPopupStats.reportDownloadPopup(3, false, true, false, fileName);
			}
			break;

		default:
			break;
		}
	}
	
}

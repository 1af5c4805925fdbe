/*
 * Turns a WebView geolocation permission request into a high-priority bottom info bar that shows
 * the requesting origin with Deny and Allow labels. The handler registers itself as both the bar's
 * button listener and its show listener. Either button answers the stored GeolocationPermissions
 * callback for that same origin. It then tells the optional GeolocationHandlerListener that the
 * request is handled.
 */
package com.drarivik.browser.content.widget.infobar.handler;

import android.content.Context;
import android.view.View;
import android.webkit.GeolocationPermissions;

import com.armorfly.premium.R;
import com.drarivik.browser.content.widget.infobar.BottomInfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBarOnShowListener;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

public class GeolocationHandler implements BottomInfoBar.BottomInfoBarListener, InfoBarOnShowListener {

	private BottomInfoBar infoBar;
	private GeolocationPermissions.Callback callback;
	private String origin;
	
	private GeolocationHandlerListener listener;
	
	public GeolocationHandler(GeolocationPermissions.Callback allowCallback,
			String origin2, Context context,GeolocationHandlerListener listener) {
		super();
		
		infoBar = new BottomInfoBar(null, context, InfoBar.InfoBarType.QueryLocation);
		infoBar.setListener(this);
		infoBar.setShowListener(this);
		infoBar.setSortOrder(2147483347);
		
		infoBar.bind(BottomInfoBar.ContentMode.IMAGE_AND_CONTENT, origin2 + " " + context.getString(R.string.geolocation_info_bar_message), 
				context.getString(R.string.deny), context.getString(R.string.allow),
				R.drawable.infobar_geolocation, null, null);
		// This later value, one below Integer.MAX_VALUE, is the sort order the bar keeps.
		infoBar.setSortOrder(2147483646);
		infoBar.setPriority(InfoBar.InfoBarPriority.HIGH);
		
		callback = allowCallback;
		origin = origin2;
		this.listener = listener;
	}

	@Override
	public void onCancel() {
		UserBehaviorLogManager.report("89", "10");
		
		// Passes allow as false with retain as true, so WebView keeps this refusal for the origin.
		callback.invoke(origin, false, true);
		
		if(listener != null){
			listener.onHandled();
		}
	}

	@Override
	public void onConfirm(View view) {
		UserBehaviorLogManager.report("89", "9");
		
		callback.invoke(origin, true, true);
		
		if(listener != null){
			listener.onHandled();
		}
	}

	@Override
	public void onShow(InfoBar infoBar, boolean show) {
		UserBehaviorLogManager.report("89", "8");
	} 

	public InfoBar getInfoBar() {
		return infoBar;
	}
	
	public interface GeolocationHandlerListener{
		void onHandled();
	}

}

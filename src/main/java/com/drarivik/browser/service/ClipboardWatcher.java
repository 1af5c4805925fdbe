/*
 * Watches the system clipboard and shows a QuickOpenView overlay offering to open the link when
 * text containing a web URL is copied while the browser is not in the foreground. start registers
 * a ClipChangeListener. Its callback passes each change through a chain of early returns before
 * calling showQuickOpen. destroy removes that listener and does nothing unless start ran first.
 * hideQuickOpen closes the overlay from outside.
 */
package com.drarivik.browser.service;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClipboardWatcher {

	static final String TAG = ClipboardWatcher.class.getSimpleName();

	/**
	 * The last trimmed clip text that was handled, used to ignore repeated copies of the same
	 * text.
	 */
	private String lastText;

	private Context context;

	private ClipboardManager clipboardManager;
	private QuickOpenView quickOpenView;
	private ClipChangeListener clipListener;

	public ClipboardWatcher(Context context) {
		this.context = context;
	}

	class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

		private ClipboardManager clipboardManager;

		ClipChangeListener(ClipboardManager p_clipboardManager) {
			clipboardManager = p_clipboardManager;
		}

		@Override
		public void onPrimaryClipChanged() {
			// With copy-to-open turned off, the change is dropped but the listener stays
			// registered.
			if (!PrefSettingsModel.getInstance().isCopyToOpenStatus()) {
				Logger.d(TAG, "[Error] Clipboard listerner should be unregistered.");
				return;
			}
			if (isBrowserInForeground()) {
			    return;
			}
			ClipData clipData = clipboardManager.getPrimaryClip();
			if (clipData == null) {
			    return;
			}
			ClipData.Item itemAt = clipData.getItemAt(0);
			if (itemAt.getText() == null) {
			    return;
			}
			String newText = itemAt.getText().toString().trim();
			if (TextUtils.isEmpty(newText) || newText.equals(lastText)) {
			    return;
			}
			// Recorded before the URL check, so copying the same non-URL text twice reaches this
			// point only once.
			lastText = newText;
			String validURL = AppRuntimeUtils.extractUrlFromText(lastText);
			if (!TextUtils.isEmpty(validURL) && Patterns.WEB_URL.matcher(validURL).matches()) {
			    showQuickOpen(validURL);
			}
		}
	}

	private String[] getRunningPackages() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am
				.getRunningAppProcesses();

		Set<String> packages = new HashSet<String>();
		// Collects the packages of every foreground-importance process; the set removes packages
		// listed by several processes.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				packages.addAll(Arrays.asList(appProcess.pkgList));
			}
		}

		return packages.toArray(new String[packages.size()]);
	}

	public void start() {
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipListener = new ClipChangeListener(clipboardManager);
		clipboardManager.addPrimaryClipChangedListener(clipListener);
		Log.i(TAG, ClipboardWatcher.class.getSimpleName() + " onCreate");
	}

	protected void showQuickOpen(String url) {
	    // Below Android M no permission check is made; from M on, nothing is shown without overlay
	    // permission.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(KApplication.getInstance())) {
	        // A visible overlay is reused and only gets the new URL. A hidden one was removed from
	        // the window manager by hide, so a fresh view is built.
	        if (quickOpenView == null || !quickOpenView.isShowing()) {
	            quickOpenView = new QuickOpenView(context);
            }
            quickOpenView.setData(url);
        }
    }

	public void hideQuickOpen(){
    	if (quickOpenView != null && quickOpenView.isShowing()) {
            quickOpenView.hide();
        }
    }
	/**
     * 浏览器是否在前台
     */
    protected boolean isBrowserInForeground() {
        // True when this app's package, or either of two fixed package names, is among the
        // foreground packages.
        String[] packages = getRunningPackages();
        boolean inForeground = false;
        for (String pkg : packages) {
            if (null != pkg && (pkg.equals(context.getPackageName()) || pkg.equals("com.drarivik.browser_fast")
                    || pkg.equals("com.telbenex.cb"))) {
                inForeground = true;
                break;
            }
        }
        return inForeground;
    }

	public void destroy() {
		Log.i(TAG, ClipboardWatcher.class.getSimpleName() + " onDestroy");
		// Removes only the clipboard listener; an overlay that is still showing stays until
		// hidden.
		if (clipboardManager != null && clipListener != null) {
			clipboardManager.removePrimaryClipChangedListener(clipListener);
		}
	}
}

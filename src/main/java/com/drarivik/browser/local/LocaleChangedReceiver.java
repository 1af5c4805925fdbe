/*
 * Reacts to a broadcast by handing the received intent and context to GCMReportService.report
 * through BackgroundExecutor, logging before and after.
 */
package com.drarivik.browser.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.push.GCMReportService;
import com.drarivik.browser.utils.Logger;

public class LocaleChangedReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, final Intent intent) {
		handleLocaleChanged(context, intent);
	}

	private void handleLocaleChanged(final Context context, final Intent intent) {
		Logger.debug("LocaleChangedReceiver", "run------------------------------");
		// The report runs inside a task given to BackgroundExecutor instead of directly in
		// onReceive; context and intent are final so the task can capture them.
		BackgroundExecutor.post(2,
				new Runnable() {
					@Override
					public void run() {
						GCMReportService.report(intent, context);
						Logger.debug("LocaleChangedReceiver", "run------------------------------");
					}
		});
	}
}

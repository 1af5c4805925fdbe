/*
 * Shares a page as plain text. It builds the body from the title and URL, skipping placeholder
 * values, adds a closing string resource and puts it all into an ACTION_SEND intent. That intent
 * and the asset-defined targets go to a ShareDialog, which is shown at once.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.Intent;

import com.armorfly.premium.R;

import java.util.List;

public class ShareUtils {

	public static void share(Context context, String url, String title) {
		String subject = context.getString(R.string.share);
		String shareContentEnd = context.getString(R.string.share_content_end);
		StringBuffer sb = new StringBuffer();
		String titleLoading = context.getResources().getText(R.string.title_bar_loading)
				.toString();
		// The title is left out when it equals the literal loading marker or the localised loading
		// text. With title "News" and URL u, the body becomes "News u" followed by the
		// share_content_end string.
		if (title != null && !title.equals("__title_bar_loading__") && !title.equals(titleLoading)) {
			sb.append("");
			sb.append(title);
		}
		if (url != null && !url.equals("about:blank")) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(url);
		}

		sb.append(shareContentEnd);
		startShareIntent(context, subject, sb.toString(), url);
	}

	private static void startShareIntent(Context context, String subject, String content,
			String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		// NEW_TASK lets a non-activity context start the chosen activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// May be null if the share asset could not be read; it is passed on unchanged.
		List<ShareTarget> targets = ShareTargetLoader.loadTargetsFromAssets(context);
		ShareDialog shareDialog = new ShareDialog(context, intent, targets, url);
		shareDialog.show();

	}
}

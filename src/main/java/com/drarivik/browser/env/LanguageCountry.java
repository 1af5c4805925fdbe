/*
 * Tracks the device locale as a dash tag and an underscore tag, and as a broadcast receiver
 * refreshes both when the system locale changes. register stores the context, computes the tags
 * and subscribes to ACTION_LOCALE_CHANGED. Each change then recomputes the tags and saves whether
 * home news should show, which depends on the locale being US English.
 */
package com.drarivik.browser.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.Locale;

import org.json.JSONObject;

public class LanguageCountry extends BroadcastReceiver {
	private static LanguageCountry instance = null;
	
	public static String CONFIG_FILE_NAME = "language_config.json";
	private static JSONObject configJson = null;
	private static String TAG = LanguageCountry.class.getSimpleName();
	private static final String[]  mccCodes = {"424","430","431","344","276","283","363","470","206","613","616","616","736","364","702",
				"302","228","612","624","460","280","603","628","620","454","372","404","405","406","274","338","440","441","639","437","604",
				"259","610","414","617","617","710","204","242","530","716","537","608","608","706","641","748","452","208"};
	private static final String[] usMccCodes = {"310","311","312","313","314","315","316","208","404","405","406"};
	private boolean enabled = true;
	private boolean active = true;

	public static LanguageCountry getInstance() {
		if (instance == null) {
			instance = new LanguageCountry();
		}
		return instance;
	}
	
	/**
	 * Builds the same tag as refreshLocale from the current configuration, but returns false
	 * instead of defaulting when no locale or language is available.
	 */
	public static boolean isUsEnglishLocale(Context context) {
		String l = null;
		final Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if (TextUtils.isEmpty(language)) {
				l = null;
			} else if (TextUtils.isEmpty(country)) {
				l = language;
			} else {
				l = String.format("%s-%s", language, country);
			}
		}
		if (l != null) {
			return l.startsWith("en-US");
		}
		return false;
	}
	private String localeTag;
	private String localeUnderscoreTag;
	private void refreshLocale() {
		//default value first
		localeTag = "en-US";
		localeUnderscoreTag = "en_US";
		if (context != null) {
			final Locale locale = context.getResources().getConfiguration().locale;
			if (locale != null) {
				String language = locale.getLanguage();
				String country = locale.getCountry();
				if (!TextUtils.isEmpty(language)) {
					if (TextUtils.isEmpty(country)) {
						localeTag = language;
						localeUnderscoreTag = language;
					} else {
						localeTag = String.format("%s-%s", language, country);
						localeUnderscoreTag = String.format("%s_%s", language, country);
					}
				}
			}
		}
	}
	
	public String appendLanguage(String url) {
		// Adds the parameter with "&", so url is expected to carry a query already: "path?a=1"
		// becomes "path?a=1&lan=en_US".
		return String.format("%s&lan=%s", url, localeUnderscoreTag);
	}
	private Context context;
	public void register(Context context) {
		this.context = context;
		refreshLocale();
		IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		this.context.registerReceiver(this, filter);
	}
	public String getLocaleTag() {
		// Null until register or isUsEnglish has computed the tags.
		return localeTag;
	}
	public void notifyLanguageChanged() {
		PrefSettingsModel.getInstance().saveShowHomeNews(isUsEnglish());
	}
	public boolean shouldUseLocaleOverride() {
		return false;
	}
	public boolean isUsEnglish() {
		// Before register the context is null, so the tags fall back to "en-US" and this returns
		// true.
		if (localeTag == null) {
			refreshLocale();
		}
		return localeTag.startsWith("en-US");
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
			refreshLocale();
			notifyLanguageChanged();
		}
	}
}

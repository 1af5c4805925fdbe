package com.drarivik.browser;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.utils.UrlUtils;

/**
 * Helper function for browser to handle external intents
 *
 */
public class IntentHelper {
    /**
     * Checks whether the intent can be handled by browser.
     * @param activity The activity to be used to get the context.
     * @param intent The intent to be checked.
     * @return Whether the intent can be handled by the browser.
     */
    public static boolean isOpenableIntent(Activity activity, Intent intent) {
        if (null != activity && null != intent &&
            !UrlUtils.parseIntent(activity.getContentResolver(), intent).isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether this intent carries the "drarivik" marker extra.
     * @param intent
     * @return true, if the marker extra is present.
     */
    public static boolean isDrarivikIntent(Intent intent) {
        boolean isDrarivikIntent = false;
        if (null != intent) {
            String action = intent.getAction();
            if ((Intent.ACTION_VIEW.equals(action) 
                    || PageSaveUtils.ACTION_VIEW_SAVED_PAGE.equals(action))
                        && null != intent.getData()) {
                try {
                    isDrarivikIntent = "drarivik".equals(intent.getStringExtra("drarivik")) ;
                } catch (OutOfMemoryError e) {
                    // Ignore
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return isDrarivikIntent;
    }
    
    public static boolean isCurrentPageIntent(Intent intent, WebTab tab) {
        if (null != intent && null != tab
                && !tab.isHomeOrLastHome()) {
            String intentUrl = intent.getDataString();
            if (!TextUtils.isEmpty(intentUrl)) {
                String currUrl = tab.getCurrentUrl();
                if (null == currUrl) {
                    currUrl = tab.getLoadingUrl();
                }
                return intentUrl.equals(currUrl);
            }
        }
        return false;
    }
}

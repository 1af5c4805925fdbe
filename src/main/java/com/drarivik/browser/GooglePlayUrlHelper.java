package com.drarivik.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.drarivik.browser.utils.Logger;

public class GooglePlayUrlHelper {

    public static boolean openInGooglePlay(Context context, String url) {

        if(context != null && url != null){
            Uri uri = Uri.parse(url);
            String packageName = uri.getQueryParameter("id");
            if(!TextUtils.isEmpty(packageName)){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                intent.setPackage("com.android.vending");
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    Logger.info("UrlHandler", "Google Play is not installed");
                }
            }
        }

        return false;
    }


    public static boolean isGooglePlayAppsUrl(String url) {

        return !TextUtils.isEmpty(url) &&
                url.startsWith("https://play.google.com/store/apps");
    }


    public static boolean isGooglePlayDetailsUrl(String url){
        // Expects a non-null url with the exact details prefix. A details URL without a non-empty
        // id parameter gives false.
        if(url.startsWith("https://play.google.com/store/apps/details?")){
            Uri uri = Uri.parse(url);
            String packageName = uri.getQueryParameter("id");
            if(!TextUtils.isEmpty(packageName)){
                return true;
            }
        }
        return false;
    }

    public static boolean isMarketUrl(String url){
        return url != null && url.startsWith("market://");
    }
}

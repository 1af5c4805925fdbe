package nativesdk.ad.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the ad SDK's market-link helper (nativesdk.ad.common.utils.JsonUtils, not
 * published): turns a store link into a market:// link and opens it.
 */
public class JsonUtils {
    public static String parseMarketUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        if (!"market".equals(uri.getScheme()) && !TextUtils.isEmpty(id)) {
            return "market://details?id=" + id;
        }
        return url;
    }

    public static void openMarket(Context context, String marketUrl) {
        if (TextUtils.isEmpty(marketUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no market on this device
        }
    }
}

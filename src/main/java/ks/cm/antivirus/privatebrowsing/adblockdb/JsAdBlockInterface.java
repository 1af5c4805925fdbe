/*
 * Bridge object whose @JavascriptInterface methods are called by page scripts in a WebView to
 * record custom ad-block rules and block hits. The two methods that receive a URL reduce it to its
 * top private domain with Guava's InternetDomainName and update the shared CustomAdBlockDatabase,
 * alongside stats reports and toasts. The constructor and warn read the context from the browser
 * activity's main controller, so that controller must be available.
 */
package ks.cm.antivirus.privatebrowsing.adblockdb;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.google.common.net.InternetDomainName;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.AdBlockStats;
import com.drarivik.debug.DebugLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;

public class JsAdBlockInterface  {
    private Context context;

    public JsAdBlockInterface() {
        this.context = BrowserActivity.getInstance().getMainController().getContext();
    }

    @JavascriptInterface
    public void addCustomRule(String url , String rule) {

        if (DebugLog.enabled) {
            Logger.log("CustomAdBlockInterface", "addCustomRule " + url + " "+rule);
        }
        String topDomain;
        try {
            topDomain = InternetDomainName.from(Uri.parse(url).getHost()).topPrivateDomain().toString();
        } catch (RuntimeException e) {
            Toast.makeText(context, R.string.adblock_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, R.string.adblock_success, Toast.LENGTH_SHORT).show();
        AdBlockStats.reportAdBlock(AdBlockStats.ACTION_19, AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, url);

        HashMap<String , String> map = new HashMap<String  , String>();
        CustomAdBlockDatabase.getInstance().addRule(topDomain, rule);
        map.put("domain", topDomain);
        map.put("rule", rule);
        map.put("action", "1");
        StatsReporter.reportEvent("armorfly_adblock_custom_rule", map);

    }

    @JavascriptInterface
    public void onCustomAdBlocked(String url , int count) {
        ((PBAdBlocker)BrowserActivity.getInstance().getMainController().getService(1)).postHitEvent(url, count);
        String topDomain = null;
        try {
            topDomain = InternetDomainName.from(new URI(url).getHost()).topPrivateDomain().toString();
        } catch (URISyntaxException | RuntimeException e) {
        }
        if (topDomain != null) {
            CustomAdBlockDatabase.getInstance().increaseBlockCount(topDomain , count);
        }
    }

    @JavascriptInterface
    public void warn() {
        Toast.makeText(BrowserActivity.getInstance().getMainController().getContext(), R.string.adblock_fail, Toast.LENGTH_SHORT).show();
        AdBlockStats.reportAdBlock(AdBlockStats.ACTION_18, AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
    }


}

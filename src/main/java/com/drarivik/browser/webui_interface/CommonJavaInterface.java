/*
 * Answers two page requests, network status and a stored URL parameter, each through the inherited
 * callback keyed by the caller's token. Requests arrive either as @JavascriptInterface calls or
 * through handleJs2Java, which takes the token from a JSON object and forwards to the same
 * methods.
 */
package com.drarivik.browser.webui_interface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.NetworkUtils;

import org.json.JSONObject;

public class CommonJavaInterface extends BaseWebViewInterface implements IKJs2JavaHandler {
    public CommonJavaInterface(WebView webView) {
        super(webView);
    }

    @JavascriptInterface
    public void getNetworkStatus(final String token){
        // 0: wifi, 1: other connection, 2: no network
        int type = 2;
        // The activity singleton serves as the Context for both connectivity checks.
        if (NetworkUtils.isNetworkAvailable(BrowserActivity.getInstance())) {
            if (NetworkUtils.isWifiConnected(BrowserActivity.getInstance())) {
                type = 0;
            } else {
                type = 1;
            }
        }
        _callback("getNetworkStatus", token, true, "", String.valueOf(type));
    }

    /**
     * Set by setUrlParm and read by getUrlParme; until it is set, the callback carries null.
     */
    private String mUrlParme;
    
    /**
     * Unknown function names are ignored and the result is always null. A missing token or a param
     * that is not a JSONObject is printed and dropped, so no callback is sent.
     */
    @Override
    public String handleJs2Java(Object param, String funcName) {
        if(funcName.equals("getNetworkStatus")){
            try{
                JSONObject jsonObject = (JSONObject)param;
                String token = jsonObject.getString("token");
                getNetworkStatus(token);
            }catch(Exception exception){
                exception.printStackTrace();
            }
        } else if (funcName.equals("getUrlParme")) {
            try {
                JSONObject jsonObject = (JSONObject) param;
                String token = jsonObject.getString("token");
                getUrlParme(token);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public void setUrlParm(String urlparme){
        this.mUrlParme = urlparme;
    }

    @JavascriptInterface
    public void getUrlParme(final String token){
        _callback("getUrlParme", token, true, "", mUrlParme);
    }
}

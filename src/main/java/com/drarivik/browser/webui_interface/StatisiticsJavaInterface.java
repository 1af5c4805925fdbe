/*
 * Forwards usage reports from page script to UserBehaviorLogManager. Reports come either as a
 * direct bridge call or through handleJs2Java, with id, type and content in a JSON object.
 */
package com.drarivik.browser.webui_interface;

import android.webkit.JavascriptInterface;

import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisiticsJavaInterface implements IKJs2JavaHandler {

    @Override
    public String handleJs2Java(Object param, String funcName) {
        if(funcName.equals("report")){
            try {
                JSONObject jsonObject = (JSONObject)param;
                String id = jsonObject.getString("id");
                String type = jsonObject.getString("type");
                String content = jsonObject.getString("content");
                report(id, type, content);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    @JavascriptInterface
    public void report(String id, String type, String content) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject(content);
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // getString turns numbers and booleans into text, so {"n":5} becomes n=5; nested
                // objects become their JSON text.
                String value = jsonObject.getString(key);
                params.put(key, value);
            }
            if (params.isEmpty()) {
                UserBehaviorLogManager.report(id, type);
            } else {
                UserBehaviorLogManager.reportWithParams(id, type, params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

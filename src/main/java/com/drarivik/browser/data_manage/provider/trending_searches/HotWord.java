/*
 * Holds one trending search entry (a title, a link and an integer type) and turns a server JSON
 * reply into a list of such entries. parseList picks one of two reply layouts by passing the
 * current device id prefix to HotWordsManager.isUsMcc, and fills each entry through the setters.
 * On a JSON error it logs the network state through UserBehaviorLogManager and returns whatever it
 * had built so far.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import android.text.TextUtils;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.data_manage.provider.search_engine.SearchEngineLoader;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotWord {

    public void setType(int type){
        this.type = type;
    }

    /**
     * Never returns null: if parsing fails part way, the entries added before the failing element
     * stay in the list. The layout is chosen from AppEnvUtils.getDeviceIdPrefix() at call time,
     * separately from any mcc the caller used to pick the request URL.
     */
    public static List<HotWord> parseList(JSONObject jsonObject) {
        List<HotWord> hotWordList = new ArrayList<HotWord>();
        try {
            if(HotWordsManager.isUsMcc(AppEnvUtils.getDeviceIdPrefix())){
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if(dataObject != null){
                    JSONArray array = dataObject.getJSONArray("candidates");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String title = object.getString("searchTerm");
                        String link = object.getString("searchLink");
                        boolean isCommercial = false;
                        JSONArray categories = object.getJSONArray("categories");
                        // Type 1 only when the first category string is exactly "commercial". A
                        // missing categories key throws and ends parsing.
                        if(categories != null && categories.length() > 0 && !TextUtils.isEmpty(categories.getString(0)) && categories.getString(0).equals("commercial"))
                            isCommercial = true;
                        HotWord hotWord = new HotWord();
                        hotWord.setTitle(title);
                        hotWord.setLink(link);
                        hotWord.setType(isCommercial?1:0);
                        hotWordList.add(hotWord);
                    }
                }
            }else{
                // Read once per reply, so every entry of this layout gets type 2 when search is
                // supported and type 0 otherwise. Links are left empty.
                boolean needAdvertiseReplace = SearchEngineLoader.isSearchSupported();
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String title = object.getString("q");
                    HotWord hotWord = new HotWord();
                    hotWord.setTitle(title);
                    hotWord.setLink("");
                    hotWord.setType(0);
                    if(needAdvertiseReplace)
                        hotWord.setType(2);
                    hotWordList.add(hotWord);
                }

            }
            Logger.log("HotWords", "TrendingSearchData: parse json successfully");
        } catch (JSONException e) {
            HashMap<String, String> params = new HashMap<String, String>();
            // Network code for the report: "0" on Wi-Fi, "1" on another connected network, "2"
            // when no network is available.
            String netVal = "2";
            if(NetworkUtils.isNetworkAvailable(KApplication.getInstance())){
                if(NetworkUtils.isWifi(KApplication.getInstance())){
                    netVal = "0";
                }else{
                    netVal = "1";
                }

            }
            params.put("value", netVal);
            params.put("value1", AppEnvUtils.getDeviceIdPrefix());
            params.put("value2", "2");
            UserBehaviorLogManager.reportWithParams("100", "1",params);
            e.printStackTrace();
        }
        return  hotWordList;
    }
    private String title;

    public void setTitle(String title){
        this.title = title;
    }

    private String link;
    /**
     * 0 for ordinary entries, 1 for commercial entries of the candidates layout, and 2 for entries
     * of the other layout when search is supported. Values read back from the database are kept as
     * stored.
     */
    private int type;

    public String getTitle(){
        return this.title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }
}

/*
 * Applies a settings file to PrefSettingsModel. startUpdate parses the file once and passes the
 * root object through six section handlers: Flash, ads, safety detectors, visit reminders,
 * copy-to-open and news. Each handler saves only the keys present in its own section. Every
 * handler catches its own JSON errors, so a bad section keeps any saves already made and does not
 * stop the later sections.
 */
package com.drarivik.browser.data_manage.provider.settings;

import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.AppRuntimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProvider implements IDataEvent {
    /**
     * Uses has(), so an absent key leaves the stored preference untouched.
     */
    private void applyFlashSettings(JSONObject setting)
    {
        try {
            //flash play config
            if(setting.has("FlashSetting"))
            {

                JSONObject item = setting.getJSONObject("FlashSetting");

                if(item.has("flashPlayEnable"))
                {
                    // optBoolean yields false for a value that is neither a boolean nor a boolean
                    // string, which then disables Flash play instead of keeping the old setting.
                    boolean enable = item.optBoolean("flashPlayEnable");
                    PrefSettingsModel.getInstance().saveFlashPlaySupportEnable(enable);
                }

                if(item.has("flashPlayDownloadUrl"))
                {
                    String urlString = item.optString("flashPlayDownloadUrl");
                    // A blank URL is not saved, so any previously stored one is kept.
                    if(urlString != null && !urlString.equals(""))
                    {
                        PrefSettingsModel.getInstance().saveFlashPlayUrl(urlString);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyAdSettings(JSONObject settings)
    {
        try {
            // Floor for the ad delay-load duration.
            long ad_delay_time = 60 * 1000;
            if(settings.has("AdvSetting")){
                JSONObject item = settings.getJSONObject("AdvSetting");
                // isNull is true both for an absent key and for JSON null, so either case skips
                // the save.
                if(!item.isNull("ad_on_bottom")){
                    PrefSettingsModel.getInstance().saveAdvOnBottom(item.optBoolean("ad_on_bottom"));
                    // ad_game is read only inside the ad_on_bottom branch; without ad_on_bottom it
                    // is ignored even when present.
                    if(!item.isNull("ad_game")){
                        PrefSettingsModel.getInstance().saveShowHomeGame(item.getBoolean("ad_game"));
                    }
                }

                //运营接口：用于控制是否显示游戏app推荐弹窗
                if(!item.isNull("ad_game_app_pop")){
                    PrefSettingsModel.getInstance().saveAdGameAppPop(item.getBoolean("ad_game_app_pop"));
                }
                if(!item.isNull("ad_delayload_duration")){
                    // The configured duration is clamped to at least 60000: 30000 is stored as
                    // 60000, and 90000 stays 90000.
                    ad_delay_time =  Math.max(ad_delay_time,
                            item.getLong("ad_delayload_duration"));
                    PrefSettingsModel.getInstance().saveAdvDelayloadDuration(ad_delay_time);
                }
                if(!item.isNull("ad_on_top")){
                    // getBoolean, getLong and getInt throw on a value of the wrong type, which
                    // jumps to the catch and skips every later key in AdvSetting.
                    PrefSettingsModel.getInstance().saveAdvOnTop(item.getBoolean("ad_on_top"));
                }
                if(!item.isNull("ad_max_bottom_shown")){
                    PrefSettingsModel.getInstance().saveAdvMaxOnBottomShown(item.getInt("ad_max_bottom_shown"));
                }
                if(!item.isNull("ad_facebook_preferred")){
                    PrefSettingsModel.getInstance().saveAdvIsFacebookPreferred(item.getBoolean("ad_facebook_preferred"));
                }
                if(!item.isNull("ad_facebook_image_on_top")){
                    PrefSettingsModel.getInstance().saveFacebookAdOnTop(item.getBoolean("ad_facebook_image_on_top"));
                }
                if(!item.isNull("ad_search_engine_bg")){
                    PrefSettingsModel.getInstance().saveAdvSearchEngineBg(item.getBoolean("ad_search_engine_bg"));
                }
                if(!item.isNull("web_ad_delay_for_show")){
                    PrefSettingsModel.getInstance().saveWebAdDelayForShow(item.getLong("web_ad_delay_for_show"));
                }
                if(!item.isNull("web_ad_delay_for_next")){
                    PrefSettingsModel.getInstance().saveWebAdDelayForNext(item.getLong("web_ad_delay_for_next"));
                }
                if(!item.isNull("homeview_ad_switch_count")){
                    PrefSettingsModel.getInstance().saveHomeviewAdSwitchCount(item.getInt("homeview_ad_switch_count"));
                }
                if(!item.isNull("ad_module_delay")){
                    PrefSettingsModel.getInstance().saveAdModuleDelay(item.getLong("ad_module_delay"));
                }
                if(!item.isNull("ad_module_delay_web")){
                    PrefSettingsModel.getInstance().saveAdModuleDelayWeb(item.getLong("ad_module_delay_web"));
                }
                if(!item.isNull("facebook_ad_max_count")){
                    PrefSettingsModel.getInstance().saveFacebookAdMaxCount(item.getInt("facebook_ad_max_count"));
                }
                if(!item.isNull("ad_visit_url")){
                    PrefSettingsModel.getInstance().saveAdVisitUrl(item.getBoolean("ad_visit_url"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applySafeSettings(JSONObject setting)
    {
        // Catches any Exception, not only JSONException, so a wrong-typed value ends only this
        // section.
        try {

            if(setting.has("SafeSetting"))
            {
                JSONObject safeSetting = setting.getJSONObject("SafeSetting");

                PrefSettingsModel settings = PrefSettingsModel.getInstance();
                // Unlike the isNull checks in AdvSetting, has() is true for an explicit null, and
                // getBoolean then throws, ending the section.
                if(safeSetting.has("fakeId"))
                {
                    boolean fakeId = safeSetting.getBoolean("fakeId");
                    settings.saveSafeFakeIdDetector(fakeId);
                }

                if(safeSetting.has("sNotify"))
                {
                    boolean sNotify = safeSetting.getBoolean("sNotify");
                    settings.saveSafeSxDetector(sNotify);
                }

                if(safeSetting.has("sGoogleSearchNotify"))
                {
                    boolean sGoogleSearchNotify = safeSetting.getBoolean("sGoogleSearchNotify");
                    settings.saveSafeGoogleSearchDetector(sGoogleSearchNotify);
                }

                if(safeSetting.has("adblock_enable"))
                {
                    boolean adBlock = safeSetting.getBoolean("adblock_enable");
                    settings.saveAdBlock(adBlock);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVisitRemindSettings(JSONObject setting)
    {
        try {
            if(setting.has("VisitRemind"))
            {
                JSONObject remindSetting = setting.getJSONObject("VisitRemind");
                PrefSettingsModel settings = PrefSettingsModel.getInstance();
                if(remindSetting.has("record_count"))
                {
                    // Each value is read as a long; a non-numeric one ends the section and keeps
                    // the keys saved before it.
                    long recornCount = remindSetting.getLong("record_count");
                    settings.saveRecordCount(recornCount);
                }

                if(remindSetting.has("remind_interval"))
                {
                    long remindInterval = remindSetting.getLong("remind_interval");
                    settings.saveRemindInterval(remindInterval);
                }

                if(remindSetting.has("visit_count"))
                {
                    long visitCount = remindSetting.getLong("visit_count");
                    settings.saveVisitCount(visitCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyCopyToOpenSettings(JSONObject setting)
    {
        try {
            if(setting.has("CopyToOpen"))
            {
                JSONObject copySeting = setting.getJSONObject("CopyToOpen");
                PrefSettingsModel settings = PrefSettingsModel.getInstance();
                if(copySeting.has("pop_up_time"))
                {
                    // The long is narrowed to int, so values beyond the int range wrap around
                    // instead of being clamped.
                    int time = (int)(copySeting.getLong("pop_up_time"));
                    settings.saveCopyToOpenDuration(time);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyNewsSettings(JSONObject setting)
    {
        try {
            if(setting.has("NewsSetting")) {
                JSONObject newsSetting = setting.getJSONObject("NewsSetting");
                PrefSettingsModel settings = PrefSettingsModel.getInstance();
                if (newsSetting.has("news_show")) {
                    boolean isNeedShow = newsSetting.getBoolean("news_show");
                    settings.saveNewsModule(isNeedShow);
                    // Only a true value turns home news on; false disables the news module but
                    // leaves the home-news flag as it was.
                    if(isNeedShow)
                        settings.saveShowHomeNews(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void startUpdate(String path, IDataUpdateComplete callback) {
        // A null path, empty or unreadable content, or invalid JSON all return without calling the
        // callback.
        if(path == null)
        {
            return;
        }
        String content = AppRuntimeUtils.readFileToString(path);
        if(content != null && content.length() != 0)
        {
            JSONObject setting = null;
            try {
                setting = new JSONObject(content);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return;
            }
            // Handlers run in this fixed order, each isolated by its own catch. The callback
            // reports true once all have run, even if some sections failed.
            applyFlashSettings(setting);
            applyAdSettings(setting);
            applySafeSettings(setting);
            applyVisitRemindSettings(setting);
            applyCopyToOpenSettings(setting);
            applyNewsSettings(setting);
            callback.onUpdateComplete(getType(), true);
        }

    }

    /**
     * Settings take effect only through startUpdate: loadFile and startup do nothing, and isReady
     * always reports true.
     */
    @Override
    public boolean loadFile(String path) {
        return false;
    }

    @Override
    public void startup() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onUpdateFinish() {

    }
}

package com.drarivik.browser.data_manage.manager.update;

import java.io.File;

public interface IUpdateHandler {

    static String[] MODULES = new String[] { "reserve", // 0
            "search_engine", // 搜索引擎 1
            "quick_access", // 快捷操作图标 2
            "recommend", // 推荐网址 3
            "most_visit", // 最常访问 4
            "cmb_update", // 升级模块 5
            "preferences", // 设置 6
            "keyword_sensitive", // 敏感词 7
            "hot_search", // hot search 8
            "adblack", // 9
            "adblock", // 广告拦截规则 10
            "adblockhide", // 广告hide css 规则 11
            "adblockjs", // js 规则 12
            "night_mode", // 夜间模式
            "hot_sites", // 热门网址更新
            "game_adb", // 游戏adb
            "webappicon_js", // 添加到主屏处理控制js
            "addshortcut_opt", // 添加到主屏能力扩展
            "recommend_cloud_temp", // 推荐
            "count", // 统计
            "tips_card" // 小Tip投放卡片
    };

    int getModuleId();

    String getVersion();

    void prepare();

    void setVersion(String version);

    void applyFile(String path, File file);

    void applyData(String path, String data);

    void notifyUpdate(); // 通知更新

}

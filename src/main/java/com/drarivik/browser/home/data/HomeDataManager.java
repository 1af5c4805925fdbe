package com.drarivik.browser.home.data;

import android.text.TextUtils;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HomeDataManager {

    private List<HomeNavItem> primaryItems = null;
    private List<HomeNavItem> secondaryItems = null;
    private List<HomeNavItem> rawItems = null;
    private List<SearchEngine> searchEngines = null;
    private List<SearchEngine> defaultEngines = null;
    private List<RecommandUtil.RecommendItem> recommends = null;
    private Vector<HistoryEntry> modelItems = null;

    private Map<String, SearchEngine> enginesByKey = new HashMap<String, SearchEngine>();
    private Map<String, HomeNavItem> itemsByUrl = new HashMap<String, HomeNavItem>();
    private Map<String, HomeNavItem> historyByUrl = new HashMap<String, HomeNavItem>();
    private Map<String, HomeNavItem> itemsByTitle = new HashMap<String, HomeNavItem>();
    private Map<String, RecommandUtil.RecommendItem> recommendsByUrl = new HashMap<String, RecommandUtil.RecommendItem>();
    private List<TipsCardUtil.TipsCardInfo> tipsCards = null;

    //check is already installed google play.
    private boolean isAppInstalled(HomeNavItem item) {
        // The package name is the text after the first "id=" and before "&referrer"; a url ending
        // "details?id=com.example.app&referrer=x" checks "com.example.app". A url with nothing
        // after "id=" splits into one part and gives false.
        boolean isInstalled = false;
        String link = item.url;
        if (!TextUtils.isEmpty(link)) {
            String[] apps = link.split("id=");
            if (apps.length >= 2) {
                String[] appkey = apps[1].split("&referrer");
                if (appkey.length >= 1) {
                    isInstalled = DeviceUtils.isPackageInstalled(KApplication.getInstance(), appkey[0]);
                }
            }
        }
        return isInstalled;
    }

    /**
     * Empty or null on either side never matches. Otherwise exact text matches, or text equal once
     * each side loses one trailing slash.
     */
    public static boolean isSameUrl(final String url, final String url2) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url2)) {
            return false;
        }

        return url.equals(url2) || stripTrailingSlash(url).equals(stripTrailingSlash(url2));
    }

    /**
     * Same empty rule as isSameUrl, but only exact equality counts, with no slash handling.
     */
    public static boolean isSameTitle(final String title, final String title2) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title2)) {
            return false;
        }

        return title.equals(title2);
    }

    private static String wikipediaUrl = "http://wikipedia.org";
    private static String wikipediaWwwUrl = "http://www.wikipedia.org";

    public static String mapWikipediaUrl(final String url) {
        return wikipediaUrl.equals(url) ? wikipediaWwwUrl : url;
    }

    /**
     * Removes at most one slash: "a.com//" becomes "a.com/". Null passes through as null, which
     * the index methods use to skip an entry.
     */
    private static String stripTrailingSlash(final String url) {
        return (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Walks backwards so each removal does not shift indexes still to visit. Changes and returns
     * the same list it was given, and every item's type must be non-null for isGpType.
     */
    private List<HomeNavItem> removeInstalledApps(List<HomeNavItem> item) {
        for (int i = item.size() - 1; i >= 0; i--) {
            HomeNavItem nav = item.get(i);
            if (nav.isGpType()) {
                if (isAppInstalled(nav))
                    item.remove(nav);
            }
        }

        return item;
    }

    /**
     * Later items with the same stripped url replace earlier ones; items with a null url are
     * skipped. The map is not cleared here, setRecommends does that first.
     */
    private void indexRecommends(List<RecommandUtil.RecommendItem> recommends) {
        for (RecommandUtil.RecommendItem item : recommends) {
            String url = stripTrailingSlash(item.url);
            if (url != null) {
                recommendsByUrl.put(url, item);
            }
        }
    }

    /**
     * The map is never cleared, so engines from an earlier setSearchEngines call stay reachable
     * through getEngine unless a new engine reuses their keyword.
     */
    private void indexEngines(List<SearchEngine> engines) {
        for (SearchEngine engine : engines) {
            enginesByKey.put(engine.getKeyword(), engine);
        }
    }

    /**
     * Null items and null urls are skipped. The title map is keyed by the raw title, and duplicate
     * urls or titles keep the last item.
     */
    private void indexItemsByUrl(List<HomeNavItem> items) {
        for (HomeNavItem item : items) {
            if (item != null) {
                String link = stripTrailingSlash(item.url);
                if (link != null) {
                    itemsByUrl.put(link, item);
                    itemsByTitle.put(item.title, item);
                }
            }
        }
    }

    /**
     * Unlike indexItemsByUrl, a null or empty list returns with the map left empty.
     */
    private void indexHistoryByUrl(List<HomeNavItem> items) {
        if (items == null || items.isEmpty())
            return;

        for (HomeNavItem item : items) {
            if (item != null) {
                String link = stripTrailingSlash(item.url);
                if (link != null) {
                    historyByUrl.put(link, item);
                }
            }
        }
    }

    /**
     * Returns null for a keyword no engine registered.
     */
    public SearchEngine getEngine(final String keyword) {
        return enginesByKey.get(keyword);
    }

    //此处为提示卡片列表
    public List<TipsCardUtil.TipsCardInfo> getTipsCards() {
        return tipsCards;
    }

    public void setTipsCards(List<TipsCardUtil.TipsCardInfo> tipsCards) {
        this.tipsCards = tipsCards;
    }

    public void setModelItems(Vector<HistoryEntry> modelItems) {
        this.modelItems = modelItems;
    }

    public List<HomeNavItem> getPrimaryItems() {
        return primaryItems;
    }

    /**
     * Filtering runs before indexing, so installed "gp" apps never reach the url or title maps;
     * clearing first drops anything setRawItems indexed.
     */
    public void setPrimaryItems(List<HomeNavItem> primaryItems) {
        this.primaryItems = removeInstalledApps(primaryItems);
        itemsByUrl.clear();
        itemsByTitle.clear();
        indexItemsByUrl(this.primaryItems);
    }

    public List<HomeNavItem> getSecondaryItems() {
        return secondaryItems;
    }

    /**
     * removeInstalledApps runs before the null check in indexHistoryByUrl, so the list given must
     * be non-null.
     */
    public void setSecondaryItems(List<HomeNavItem> secondaryItems) {
        this.secondaryItems = removeInstalledApps(secondaryItems);
        historyByUrl.clear();
        indexHistoryByUrl(this.secondaryItems);
    }

    public boolean containsItemUrl(final String url) {
        boolean contains = false;

        if (primaryItems != null && url != null) {

            final String link = stripTrailingSlash(url);
            HomeNavItem info = itemsByUrl.get(link);
            contains = (info != null) && !info.isAddType() && isSameUrl(url, info.url);
        }

        return contains;
    }

    /**
     * Exact title match against the same map; "add" items return false.
     */
    public boolean containsItemTitle(String title) {
        boolean contains = false;

        if (primaryItems != null && !TextUtils.isEmpty(title)) {

            HomeNavItem info = itemsByTitle.get(title);
            contains = (info != null) && !info.isAddType() && isSameTitle(title, info.title);
        }

        return contains;
    }

    /**
     * Returns the live map, so a caller's changes alter this manager's index.
     */
    public Map<String, HomeNavItem> getHistoryByUrl() {
        return historyByUrl;
    }

    /**
     * Shares both maps with setPrimaryItems but skips removeInstalledApps.
     */
    public void setRawItems(List<HomeNavItem> rawItems) {
        this.rawItems = rawItems;
        itemsByUrl.clear();
        itemsByTitle.clear();
        indexItemsByUrl(this.rawItems);
    }

    public Map<String, HomeNavItem> getItemsByUrl() {
        return itemsByUrl;
    }

    /**
     * The list must be non-null, since indexRecommends iterates it.
     */
    public void setRecommends(List<RecommandUtil.RecommendItem> recommends) {
        this.recommends = recommends;
        recommendsByUrl.clear();
        indexRecommends(this.recommends);
    }

    public List<HomeNavItem> getRawItems() {
        return rawItems;
    }

    public void setSearchEngines(List<SearchEngine> searchEngines) {
        this.searchEngines = searchEngines;
        indexEngines(this.searchEngines);
    }

    public List<RecommandUtil.RecommendItem> getRecommends() {
        return recommends;
    }

    public void setDefaultEngines(List<SearchEngine> engines) {
        defaultEngines = engines;
    }

    public Map<String, RecommandUtil.RecommendItem> getRecommendsByUrl() {
        return recommendsByUrl;
    }

    public List<SearchEngine> getSearchEngines() {
        return searchEngines;
    }

    public List<SearchEngine> getDefaultEngines() {
        return defaultEngines;
    }

    /**
     * First engine of the default list, or null when none was set; the list set must not be empty.
     */
    public SearchEngine getDefaultEngine() {
        return defaultEngines != null ? defaultEngines.get(0) : null;
    }

    public Vector<HistoryEntry> getModelItems() {
        return modelItems;
    }

    /**
     * Only primary items and recommendations are checked; engines, secondary items and tips cards
     * may still be null.
     */
    public boolean isLoaded() {
        return primaryItems != null && recommends != null;
    }
}

/*
 * Produces address-bar suggestions and an inline completion for typed text, using the history and
 * bookmark rows of the bookmarks content provider. getSuggestions is the entry point. For a fresh
 * input it calls loadUrlSuggestions, which queries the provider and sorts rows into eight static
 * vectors: url-prefix hits and title hits for the user-entered, bookmark, history and
 * domain-entity sources. It then sorts those vectors and merges them into one list. An input that
 * extends the previous one instead re-filters the cached vectors through querySuggestions without
 * a new query. All state is static and shared between callers, and the cache must be filled by
 * loadUrlSuggestions before any refinement runs.
 */
package com.drarivik.browser.model.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.armorfly.premium.R;
import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UrlSuggestionQuery {
    /**
     * Last input seen by getSuggestions; on the normal path it holds the text after the scheme is
     * stripped. A new input of at least two characters that starts with it is treated as a
     * refinement of the cached vectors.
     */
    private static String lastQuery;

    private static final Uri bookmarksUri = BookmarksContract.BOOKMARKS_URI;

    /**
     * Starts false so the first typed input always queries the provider. It is set true only in
     * loadUrlSuggestions, after the eight vectors are allocated, so the refinement path cannot
     * reach sortSuggestions while they are still null.
     */
    private static boolean fullMatchEnabled = false;

    // 按类型加载书签或历史记录时的查询字段
    private static final String[] specialProjection = { "url", "visits", "_id",
            "title", "max(favicon) as maxfavicon", "max(date) as maxdate",
            "max(created) as maxcreatedate" };

    // 按关键词匹配url和标题时的查询字段
    private static final String[] fullProjection = { "_id", "title", "url",
            "visits", "date", "created", "bookmark", "favicon", "thumbnail",
            "touch_icon", "user_entered", "sum(visits) as visitcount",
            "max(favicon) as maxfavicon", "max(user_entered) as maxuserenter" };

    // 加载访问次数最多的记录时的查询字段
    private static final String[] historyProjection = { "_id", "title", "url",
            "visits", "date", "created", "bookmark", "favicon",
            "sum(visits) as visitcount", "max(favicon) as maxfavicon",
            "max(user_entered) as maxuserenter", "max(date) as maxdate",
            "max(created) as maxcreatedate" };

    // 当前输入的自动补全url
    private static String inlineCompletion = "";

    /**
     * Url-prefix hits per source. loadUrlSuggestions rebuilds them for each new query and
     * filterSuggestions narrows them in place; these four are the only vectors mergeSuggestions
     * reads.
     */
    private static Vector<HistoryEntry> bookmarkSuggestions = null;
    private static Vector<HistoryEntry> historySuggestions = null;
    private static Vector<HistoryEntry> userEnterSuggestions = null;
    private static Vector<HistoryEntry> otherSuggestions = null;

    /**
     * Title-contains hits per source. They are filled, filtered and sorted, but mergeSuggestions
     * does not read them, so they do not reach the returned list directly.
     */
    private static Vector<HistoryEntry> bookmarkTitleSuggestions = null;
    private static Vector<HistoryEntry> historyTitleSuggestions = null;
    private static Vector<HistoryEntry> userEnterTitleSuggestions = null;
    private static Vector<HistoryEntry> otherTitleSuggestions = null;

    /**
     * Held while querySuggestions runs filterSuggestions over the shared static vectors.
     */
    private static Lock dataLock = new ReentrantLock();

    /**
     * Holds the value computed by the most recent fresh or refined query. It is empty when the
     * input was blank or when findCompletion found nothing.
     */
    public static String getInlineCompletion() {
        return inlineCompletion;
    }

    /**
     * Walks the entries in merged order and returns the first usable one as a scheme-prefixed
     * completion. Only entries with match type 1 or 2 whose url contains the raw input qualify, so
     * title-only matches never become completions.
     */
    static private String findCompletion(Vector<HistoryEntry> entrys,
            String inUrl) {
        String completion;

        if (inUrl == null) {
            return "";
        }

        // Input starting with a dot cannot be completed, so the method returns before scanning.
        if (inUrl.length() > 0 && (inUrl.charAt(0) == '.')) {
            return "";
        }

        completion = "";

        String lowercaseInUrl = null;
        // 协议优化后的url
        if (inUrl.startsWith("http://") || inUrl.startsWith("https://")) {
            lowercaseInUrl = inUrl;
        } else {
            lowercaseInUrl = "http://" + inUrl;
        }

        for (HistoryEntry url : entrys) {
            if (url != null && url.getUrl() != null
                    && url.getUrl().length() != 0
                    && (url.getMatchType() == 1 || url.getMatchType() == 2)
                    && url.getUrl().indexOf(inUrl) >= 0) {
                // Entries whose url normalizes to null or empty are skipped rather than ending the
                // scan.
                completion = UrlFormatter.normalizeUrl(url.getUrl());
                if (completion == null || completion.length() == 0) {
                    continue;
                }

                // 协议优化后的completion
                if (!completion.startsWith("http://")
                        && !completion.startsWith("https://")) {
                    completion = "http://" + completion;
                }

                // 类型2和0需要判断优化后url前缀匹配
                if (url.getType() == 2 || url.getType() == 0) {
                    if (completion.toLowerCase(Locale.ENGLISH).startsWith(
                            lowercaseInUrl.toLowerCase(Locale.ENGLISH))) {
                        return completion;
                    }
                } else {
                    return completion;
                }
            }
        }

        // 以点结尾时补全为.com
        if (inUrl.endsWith(".")) {
            return lowercaseInUrl + "com";
        }

        return "";
    }

    /**
     * Returns up to maxCount of the most visited urls, ordered by summed visits and then by the
     * latest visit and creation times. The count is enforced in Java, after unusable rows have
     * been skipped.
     */
    public static Vector<HistoryEntry> loadTopSuggestions(Context ct, int maxCount) {
        ContentResolver cr = ct.getContentResolver();
        Cursor cur = null;
        Vector<HistoryEntry> topUrls = new Vector<HistoryEntry>();
        try {
            // selection中拼接group by
            cur = cr.query(bookmarksUri, historyProjection,
                    "visits>0) group by (url",
                    null, "visitcount desc, maxdate desc,maxcreatedate desc");
        } catch (Exception e) {
            // A failed query is logged and leaves cur null, so the method returns an empty vector
            // instead of throwing.
            if (cur != null) {
                cur.close();
                cur = null;
            }
            Logger.error("UrlSuggestionQuery", "contentResolver.query BOOKMARKS_URI ERROR : " + e);
        }
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    final int TITLE_INDEX = cur.getColumnIndex("title");
                    final int URL_INDEX = cur.getColumnIndex("url");
                    final int VISITS_INDEX = cur.getColumnIndex("visits");
                    final int FAVICON_INDEX = cur.getColumnIndex("maxfavicon");
                    final int VISITCOUNT_INDEX = cur.getColumnIndex("visitcount");
                    String completion;
                    String result_url = "";
                    // A continue inside this do-while jumps to the moveToNext condition, so
                    // skipped rows still advance the cursor.
                    do {
                        String title = "";
                        int visits = 0;

                        result_url = cur.getString(URL_INDEX);
                        completion = UrlFormatter.fixUrl(result_url);
                        result_url = UrlFormatter.stripUrlPrefix(result_url);
                        // A row is accepted only when fixUrl gives a completion and stripUrlPrefix
                        // also returns non-null; the stored url is the fixUrl result.
                        if (completion == null) {
                            continue;
                        }

                        // 如果是本地串没有preurl也忽略
                        if (result_url == null) {
                            continue;
                        }

                        title = cur.getString(TITLE_INDEX);
                        visits = cur.getInt(VISITS_INDEX);
                        int visitCount = cur.getInt(VISITCOUNT_INDEX);
                        // Keeps the larger of the row's own visits and the per-url sum; for
                        // example, 3 and 7 gives 7.
                        visits = visitCount > visits ? visitCount : visits;
                        byte[] blob = cur.getBlob(FAVICON_INDEX);
                        topUrls.add(new HistoryEntry(title, completion, null, 0,
                                visits, 0, 0, 0, blob, 3));

                        // Checked after adding, so only accepted rows count toward maxCount, and a
                        // maxCount of 0 or less still returns the first accepted row.
                        if (topUrls.size() >= maxCount) {
                            break;
                        }

                    } while (cur.moveToNext());
                }
            }
        } catch (IllegalStateException e) {
            // A cursor failure mid-scan ends the loop, and whatever was collected so far is
            // returned.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return topUrls;
    }
    
    /**
     * Overload chosen for long arguments. Here the limit is appended to the sort order and applied
     * in SQL before rows are filtered, so rejected rows use up part of it. With a limit of 10 and
     * two rejected rows this returns 8, where the int overload would keep reading and could return
     * 10.
     */
    public static Vector<HistoryEntry> loadTopSuggestions(Context ct, long maxCount) {
        ContentResolver cr = ct.getContentResolver();
        Cursor cur = null;
        Vector<HistoryEntry> topUrls = new Vector<HistoryEntry>();
        try {
            cur = cr.query(bookmarksUri, historyProjection,
                    "visits>0) group by (url",
                    null, "visitcount desc, maxdate desc,maxcreatedate desc limit " + maxCount);
        } catch (Exception e) {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            Logger.error("UrlSuggestionQuery", "contentResolver.query BOOKMARKS_URI ERROR : " + e);
        }
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    final int TITLE_INDEX = cur.getColumnIndex("title");
                    final int URL_INDEX = cur.getColumnIndex("url");
                    final int VISITS_INDEX = cur.getColumnIndex("visits");
                    final int FAVICON_INDEX = cur.getColumnIndex("maxfavicon");
                    final int VISITCOUNT_INDEX = cur.getColumnIndex("visitcount");
                    String completion;
                    String result_url = "";
                    do {
                        String title = "";
                        int visits = 0;

                        result_url = cur.getString(URL_INDEX);
                        completion = UrlFormatter.fixUrl(result_url);
                        result_url = UrlFormatter.stripUrlPrefix(result_url);
                        if (completion == null) {
                            continue;
                        }

                        // 如果是本地串没有preurl也忽略
                        if (result_url == null) {
                            continue;
                        }

                        title = cur.getString(TITLE_INDEX);
                        visits = cur.getInt(VISITS_INDEX);
                        int visitCount = cur.getInt(VISITCOUNT_INDEX);
                        visits = visitCount > visits ? visitCount : visits;
                        byte[] blob = cur.getBlob(FAVICON_INDEX);
                        topUrls.add(new HistoryEntry(title, completion, null, 0,
                                visits, 0, 0, 0, blob, 3));

                    } while (cur.moveToNext());
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return topUrls;
    }
    /**
     * 在上次查询缓存的建议中按关键词重新筛选：
     * 1)以关键词开头的url；
     * 2)标题中有关键词的本地url。
     */
    private static Vector<HistoryEntry> querySuggestions(Context ct,
                                                         String inText) {
        // Blank or whitespace-only text clears the inline completion and returns null, just as
        // loadUrlSuggestions does.
        if (inText == null || inText.trim().length() == 0) {
            inlineCompletion = "";
            return null;
        }

        Vector<HistoryEntry> completions = new Vector<HistoryEntry>();

        String originalText = inText;
        // Matching uses the lowercased, trimmed text, while originalText keeps the user's exact
        // form for the dot check and the search entry.
        inText = inText.toLowerCase(Locale.ENGLISH);
        inText = inText.trim();

        boolean queryUrl = UrlFormatter.isUrlInput(inText);
        Vector<HistoryEntry> bookmarkSuggestions = new Vector<HistoryEntry>();
        Vector<HistoryEntry> historySuggestions = new Vector<HistoryEntry>();
        try {
            // Filtering changes the shared static vectors, so each refinement starts from the
            // previous narrowed set: after "go" then "goo", only entries that survived "go" are
            // tested against "goo".
            dataLock.lock();
            filterSuggestions(UrlSuggestionQuery.bookmarkSuggestions,
                    UrlSuggestionQuery.bookmarkTitleSuggestions, inText,
                    queryUrl);
            filterSuggestions(UrlSuggestionQuery.historySuggestions,
                    UrlSuggestionQuery.historyTitleSuggestions, inText,
                    queryUrl);
            filterSuggestions(UrlSuggestionQuery.userEnterSuggestions,
                    UrlSuggestionQuery.userEnterTitleSuggestions, inText,
                    queryUrl);
            filterSuggestions(UrlSuggestionQuery.otherSuggestions,
                    UrlSuggestionQuery.otherTitleSuggestions, inText,
                    queryUrl);
        } finally {
            dataLock.unlock();
        }

        // Sorting, merging and findCompletion all run on the narrowed vectors. The completion is
        // computed before the search entry is appended, so that entry can never become the inline
        // completion.
        sortSuggestions(inText);

        // 合并筛选后的本地建议
        mergeSuggestions(completions);
        // 计算自动补全内容
        inlineCompletion = findCompletion(completions, inText);

        // 输入不含点时添加搜索建议
        if (originalText.indexOf(".") < 0) {
            // Only input without a dot gets a search entry. It is added last, after the merged
            // local entries, and its title is the localized search label followed by the quoted
            // original text.
            String search = ct.getResources()
                    .getText(R.string.suggest_top_item_search).toString();
            completions
                    .add(new HistoryEntry(search + " \"" + originalText
                            + "\"", getSearchEngineUrl(ct, originalText), null,
                            4, 0, 0, 0, 0, null, 4));
        }

        return completions;
    }

    /**
     * A specType other than -1 ignores the typed text and returns the fixed list from
     * loadSpecialSuggestions. With -1, the input decides between a provider query and refining the
     * cache.
     */
    public static Vector<HistoryEntry> getSuggestions(Context ct, String inUrl,
            int specType) {
        Vector<HistoryEntry> completions = null;

        if (specType != -1) {
            lastQuery = inUrl;
            completions = loadSpecialSuggestions(ct, specType);
            return completions;
        }

        // Null or empty input returns null and is stored as lastQuery, so the next input cannot
        // qualify as a refinement.
        if (inUrl == null || inUrl.length() == 0) {
            lastQuery = inUrl;
            return completions;
        }


        do {
            int pos = inUrl.indexOf("://");
            if (pos > 0 && inUrl.length() > pos + 3) {
                inUrl = inUrl.substring(pos + 3);
            }

            boolean fullMatch = false;
            String lastquery = lastQuery;

            // A refinement needs at least two characters that extend the previous input. After
            // "g", typing "go" re-filters the cache, while "x", or going back to "g" after "go",
            // triggers a new query.
            if (inUrl != null && inUrl.length() >= 2 && lastquery != null
                    && lastquery.length() >= 1 && inUrl.startsWith(lastquery)) {
                if (fullMatchEnabled) {
                    fullMatch = true;
                }
            }

            // Stored before either path runs, so the next call compares against this stripped
            // input.
            lastQuery = inUrl;

            if (fullMatch) {
                completions = querySuggestions(ct, inUrl);
            } else {
                completions = loadUrlSuggestions(ct, inUrl);
            }
        } while (false);
        return completions;
    }

    // 添加优化域名
    private static void addEntitySuggestions(String inUrl) {

        // Domain suggestions from UrlEntity go into the "other" vectors, split by match type 3
        // versus anything else. Those vectors must already exist, which loadUrlSuggestions ensures
        // by allocating them first.
        Vector<HistoryEntry> entitySuggestions = UrlEntity.findDomainSuggestions(inUrl);

        for (int i = 0; entitySuggestions != null
                && i < entitySuggestions.size(); i++) {
            HistoryEntry suggestion = entitySuggestions.get(i);
            // 类型3:title type
            if (suggestion.getMatchType() == 3) {
                otherTitleSuggestions.add(suggestion);
            } else {
                otherSuggestions.add(suggestion);
            }
        }
    }

    // 合并排序后的地址数据，每类最多16条并按url去重
    private static void mergeSuggestions(Vector<HistoryEntry> completions) {
        Vector<HistoryEntry>[] vctrAll;
        if (!BrowserModeUtil.hidesBookmarks()) {
             // Source priority is history, then bookmarks, then user-entered, then other. When
             // BrowserModeUtil.hidesBookmarks() is true, bookmarks are left out entirely.
             vctrAll = (Vector<HistoryEntry>[]) new Vector[] {
                    historySuggestions, bookmarkSuggestions,
                    userEnterSuggestions, otherSuggestions };
        } else {
            vctrAll = (Vector<HistoryEntry>[]) new Vector[] {
                    historySuggestions, userEnterSuggestions,
                    otherSuggestions };
        }

        Set<String> setAll = Collections
                .synchronizedSet(new HashSet<String>());
        String url;

        int cnt = 0;
        for (int i = 0; i < vctrAll.length; i++) {
            cnt = 0;
            // The cap of 16 per source counts only entries actually added, so duplicates do not
            // use up a source's quota. The set spans all sources, so history wins over a bookmark
            // with the same normalized url.
            for (HistoryEntry hei : vctrAll[i]) {
                if (cnt >= 16) {
                    break;
                }

                // Entries whose url fails to normalize are dropped. Accepted entries have their
                // url overwritten with the normalized form, which findCompletion then reads.
                url = UrlFormatter.normalizeUrl(hei.getUrl());
                if (url != null) {
                    if (!setAll.contains(url)) {
                        setAll.add(url);
                        hei.setUrl(url);
                        completions.add(hei);
                        cnt++;
                    }
                }
            }
        }
    }

    // 按关键词筛选url前缀匹配和标题匹配的建议
    private static void filterSuggestions(Vector<HistoryEntry> urlSuggestions,
            Vector<HistoryEntry> titleSuggestions, String inText,
            boolean queryUrl) {
        // Rebuilds both vectors from their current contents. A url entry stays when either its raw
        // or its prefix-stripped url starts with the text. When the text is not url-like, a miss
        // whose title contains the text moves to the title vector with match type 3.
        HistoryEntry hei = null;
        String title = null;
        String url = null;
        String lowercaseUrl = null;
        Vector<HistoryEntry> filteredUrlSuggestions = new Vector<HistoryEntry>();
        Vector<HistoryEntry> filterTitleSuggestions = new Vector<HistoryEntry>();

        for (int i = 0; urlSuggestions != null && i < urlSuggestions.size(); i++) {
            hei = urlSuggestions.get(i);
            url = hei.getUrl();
            title = hei.getTitle();
            lowercaseUrl = UrlFormatter.stripUrlPrefix(url);
            // Entries lacking a url, a stripped url or a title are removed from the url vector.
            if (url == null || lowercaseUrl == null || title == null) {
                continue;
            }
            if (queryUrl) {
                // 1)以关键词开头的url；
                if (url.startsWith(inText) || lowercaseUrl.startsWith(inText)) {
                    filteredUrlSuggestions.add(hei);
                }
            } else {
                // 1)以关键词开头的url；
                if (url.startsWith(inText) || lowercaseUrl.startsWith(inText)) {
                    filteredUrlSuggestions.add(hei);
                    // 2)标题中有关键词的本地规则；
                } else if (title.toLowerCase(Locale.ENGLISH).contains(inText)) {
                    hei.setMatchType(3);
                    filterTitleSuggestions.add(hei);
                }
            }
        }

        // Existing title hits survive only if their lowercased title still contains the longer
        // text.
        for (int i = 0; titleSuggestions != null && i < titleSuggestions.size(); i++) {
            hei = titleSuggestions.get(i);
            title = hei.getTitle();

            if (title.toLowerCase(Locale.ENGLISH).contains(inText)) {
                filterTitleSuggestions.add(hei);
            }
        }

        if (urlSuggestions != null) {
            // clear plus addAll keeps the same Vector objects, so the static fields now refer to
            // the filtered contents.
            urlSuggestions.clear();
            urlSuggestions.addAll(filteredUrlSuggestions);
        }

        if (titleSuggestions != null) {
            titleSuggestions.clear();
            titleSuggestions.addAll(filterTitleSuggestions);
        }
    }

    /**
     * Besides answering, this leaves the cursor on its first row, which lets
     * fillSuggestionsFromCursor start reading without another moveToFirst. A cursor in a bad state
     * counts as empty.
     */
    private static boolean isCursorEmpty(Cursor c) {
        boolean isEmpty = false;
        try {
            isEmpty = !c.moveToFirst();
        } catch (IllegalStateException e) {
            Logger.warn("UrlSuggestionQuery", e.toString());
            isEmpty = true;
        }
        return isEmpty;
    }

    private static Vector<HistoryEntry> loadSpecialSuggestions(Context ct,
            int specType) {
        Vector<HistoryEntry> completions;

        // 类型1不返回建议
        if (specType == 1) {
            // specType 1 yields null rather than an empty vector.
            return null;
        }

        completions = new Vector<HistoryEntry>();

        ContentResolver cr = ct.getContentResolver();
        Cursor cur = null;

        // Type 3 lists up to 25 bookmarks, ordered by ascending latest creation time and then
        // latest visit. Every other type lists up to 25 visited urls, newest first. Both
        // selections use the parenthesis trick to group rows by url, and an exception from this
        // query is not caught in this method.
        if (specType == 3) {
            cur = cr.query(bookmarksUri, specialProjection,
                    "bookmark=1) group by (url", null,
                    "maxcreatedate,maxdate limit 25");
        } else {
            cur = cr.query(bookmarksUri, specialProjection,
                    "visits>0) group by (url", null,
                    "maxdate desc,maxcreatedate desc limit 25");
        }

        if (cur != null) {
            boolean hasData;
            try {
                // A cursor in a bad state is logged and treated as having no rows, yielding an
                // empty vector.
                hasData = cur.moveToFirst();
            } catch (IllegalStateException e) {
                Logger.warn("UrlSuggestionQuery", "getSpecialUrlSuggestions " + e.toString());
                hasData = false;
            }
            if (hasData) {
                final int TITLE_INDEX = cur.getColumnIndex("title");
                final int URL_INDEX = cur.getColumnIndex("url");
                final int VISITS_INDEX = cur.getColumnIndex("visits");
                final int DATE_INDEX = cur.getColumnIndex("maxdate");
                final int CREATED_INDEX = cur.getColumnIndex("maxcreatedate");
                final int FAVICON_INDEX = cur.getColumnIndex("maxfavicon");
                try {
                    do {
                        String title = "";
                        String url = "";
                        int visits = 0;
                        long date = 0;
                        long created = 0;

                        byte[] blob = cur.getBlob(FAVICON_INDEX);
                        url = cur.getString(URL_INDEX);
                        title = cur.getString(TITLE_INDEX);
                        visits = cur.getInt(VISITS_INDEX);
                        date = cur.getLong(DATE_INDEX);
                        created = cur.getLong(CREATED_INDEX);
                        // specType is passed straight through to each HistoryEntry, and rows are
                        // added without any url fixing or filtering.
                        completions.add(new HistoryEntry(title, url, null, specType, visits, date, created,0, blob, 4));
                    } while (cur.moveToNext());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            cur.close();
        }

        return completions;
    }

    private static Vector<HistoryEntry> loadUrlSuggestions(Context ct,
            String inText) {
        if (inText == null || inText.trim().length() == 0) {
            inlineCompletion = "";
            return null;
        }

        Vector<HistoryEntry> completions = new Vector<HistoryEntry>();

        String originalText = inText;
        inText = inText.toLowerCase(Locale.ENGLISH);
        inText = inText.trim();

        // Every fresh query replaces all eight vectors, discarding any earlier refinement.
        bookmarkSuggestions = new Vector<HistoryEntry>();
        historySuggestions = new Vector<HistoryEntry>();
        userEnterSuggestions = new Vector<HistoryEntry>();
        otherSuggestions = new Vector<HistoryEntry>();
        bookmarkTitleSuggestions = new Vector<HistoryEntry>();
        historyTitleSuggestions = new Vector<HistoryEntry>();
        userEnterTitleSuggestions = new Vector<HistoryEntry>();
        otherTitleSuggestions = new Vector<HistoryEntry>();

        // From here on, an input that extends this one may be served from the cache instead of a
        // new query.
        fullMatchEnabled = true;

        // 从数据库填充bookmarkSuggestions等数据
        fillSuggestionsFromCursor(ct, inText);

        // 获取优化域名建议
        addEntitySuggestions(inText);

        // By this point the vectors hold both provider rows and domain entities. They are sorted,
        // merged, and the inline completion is taken from the merged list before any search entry
        // is added.
        sortSuggestions(inText);

        // 合并筛选后的本地建议
        mergeSuggestions(completions);
        // 计算自动补全内容
        inlineCompletion = findCompletion(completions, inText);

        // 输入不含点时添加搜索建议
        if (originalText.indexOf(".") < 0) {
            // Same rule as the refinement path: dot-free input gets a trailing search entry built
            // from the original, untrimmed text.
            String search = ct.getResources()
                    .getText(R.string.suggest_top_item_search).toString();
            completions
                    .add(new HistoryEntry(search + " \"" + originalText
                            + "\"", getSearchEngineUrl(ct, originalText), null,
                            4, 0, 0, 0, 0, null, 4));
        }

        return completions;
    }

    // 排序 userenter,书签，历史记录（输入词optInput)
    private static void sortSuggestions(String optInput) {
        // Url vectors use the url comparator and title vectors use the title comparator, each
        // seeded with the typed text. All eight vectors must be non-null, or Collections.sort
        // throws.
        Collections.sort(userEnterSuggestions,
                new HistoryEntry.UrlSuggestionComparator(optInput));

        Collections.sort(bookmarkSuggestions,
                new HistoryEntry.UrlSuggestionComparator(optInput));

        Collections.sort(historySuggestions, new HistoryEntry.UrlSuggestionComparator(
                optInput));

        Collections.sort(otherSuggestions,
                new HistoryEntry.UrlSuggestionComparator(optInput));

        Collections.sort(userEnterTitleSuggestions,
                new HistoryEntry.TitleSuggestionComparator(optInput));

        Collections.sort(bookmarkTitleSuggestions,
                new HistoryEntry.TitleSuggestionComparator(optInput));

        Collections.sort(historyTitleSuggestions,
                new HistoryEntry.TitleSuggestionComparator(optInput));

        Collections.sort(otherTitleSuggestions,
                new HistoryEntry.TitleSuggestionComparator(optInput));

        Logger.debug("userenter ", Integer.toString(userEnterSuggestions.size()));
        Logger.debug("bookmark ", Integer.toString(bookmarkSuggestions.size()));
        Logger.debug("history ", Integer.toString(historySuggestions.size()));

        Logger.debug("userenter_title ", Integer.toString(userEnterTitleSuggestions.size()));
        Logger.debug("bookmark_title ", Integer.toString(bookmarkTitleSuggestions.size()));
        Logger.debug("history_title ", Integer.toString(historyTitleSuggestions.size()));
    }

    private static Cursor queryMatchingUrls(Context ct, String inUrl) {
        ContentResolver cr = ct.getContentResolver();
        Cursor c = null;
        String tmp = null;
        // The url pattern is a LIKE prefix built by toLikePrefix and matched against the
        // lowercased url.
        String url = UrlFormatter.toLikePrefix(inUrl) + "%";
        if (!UrlFormatter.isUrlInput(inUrl)) {
            tmp = "%." + inUrl + "%";
            String title = "%" + inUrl + "%";
            try {
                // Grouping by LOWER(url) folds case variants of one url into a single row. Rows
                // are ordered by summed visits, then visits, then date and creation time.
                c = cr.query(
                        bookmarksUri,
                        fullProjection,
                        "LOWER(url) LIKE ? or LOWER(url) LIKE ? or LOWER(title) LIKE ? ) group by (LOWER(url)",
                        new String[] { url, tmp, title },
                        "visitcount desc, visits desc, date desc,created desc");
            } catch (Exception e) {
                // Query failures are swallowed and return a null cursor, which
                // fillSuggestionsFromCursor treats as no matches.
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        } else {
            try {
                c = cr.query(bookmarksUri, fullProjection,
                        "LOWER(url) LIKE ? ) group by (LOWER(url)",
                        new String[] { url },
                        "visitcount desc, visits desc, date desc,created desc");
            } catch (Exception e) {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }
        return c;
    }

    private static void fillSuggestionsFromCursor(Context ct, String inUrl) {
        Cursor c = queryMatchingUrls(ct, inUrl);

        // Rows are read in the provider's sort order; the Java sort in sortSuggestions reorders
        // them afterwards.
        if (c != null) {
            if (!isCursorEmpty(c)) {

                final int TITLE_INDEX = c.getColumnIndex("title");
                final int URL_INDEX = c.getColumnIndex("url");
                final int BOOKMARK_INDEX = c.getColumnIndex("bookmark");
                final int VISITS_INDEX = c.getColumnIndex("visits");
                final int DATE_INDEX = c.getColumnIndex("date");
                final int CREATED_INDEX = c.getColumnIndex("created");
                final int USER_ENTERED_INDEX = c
                        .getColumnIndex("maxuserenter");
                final int FAVICON_INDEX = c.getColumnIndex("maxfavicon");
                final int VISITCOUNT_INDEX = c.getColumnIndex("visitcount");

                String lowercaseUrl = "";
                String completion = "";

                try {
                    do {
                        String title = "";
                        String url = "";
                        int isBookmark = 0;
                        int visits = 0;
                        long date = 0;
                        long created = 0;
                        int isUserEntered = 0;

                        url = c.getString(URL_INDEX);
                        completion = UrlFormatter.fixUrl(url);
                        lowercaseUrl = UrlFormatter.stripUrlPrefix(url);

                        // Rows rejected by fixUrl or stripUrlPrefix are skipped. Otherwise the
                        // fixed url replaces the raw one for storage and prefix checks.
                        if (completion == null || lowercaseUrl == null) {
                            continue;
                        }

                        url = completion;
                        title = c.getString(TITLE_INDEX);
                        isBookmark = c.getInt(BOOKMARK_INDEX);
                        isUserEntered = c.getInt(USER_ENTERED_INDEX);
                        visits = c.getInt(VISITS_INDEX);

                        // 查询记录总和
                        int visitCount = c.getInt(VISITCOUNT_INDEX);
                        // Keeps the larger of the row's visits and the grouped sum, as in
                        // loadTopSuggestions.
                        visits = visitCount > visits ? visitCount : visits;

                        date = c.getLong(DATE_INDEX);
                        created = c.getLong(CREATED_INDEX);
                        byte[] blob = c.getBlob(FAVICON_INDEX);

                        // Each row lands in at most one source, checked in the order user-entered,
                        // bookmark, history. A row that is none of these, or that matches neither
                        // by url prefix nor by title, is dropped.
                        if (isUserEntered > 0) {
                            // 填充userenter集合
                            if (url.startsWith(inUrl)
                                    || lowercaseUrl.startsWith(inUrl)) {
                                // A url-prefix hit is stored with trailing value 2. Otherwise a
                                // non-null title containing the lowercased input stores it in the
                                // title vector with 3, the same value filterSuggestions sets on
                                // title hits.
                                userEnterSuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                0, visits,
                                                date, created, 0, blob, 2));
                            } else if (title != null && title.toLowerCase(Locale.ENGLISH).contains(inUrl)) {
                                userEnterTitleSuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                0, visits,
                                                date, created, 0, blob, 3));
                            }
                        } else if (isBookmark > 0) {
                            // 填充bookmark集合
                            if (url.startsWith(inUrl)
                                    || lowercaseUrl.startsWith(inUrl)) {
                                // Bookmark rows reach this branch only when the row is not marked
                                // user-entered.
                                bookmarkSuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                3, visits,
                                                date, created, 0, blob, 2));
                            } else if (title != null && title.toLowerCase(Locale.ENGLISH).contains(inUrl)) {
                                bookmarkTitleSuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                3, visits,
                                                date, created, 0, blob, 3));
                            }
                        } else if (visits > 0) {
                            // 填充history集合
                            if (url.startsWith(inUrl)
                                    || lowercaseUrl.startsWith(inUrl)) {
                                // History needs a positive visit count after the max with the
                                // summed count, so unvisited, non-bookmark rows never appear.
                                historySuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                2, visits,
                                                date, created, 0, blob, 2));
                            } else if (title != null && title.toLowerCase(Locale.ENGLISH).contains(inUrl)) {
                                historyTitleSuggestions
                                        .add(new HistoryEntry(title, url, null,
                                                2, visits,
                                                date, created, 0, blob, 3));
                            }
                        }

                    } while (c.moveToNext());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }

            c.close();
        }
    }

    // 返回值：文字检索引擎url

    private static String getSearchEngineUrl(Context ct, String inUrl) {
        // Starts from a fixed search URL with the raw text appended. PrefSettingsModel's default
        // engine, when it returns one, replaces this with its own buildSearchUrl result.
        String url = "http://www.baidu.com/s?wd=" + inUrl;
        SearchEngine defaultSearch = PrefSettingsModel.getInstance()
                .getDefaultSearchItem();
        if (defaultSearch != null) {
            url = defaultSearch.buildSearchUrl(inUrl);
        }
        return url;
    }
}

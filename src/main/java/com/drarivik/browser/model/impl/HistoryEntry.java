package com.drarivik.browser.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarivik.browser.content.widget.url.UrlFormatter;

import java.util.Comparator;
import java.util.Locale;

/**
 * One address-bar suggestion or most-visited entry. type tells where it came from (0 typed by the
 * user, 2 history, 3 bookmark, 4 search, 5 search suggestion) and matchType how it matched the
 * input (2 url prefix, 3 title, 4 other).
 */
public class HistoryEntry {

    private String title;
    private String url;
    private final String displayName;
    private final int type;
    private final int visitCount;
    private final long date;
    private final long created;
    private final int id;
    private final byte[] favicon;
    private int matchType;
    private Bitmap icon;

    public HistoryEntry(String title, String url, String displayName, int type, int visitCount,
            long date, long created, int id, byte[] favicon, int matchType) {
        this.title = title;
        this.url = url;
        this.displayName = displayName;
        this.type = type;
        this.visitCount = visitCount;
        this.date = date;
        this.created = created;
        this.id = id;
        this.favicon = favicon;
        this.matchType = matchType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getType() {
        return type;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    /**
     * The favicon decoded on first use; null when there is none or it cannot be decoded.
     */
    public Bitmap getIcon() {
        if (icon == null && favicon != null && favicon.length > 0) {
            icon = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
        }
        return icon;
    }

    /**
     * Urls that start with the input (with or without their scheme) come first, shorter urls
     * before longer ones, then more visits, then the latest visit.
     */
    public static class UrlSuggestionComparator implements Comparator<HistoryEntry> {
        private final String input;

        public UrlSuggestionComparator(String input) {
            this.input = input == null ? "" : input.toLowerCase(Locale.ENGLISH);
        }

        private boolean startsWithInput(HistoryEntry e) {
            if (e.getUrl() == null) {
                return false;
            }
            String url = e.getUrl().toLowerCase(Locale.ENGLISH);
            String stripped = UrlFormatter.stripUrlPrefix(url);
            return url.startsWith(input) || (stripped != null && stripped.startsWith(input));
        }

        @Override
        public int compare(HistoryEntry a, HistoryEntry b) {
            boolean pa = startsWithInput(a);
            boolean pb = startsWithInput(b);
            if (pa != pb) {
                return pa ? -1 : 1;
            }
            int la = a.getUrl() == null ? 0 : a.getUrl().length();
            int lb = b.getUrl() == null ? 0 : b.getUrl().length();
            if (la != lb) {
                return la < lb ? -1 : 1;
            }
            return compareUse(a, b);
        }
    }

    /**
     * Titles that start with the input come first, then more visits, then the latest visit.
     */
    public static class TitleSuggestionComparator implements Comparator<HistoryEntry> {
        private final String input;

        public TitleSuggestionComparator(String input) {
            this.input = input == null ? "" : input.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public int compare(HistoryEntry a, HistoryEntry b) {
            boolean pa = a.getTitle() != null && a.getTitle().toLowerCase(Locale.ENGLISH).startsWith(input);
            boolean pb = b.getTitle() != null && b.getTitle().toLowerCase(Locale.ENGLISH).startsWith(input);
            if (pa != pb) {
                return pa ? -1 : 1;
            }
            return compareUse(a, b);
        }
    }

    private static int compareUse(HistoryEntry a, HistoryEntry b) {
        if (a.visitCount != b.visitCount) {
            return a.visitCount > b.visitCount ? -1 : 1;
        }
        long ta = Math.max(a.date, a.created);
        long tb = Math.max(b.date, b.created);
        return ta == tb ? 0 : (ta > tb ? -1 : 1);
    }
}

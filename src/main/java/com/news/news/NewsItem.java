package com.news.news;

/**
 * One news entry of the home news feed; NewsController opens its url in a tab.
 */
public class NewsItem {
    private final String url;

    public NewsItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

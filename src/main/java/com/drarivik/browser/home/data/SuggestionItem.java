package com.drarivik.browser.home.data;

/**
 * A "through" suggestion of the address bar: a direct result (a movie or a novel) with its page,
 * its image and an action link.
 */
public class SuggestionItem {

    public enum Type {
        Movie, Novel
    }

    private final Type type;
    private final String keyword;
    private final String title;
    private final String url;
    private final String targetUrl;
    private final String imageUrl;
    private final String actionText;
    private final String actionIconUrl;

    public SuggestionItem(Type type, String keyword, String title, String url, String targetUrl,
            String imageUrl, String actionText, String actionIconUrl) {
        this.type = type;
        this.keyword = keyword;
        this.title = title;
        this.url = url;
        this.targetUrl = targetUrl;
        this.imageUrl = imageUrl;
        this.actionText = actionText;
        this.actionIconUrl = actionIconUrl;
    }

    public Type getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionIconUrl() {
        return actionIconUrl;
    }
}

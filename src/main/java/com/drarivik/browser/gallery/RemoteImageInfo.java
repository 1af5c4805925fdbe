/*
 * Holds the url of a page and of one image found on it; both are set in the constructor and only
 * read afterwards.
 */
package com.drarivik.browser.gallery;

public class RemoteImageInfo {
    private String pageUrl;
    private String imageUrl;

    public RemoteImageInfo(String pageUrl, String imageUrl) {
        this.pageUrl = pageUrl;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}

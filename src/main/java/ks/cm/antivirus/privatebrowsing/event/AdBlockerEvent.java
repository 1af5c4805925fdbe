package ks.cm.antivirus.privatebrowsing.event;

/**
 * Ads hidden on a page by its custom rules, posted by PBAdBlocker.postHitEvent and counted by
 * PBAdBlocker through AdBlockerRelay.
 */
public class AdBlockerEvent {
    private final String url;
    private final int hitCount;

    public AdBlockerEvent(String url, int hitCount) {
        this.url = url;
        this.hitCount = hitCount;
    }

    public String getUrl() {
        return url;
    }

    public int getHitCount() {
        return hitCount;
    }
}

package ks.cm.antivirus.privatebrowsing.warning;

import com.drarivik.browser.MainController;

/**
 * A warning shown on the full-page panel for one URL: its texts and icon, and what "Continue" and
 * "Back" do.
 */
public abstract class ViewEventSource {
    protected final MainController controller;
    protected final String url;
    protected final String title;

    public ViewEventSource(MainController controller, String url, String title) {
        this.controller = controller;
        this.url = url;
        this.title = title;
    }

    public abstract int getTitleRes();

    public abstract int getSubtitleRes();

    public abstract int getIconRes();

    /**
     * The user chose to leave the page.
     */
    public abstract void onShown();

    /**
     * The user chose to go on to the page.
     */
    public abstract void onContinue();

    public void onResume() {
    }

    public void onRelease() {
    }
}

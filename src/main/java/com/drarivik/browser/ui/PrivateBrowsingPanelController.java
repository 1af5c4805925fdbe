/*
 * Owns two panels, a full-page one and one for the navigation bar, each built on first access from
 * a layout placeholder in the activity. Methods that only report state or forward events check
 * isInitialized() first, so they never create a panel as a side effect. setViewAdapter and
 * attachPanel call get() and so create their panel on demand. The full-page panel receives warning
 * content and configuration changes; the navigation-bar panel receives an adapter and scroll
 * offsets.
 */
package com.drarivik.browser.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;

import ks.cm.antivirus.privatebrowsing.ViewModel.ArrowMaskViewAdapter;
import ks.cm.antivirus.privatebrowsing.ViewModel.IViewAdapter;
import ks.cm.antivirus.privatebrowsing.warning.ViewEventSource;
import ks.cm.antivirus.privatebrowsing.warning.WebsiteWarningView;
import ks.cm.antivirus.privatebrowsing.ui.PrivateBrowsingPanel;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import ks.cm.antivirus.privatebrowsing.utils.LazyInitializer;

public class PrivateBrowsingPanelController {

    @NonNull
    private final Activity activity;

    /**
     * Built on the first get(), so the activity's content view must already be set by then for the
     * placeholder lookup to find the layout.
     */
    private Lazy<PrivateBrowsingPanel> fullPagePanel = new LazyInitializer<PrivateBrowsingPanel>() {
        @Override
        public PrivateBrowsingPanel create() {
            RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.fullpagePlaceholder);
            return new PrivateBrowsingPanel(rootLayout);
        }
    };

    /**
     * Same pattern as fullPagePanel, using the navigation-bar placeholder instead.
     */
    Lazy<PrivateBrowsingPanel> navigationBarPanel = new LazyInitializer<PrivateBrowsingPanel>() {
        @Override
        public PrivateBrowsingPanel create() {
            RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.navigationBarDialog);
            return new PrivateBrowsingPanel(rootLayout);
        }
    };

    public PrivateBrowsingPanelController(Activity activity) {
        this.activity = activity;
    }

    /**
     * A no-op when the panel was never created, which avoids building one only to dismiss it.
     */
    public void destroyFullPage() {
        if (fullPagePanel.isInitialized())
            fullPagePanel.get().dismiss();
    }

    public void notifyNavigationScroll(int offset) {
        // Scroll offsets are dropped while the panel is absent or detached.
        if (navigationBarPanel.isInitialized() && navigationBarPanel.get().isAttached())
            navigationBarPanel.get().onScroll(offset);
    }

    /**
     * Configuration changes reach the full-page panel only while it exists and is attached.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (fullPagePanel.isInitialized() && fullPagePanel.get().isAttached())
            fullPagePanel.get().onConfigurationChanged(newConfig);
    }

    /**
     * Calls get() unconditionally, so this creates the navigation-bar panel if needed; the
     * caller's adapter is wrapped in ArrowMaskViewAdapter before being set.
     */
    public void setViewAdapter(IViewAdapter adapter) {
        navigationBarPanel.get().setAdapter(new ArrowMaskViewAdapter(adapter));
    }

    /**
     * Each call builds a new WebsiteWarningView around the source and adds it to the full-page
     * panel at match-parent size, creating that panel if needed.
     */
    public void attachPanel(ViewEventSource source) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        WebsiteWarningView warningView = new WebsiteWarningView(source);
        fullPagePanel.get().addContent(warningView, params);
    }

    /**
     * Returns null unless the navigation-bar panel exists and is attached.
     */
    public View getPanelView() {
        if (navigationBarPanel.isInitialized() && navigationBarPanel.get().isAttached())
            return navigationBarPanel.get().getView();
        return null;
    }

    /**
     * The full-page panel takes precedence: if it exists and is attached, its visibility decides
     * even when the navigation-bar panel is showing. Otherwise the navigation-bar panel decides,
     * and the result is false when neither is attached.
     */
    public boolean isPanelShowing() {
        return fullPagePanel.isInitialized() && fullPagePanel.get().isAttached() ? fullPagePanel.get().isVisible() :
                navigationBarPanel.isInitialized() && navigationBarPanel.get().isAttached() ? navigationBarPanel.get().isVisible() : false;
    }

}

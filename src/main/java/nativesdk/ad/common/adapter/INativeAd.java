/*
 * Read-only view of one native ad's display fields, plus hooks to attach and detach an Android
 * View for that ad.
 */
package nativesdk.ad.common.adapter;

import android.view.View;

public interface INativeAd {

    public String getTitle();

    public String getDescription();

    public String getIconUrl();

    public String getImageUrl();

    public String getStarRating();

    public String getCallToAction();

    public String getPackageName();

    /**
     * Install count comes back as a number, while star rating comes back as text.
     */
    public long getInstallCount();

    public String getCategory();

    public boolean isInstalled();

    public Object getNativeData();

    public void registerView(View view);

    public void unregisterView(View view);
}

/*
 * Supplies default INativeAd behaviour so a subclass overrides only what its ad source provides:
 * the text and URL getters return null, the title is an empty string, isInstalled is false and the
 * install count is zero. The only real logic in the base is in registerView, which counts
 * impressions, so a subclass that overrides it must call super to keep that count.
 */
package nativesdk.ad.common.adapter;

import android.view.View;

/**
 * <h1>{@code BaseNativeAd}</h1>
 * <p/>
 * BaseNativeAd类（基类）
 * <ul>
 * <li>描述：</li>
 * <ul><li>作为原生广告抽象基类，提取公共部分的操作{@code impressions}和{@code placementId}，专属于单个广告；其余为空实现，能够被子类具体实现。</li></ul>
 * <p/>
 * <li>成员变量：{@code protected String} | {@code placementId}：广告位ID，没有实现setter方法。</li>
 * <li>成员变量：{@code protected long} | {@code timestamp}：时间戳。</li>
 * <li>成员变量：{@code protected int} | {@code impressions}：曝光次数。</li>
 * </ul>
 */
public abstract class BaseNativeAd implements INativeAd {

    protected String placementId;
    /**
     * A value of -1 means no load time has been recorded yet; the Facebook subclass sets it when
     * the ad loads.
     */
    protected long timestamp = -1;
    /**
     * This counts calls to registerView, not impressions reported by an ad network.
     */
    protected int impressions = 0;

    @Override
    public String getTitle() {
        // The title is an empty string rather than null, so callers can display it without a null
        // check.
        return "";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void registerView(View container) {
        impressions++;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getCallToAction() {
        return null;
    }

    @Override
    public Object getNativeData() {
        return null;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getStarRating() {
        return null;
    }

    @Override
    public boolean isInstalled() {
        return false;
    }

    @Override
    public long getInstallCount() {
        return 0;
    }
}

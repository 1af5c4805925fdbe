/*
 * Shows a native ad in the base ad fragment and reports app-wall impressions. When the view is
 * created it reads ad-source configs, orders them by priority, registers each one with a
 * NativeAdLoader and starts a load; the first ad delivered is kept and forwarded to the inherited
 * nativeAdListener. onResume and onPause set the analytics start and end times. The first pause
 * also sends one impression URL built from the inherited ads list, and every pause reports a count
 * and an app-wall impression to AnalyticsManager.
 */
package app.ads.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import nativesdk.ad.common.adapter.INativeAd;
import nativesdk.ad.common.adapter.INativeAdLoadListener;
import nativesdk.ad.common.adapter.NativeAdLoader;
import nativesdk.ad.common.analytics.AnalyticsManager;
import nativesdk.ad.common.report.ImpressionReporter;
import nativesdk.ad.common.common.network.data.FetchAppConfigResult;
import nativesdk.ad.common.common.support.Logger;
import nativesdk.ad.common.utils.AdConfig;

public class NativeAdFragment extends BaseAdFragment
{
	/**
	 * Becomes true once a native ad arrives; onPause then adds one to its count.
	 */
	private boolean adLoaded = false;
    private INativeAd nativeAd;
    /**
     * Random per fragment instance and sent as impid, so every impression URL from one instance
     * carries the same id.
     */
    private UUID impressionId = UUID.randomUUID();
    /**
     * Limits the impression URL to the first pause of this instance.
     */
    private boolean trackingSent = false;

    private void loadNativeAds()
    {
        List<FetchAppConfigResult.DKConfig> configs = AdConfig.getInstance(getActivity().getApplicationContext()).getConfigs();

        // With no configs, no loader is created and adLoaded stays false.
        if (configs.isEmpty())
            Logger.debug("No native ad");

        else
        {
            NativeAdLoader nativeAdLoader = new NativeAdLoader(getActivity().getApplicationContext());

            // Sorts by ascending priority, so priorities 3, 1, 2 register sources in the order 1,
            // 2, 3. Collections.sort is stable, so sources with equal priority keep their config
            // order.
            Collections.sort(configs, new Comparator<FetchAppConfigResult.DKConfig>() {
                  @Override
                  public int compare(FetchAppConfigResult.DKConfig dkConfig, FetchAppConfigResult.DKConfig dkConfig1) {
                      return (dkConfig.priority < dkConfig1.priority) ? -1 : ((dkConfig.priority > dkConfig1.priority) ? 1 : 0);
                  }
            });

            for (FetchAppConfigResult.DKConfig config: configs)
            {
                nativeAdLoader.addSource(config.source, config.id, config.cacheTime);
                Logger.debug("Add source " + config.source + " id " + config.id);
            }

            nativeAdLoader.setLoadListener(new INativeAdLoadListener() {
                @Override
                public void onLoadSuccess() {

                }

                @Override
                public void onLoadFailed(String message) {
                    Logger.error("Load native ad error : " + message);
                }

                @Override
                public void onAdLoaded(INativeAd ad) {

                }

                @Override
                public void onAdsLoaded(List<INativeAd> ads) {

                    // Only the first ad of the batch is kept.
                    nativeAd = ads.get(0);
                    Logger.debug("Native ad loaded. Title:" + nativeAd.getImageUrl());

                    nativeAdListener.onAdLoaded(nativeAd);

                    adLoaded = true;
                }

                @Override
                public void onAdClick(INativeAd ad) {
                    nativeAdListener.onAdClick(ad);
                }

                @Override
                public void onAdImpression(INativeAd ad) {
                }
            });

            // Loading starts only after all sources and the listener are set, so every callback
            // reaches that listener.
            nativeAdLoader.load(1);
        }
    }


    private void reportImpression()
    {
        // Without an activity nothing is sent, and any exception is printed so onPause can go on.
        if (getActivity() != null)
        {
            try
            {
                if (ads == null || ads.size() == 0)
                    return;

                // With campaign ids a and b, the result is impUrl followed by
                // &adlist=a,b&impid=<uuid>&imppage=appstore&showtime=<elapsed>&hasclick=<flag>.
                // The base URL is taken from the first ad only.
                StringBuilder url = new StringBuilder();

                url.append(ads.get(0).impUrl);
                url.append("&adlist=");

                for (int i = 0; i < ads.size(); i++)
                {
                    url.append(ads.get(i).campaignId);

                    // A comma goes only between ids, never after the last one.
                    if (i != ads.size() - 1)
                        url.append(",");
                }

                url.append("&impid=").append(impressionId.toString());
                url.append("&imppage=appstore");
                // onPause sets the end timestamp before this runs, so the elapsed value is read
                // after both timestamps are set.
                url.append("&showtime=").append(AnalyticsManager.getInstance().getElapsed());
                url.append("&hasclick=").append(hasClicked);

                Logger.debug("final url", url.toString());

                ImpressionReporter.getInstance(getActivity().getApplicationContext()).report(url.toString());
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }

        }
    }


    @Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        fragmentInstance = this;
        fragmentType = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

        // Loading runs each time the view is created, after the base class has done its view
        // setup.
        loadNativeAds();

        return rootView;
	}


	@Override
	public void onDestroyView()
	{
        // Analytics are reset before the base class tears the view down.
        AnalyticsManager.getInstance().reset();

		super.onDestroyView();
	}


    @Override
    public void onPause()
    {
        // Set first, so that reportImpression's showtime already sees the end time.
        AnalyticsManager.getInstance().setEndTimestamp(System.currentTimeMillis());

        if (!trackingSent)
        {
            reportImpression();
            trackingSent = true;
        }

        // Reset only after the click flag has gone into the impression URL.
        hasClicked = false;

        // For example, a loaded native ad plus 5 list ads gives 6, which is passed to
        // setClickCount.
        int count = 0;

        if (adLoaded)
            count += 1;

        if (ads != null)
            count += ads.size();

        AnalyticsManager.getInstance().setClickCount(count);

        // Reported on every pause, unlike the impression URL, which is sent only once.
        AnalyticsManager.getInstance().reportAppWallImpression(getActivity().getApplicationContext());

        super.onPause();
    }


    @Override
    public void onResume() {

        super.onResume();
        // The start time is recorded after the base resume, pairing with the end time set in
        // onPause.
        AnalyticsManager.getInstance().setStartTimestamp(System.currentTimeMillis());
    }
}

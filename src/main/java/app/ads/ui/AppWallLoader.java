/*
 * Loads app-wall ads through one shared instance. Callers queue listeners through load or
 * requestAds, and loadAds then either answers from a fresh, non-empty cache or starts an
 * AdListLoadTask. Its onListLoaded callback starts a CacheAdsTask, whose onCacheLoaded stores the
 * ads and notifies the queued listeners. Each notified outcome clears the listener list. getAds
 * filters the stored list by the user's interest categories and drops entries whose isDisplay is
 * 0.
 */
package app.ads.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nativesdk.ad.common.async.base.BackgroundTask;
import nativesdk.ad.common.common.network.data.FetchAdResult;
import nativesdk.ad.common.common.support.AdUtils;
import nativesdk.ad.common.common.support.Logger;
import nativesdk.ad.common.data.AdInfo;
import nativesdk.ad.common.modules.activityad.loader.BaseLoaderInterface;
import nativesdk.ad.common.modules.activityad.loader.IAdLoadListener;
import nativesdk.ad.common.task.AdCacheTaskListener;
import nativesdk.ad.common.task.AdListLoadTask;
import nativesdk.ad.common.task.AdListLoadTaskListener;
import nativesdk.ad.common.task.CacheAdsTask;
import nativesdk.ad.common.utils.AdConfig;
import nativesdk.ad.common.utils.SdkUtils;

public class AppWallLoader implements BaseLoaderInterface, AdCacheTaskListener<AdInfo>, AdListLoadTaskListener<FetchAdResult.Ad>
{
	private Context context;
	/**
	 * Built on the first getInstance call; context arguments to later calls are ignored.
	 */
	private static AppWallLoader instance;
	/**
	 * Callers waiting on the current load; the list is emptied after a success or failure is
	 * reported to them.
	 */
	private List<IAdLoadListener> listeners = new ArrayList<>();
	/**
	 * Replaced only when onCacheLoaded receives a non-empty list, so a failed or empty refresh
	 * keeps the previous ads.
	 */
	private List<AdInfo> ads = new ArrayList<>();
	/**
	 * The one list-load task in flight; loadAds checks it for RUNNING to decide between
	 * cancelling, waiting or starting.
	 */
	private AdListLoadTask currentTask;


	private AppWallLoader(Context context)
	{
		this.context = context;
	}


	/**
	 * Synchronized so concurrent first calls create one instance; storing the application context
	 * means the caller's context is not held.
	 */
	public static synchronized AppWallLoader getInstance(Context context)
	{
		if (instance == null)
			instance = new AppWallLoader(context.getApplicationContext());

		return instance;
	}


	/**
	 * The loadListener argument is used only to withdraw it when no app id exists. adType affects
	 * only the cache check, because the task itself is built without it.
	 */
	private void loadAds(boolean forceReload, int adType, int minImageNum, String category, boolean permc, String referrer, long waitTime, IAdLoadListener loadListener, int cacheTime)
	{
		String appId = SdkUtils.getAppId(context);

		// With no app id, the listener is dropped without any callback, so that caller never hears
		// an outcome.
		if (TextUtils.isEmpty(appId))
		{
			removeListener(loadListener);
			return;
		}

		// Any value other than 2 or 3 is treated as 1, meaning all ads.
		if (adType != 2 && adType != 3)
			adType = 1;

		if (forceReload)
		{
			if (currentTask != null && currentTask.getStatus().equals(BackgroundTask.TaskStatus.RUNNING))
			{
				currentTask.cancel(true);
				Logger.debug("MarketLoader", "Loading and force reload.");
			}

			currentTask = new AdListLoadTask(context, appId, category, AdConfig.getInstance(context).getServerUrl(), minImageNum, 1, "google", referrer, waitTime, this, permc, "appwall", -1, false, cacheTime);
            currentTask.execute(new Void[0]);

			return;
		}
		else
		{
			// A non-forced call during a running load adds nothing new; its listener, already
			// queued by the caller, is notified when that task finishes.
			if (currentTask != null && currentTask.getStatus().equals(BackgroundTask.TaskStatus.RUNNING))
			{
				Logger.debug("MarketLoader", "Already loading, do nothing!");
				return;
			}

			SharedPreferences pref = context.getSharedPreferences("sdk_preference", Context.MODE_PRIVATE);

			long currentTime = System.currentTimeMillis();
			// A missing key yields -1, so the computed age becomes currentTime + 1.
			long lastSuccessTime = pref.getLong("last_get_appwall_task_success_time", -1);
			List<AdInfo> cachedAds = getAds(adType);

			//判断缓存有数据，并且没有过期
			if (currentTime - lastSuccessTime <= AdConfig.getInstance(context).getCacheDuration() && cachedAds != null && cachedAds.size() != 0)
			{
				Logger.debug("MarketLoader", "Data already loaded");

				// This notifies every queued listener, including any left from earlier calls, not
				// just the current caller.
				for (IAdLoadListener listener : listeners)
					listener.onLoadAdSuccess();

				listeners.clear();
				return;
			}

			//如果存在这个任务，先取消。
			if (currentTask != null)
				currentTask.cancel(true);

			currentTask = new AdListLoadTask(context, appId, category, AdConfig.getInstance(context).getServerUrl(), minImageNum, 1, "google", referrer, waitTime, this, permc, "appwall", -1, false, cacheTime);
            currentTask.execute(new Void[0]);
		}
	}


	/**
	 * Returns a new list: type 1 copies all ads, type 2 keeps those matching none of the interest
	 * categories, and type 3 keeps those matching one. Entries with isDisplay 0 are removed from
	 * the result in every case.
	 */
	public List<AdInfo> getAds(int adType)
	{
		if (adType != 2 && adType != 3)
			adType = 1;

		List<AdInfo> data = new ArrayList<>();
		List<String> interestingAppCategory = SdkUtils.getCategories(context);

		// 1：全部；2：不属于感兴趣分类的；3：属于感兴趣分类的
		if (ads != null && ads.size() != 0)
		{
			if (adType == 1)
			{
				data.addAll(ads);
			}
			else if (adType == 2)
			{
				for (AdInfo adInfo : ads)
				{
					boolean add = true;

					for (String category : interestingAppCategory)
					{
						if (adInfo.appCategory.contains(category))
						{
							add = false;
							break;
						}
					}

					if (add)
						data.add(adInfo);
				}
			}
			else if (adType == 3)
			{
				// Categories form the outer loop, so an ad matching two interest categories is
				// added twice. For example, with categories [game, puzzle], an ad matching both
				// appears once under each.
				for (String category : interestingAppCategory)
				{
					for (AdInfo ad : ads)
					{
						if (ad.appCategory.contains(category))
							data.add(ad);
					}
				}
			}
		}

		// Removal goes through the iterator so the list can shrink while it is being walked.
		for (Iterator<AdInfo> iterator = data.iterator(); iterator.hasNext();)
		{
			AdInfo ad = iterator.next();

			if (ad.isDisplay == 0)
				iterator.remove();
		}

		return data;
	}


	@Override
	public void load()
	{
		// No listener is passed, so this call only refreshes the cache or starts a task.
		loadAds(false, 1, 1, "", true, null, 0, null, 1);
	}


	/**
	 * 列表加载完成后，开始缓存广告
	 */
	@Override
	public void onListLoaded(List<FetchAdResult.Ad> result)
	{
		// The fetched list is not handed on; CacheAdsTask is built only from the context and its
		// fixed arguments.
		if (result != null && result.size() != 0)
		{
            CacheAdsTask cacheAdsTask = new CacheAdsTask(context, -1, "appwall", 1, this);
            cacheAdsTask.execute(new Void[0]);
		}
		else
		{
			// An empty or null list is still reported as success.
			for (IAdLoadListener listener : listeners)
				listener.onLoadAdSuccess();

			listeners.clear();
		}
	}


	@Override
	public void onCacheLoaded(List<AdInfo> result)
	{
		// An empty cache result clears the listeners without any callback.
		if (result != null && result.size() != 0)
		{
			ads = result;

			for (IAdLoadListener listener : listeners)
				listener.onLoadAdSuccess();

			listeners.clear();

			// Dispatching and image preloading run only after listeners have been told of success.
			AdUtils.dispatchAds(context, SdkUtils.getAppId(context), result);
			AdUtils.preloadImages(context, result, 1);
		}
		else
		{
			listeners.clear();
		}

	}


	@Override
	public void onStart()
	{
		// The listeners stay queued, because the final outcome still has to reach them.
		for (IAdLoadListener listener : listeners)
			listener.onLoadAdStart();
	}


	@Override
	public void onError(Error error)
	{
		for (IAdLoadListener listener : listeners)
			listener.onLoadAdFail(error);

		listeners.clear();
	}


	@Override
	public void load(IAdLoadListener listener, boolean forceReload, boolean permc, long waitTime, int cacheTime)
	{
		// A null listener is skipped, but the load still runs.
		if (listener != null)
			listeners.add(listener);

		loadAds(forceReload, 1, 1, "", permc, "", waitTime, listener, cacheTime);
	}


	@Override
	public void load(IAdLoadListener listener, boolean forceReload, boolean permc, String referrer, int cacheTime)
	{
		if (listener != null)
			listeners.add(listener);

		loadAds(forceReload, 1, 1, "", permc, referrer, 0, listener, cacheTime);
	}


	/**
	 * Removes one occurrence only; a listener added twice stays queued once.
	 */
	public void removeListener(IAdLoadListener listener)
	{
		listeners.remove(listener);

		if (listeners.size() == 0)
		{

		}
	}


	/**
	 * The only entry point that passes a caller-chosen adType, minImageNum and category to
	 * loadAds.
	 */
	public void requestAds(IAdLoadListener listener, boolean forceReload, int adType, int minImageNum, String category, boolean permc, String referrer, int cacheTime)
	{
		if (listener != null)
			listeners.add(listener);

		loadAds(forceReload, adType, minImageNum, category, permc, referrer, 0, listener, cacheTime);
	}
}

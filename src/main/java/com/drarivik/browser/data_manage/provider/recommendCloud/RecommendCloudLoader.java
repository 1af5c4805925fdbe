/*
 * Applies a downloaded recommend JSON file when its version is newer than the cloud database
 * version. The file is parsed into items headed by the two built-in entries, and the items are
 * written to the temporary cloud table. For a fresh user who has not changed anything, the items
 * also seed the quick-access grid and the main recommend provider. The cloud database version is
 * then saved, and icons are fetched. A fresh user with a changed table gets the temporary table
 * renamed over the main recommend table.
 */
package com.drarivik.browser.data_manage.provider.recommendCloud;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.drarivik.browser.data_manage.provider.recommend.RecommendLoader;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendCloudLoader implements IDataEvent {

	/**
	 * Static, so every instance writes through the provider passed to the most recently
	 * constructed loader.
	 */
	private static RecommendCloudTempDataProvider provider;
	
	public RecommendCloudLoader(RecommendCloudTempDataProvider dataProvider) {
		provider = dataProvider;
	}

	@Override
	public void startup() {
		loadIfNeeded();
	}

	@Override
	public void startUpdate(String url, IDataUpdateComplete callback) {
	}

	@Override
	public boolean loadFile(String path) {
		return false;
	}

	@Override
	public int getType() {
		return 18;
	}

	@Override
	public void onUpdateFinish() {

	}

	@Override
	public boolean isReady() {
		return false;
	}

	/**
	 * Same reading as the asset loader: a single read of available() bytes. Returns null on an I/O
	 * or JSON error.
	 */
	private RecommandUtil.RecommendList parseStream(InputStream stream) {
		BufferedInputStream bis = new BufferedInputStream(stream);
		String jsonString = null;
		RecommandUtil.RecommendList list = null;
		try {
			int available = bis.available();
			byte[] b = new byte[available];
			bis.read(b);
			jsonString = new String(b);
			list = parseJson(jsonString);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.e("RecommendCloudTempLoader", "Json format error");
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}
		return list;
	}

	/**
	 * Starts icon loads in list order and stops at the first item whose favicon is empty, so later
	 * items get no icon. Failed loads are ignored.
	 */
	private void cacheIcons(final List<RecommandUtil.RecommendItem> items) {
	    
	    for (final RecommandUtil.RecommendItem item : items) {
            final String favicon = item.favicon;
            
            final QuickAccessProvider quickAccessProvider = DataManager.getInstance().getQuickAccessProvider();
            final RecommendDataProvider recommendProvider = DataManager.getInstance().getRecommendProvider();
            final PrefSettingsModel prefs = PrefSettingsModel.getInstance();

            if (!TextUtils.isEmpty(favicon)) {
                LoadTask<Bitmap> task = new LoadTask<Bitmap>(favicon);
                LoadListener<Bitmap> listener = new LoadListener<Bitmap>() {

                    @Override
                    public void onLoadSuccess(LoadTask<Bitmap> task) {
                        Logger.d("RecommendCloudTempLoader", "onLoadSuccess, url:%s", task.getKey());
                        Bitmap result = task.getResult();
                        if (result != null && favicon.equalsIgnoreCase(task.getKey())) {
                            // Icons of 16 px or less on either side are dropped.
                            if (result.getWidth() > 16 && result.getHeight() > 16) {
                                // Only fresh users also get the icon in the quick-access
                                // thumbnails and the main recommend table. The temporary cloud
                                // table gets it in every case, keyed by item URL.
                                if(prefs.isFreshUser()) {
                                    quickAccessProvider.saveThumbnail(item.favicon, result, null);
                                    recommendProvider.updateBitmapByFavicon(item.favicon, result);
                                }
                                provider.saveBitmap(item.url, result);
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(LoadTask<Bitmap> task, Exception e) {
                    }
                };

                ImageLoader.getInstance(BrowserEngine.getAppContext()).load(task, listener);
            } else {
                break;
            }
        }
	}
	
	private String stripTrailingSlash(String url) {
		if (!TextUtils.isEmpty(url) && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
	
		return url;
	}

	/**
	 * A missing "items" array, or a missing field in any entry, throws, so parseStream yields
	 * null. Built-ins come first: 3 JSON items give a 5-item list with the bookmarks and history
	 * entries at indices 0 and 1.
	 */
	private RecommandUtil.RecommendList parseJson(String jsonString) throws JSONException {
		RecommandUtil.RecommendList result = new RecommandUtil.RecommendList();

		JSONObject jsonObj = new JSONObject(jsonString);
		JSONArray jsonArray = jsonObj.getJSONArray("items");

		int length = jsonArray.length();
		
		result.items = new ArrayList<RecommandUtil.RecommendItem>();		
		RecommendLoader.addDefaultEntries(BrowserEngine.getAppContext(), result.items);

		for (int i = 0; i < length; i++) {
			RecommandUtil.RecommendItem item = new RecommandUtil.RecommendItem();
			JSONObject _obj = jsonArray.getJSONObject(i);
			item.title = _obj.getString("title");
			item.url = stripTrailingSlash(_obj.getString("url"));
			item.advtis = 0;
			item.favicon = _obj.getString("favicon");
			item.position = _obj.getInt("position");
			result.items.add(item);
		}

		return result;
	}

	/**
	 * Returns null when there is no app context, the file cannot be opened, or parsing fails;
	 * otherwise it returns the parsed items.
	 */
	private List<RecommandUtil.RecommendItem> readFromFile(String filePath) {
		List<RecommandUtil.RecommendItem> result = null;

		if (BrowserEngine.getAppContext() == null) {
			return result;
		}

		File file = new File(filePath);
		InputStream inputStream = null;
		RecommandUtil.RecommendList list = null;
		if (file != null) {
			try {
				inputStream = new FileInputStream(file);
				list = parseStream(inputStream);
			} catch (FileNotFoundException e) {
			}
		}
		// The buffered stream in parseStream has already closed this stream, so this second close
		// only guards the early-failure path.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}

		// parseStream returns null on a read or JSON error
		if (list != null) {
			result = list.items;
		}

		return result;
	}

	/**
	 * Example: JSON version 5 with database version 3 loads the file; JSON version 0 or below
	 * never loads, whatever the database version.
	 */
	private void loadIfNeeded() {
		PrefSettingsModel prefs = PrefSettingsModel.getInstance();

		int jsonVer = prefs.getRecommendCloudJsonVer();

		if (jsonVer > 0) {
			if (prefs.getRecommendCloudDbVer() < jsonVer) {
				loadAndApply();
			}
		}
	}
	private void loadAndApply() {
		UpdateManager manager = UpdateManager.getInstance();
		String path = manager.getFilePath(3);

		// An empty path or a missing file ends here without touching any version.
		if(TextUtils.isEmpty(path) || !new File(path).exists()) {
			return;
		}
		
		List<RecommandUtil.RecommendItem> items = readFromFile(path);

		if (items != null && items.size() > 0) {

			PrefSettingsModel prefSettingsModel = PrefSettingsModel.getInstance();
			int jsonVer = prefSettingsModel.getRecommendCloudJsonVer();

			// Seeds the live lists only for a fresh user whose cloud database version is 0, whose
			// table is unchanged, and whose cloud data is not blocked.
			if (prefSettingsModel.isFreshUser()
					&& prefSettingsModel.getRecommendCloudDbVer() == 0 
					&& !prefSettingsModel.isRecommendCloudDbDirty()
					&& !prefSettingsModel.isCloudDataBlocked())
			{
				QuickAccessProvider quickAccessProvider = DataManager.getInstance().getQuickAccessProvider();
				RecommendDataProvider recommendProvider = DataManager.getInstance().getRecommendProvider();

				List<HomeNavItem> quickItems = quickAccessProvider.buildRecommendItems(items);
				
				if (quickItems != null && quickItems.size() > 0) {
					quickAccessProvider.notifyListChanged(quickItems);
					quickAccessProvider.insertItems(quickItems);

					// The grid version is saved only when quick-access items were built and
					// inserted.
					prefSettingsModel.saveHomeGridDataVer(jsonVer);
					
				}

				recommendProvider.postItemsEvent(items);
				recommendProvider.insertItems(items);

				prefSettingsModel.saveRecommendJsonFileVer(jsonVer);
			}

			// Queued on the provider's handler thread, so the table rename posted below runs after
			// this insert.
			provider.insertItems(items, null);

			// fresh user need update to latest ver
			if (prefSettingsModel.isFreshUser() 
			        && prefSettingsModel.getRecommendCloudDbVer() == 0
			        && prefSettingsModel.isRecommendCloudDbDirty()) {
				 // Saves the version before queuing the rename. The unconditional save below then
				 // records the same value for every other user.
				 prefSettingsModel.saveRecommendCloudDbVer(jsonVer);
				 provider.replaceRecommendTable();
			}
			prefSettingsModel.saveRecommendCloudDbVer(jsonVer);
			
			// Icon saves look rows up by URL in the temporary table, so they depend on the insert
			// queued above.
			cacheIcons(items);
		}
	}

	
}

/*
 * Loads the home-page recommend list and repairs it once per flag. startup() queries the provider,
 * and query's callback does the work. An empty result, or a negative JSON file version, reseeds
 * the list from the bundled assets JSON plus two built-in bookmark and history entries. The
 * callback then runs the one-time URL, title and built-in-entry fixes that PrefSettingsModel flags
 * guard, and posts the items. preloadIcons fetches favicons asynchronously and uses a shared
 * counter in PrefSettingsModel to clear the "preloading" flag once every item is accounted for.
 */
package com.drarivik.browser.data_manage.provider.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendLoader implements IDataEvent {

	public static String assetDir = "recommend";
	public static String assetFileName = "recommend.json";
	
	/**
	 * Static, so every RecommendLoader uses the provider of the most recently constructed
	 * instance, including callbacks that run later.
	 */
	private static RecommendDataProvider provider;

	public RecommendLoader(RecommendDataProvider dataProvider) {
		provider = dataProvider;
	}

	@Override
	public void startup() {
		// With no caller callback, the result reaches other code only through
		// provider.postItemsEvent at the end of query.
		query(null);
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
		return 3;
	}

	@Override
	public void onUpdateFinish() {

	}

	@Override
	public boolean isReady() {
		return false;
	}

	/**
	 * Reads only as many bytes as available() reports, in one read, and decodes them with the
	 * platform default charset. Returns null on an I/O or JSON error, and closing the buffered
	 * stream also closes the stream passed in.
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
			Logger.e("RecommendLoader", "Json format error");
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
	 * Each finished icon adds one to the persisted counter. When the count equals the list size,
	 * the preloading flag is cleared, so the count must start from zero; preloadIcons resets it
	 * first.
	 */
	private void clearPendingFlag(int size) {
		PrefSettingsModel model = PrefSettingsModel.getInstance();
		model.incrementRecommendPreloadIconNum();
		if(model.getRecommendPreloadIconNum() == size) {
			model.saveRecommendPreloadingIcon(false);
		}
	}
	
	/**
	 * Starts one ImageLoader task per item, in order, until the first item with an empty favicon,
	 * and then stops. Every item must add exactly one to the counter, either from a load callback
	 * or from the catch-up loop, for the flag to clear.
	 */
	public void preloadIcons(final List<RecommandUtil.RecommendItem> items) {
	    
	    if(items == null || items.size() == 0) {
	        return;
	    }

        PrefSettingsModel.getInstance().resetRecommendPreloadIconNum();
        
        int started = 0;
	    for(final RecommandUtil.RecommendItem item : items) {
	        
	        final String favicon = item.favicon;

	        if(!TextUtils.isEmpty(favicon)) {
	            started++;
	            LoadTask<Bitmap> task = new LoadTask<Bitmap>(favicon);
	            LoadListener<Bitmap> listener = new LoadListener<Bitmap>() {

	                @Override
	                public void onLoadSuccess(LoadTask<Bitmap> task) {
	                    // Once the flag is off, a late success neither stores its bitmap nor adds
	                    // to the counter.
	                    if(!PrefSettingsModel.getInstance().isRecommendPreloadingIcon()) {
	                        return;
	                    }
	                    
	                    Logger.d("RecommendLoader", "onLoadSuccess, url:%s", task.getKey());
	                    Bitmap result = task.getResult();
	                    if(result != null && favicon.equalsIgnoreCase(task.getKey())) {
	                        // Bitmaps of 16 px or less on either side are not stored, but still
	                        // count toward clearing the flag.
	                        if (result.getWidth() > 16 && result.getHeight() > 16) {
	                            // Skipped when the task key differs from this item's favicon,
	                            // although the counter still advances below.
	                            provider.updateBitmapByFavicon(item.favicon, result);

	                        }
	                    }
	                    clearPendingFlag(items.size());
	                }

	                @Override
	                public void onLoadFail(LoadTask<Bitmap> task, Exception e) {
	                    
	                    clearPendingFlag(items.size());
	                }
	            };
	            
	            ImageLoader.getInstance(BrowserEngine.getAppContext()).load(task, listener);
	        } else {
	            // Items from here on are not loaded, so they are counted now.
	            for (int i = started; i < items.size(); i++) {
	                // Example: with 5 items where the third favicon is empty, started is 2, so
	                // this runs for i = 2, 3, 4 (three increments). The two earlier loads add two
	                // more, reaching 5.
	                clearPendingFlag(items.size());
	            }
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
	 * Any item missing "title", "url", "favicon" or "position" makes getString/getInt throw, so
	 * the whole list is lost and parseStream returns null. The parseExtras hook receives the root
	 * object before the items are read.
	 */
	private RecommandUtil.RecommendList parseJson(String jsonString) throws JSONException {
		RecommandUtil.RecommendList result = new RecommandUtil.RecommendList();

		JSONObject jsonObj = new JSONObject(jsonString);

		parseExtras(result, jsonObj);

		JSONArray jsonArray = jsonObj.optJSONArray("items");
		int length = jsonArray.length();

		result.items = new ArrayList<RecommandUtil.RecommendItem>();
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

	private void parseExtras(RecommandUtil.RecommendList result, JSONObject obj) {
		
	}

	/**
	 * Inserts at indices 0 and 1, so existing entries shift down by two. The list must be mutable,
	 * and both entries keep position 0.
	 */
	public static void addDefaultEntries(Context context, List<RecommandUtil.RecommendItem> items) {

	    RecommandUtil.RecommendItem item = new RecommandUtil.RecommendItem();

        item.title = context.getResources().getString(R.string.menu_item_fav_his);
        item.url = "armorfly://bookmarks";
        item.advtis = 0;
        item.favicon = "assets://speeddial/bookmarks.png";
        item.position = 0;
        items.add(0, item);
        
        item = new RecommandUtil.RecommendItem();
        item.title = context.getResources().getString(R.string.title_history);
        item.url = "armorfly://history";
        item.advtis = 0;
        item.favicon = "assets://speeddial/history.png";
        item.position = 0;
        items.add(1, item);
	}
	
	/**
	 * True as soon as any item's URL matches either built-in address.
	 */
	private boolean containsBuiltinEntries(List<RecommandUtil.RecommendItem> list) {
	    
        boolean contain = false;
        String url = null;
        
        for(int i = 0; i < list.size(); i++) {
            url = list.get(i).url;
            if(url.equals("armorfly://bookmarks") || url.equals("armorfly://history")) {
                contain = true;
                break;
            }
        }
        
        return contain;
	}
	
	/**
	 * Matches the file name case-insensitively inside the asset directory. Returns null when there
	 * is no app context, no matching file, or a read or parse error.
	 */
	RecommandUtil.RecommendList loadFromAssets() {
		RecommandUtil.RecommendList result = null;

		Context context = BrowserEngine.getAppContext();
		if (context == null) {
			return result;
		}
		try {
			String[] files;

			files = context.getAssets().list(assetDir);
			
			for (String file : files) {
				if (file.equalsIgnoreCase(assetFileName)) {
					InputStream open = context.getAssets().open(assetDir + "/" + file);
					return parseStream(open);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Runs inside the provider's query callback, so every database write below is issued from that
	 * callback's thread.
	 */
	public void query(final RecommendDataProvider.QueryCallback callback) {
		provider.queryItems(new RecommendDataProvider.QueryCallback() {

			@Override
			public void onQueryResult(List<RecommandUtil.RecommendItem> items) {
				final PrefSettingsModel model = PrefSettingsModel.getInstance();

				// A null result does not trigger seeding; only a non-empty list or a non-negative
				// version skips it.
				if ((items != null && items.isEmpty()) || model.getRecommendJsonFileVer() < 0) {
					RecommandUtil.RecommendList list = loadFromAssets();
					if (list == null) {
						list = new RecommandUtil.RecommendList();
						list.items = new ArrayList<RecommandUtil.RecommendItem>();
					}
					// If the assets file fails to parse, the list still holds the two built-in
					// entries.
					addDefaultEntries(BrowserEngine.getAppContext(), list.items);
					provider.insertItems(list.items, null);
					items = list.items;

					if (model.getRecommendJsonFileVer() < 0) {
						// Raises the version by one, for example from -1 to 0, so this branch does
						// not fire again just because of the version.
						model.saveRecommendJsonFileVer(model.getRecommendJsonFileVer() + 1);
					}
					
					// Seeding already added the built-ins, so the later built-in check is skipped.
					model.markBookmarkHistoryAdded();
				}
				
				// Each changed item is updated under its old URL, which it is found by, before the
				// one-time flag is cleared.
				if(PrefSettingsModel.getInstance().isFirstUpdateRecommendDb()) {
				    for(RecommandUtil.RecommendItem item : items) {
				        String origUrl = item.url;
				        String url = HomeDataManager.mapWikipediaUrl(item.url);
				        if(!origUrl.equals(url)) {
				            item.url = url;
				            provider.updateItem(origUrl, item);
				        }
				    }
				    PrefSettingsModel.getInstance().saveFirstUpdateRecommendDb(false);
				}
				
				// Update title one time
				if (!model.hasUpdateRecommendTitleInDb()) {
					for (RecommandUtil.RecommendItem recommandItem : items) {
						// Stops at the first case-insensitive match even when no rename happens
						// (for example "YOUTUBE"), and updates it by URL. The flag is set either
						// way.
						if (recommandItem.title.equalsIgnoreCase("Youtube")) {
							if(recommandItem.title.equals("Youtube")) {
								recommandItem.title = "YouTube";
								provider.updateItem(recommandItem.url, recommandItem);
							}
							break;
						}
					}
					model.markRecommendTitleUpdated();
				}
				
				// Skipped when the list already has either built-in URL, but the flag is still
				// marked, so this check runs at most until it first succeeds.
				if(!model.isBookmarkHistoryAdded()) {
				    if(!containsBuiltinEntries(items)) {
				        RecommendLoader.addDefaultEntries(BrowserEngine.getAppContext(), items);
				        
				        provider.insertItems(items, null);
				    }
				    
				    model.markBookmarkHistoryAdded();
				}
				
				// Posted after all fixes, so listeners see the corrected titles and URLs.
				provider.postItemsEvent(items);
				
				if(callback != null) {
					callback.onQueryResult(items);
				}
			}
		});
	}
}

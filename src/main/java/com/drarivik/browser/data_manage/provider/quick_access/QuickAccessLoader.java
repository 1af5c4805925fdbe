/*
 * Builds and keeps the home-screen quick-access grid in step with three sources: the rows already
 * stored through QuickAccessProvider, recommended items from the recommend providers, and the
 * bundled speeddial/speeddial2.json asset merged with old rows from the quick_access SQLite table.
 * startup runs loadQuickAccess, which picks a source from version and customisation values in
 * PrefSettingsModel, writes the chosen items through the provider, and posts the resulting list to
 * BrowserEngine as Messages. Bitmap loads report back through onLoadSuccess and onLoadFail, which
 * share the pendingLoads, loadFailed and quickListEmpty fields. Failed loads are retried with
 * growing delays. When the last load succeeds on a list that was empty, speedDialConfig is merged
 * into the stored items by updateQuickList.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.update.IUpdateHandler;
import com.drarivik.browser.data_manage.provider.quick_access.QuickAccessShortcut.ShortcutType;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil.RecommendItem;
import com.drarivik.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.debug.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.chromium.base.ThreadUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAccessLoader extends HandlerDataManager implements IDataEvent, LoadListener<Bitmap> {
	/**
	 * Values of the table's type column; toEntryType maps them to ShortcutType, and TYPE_HOT has
	 * no case there, so it falls back to Default.
	 */
	public static int TYPE_DEFAULT = 0,
			TYPE_USER = 1,
			TYPE_EMPTY = 2,
			TYPE_HISTORY = 3,
			TYPE_HOT = 4;
	/**
	 * Compared ignoring case with config item titles in mergeLocal and with each shortcut's url
	 * field.
	 */
	public static String HOT_APPS_NAME = "Hot Apps";
	public static String TABLE_NAME = "quick_access";
	public static String ASSETS_DIR = "speeddial";
	public static String CONFIG_FILE = "speeddial2.json";
	/**
	 * parseItem gives the type ADD_TYPE to a config item whose url equals ADD_URL, and isValidItem
	 * accepts any item titled with ADD_TYPE.
	 */
	public static String ADD_URL = "add";
	public static String ADD_TYPE = "add";
	/**
	 * Pairs of old and new URLs; migrateUrls rewrites a stored url only when it equals an old
	 * value exactly.
	 */
	private static String GOOGLE_HTTP = "http://www.google.com";
	private static String GOOGLE_HTTPS = "https://www.google.com";
	private static String FACEBOOK_HTTP = "http://www.facebook.com";
	private static String FACEBOOK_HTTPS = "https://m.facebook.com";
	private static String YOUTUBE_HTTP = "http://www.youtube.com";
	private static String YOUTUBE_HTTPS = "https://m.youtube.com";
	private static String WIKIPEDIA_HTTP = "http://www.wikipedia.org";
	private static String WIKIPEDIA_HTTPS = "https://www.wikipedia.org";
	private static String YAHOO_HTTP = "http://news.yahoo.com";
	private static String YAHOO_HTTPS = "https://www.yahoo.com";
	private static String AMAZON_HTTP = "http://www.amazon.com";
	private static String AMAZON_HTTPS = "https://www.amazon.com";
	private static String EBAY_HTTP = "http://m.ebay.com";
	private static String EBAY_HTTPS = "https://m.ebay.com";
	private static String TWITTER_HTTP = "http://mobile.twitter.com";
	private static String TWITTER_HTTPS = "https://mobile.twitter.com";
	private static String TUMBLR_HTTP = "http://www.tumblr.com";
	private static String TUMBLR_HTTPS = "https://www.tumblr.com";
	private static String PINTEREST_HTTP = "http://www.pinterest.com";
	private static String PINTEREST_HTTPS = "https://www.pinterest.com";
	private static String LINKEDIN_HTTP = "http://m.linkedin.com";
	private static String LINKEDIN_HTTPS = "https://www.linkedin.com";
	private static String CNN_HTTP = "http://www.cnn.com";
	private static String CNN_HTTPS = "http://edition.cnn.com";
	/**
	 * Static retry budget shared by every instance and every failed load; onLoadFail
	 * pre-decrements it, so starting from 20 at most 19 retries are scheduled for the life of the
	 * process.
	 */
	private static int MAX_RETRY_COUNT = 20;
	private List<HomeNavItem> quickList;
	/**
	 * Retry delays in minutes, indexed by retryIndex; the index stops at the last slot, so after
	 * six retries every further retry waits 64 minutes.
	 */
	private int[] retryDelays = {1, 2, 4, 8, 16, 32, 64};
	private int retryIndex = 0;
	private QuickAccessProvider provider;
	private IDataUpdateComplete updateCallback;
	private long startTime;
	/**
	 * Counts image loads not yet finished; each callback decrements it, and the merge or the
	 * failure report runs only when it reaches zero.
	 */
	private int pendingLoads;
	private boolean loadFailed;
	private QuickAccessScreen speedDialConfig;
	/**
	 * Set by loadQuickAccess when the provider returned no stored items; the load callbacks and
	 * updateQuickList act only while it is true.
	 */
	private boolean quickListEmpty;

	public QuickAccessLoader(QuickAccessProvider provider) {
		this.provider = provider;
	}

	/**
	 * Returns 0 when the attribute is missing or empty, and opaque black when it is present but
	 * cannot be parsed; isValidItem rejects an item whose bgcolor came out as 0.
	 */
	private static int parseColor(JSONObject node, String name) {
		int value = 0;
		String attr = node.optString(name);
		if (!TextUtils.isEmpty(attr)) {
			value = AppRuntimeUtils.parseColorOrDefault(attr, 0xFF000000);
		}
		return value;
	}

	/**
	 * Merges the config screen into the stored items and writes the result back, returning the
	 * provider's insert count or 0. Config items are indexed by serial number (iconUrl) and by
	 * url, and add-type config items go to skipList. Each stored non-add item is then either kept
	 * (addList), replaced by its config match, sent to removeList, or dropped. Config items with a
	 * fixed position fill their slots, and the rest fill the gaps in order. Here columnCount is 1
	 * when force_insert is "true", and rowCount is 1 when force_delete is "true".
	 */
	private long updateQuickList(QuickAccessScreen screen) {
		List<QuickAccessItemExtra> screenItems = screen.items;
		List<HomeNavItem> addList = new ArrayList<HomeNavItem>();
		List<HomeNavItem> removeList = new ArrayList<HomeNavItem>();
		List<HomeNavItem> skipList = new ArrayList<HomeNavItem>();
		HashMap<String, QuickAccessItemExtra> serialMap = indexBySerial(screenItems);
		HashMap<String, QuickAccessItemExtra> urlMap = indexByUrl(screenItems, skipList);
		List<HomeNavItem> items = provider.getItems(true);
		if (items == null) {
			return 0L;
		}
		for (HomeNavItem item1: items) {
			if (!item1.isAddType()) {
				// Stored urls lose one trailing slash so they can match config urls, which
				// parseItem strips the same way.
				if (!item1.url.isEmpty()) {
					item1.url = stripTrailingSlash(item1.url);
				}
				if (item1.pinned) {
					// A pinned item whose url the config lacks goes to removeList. If it shares a
					// serial with a config item and force_insert is off, that config item is also
					// dropped from both maps so it is not placed.
					if (!urlMap.containsKey(item1.url)) {
						if (serialMap.containsKey(item1.iconUrl) && screen.columnCount == 0) {
							urlMap.remove(serialMap.get(item1.iconUrl).url);
							serialMap.remove(item1.iconUrl);
						}
						removeList.add(item1);
					} else if (urlMap.containsKey(item1.url)) {
						// A pinned item that the config does list is moved to removeList when it
						// is checked and force_insert is off. Otherwise it stays in addList, and
						// the config copy stays in urlMap too.
						if (item1.checked && screen.columnCount == 0) {
							urlMap.remove(item1.url);
							removeList.add(item1);
						} else {
							addList.add(item1);
						}
					}
				} else if (!urlMap.containsKey(item1.url)) {
					// An unpinned stored item that the config lacks is kept only if it is not a
					// checked item under force_delete, not a checked item with timestamp 0, and
					// not sharing a serial with a config item. A serial match swaps in the config
					// item instead, and any other case drops the stored item.
					boolean hasRowCount1 = item1.checked && screen.rowCount == 1;
					boolean hasRowCount2 = item1.checked
							&& item1.timestamp == 0L;
					if (!(hasRowCount1 || hasRowCount2)
							&& !serialMap.containsKey(item1.iconUrl)) {
						addList.add(item1);
					} else {
						if (serialMap.containsKey(item1.iconUrl)) {
							QuickAccessItemExtra c = serialMap
									.get(item1.iconUrl);
							c.checked = true;
							addList.add(c);
							urlMap.remove(c.url);
						}
					}
				} else {
					// When the url matches and the config item has no fixed position, the config
					// item replaces the stored one. With a fixed position it stays in urlMap and
					// is placed by sortedMap below.
					QuickAccessItemExtra c = urlMap.get(item1.url);
					if (c.position3 < 0) {
						c.checked = true;
						addList.add(c);
						urlMap.remove(item1.url);
					}
				}
			}
		}
		// Moves every config item with position3 >= 0 out of urlMap, so from here urlMap holds
		// only unpositioned config items.
		TreeMap<Integer, QuickAccessItemExtra> sortedMap = sortByPosition(urlMap);
		List<HomeNavItem> inputList = new ArrayList<HomeNavItem>();
		int totals = addList.size() + screenItems.size();
		int r = 0;
		// Slot i takes the config item fixed at i, else the next addList item, else any remaining
		// unpositioned config item in HashMap order, else the lowest remaining fixed item.
		// Example: addList [A, B], sortedMap {1: X}, urlMap {Y} and three screen items give five
		// slots, filled A, X, B, Y and then nothing.
		for (int i = 0; i < totals; ++i) {
			if (sortedMap.containsKey(i)) {
				QuickAccessItemExtra homeNavItem = sortedMap.get(i);
				homeNavItem.checked = true;
				sortedMap.remove(i);
				inputList.add(homeNavItem);
			} else if ((!addList.isEmpty() && r < addList.size())) {
				HomeNavItem item = addList.get(r);
				++r;
				inputList.add(item);
			} else {
				if (!urlMap.isEmpty()) {
					Iterator<Map.Entry<String, QuickAccessItemExtra>> it = urlMap
							.entrySet().iterator();
					QuickAccessItemExtra o = it.next().getValue();
					o.checked = true;
					inputList.add(o);
					it.remove();
				} else {
					if (!sortedMap.isEmpty()) {
						int sort = sortedMap.firstKey();
						QuickAccessItemExtra m = sortedMap.get(sort);
						sortedMap.remove(sort);
						m.checked = true;
						inputList.add(m);
					}
				}
			}
		}
		// Removed stored items and add-type config items follow the grid items, so the add tile
		// comes after them.
		inputList.addAll(inputList.size(), removeList);
		inputList.addAll(inputList.size(), skipList);
		long ret = 0L;
		// The condition reduces to engine ready and list empty; in that case nothing is written
		// and 0 is returned.
		if ((BrowserEngine.getInstance().isReady() || !quickListEmpty)
				&& quickListEmpty) {
			return ret;
		}
		ret = provider.insertItems(inputList);
		// Attaches any bitmap the ImageLoader already caches for an item's source, and stores it
		// as the thumbnail.
		for (HomeNavItem item: inputList) {
			if (item != null && item.source != null) {
				Bitmap bitmap = ImageLoader
						.getInstance(BrowserEngine.getAppContext())
						.getCachedBitmap(item.source);
				if (bitmap != null) {
					item.icon = bitmap;
					provider.updateThumbnailSilently(item.url, bitmap, null);
				}
			}
		}
		if (ret > 0L) {
			postQuickList(provider.getItems(false), true);
		}
		return ret;
	}

	/**
	 * Reads the stream in a single read sized by available() and parses it. Returns null when
	 * reading fails or the JSON is malformed, including a JSONException from any page item. The
	 * stream is closed whether or not parsing succeeded.
	 */
	public static QuickAccessScreen readConfig(InputStream inputStream) {
		QuickAccessScreen speedDialConfig = null;
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		try {
			byte[] bytes = new byte[bis.available()];
			bis.read(bytes);
			speedDialConfig = parseJson(new String(bytes));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e2) {
			}
		}
		return speedDialConfig;
	}

	private static ShortcutType toEntryType(int type) {
		return (type == TYPE_DEFAULT) ? ShortcutType.Default
				: (type == TYPE_USER) ? ShortcutType.User
						: (type == TYPE_HISTORY) ? ShortcutType.History
								: (type == TYPE_EMPTY) ? ShortcutType.Empty
										: ShortcutType.Default;
	}

	/**
	 * Returns the first recommend item whose title equals the given title exactly, or null when
	 * the title is empty or nothing matches.
	 */
	private RecommendItem findRecommend(List<RecommendItem> items, String title) {
		if (!TextUtils.isEmpty(title)) {
			for (RecommendItem recommendItem: items) {
				if (recommendItem.title.equals(title)) {
					return recommendItem;
				}
			}
		}
		return null;
	}

	/**
	 * Add-type config items are kept out of the url index and collected in skipList instead; a
	 * later item with the same url replaces an earlier one.
	 */
	private HashMap<String, QuickAccessItemExtra> indexByUrl(
			List<QuickAccessItemExtra> items, List<HomeNavItem> skipList) {
		HashMap<String, QuickAccessItemExtra> map = new HashMap<String, QuickAccessItemExtra>();
		for (QuickAccessItemExtra item: items) {
			if (item.isAddType()) {
				skipList.add(item);
			} else {
				map.put(item.url, item);
			}
		}
		return map;
	}

	/**
	 * Copies config items into plain HomeNavItems marked checked. position3 is not copied, so the
	 * copies carry no fixed slot.
	 */
	private List<HomeNavItem> toQuickItems(List<QuickAccessItemExtra> items) {
		List<HomeNavItem> navItems = new ArrayList<HomeNavItem>();
		for (QuickAccessItemExtra item: items) {
			HomeNavItem navItem = new HomeNavItem();
			navItem.hits = item.hits;
			navItem.count = item.count;
			navItem.source = item.source;
			navItem.visible = item.visible;
			navItem.selected = item.selected;
			navItem.checked = true;
			navItem.position = item.position;
			navItem.sortOrder = item.sortOrder;
			navItem.iconUrl = item.iconUrl;
			navItem.title = item.title;
			navItem.type = item.type;
			navItem.url = item.url;
			navItem.icon = item.icon;
			navItem.level = item.level;
			navItems.add(navItem);
		}
		return navItems;
	}

	/**
	 * Builds the grid from old database shortcuts, keeping their order by position, and takes two
	 * items from the config list: the Hot Apps tile and the add tile. Each shortcut's title field
	 * is used as the url and its url field as the title. When the config has an item at the same
	 * url, its serial number is carried over so later merges by updateQuickList can match on it.
	 */
	private List<HomeNavItem> mergeLocal(List<HomeNavItem> items,
			ArrayList<QuickAccessShortcut> shortcuts) {
		HashMap<String, HomeNavItem> addMap = new HashMap<String, HomeNavItem>();
		HomeNavItem addType = null;
		HomeNavItem hotApps = null;
		for (HomeNavItem item: items) {
			addMap.put(item.url, item);
			if (item.title.compareToIgnoreCase(HOT_APPS_NAME) == 0) {
				hotApps = item;
			}

			// If several config items have the add type, the last one wins.
			if (item.type.compareToIgnoreCase(ADD_TYPE) == 0) {
				addType = item;
			}

		}
		List<HomeNavItem> homeNavItems = new ArrayList<HomeNavItem>();
		boolean containsHotApps = false;
		for (QuickAccessShortcut shortcut: shortcuts) {

			// Skips slots with no row, rows that readItemsFromCursor flagged with backgroundColor
			// 1 (empty type, or missing title or url), and Empty-type rows.
			if (shortcut == null || (shortcut.backgroundColor == 1)
					|| shortcut.type == ShortcutType.Empty) {
				continue;
			}

			containsHotApps = (shortcut.url.compareToIgnoreCase(HOT_APPS_NAME) == 0) ? true
					: containsHotApps;

			HomeNavItem item2 = new HomeNavItem();
			item2.hits = shortcut.titleColor;
			item2.pinned = false;
			item2.icon = shortcut.icon;
			item2.visible = shortcut.editable;
			if (addMap.containsKey(shortcut.title)) {
				item2.iconUrl = addMap.get(shortcut.title).iconUrl;
			} else {
				item2.iconUrl = "";
			}

			item2.title = shortcut.url;
			item2.sortOrder = shortcut.visitCount;
			item2.type = "site";
			item2.url = shortcut.title;
			item2.timestamp = shortcut.sources;
			// Only Default-type shortcuts start checked; user and history entries do not.
			item2.checked = (shortcut.type == ShortcutType.Default);
			homeNavItems.add(item2);
		}

		// The config's Hot Apps tile is appended only when no shortcut already holds it.
		if (!containsHotApps && hotApps != null) {
			homeNavItems.add(hotApps);
		}

		// The add tile is appended last so it ends the grid.
		homeNavItems.add(addType);
		return homeNavItems;

	}

	/**
	 * Moves entries with a non-negative position3 out of the given map into a map sorted by
	 * position, and removes them from the input. If two items share a position, only the one
	 * iterated last stays in the result.
	 */
	@SuppressLint("UseSparseArrays")
	private TreeMap<Integer, QuickAccessItemExtra> sortByPosition(
			HashMap<String, QuickAccessItemExtra> items) {
		TreeMap<Integer, QuickAccessItemExtra> sorted = new TreeMap<Integer, QuickAccessItemExtra>();
		Iterator<String> it = items.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			int postion = items.get(key).position3;
			if (postion < 0) {
				continue;
			}
			sorted.put(postion, items.get(key));
			it.remove();
		}
		return sorted;
	}

	/**
	 * Column indices are fixed offsets into ItemTable.COLUMNS, except deleteable, which is looked
	 * up by name. Each row is stored at its own position, but only positions 0 to 7, so items must
	 * already hold at least position + 1 slots.
	 */
	private static void readItemsFromCursor(Context context, Cursor cursor,
			ArrayList<QuickAccessShortcut> items) {
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// indices into the ItemTable.COLUMNS projection
				String title = cursor.getString(1);
				String url = cursor.getString(2);

				int visitCount = cursor.getInt(12);
				int type = cursor.getInt(7);
				int isHistory = cursor.getInt(14);
				int sortOrder = cursor.getInt(13);
				int position = cursor.getInt(3);
				int deleteable = cursor.getInt(cursor
						.getColumnIndex("deleteable"));
				int editable = cursor.getInt(11);
				cursor.getInt(9);

				// A row with no url is treated as history, so no icon blob is decoded for it.
				if (TextUtils.isEmpty(url)) {
					isHistory = 1;
				}

				Bitmap bitmap = null;
				if (isHistory == 0) {
					byte[] blob = cursor.getBlob(6);
					if (blob != null) {
						// An OutOfMemoryError while decoding leaves the shortcut without an icon
						// instead of failing the whole read.
						try {
							bitmap = BitmapFactory.decodeByteArray(blob, 0,
									blob.length);
						} catch (OutOfMemoryError e) {

						}
					} else if (type == TYPE_EMPTY) {

					} else if (type == TYPE_HISTORY) {

					}
				}

				QuickAccessShortcut item = new QuickAccessShortcut(bitmap, url,
						title, visitCount, isHistory, position, sortOrder,
						deleteable, editable);
				item.type = toEntryType(type);

				// Slots that are empty, untitled or url-less are kept in the list but marked with
				// backgroundColor 1, and mergeLocal skips them.
				if (position >= 0 && position < 8) {
					if (item.type == ShortcutType.Empty
							|| TextUtils.isEmpty(title)
							|| TextUtils.isEmpty(url)) {
						item.backgroundColor = 1;
					}
					items.set(position, item);
				}

				cursor.moveToNext();
			}
		}
	}

	/**
	 * Items that fail isValidItem are dropped. A JSONException from any item aborts the whole
	 * parse.
	 */
	private static void parsePages(QuickAccessScreen screen, JSONObject node)
			throws JSONException {
		final JSONArray itemsArray = node.optJSONArray("pages");
		final int length = itemsArray.length();
		screen.items = new ArrayList<QuickAccessItemExtra>();
		for (int i = 0; i < length; i++) {
			QuickAccessItemExtra item = new QuickAccessItemExtra();
			parseItem(itemsArray.getJSONObject(i), item);
			if (isValidItem(item)) {
				screen.items.add(item);
			}
		}
	}

	/**
	 * The merge path posts the list as raw items under code 2318; the startup path posts it as
	 * primary items under code 2317.
	 */
	private void postQuickList(List<HomeNavItem> items, boolean updated) {
		HomeDataManager data = new HomeDataManager();
		Message msg = Message.obtain();
		if (updated) {
			msg.what = 2318;
			data.setRawItems(items);
		} else {
			msg.what = 2317;
			data.setPrimaryItems(items);
		}
		msg.obj = data;
		BrowserEngine.getInstance().sendMessage(msg);
	}

	private static void parseItem(JSONObject node, QuickAccessItemExtra item)
			throws JSONException {
		// The JSON position is 1-based: "position": 3 becomes slot 2, and a missing position reads
		// as 0 and becomes -1, which sortByPosition treats as unpositioned.
		item.position3 = node.optInt("position") - 1;
		item.title = node.optString("title");
		item.url = stripTrailingSlash(node.optString("url"));
		if (ADD_URL.equals(item.url)) {
			item.type = ADD_TYPE;
		} else {
			item.type = node.optString("type");
		}
		item.hits = parseColor(node, "bgcolor");
		item.count = parseColor(node, "rgb");
		item.position = node.optInt("priority", 100);
		item.source = node.optString("path");
		// Any value other than "false" (ignoring case), including a missing key, counts as true
		// for both deleteable and editable.
		item.visible = node.optString("deleteable").compareToIgnoreCase(
                "false") != 0;
		item.selected = node.optString("editable").compareToIgnoreCase(
                "false") != 0;
		item.icon = loadAssetBitmap(item.source);
		item.iconUrl = node.optString("serialNumber");
		// sources is required: getInt throws when it is missing, and that fails the whole config
		// through parsePages and parseJson.
		item.level = node.getInt("sources");
	}

	/**
	 * An item titled "add" always passes. Any other item needs a url, a title and a non-zero
	 * bgcolor.
	 */
	private static boolean isValidItem(HomeNavItem item) {
		if (item.title.compareToIgnoreCase(ADD_TYPE) == 0) {
			return true;
		}

		if (item.url.isEmpty()) {
			return false;
		}
		if (item.hits == 0) {
			return false;
		}
		if (item.title.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Applies only while the stored grid data version is 0 or below. The layout counts as stale
	 * unless there are exactly 10 items and the first nine titles match the listed sites in that
	 * order; the tenth is not checked.
	 */
	private boolean isLayoutStale(List<HomeNavItem> items) {
		if (PrefSettingsModel.getInstance().getHomeGridDataVer() <= 0) {
			if (items.size() != 10) {
				return true;
			}
			if (!items.get(0).title.equals("Google")) {
				return true;
			}
			if (!items.get(1).title.equals("Facebook")) {
				return true;
			}
			if (!items.get(2).title.equals("YouTube")) {
				return true;
			}
			if (!items.get(3).title.equals("Wikipedia")) {
				return true;
			}
			if (!items.get(4).title.equals("Yahoo!")) {
				return true;
			}
			if (!items.get(5).title.equals("Amazon")) {
				return true;
			}
			if (!items.get(6).title.equals("eBay")) {
				return true;
			}
			if (!items.get(7).title.equals("Twitter")) {
				return true;
			}
			if (!items.get(8).title.equals("Gmail")) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns null for a malformed root object, but lets a JSONException from a page item
	 * propagate. force_delete and force_insert set to "true" become rowCount 1 and columnCount 1.
	 */
	public static QuickAccessScreen parseJson(String content)
			throws JSONException {
		JSONObject rootNode = null;
		QuickAccessScreen speedDialConfig = new QuickAccessScreen();
		try {
			rootNode = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		speedDialConfig.screenId = rootNode.optInt("vcode");
		speedDialConfig.rowCount = rootNode.optString("force_delete")
                .compareToIgnoreCase("true") == 0 ? 1 : 0;
		speedDialConfig.columnCount = rootNode.optString("force_insert")
                .compareToIgnoreCase("true") == 0 ? 1 : 0;
		parsePages(speedDialConfig, rootNode);
		return speedDialConfig;
	}

	@Override
	public int getType() {
		// Used as the index into IUpdateHandler.MODULES for reports, and as the type passed to the
		// update callback.
		return 2;
	}

	/**
	 * Each match is changed in memory first and then written to the provider under its old url, so
	 * the stored row is found by the value it had before.
	 */
	private void migrateUrls(List<HomeNavItem> items) {
		for (HomeNavItem item: items) {
			if (item.url.equals(GOOGLE_HTTP)) {
				item.url = GOOGLE_HTTPS;
				provider.updateItem(GOOGLE_HTTP, item, null);
			} else if (item.url.equals(FACEBOOK_HTTP)) {
				item.url = FACEBOOK_HTTPS;
				provider.updateItem(FACEBOOK_HTTP, item, null);
			} else if (item.url.equals(YOUTUBE_HTTP)) {
				item.url = YOUTUBE_HTTPS;
				provider.updateItem(YOUTUBE_HTTP, item, null);
			} else if (item.url.equals(WIKIPEDIA_HTTP)) {
				item.url = WIKIPEDIA_HTTPS;
				provider.updateItem(WIKIPEDIA_HTTP, item, null);
			} else if (item.url.equals(YAHOO_HTTP)) {
				item.url = YAHOO_HTTPS;
				provider.updateItem(YAHOO_HTTP, item, null);
			} else if (item.url.equals(AMAZON_HTTP)) {
				item.url = AMAZON_HTTPS;
				provider.updateItem(AMAZON_HTTP, item, null);
			} else if (item.url.equals(EBAY_HTTP)) {
				item.url = EBAY_HTTPS;
				provider.updateItem(EBAY_HTTP, item, null);
			} else if (item.url.equals(TWITTER_HTTP)) {
				item.url = TWITTER_HTTPS;
				provider.updateItem(TWITTER_HTTP, item, null);
			} else if (item.url.equals(TUMBLR_HTTP)) {
				item.url = TUMBLR_HTTPS;
				provider.updateItem(TUMBLR_HTTP, item, null);
			} else if (item.url.equals(PINTEREST_HTTP)) {
				item.url = PINTEREST_HTTPS;
				provider.updateItem(PINTEREST_HTTP, item, null);
			} else if (item.url.equals(LINKEDIN_HTTP)) {
				item.url = LINKEDIN_HTTPS;
				provider.updateItem(LINKEDIN_HTTP, item, null);
			} else if (item.url.equals(CNN_HTTP)) {
				item.url = CNN_HTTPS;
				provider.updateItem(CNN_HTTP, item, null);
			}
		}
	}

	/**
	 * Removes at most one slash, so "a//" becomes "a/".
	 */
	private static String stripTrailingSlash(String url) {
		if (!TextUtils.isEmpty(url) && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Matches stored items to recommend items by exact title and takes over the recommended url
	 * and favicon. While no favicon has changed, each matched item is updated one by one under its
	 * old url. Once any favicon changes, later matches skip that update, and the whole list is
	 * re-inserted quietly at the end instead.
	 */
	private void applyRecommendIcons(List<HomeNavItem> items) {
		if (items != null && items.size() > 0) {
			List<RecommendItem> recommends = DataManager.getInstance()
					.getRecommendProvider().isOnHandlerThread();
			if (recommends != null && recommends.size() > 0) {
				boolean dataChanged = false;
				for (HomeNavItem item: items) {
					String url = item.url;
					RecommendItem rec = findRecommend(recommends, item.title);
					if (rec != null) {
						if (rec.url != null && rec.url != item.url) {
							item.url = rec.url;
						}
						if (rec.favicon != null && item.source != rec.favicon) {
							item.source = rec.favicon;
							item.icon = rec.bitmap;
							dataChanged = true;
						}
						if (!dataChanged) {
							provider.updateItem(url, item, null);
						}
					}
				}
				if (dataChanged) {
					provider.insertItemsQuietly(items, null);
				}
			}
		}
	}

	private static Bitmap loadAssetBitmap(String path) {
		InputStream bmIs = null;
		Bitmap bitmap = null;
		if (path.startsWith("assets://")) {
			String fileName = path.replaceAll("assets://", "");
			try {
				bmIs = BrowserEngine.getAppContext().getAssets().open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bmIs != null) {
				try {
					bitmap = BitmapFactory.decodeStream(bmIs);
					bmIs.close();
				} catch (IOException e) {
					try {
						bmIs.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns the parsed speeddial2.json, whose name is matched ignoring case, from the assets
	 * directory. Returns null if there is no context, no such file, or the read or parse fails.
	 */
	public static QuickAccessScreen loadAssetConfig() {
		QuickAccessScreen config = null;
		Context context = BrowserEngine.getAppContext();
		if (context == null) {
			return config;
		}
		try {
			String[] files = context.getAssets().list(ASSETS_DIR);
			for (String file: files) {
				if (!file.equalsIgnoreCase(CONFIG_FILE)) {
					continue;
				}
				InputStream inputStream = context.getAssets().open(
						ASSETS_DIR + "/" + file);
				if (inputStream != null) {
					config = readConfig(inputStream);
				}
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Posts the items as secondary items under code 2323. loadQuickAccess also calls this with a
	 * list that may be null.
	 */
	private void notifyListChanged(List<HomeNavItem> items) {
		HomeDataManager data = new HomeDataManager();
		Message msg = Message.obtain();
		msg.what = 2323;
		msg.obj = data;
		data.setSecondaryItems(items);
		BrowserEngine.getInstance().sendMessage(msg);
	}

	/**
	 * Returns null when the table has no rows. The list is pre-filled with one null per row so
	 * readItemsFromCursor can set entries by position; slots left null are skipped by mergeLocal.
	 * The cursor is closed even if reading throws.
	 */
	private ArrayList<QuickAccessShortcut> loadLocalItems() {
		Cursor cursor = null;
		KApplication context = KApplication.getInstance();
		SQLiteDatabase db = BrowserProvider.getDbHelper(context)
				.getReadableDatabase();
		ArrayList<QuickAccessShortcut> items = null;
		try {
			cursor = db.query(TABLE_NAME, ItemTable.COLUMNS, null, null, null,
					null, null);
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() <= 0) {
				return null;
			}
			items = new ArrayList<QuickAccessShortcut>(cursor.getCount());
			for (int i = 0; i < cursor.getCount(); ++i) {
				items.add(null);
			}
			readItemsFromCursor(context, cursor, items);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Keyed by serial number; a later item with the same serial replaces an earlier one.
	 */
	private HashMap<String, QuickAccessItemExtra> indexBySerial(
			List<QuickAccessItemExtra> items) {
		HashMap<String, QuickAccessItemExtra> map = new HashMap<String, QuickAccessItemExtra>();
		for (QuickAccessItemExtra item: items) {
			map.put(item.iconUrl, item);
		}
		return map;
	}

	/**
	 * Startup load. It settles the old-user check flag, then chooses one of three paths: keep the
	 * stored list (applying recommend icons or migrating urls if the user customised it), rebuild
	 * from recommend data, or seed from the asset config merged with the old table. It then posts
	 * the lists and reports statistics.
	 */
	private void loadQuickAccess() {
		PrefSettingsModel setting = PrefSettingsModel.getInstance();
		List<HomeNavItem> items = provider.getItems(false);
		// On either first-update flag the user is just marked as checked. Otherwise, for a user
		// with a stored list who has not been checked, a stale layout resets the checked state.
		if ((setting.isFirstUpdateQuickAccessDb() || setting
				.isFirstUpdateRecommendDb())) {
			setting.markHomeGridCheckedForOldUser();
		} else if (items != null && items.size() > 0) {
			if (!setting.isHomeGridCheckedForOldUser() && isLayoutStale(items)) {
				setting.resetHomeGridChecked();
			} else {
				setting.markHomeGridCheckedForOldUser();
			}
		}
		boolean updateFromCloud = false;
		int recommendTableVer = setting.getRecommendCloudDbVer();
		// Cloud data applies only to an uncustomised grid whose version is behind a positive
		// recommend table version. The asset config applies only to an uncustomised grid with a
		// negative version.
		if (!setting.isHomeGridDataCustomized() && recommendTableVer > 0
				&& setting.getHomeGridDataVer() < recommendTableVer) {
			updateFromCloud = true;
		}
		boolean updateFromSpeedConfig = (!setting.isHomeGridDataCustomized() && setting
				.getHomeGridDataVer() < 0);

		if (DebugLog.enabled) {
			DebugLog.log("QuickAccessLoader", "Customized:" + setting.isHomeGridDataCustomized()
					+ " localCloudJsonConfigFileVer:"
					+ setting.getRecommendCloudJsonVer()
					+ " recommendTempTableVer:" + recommendTableVer
					+ " homeVer:" + setting.getHomeGridDataVer());
		}
		List<HomeNavItem> localItems = provider.getItems(true);
		quickListEmpty = (localItems != null) ? localItems.isEmpty() : true;
		notifyListChanged(localItems);
		// The stored list is kept as it is when it is non-empty and neither rebuild applies.
		if (!(localItems == null || localItems.isEmpty()) && !updateFromCloud
				&& !updateFromSpeedConfig) {
			if (setting.isHomeGridDataCustomized()) {
				// A customised grid with a version from 0 up to but not including the recommend
				// version gets the new recommend table and its icons, then moves up to that
				// version. A negative version only gets the http to https url migration.
				if (setting.getHomeGridDataVer() >= 0
						&& setting.getHomeGridDataVer() < recommendTableVer) {
					DataManager.getInstance().getRecommendCloudProvider()
							.getDatabase().replaceRecommendTable();
					setting.saveRecommendJsonFileVer(recommendTableVer);
					applyRecommendIcons(items);
					setting.saveHomeGridDataVer(recommendTableVer);
				} else if (setting.getHomeGridDataVer() < 0) {
					migrateUrls(items);
				}
			}
		} else {
			if (updateFromCloud) {
				if (DebugLog.enabled) {
					DebugLog.log("QuickAccessLoader",
							"get quick list from recommend list.");
				}
				quickList = loadRecommended();
				setting.saveRecommendJsonFileVer(recommendTableVer);
				// The grid version is bumped only when the recommend list produced items;
				// otherwise nothing is inserted.
				if (quickList != null && quickList.size() > 0) {
					items = quickList;
					setting.saveHomeGridDataVer(setting
							.getRecommendJsonFileVer());
				} else {
					items = null;
				}
			} else {
				if (DebugLog.enabled) {
					DebugLog.log("QuickAccessLoader",
							"get quick list from speed2.json.");
				}
				QuickAccessScreen config = loadAssetConfig();
				// Without the asset config the method ends here, and only the earlier
				// notifyListChanged has been sent.
				if (config == null) {
					return;
				}
				quickList = toQuickItems(config.items);
				ArrayList<QuickAccessShortcut> localShortcuts = null;
				try {
					localShortcuts = loadLocalItems();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (localShortcuts == null || localShortcuts.isEmpty()) {
					items = quickList;
				} else {
					items = mergeLocal(quickList, localShortcuts);
				}
			}

			if (items != null) {
				provider.insertItemsQuietly(items, null);
			}
		}
		List<HomeNavItem> orderedItems = provider.getItems(false);
		// On the first quick-access update, Wikipedia urls are rewritten once through
		// HomeDataManager.mapWikipediaUrl, and then the flag is cleared so this runs only once.
		if (orderedItems != null && PrefSettingsModel.getInstance().isFirstUpdateQuickAccessDb()) {
			String url;
			String newUrl;
			for (HomeNavItem item: orderedItems) {
				url = item.url;
				newUrl = HomeDataManager.mapWikipediaUrl(item.url);
				if (!url.equals(newUrl)) {
					item.url = newUrl;
					DataManager.getInstance().getQuickAccessProvider()
							.updateItem(url, item, null);
				}
			}
			PrefSettingsModel.getInstance().saveFirstUpdateQuickAccessDb(false);
		}

		if (localItems == null || localItems.isEmpty()
				|| setting.getHomeGridDataVer() < recommendTableVer
				|| setting.getHomeGridDataVer() < 0
				|| !setting.isHomeGridDataCustomized()) {
			notifyListChanged(orderedItems);
			// A negative version moves up by one per startup; for example -1 becomes 0 after
			// seeding, so the next startup no longer takes the asset path.
			if (setting.getHomeGridDataVer() < 0) {
				setting.saveHomeGridDataVer(setting.getHomeGridDataVer() + 1);
			}
		}
		postQuickList(orderedItems, false);
		reportStats(orderedItems);
	}

	/**
	 * Reports event 84 with the total, unchecked and checked counts; a null list reports zeros.
	 */
	private void reportStats(List<HomeNavItem> items) {
		int checkedCount = 0;
		int notCheckedCount = 0;
		int total = (items == null) ? 0 : items.size();
		for (HomeNavItem item1: (items == null) ? new ArrayList<HomeNavItem>() : items) {
			if (item1.checked) {
				++checkedCount;
			} else {
				++notCheckedCount;
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("value", String.valueOf(total));
		params.put("value1", String.valueOf(notCheckedCount));
		params.put("value2", String.valueOf(checkedCount));
		UserBehaviorLogManager.reportWithParams("84", "0", params);
	}

	/**
	 * Replaces the recommend table before reading it. The local provider shadows the field, so
	 * this.provider is the quick-access provider. When there are no recommend items, the home
	 * data's defaults are inserted into the recommend provider, the grid version is saved, and
	 * null is returned.
	 */
	private List<HomeNavItem> loadRecommended() {
		List<HomeNavItem> items = null;
		DataManager manager = DataManager.getInstance();
		PrefSettingsModel setting = PrefSettingsModel.getInstance();
		manager.getRecommendCloudProvider().getDatabase().replaceRecommendTable();
		RecommendDataProvider provider = DataManager.getInstance()
				.getRecommendProvider();
		List<RecommendItem> recommends = provider.isOnHandlerThread();
		if (recommends != null && recommends.size() > 0) {
			if (!setting.isRecommendListUseTempTable()) {
				provider.postItemsEvent(recommends);
			}
			items = this.provider.buildRecommendItems(recommends);
		} else {
			provider.insertItems(BrowserEngine.getInstance().getHomeData()
					.getRecommends());
			setting.saveHomeGridDataVer(setting.getRecommendJsonFileVer());
		}
		return items;
	}

	@Override
	public void startup() {
		loadQuickAccess();
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean loadFile(String url) {
		return false;
	}

	@Override
	public void startUpdate(String url, IDataUpdateComplete cb) {

	}

	/**
	 * Relies on updateCallback being set; it reports success only when no load has failed.
	 */
	private void notifyComplete() {
		if (!loadFailed) {
			updateCallback.onUpdateComplete(getType(), true);
		}
	}

	@Override
	public void onUpdateFinish() {

	}

	@Override
	public void onLoadFail(LoadTask<Bitmap> task, Exception exception) {
		loadFailed = true;
		--pendingLoads;
		if (pendingLoads == 0 && quickListEmpty) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("module",
					IUpdateHandler.MODULES[getType()]);
			params.put(
					"time",
					String.valueOf(System.currentTimeMillis()
							- startTime));
			UserBehaviorLogManager.reportWithParams("85", "2", params);
		}
		notifyComplete();
		if (task.getKey() != null && !task.getKey().isEmpty()
				&& --MAX_RETRY_COUNT > 0) {

			ThreadUtils.postOnUiThreadDelayed(new Runnable() {
				@Override
				public void run() {
					ImageLoader.getInstance(KApplication.getInstance()).load(
							task, QuickAccessLoader.this);
				}
			}, retryDelays[retryIndex] * 60 * 1000);
			if (retryDelays.length != (retryIndex + 1)) {
				++retryIndex;
			}
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("value", "0");
				// Each failed key is reported URL-encoded under event 85/5 with value 0, and the
				// exception text is added when there is one.
				params.put("value1", URLEncoder.encode(task.getKey(), "UTF-8"));
				if (exception != null) {
					params.put("value2", exception.toString());
				}
				UserBehaviorLogManager.reportWithParams("85", "5", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoadSuccess(final LoadTask<Bitmap> task) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				--pendingLoads;
				if (pendingLoads == 0 && updateCallback != null
						&& quickListEmpty) {
					if (loadFailed) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("module",
								IUpdateHandler.MODULES[getType()]);
						params.put(
								"time",
								String.valueOf(System.currentTimeMillis()
										- startTime));
						UserBehaviorLogManager.reportWithParams("85", "2",
								params);

					} else {
						long hits = updateQuickList(speedDialConfig);
						HashMap<String, String> params = new HashMap<String, String>();
						if (hits > 0L) {
							notifyComplete();
							params.put("localdata", "0");
						} else {
							params.put("localdata", "1");
						}
						params.put("module",
								IUpdateHandler.MODULES[getType()]);
						params.put("time", String.valueOf(System.currentTimeMillis()- startTime));
						UserBehaviorLogManager.reportWithParams("85","2", params);
					}
				}
			}
		});
		// This per-task success report is sent at once from the caller's thread, before the queued
		// count update runs.
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("value", "1");
			params.put("value1", URLEncoder.encode(task.getKey(), "UTF-8"));
			UserBehaviorLogManager.reportWithParams("85", "5", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

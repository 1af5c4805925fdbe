/*
 * Loads the game list for type 15 and fetches every game's icon before publishing the list.
 * startUpdate stores the completion callback and parses the text read from its argument. The
 * parsed items are handed to background queue 0, which requests each icon through BitmapPreloader
 * with this object as listener. Each valid icon is matched into parsedGames by URL and the list is
 * cached under the GAME_ADB2 key, and the callback fires once every item has an icon. Failed or
 * empty loads are reported and retried after a delay, and onUpdateFinish restarts the update when
 * nothing was cached.
 */
package com.drarivik.browser.data_manage.provider.game;

import android.graphics.Bitmap;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.update.IUpdateHandler;
import com.drarivik.browser.data_manage.manager.cache.BitmapPreloader;
import com.drarivik.browser.data_manage.manager.cache.HybridDataCache;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.home.HomeDataManager;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameProvider extends HandlerDataManager implements IDataEvent,
        IGetDateEvent, LoadListener<Bitmap> {

    /**
     * Published list: it stays null until every parsed item holds an icon.
     */
    private ArrayList<GameItem> games;

    /**
     * Latest parsed list. Icon results are written into its items, and it is replaced on queue 0
     * each time a parse succeeds.
     */
    private ArrayList<GameItem> parsedGames;

    /**
     * Set by startUpdate and called from onLoadSuccess when all icons are present; it stays null
     * if startUpdate never ran.
     */
    private IDataUpdateComplete updateCallback;

    /**
     * Matches by icon URL. Every item whose URL equals the task key receives the bitmap.
     */
    private void updateGameIcon(LoadTask<Bitmap> task) {
        if (null != parsedGames) {
            for (int i = 0; i < parsedGames.size(); i++) {
                String url = parsedGames.get(i).getIconUrl();
                if (task.getKey().equals(url)) {
                    parsedGames.get(i).setIcon(task.getResult());
                }
            }
        }
    }

    /**
     * Schedules a fresh BitmapPreloader request for the same key on queue 0, and the reply comes
     * back to onLoadSuccess or onLoadFail of this object.
     */
    private void downloadIcon(final LoadTask<Bitmap> task) {
        BackgroundExecutor.postDelayed(0, new Runnable() {
            @Override
            public void run() {
                BitmapPreloader.loadBitmap(task.getKey(), GameProvider.this);
            }
        }, 5000L);
    }

    /**
     * Shared by every icon and by both the failure path and the empty-result path, so it limits
     * retries for the whole list, not per icon. Because of the pre-decrement, 10 allows nine
     * reloads: the first miss leaves 9 and retries, and the tenth leaves 0 and stops.
     */
    private int retryCount = 10;

    @Override
    public void onLoadFail(final LoadTask<Bitmap> task, Exception e) {
        // The retry is scheduled before the report, and the report below is sent on every failure,
        // even after retries run out.
        if (--retryCount > 0) {
            downloadIcon(task);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", "0");
        map.put("valud1", task.getKey());
        // Network state is encoded as 0 for Wi-Fi, 1 for any other connection and 2 for none.
        int onLineStatus = 0;
        if (NetworkUtils.isNetworkAvailable(BrowserActivity.getInstance())) {
            if (NetworkUtils.isWifi(BrowserActivity.getInstance())) {
                onLineStatus = 0;
            } else {
                onLineStatus = 1;
            }
        } else {
            onLineStatus = 2;
        }
        map.put("value2", String.valueOf(onLineStatus));
        UserBehaviorLogManager.reportWithParams("98", "5", map);
    }

    @Override
    public void onLoadSuccess(final LoadTask<Bitmap> task) {
        // Validation and list updates run on queue 0, but the success report below is sent right
        // away on the calling thread. So value 1 is reported even for a result that the posted
        // check later rejects.
        BackgroundExecutor.post(0, new Runnable() {
            @Override
            public void run() {
                // A null or 1-byte-or-smaller result is reported with value "0" and fetched again.
                // That path shares retryCount and waits 5000 ms before the reload.
                if ((task.getResult() == null || !isValidBitmap(task
                        .getResult()))) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("value", "0");
                    map.put("valud1", task.getKey());
                    int onLineStatus = 0;
                    if (NetworkUtils.isNetworkAvailable(BrowserActivity.getInstance())) {
                        if (NetworkUtils.isWifi(BrowserActivity.getInstance())) {
                            onLineStatus = 0;
                        } else {
                            onLineStatus = 1;
                        }
                    } else {
                        onLineStatus = 2;
                    }
                    map.put("value2", String.valueOf(onLineStatus));
                    UserBehaviorLogManager.reportWithParams("98", "5", map);
                    if (--retryCount > 0) {
                        downloadIcon(task);
                    }
                    return;
                }
                updateGameIcon(task);
                // Completion needs every item to hold an icon. If one icon keeps failing after
                // retries run out, the callback is never called and games is never set.
                if (allIconsLoaded()) {
                    if (updateCallback != null) {
                        updateCallback
                                .onUpdateComplete(getType(), true);
                    }
                    games = parsedGames;
                }
                // The list is cached after every valid icon, not only when it is complete, so
                // onUpdateFinish sees a cache entry as soon as one icon has loaded.
                HybridDataCache.getInstance().put(HomeDataManager.DataType.GAME_ADB2.name(),
                        parsedGames);
                UserBehaviorLogManager.report("98", "6");
            }
        });
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", "1");
        map.put("valud1", task.getKey());
        int onLineStatus = 0;
        if (NetworkUtils.isNetworkAvailable(BrowserActivity.getInstance())) {
            if (NetworkUtils.isWifi(BrowserActivity.getInstance())) {
                onLineStatus = 0;
            } else {
                onLineStatus = 1;
            }
        } else {
            onLineStatus = 2;
        }
        map.put("value2", String.valueOf(onLineStatus));
        UserBehaviorLogManager.reportWithParams("98", "5", map);
    }

    /**
     * Uses the same byte-count threshold as GameItem.hasIcon, so a bitmap that passes here also
     * counts in allIconsLoaded.
     */
    private boolean isValidBitmap(Bitmap bitmap) {
        return null != bitmap && bitmap.getByteCount() > 1;
    }

    /**
     * Builds one GameItem per entry of the "game" array and copies only the keys present. Missing
     * keys keep Java defaults (null, 0 or 0.0).
     */
    private void parseGameList(String gameStr) {
        try {
            String content = AppRuntimeUtils.readFileToString(gameStr);
            // Null or empty content does nothing: parsedGames keeps its old value and the callback
            // is not called.
            if (null != content && !content.isEmpty()) {
                JSONObject jsonObject = new JSONObject(content);
                // A missing "game" key or malformed JSON throws, and the catch below prints it; no
                // list is posted and no icons are requested.
                JSONArray jsonGames = jsonObject.getJSONArray("game");
                if (jsonGames != null) {
                    final ArrayList<GameItem> list = new ArrayList<GameItem>();
                    for (int i = 0; i < jsonGames.length(); i++) {
                        GameItem gameItem = new GameItem();
                        JSONObject gameJsonObject = jsonGames.getJSONObject(i);
                        if (gameJsonObject.has("title")) {
                            gameItem.setTitle(gameJsonObject.getString("title"));
                        }
                        if (gameJsonObject.has("url")) {
                            gameItem.setUrl(gameJsonObject.getString("url"));
                        }
                        if (gameJsonObject.has("icon")) {
                            gameItem.setIconUrl(gameJsonObject.getString("icon"));
                        }
                        if (gameJsonObject.has("type")) {
                            gameItem.setType(gameJsonObject.getInt("type"));
                        }
                        if (gameJsonObject.has("star")) {
                            gameItem.setStar(gameJsonObject.getDouble("star"));
                        }
                        if (gameJsonObject.has("text")) {
                            gameItem.setText(gameJsonObject.getString("text"));
                        }

                        list.add(gameItem);
                    }
                    // The list is built locally and swapped into parsedGames on queue 0. That is
                    // the same queue that handles icon results, so those reads and writes of
                    // parsedGames share one queue.
                    BackgroundExecutor.post(0,
                            new Runnable() {

                                @Override
                                public void run() {
                                    GameProvider.this.parsedGames = list;
                                    loadIcons();
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadIcons() {
        if (null != parsedGames) {
            for (int i = 0; i < parsedGames.size(); i++) {
                BitmapPreloader.loadBitmap(parsedGames.get(i).getIconUrl(),
                        this);
            }
        }
    }

    /**
     * Returns false while parsedGames is null and true for an empty list. Otherwise it is true
     * only if no item fails hasIcon; for example, three items with one icon missing give false.
     */
    private boolean allIconsLoaded() {
        boolean loaded = false;
        if (null != parsedGames) {
            for (int i = 0; i < parsedGames.size(); i++) {
                if (!parsedGames.get(i).hasIcon()) {
                    return loaded;
                }
            }
            loaded = true;
        }
        return loaded;
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public void startup() {
    }

    @Override
    public void startUpdate(String s, IDataUpdateComplete idataupdatecomplete) {
        this.updateCallback = idataupdatecomplete;
        parseGameList(s);
    }

    @Override
    public boolean loadFile(String s) {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * When nothing is cached under GAME_ADB2, the stored version for this type is set to "0" and
     * an update for this type is started again on the handler thread.
     */
    @Override
    public void onUpdateFinish() {
        ArrayList<GameItem> list = (ArrayList<GameItem>) HybridDataCache.getInstance().get(HomeDataManager.DataType.GAME_ADB2.name());
        if (list == null) {
            runOnHandlerThread(new Runnable() {
                @Override
                public void run() {
                    DataManager manager=DataManager.getInstance();
                    manager.getVerManager().setVersion(IUpdateHandler.MODULES[getType()], "0");
                    manager.startUpdate(getType());
                }
            });
        }
    }

    public IDataEvent getEvent() {
        return this;
    }
}

/*
 * Serves the search engine list to the rest of the browser by running table reads and writes on
 * the handler thread and handing each result to a callback there. Lists are wrapped in a
 * HomeDataManager and sent as handler messages, with one code for full lists and another for the
 * default list. Changing the default writes the flag first and re-posts both lists only when rows
 * changed. The table object and the loader are created with the provider and exposed through the
 * two getters.
 */
package com.drarivik.browser.data_manage.provider.search_engine;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.SearchEngine;

import java.util.List;

public class SearchDataProvider extends HandlerDataManager implements IGetDateEvent, IGetIDataBackend
{
    public static interface QueryCallback {
        public void onQuery(List<SearchEngine> engines);
    }
    
    public static interface UpdateCallback {
        public void onUpdate(long update);
    }
    
    private SearchEngineDb db = new SearchEngineDb();
    private SearchEngineLoader loader = new SearchEngineLoader(this);
    
    public void dispatchEngines(List<SearchEngine> engines, int message) {
        HomeDataManager homeData = new HomeDataManager();
        homeData.setSearchEngines(engines);
        sendMessage(message, homeData);
    }
    
    /**
     * Unlike the query and update methods, this method and getDefaultEngines call the table
     * directly, and the table methods assert the handler thread. Callers must therefore already be
     * on that thread, as the loader's query callback is.
     */
    public long saveEngines(List<SearchEngine> engines) {
        return db.replaceAll(engines);
    }
    
    public List<SearchEngine> getDefaultEngines() {
        return db.getDefaultEngines();
    }
    
    /**
     * The callback runs on the handler thread with the count of rows setDefault changed, or -1 if
     * the write failed.
     */
    public void updateDefaultEngine(final String name, final UpdateCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long update = db.setDefault(name);
                if (callback != null) {
                    callback.onUpdate(update);
                }
            }
        });
    }
    
    public void queryAllEngines(final QueryCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
               List<SearchEngine> engines = db.getAllEngines();
               if (callback != null)
                   callback.onQuery(engines);
            }
        });
    }
    
    public void queryDefaultEngine(final QueryCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                List<SearchEngine> engines = db.getDefaultEngines();
                if (callback != null)
                    callback.onQuery(engines);
            }
        });
    }
    
    private void postDefaultEngines() {
        queryDefaultEngine(new QueryCallback() {
            @Override
            public void onQuery(List<SearchEngine> engines) {
                if (engines != null && engines.size() > 0) {
                    dispatchEngines(engines, 2320);
                }
            }
        });
    }
    
    private void postAllEngines() {
        queryAllEngines(new QueryCallback() {
            @Override
            public void onQuery(List<SearchEngine> engines) {
                if (engines != null && engines.size() > 0) {
                    dispatchEngines(engines, 2315);
                }
            }
        });
    }
    
    /**
     * The table has rows A, B and C, and the name is B: update is 1 + 2 = 3. A name that matches
     * nothing gives 0 + 3 = 3. Both lists are re-posted whenever the write succeeds on a non-empty
     * table. A result of -1 or an empty table posts nothing. The default post's runnable is queued
     * before the full-list one.
     */
    public void setDefaultEngine(String name) {
        updateDefaultEngine(name, new UpdateCallback() {
          @Override
          public void onUpdate(long update) {
              if (update > 0) {
                  postDefaultEngines();
                  postAllEngines();
              }
          }
        });
    }

    public IDataEvent getLoader() {
        return loader;
    }

    public IDataDbBackend getDbBackend() {
        return db;
    }
}

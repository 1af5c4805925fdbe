/*
 * Persists the search engine list in one SQLite table and reads it back. The last non-empty list
 * read is kept through setValue and used while isLoaded holds. The writers, replaceAll and
 * setDefault, clear that state and change rows inside a transaction. The readers, getAllEngines
 * and getDefaultEngines, answer from the kept list when loaded and from the table otherwise.
 * Choosing the default applies three rules in turn: a row flagged def_search, then an engine whose
 * title matches the device id prefix, then the first engine. Each read and write method asserts
 * the handler thread, so callers reach it through the provider's handler.
 */
package com.drarivik.browser.data_manage.provider.search_engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineDb extends BaseDbBackend<List<SearchEngine>> {
    
    /**
     * Several columns hold fields under other names: title holds the keyword, img_url the home
     * URL, hint_text the referrer, serial_number the name, and def_search the enabled flag. Label
     * and built-in flag are not written, so engines read back from the table come without them. A
     * bitmap column is set only when that icon exists; otherwise it keeps its NULL default.
     */
    private ContentValues toValues(SearchEngine engine) {
        ContentValues values = new ContentValues();
        values.put("_index", engine.getPriority());
        values.put("title", engine.getKeyword());
        values.put("url", engine.getSearchUrl());
        values.put("img_url", engine.getHomeUrl());
        values.put("icon_url", engine.getIconUrl());
        values.put("hint_text", engine.getReferrer());
        values.put("suggest_url", engine.getSuggestUrl());
        values.put("encoding", engine.getEncoding());
        values.put("def_search", engine.isEnabled());
        values.put("serial_number", engine.getName());
        
        if (engine.getIconBitmap() != null) {
            values.put("logo_bitmap", bitmapToBytes(engine.getIconBitmap()));
        }
        
        if (engine.getLargeIcon() != null) {
            values.put("icon_bitmap", bitmapToBytes(engine.getLargeIcon()));
        }
        
        return values;
    }
    
    /**
     * Must mirror toValues column for column. def_search counts as enabled only when it holds
     * exactly 1, and null blobs go to decodeBitmap as they are.
     */
    private SearchEngine fromCursor(Cursor cursor) {
        SearchEngine engine = new SearchEngine();
        engine.setPriority(cursor.getInt(cursor.getColumnIndex("_index")));
        engine.setKeyword(cursor.getString(cursor.getColumnIndex("title")));
        engine.setSearchUrl(cursor.getString(cursor.getColumnIndex("url")));
        engine.setHomeUrl(cursor.getString(cursor.getColumnIndex("img_url")));
        engine.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        engine.setReferrer(cursor.getString(cursor.getColumnIndex("hint_text")));
        engine.setSuggestUrl(cursor.getString(cursor.getColumnIndex("suggest_url")));
        engine.setEncoding(cursor.getString(cursor.getColumnIndex("encoding")));
        engine.setEnabled(cursor.getInt(cursor.getColumnIndex("def_search")) == 1);
        engine.setIconBitmap(decodeBitmap(cursor.getBlob(cursor.getColumnIndex("logo_bitmap"))));
        engine.setLargeIcon(decodeBitmap(cursor.getBlob(cursor.getColumnIndex("icon_bitmap"))));
        engine.setName(cursor.getString(cursor.getColumnIndex("serial_number")));
        
        return engine;
    }
    
    /**
     * Returns the first engine whose keyword equals title exactly, or null if none does.
     */
    private SearchEngine findByTitle(List<SearchEngine> engines, String title) {
        SearchEngine result = null;
        for (int i = 0; i < engines.size(); i++) {
            if (engines.get(i).getKeyword().equals(title)) {
                result = engines.get(i);
                break;
            }
        }
        
        return result;
    }
    
    // An engine marked as default wins; otherwise the regional engine, then the first one.
    private SearchEngine pickEngine(boolean defaultEngine) {
        SearchEngine result = null;
        List<SearchEngine> engines = getValue();
        String prefix = AppEnvUtils.getDeviceIdPrefix();
        // An enabled engine ends the scan at once, even after a regional match. Take [A disabled,
        // B with the prefix's title, C enabled]: A sets nothing, B matches the prefix, and C is
        // enabled and stops the scan, so the result is C. With defaultEngine false only the
        // enabled check applies, and null comes back when no engine is enabled.
        for (int i = 0; i < engines.size(); i++) {
            SearchEngine engine = engines.get(i);
            if (engine.isEnabled()) {
                result = engine;
                break;
            }
            
            if (defaultEngine && !TextUtils.isEmpty(prefix)) {
                switch (prefix) {
                case "460":
                    if (engine.getKeyword().equals("Baidu")) {
                        result = engine;
                    }
 
                    break;
                case "440":
                    if (engine.getKeyword().equals("Yahoo")) {
                        result = engine;
                    }

                    break;
                case "450":
                    if (engine.getKeyword().equals("Naver")) {
                        result = engine;
                    }
 
                    break;
                case "250":
                    if (engine.getKeyword().equals("Yandex")) {
                        result = engine;
                    }

                    break;
                default:
                    break;
                }
            }
        }
        
        // getAllEngines keeps a list only when it is non-empty, which is what makes index 0
        // available on this path.
        if (defaultEngine && result == null) {
            result = engines.get(0);
        }
        
        return result;
    }
    
    /**
     * Deletes every row and inserts the list inside one transaction, so an exception rolls back to
     * the previous rows. The return value is the row id of the last insert, 0 for an empty list,
     * or -1 on exception. For example, three engines give the third row's id.
     */
    public long replaceAll(List<SearchEngine> engines) {
        assertOnHandlerThread();
        // Cleared before the write so the isLoaded checks in getAllEngines and getDefaultEngines
        // stop using the list kept from before this change.
        resetLoaded();
        
        long result = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.delete("search_engine", null, null);
            for (int i = 0; i < engines.size(); i++) {
                result = db.insert("search_engine", null, toValues(engines.get(i)));
            }
            // Without this call, endTransaction in the finally block rolls the delete and all
            // inserts back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("SearchBackendHandler", e.toString());
            result = -1;
            logError("search_engine", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("SearchBackendHandler", "Create db!");
        // _index stores the priority and _id is the autoincrement key. Nothing makes title unique,
        // so setDefault flags every row that carries the given title.
        String sql = "CREATE TABLE if not exists search_engine ( "
                + "_index INTEGER, "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serial_number TEXT, "
                + "title TEXT, " 
                + "url TEXT, "
                + "img_url TEXT, " 
                + "icon_url TEXT, "
                + "hint_text TEXT, " 
                + "suggest_url TEXT, "
                + "encoding TEXT, " 
                + "def_search INTEGER default 0, "
                + "logo_bitmap BLOB DEFAULT NULL, " 
                + "icon_bitmap BLOB DEFAULT NULL );";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("SearchBackendHandler", "onUpgrade , old ver : " + oldVersion + ", new ver : " + newVersion);
        // The create statement uses if not exists, so an existing table keeps its columns and
        // rows, and only a missing table is created.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("SearchBackendHandler", "onDowngrade , clean db, old ver : " + oldVersion + ", new ver : " + newVersion);
        // As on upgrade, an existing table and its rows are kept unchanged.
        onCreate(db);
    }

    /**
     * Sets def_search to 1 on rows whose title equals name and to 0 on all others, in one
     * transaction, and returns the sum of both update counts. With rows A, B and C and the name B,
     * that is 1 + 2 = 3. A name matching nothing still clears every flag and returns the row
     * count, so a positive result does not prove the name exists. A result of -1 means the changes
     * were rolled back.
     */
    public long setDefault(String name) {
        assertOnHandlerThread();
        resetLoaded();
        
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("def_search", 1);
            String andWhere = "title=?";
            result = (result + db.update("search_engine", values, andWhere, 
                    new String[] {
                            name
                    }));
            
            values = new ContentValues();
            values.put("def_search", 0);
            andWhere = "title<>?";
            result = (result + db.update("search_engine", values, andWhere, 
                    new String[] {
                        name
                    }));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("SearchBackendHandler", e.toString());
            result = -1;
            logError("search_engine", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }
    
    /**
     * Returns the kept list when loaded; otherwise reads every row. It returns null on a read
     * error and an empty list when the table has no rows. Only a non-empty list is kept, so an
     * empty table is read again on each call.
     */
    public List<SearchEngine> getAllEngines() {
        assertOnHandlerThread();
        if (this.isLoaded()) {
            return this.getValue();
        }
        
        List<SearchEngine> engines = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from search_engine", null);
            if (cursor != null) {
                engines = new ArrayList<SearchEngine>();
                while(cursor.moveToNext()) {
                    engines.add(fromCursor(cursor));
                }
                
                if (!engines.isEmpty()) {
                    this.setValue(engines);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("SearchBackendHandler", e.toString());
            logError("search_engine", e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            
            if (db != null)
                db.close();
        }
         
        return engines;
    }
    
    /**
     * Returns a one-element list. When a list is kept, pickEngine(true) makes the choice.
     * Otherwise the first row flagged def_search = 1 is used, with the fallback below when no row
     * is flagged.
     */
    public List<SearchEngine> getDefaultEngines() {
        assertOnHandlerThread();
        List<SearchEngine> engines = null;
        if (this.isLoaded()) {
            SearchEngine engine = this.pickEngine(true);
            if (engine != null) {
                engines = new ArrayList<SearchEngine>();
                engines.add(engine);
            }
        } else {
            SearchEngine engine = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // The formatted query is select * from search_engine where def_search=?, with 1
                // bound as text; if several rows are flagged, only the first is read.
                cursor = db.rawQuery(String.format("select * from %s where %s=?", "search_engine", "def_search"),
                        new String[] {
                            "1"
                        });
                if (cursor != null && cursor.moveToNext()) {
                    engine = fromCursor(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("SearchBackendHandler", e.toString());
                logError("search_engine", e);
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
                
                if (db != null)
                    db.close();
            }
            
            /**
             * No stored default: fall back to the regional engine or the first one.
             */
            if (engine == null) {
                List<SearchEngine> engineList = getAllEngines();
                String prefix = AppEnvUtils.getDeviceIdPrefix();
                if (engineList != null && engineList.size() > 0) {
                    if (!TextUtils.isEmpty(prefix)) {
                        switch (prefix) {
                        case "460":
                            engine = findByTitle(engineList, "Baidu");
                            break;
                        case "440":
                            engine = findByTitle(engineList, "Yahoo");
                            break;
                        case "450":
                            engine = findByTitle(engineList, "Naver");
                            break;
                        case "250":
                            engine = findByTitle(engineList, "Yandex");
                            break;
                        default:
                            break;
                        }
                    }
                    
                    if (engine == null) {
                        engine = engineList.get(0);
                    } else {
                        // Only a regional match is marked enabled, and only on the returned
                        // object; its row keeps def_search 0 until setDefault writes it. The
                        // first-engine fallback keeps the flag it was stored with.
                        engine.setEnabled(true);
                    }
                }
            }
            
            engines = new ArrayList<SearchEngine>();
            engines.add(engine);
        }
        
        return engines;
    }
}

/*
 * Stores the home screen quick access entries in a SQLite table and converts between rows and
 * HomeNavItem objects. Every write first calls resetLoaded, so the list that getItems caches
 * through the base class is dropped and the next read goes back to the table. cursorToItem and
 * itemToValues use the same column-to-field pairing, so a row read and written back keeps its
 * values, apart from is_edited, which is never written. Rows with an is_delete_flag of 1 are
 * hidden from plain reads but kept by replaceKeepingDeleted. Each add, update, remove and read
 * method checks that it runs on the handler thread and opens and closes its own database handle.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuickAccessDao extends BaseDbBackend<List<HomeNavItem> >{
    /**
     * Used in every SQL string and by migrateTable to derive the temporary table name, so changing
     * it changes which table all methods touch.
     */
    public String tableName = "quick_access";
    /**
     * Reused buffer for the filtered list that getItems returns from the cache; it is cleared on
     * each such call, so a list handed out earlier changes under the caller.
     */
    private List<HomeNavItem> items = new ArrayList<HomeNavItem>();

    /**
     * Builds an item from the cursor's current row by column name; the column-to-field pairing
     * here must stay the mirror of itemToValues, or rows would come back with fields swapped after
     * a write.
     */
    private HomeNavItem cursorToItem(Cursor cursor) {
        HomeNavItem item = new HomeNavItem();
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        item.url = cursor.getString(cursor.getColumnIndex("url"));
        item.count = cursor.getInt(cursor.getColumnIndex("title_color"));
        item.hits = cursor.getInt(cursor.getColumnIndex("background_color"));
        item.sortOrder = cursor.getInt(cursor.getColumnIndex("foreground_color"));
        item.source = cursor.getString(cursor.getColumnIndex("icon_url"));
        item.type = cursor.getString(cursor.getColumnIndex("type"));
        item.position = cursor.getInt(cursor.getColumnIndex("priority"));
        // Flag columns are stored as integers and only the value 1 reads as true, so any other
        // stored number gives false.
        item.visible = (1 == cursor.getInt(cursor.getColumnIndex("is_deleteable")));
        item.selected = (1 == cursor.getInt(cursor.getColumnIndex("is_editable")));
        item.checked = (1 == cursor.getInt(cursor.getColumnIndex("is_preset")));
        item.iconUrl = cursor.getString(cursor.getColumnIndex("serial_number"));
        item.timestamp = cursor.getInt(cursor.getColumnIndex("visit_count"));
        item.pinned = (1 == cursor.getInt(cursor.getColumnIndex("is_delete_flag")));
        item.level = cursor.getInt(cursor.getColumnIndex("sources"));

        byte[] iconBytes;
        // The icon column may be NULL, which leaves icon null; bytes that do not decode also give
        // null, and a decode that runs out of memory is swallowed and leaves icon null instead of
        // failing the whole read.
        iconBytes = cursor.getBlob(cursor.getColumnIndex("bitmap"));
        Bitmap iconBitmap = null;
        if (iconBytes != null) {
            try {
                iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            } catch (OutOfMemoryError e) {
            }
        }
        item.icon = iconBitmap;

        return item;
    }

    /**
     * Builds the column values for an insert or update from the item, with booleans stored as
     * SQLite integers 1 or 0. The bitmap column is only put when the item has an icon, so an
     * update with a null icon keeps the stored blob and an insert leaves it at its NULL default.
     */
    private ContentValues itemToValues(HomeNavItem item) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("title", item.title);
        initialValues.put("url", item.url);
        initialValues.put("title_color", item.count);
        initialValues.put("background_color", item.hits);
        initialValues.put("foreground_color", item.sortOrder);
        initialValues.put("icon_url", item.source);
        initialValues.put("type", item.type);
        initialValues.put("priority", item.position);
        initialValues.put("is_deleteable", item.visible);
        initialValues.put("is_editable", item.selected);
        initialValues.put("is_preset", item.checked);
        initialValues.put("serial_number", item.iconUrl);
        initialValues.put("is_delete_flag", item.pinned);
        initialValues.put("visit_count", item.timestamp);
        initialValues.put("sources", item.level);
        if (item.icon != null) {
            initialValues.put("bitmap", bitmapToBytes(item.icon));
        }
        return initialValues;
    }

    /**
     * Rebuilds the table on a schema change: the old table is renamed aside, onCreate makes the
     * new one, and the rows are copied over using only the column names the old table had, so any
     * added columns take their defaults. All steps share one transaction, so a failure, such as an
     * old column the new schema lacks, is logged and rolled back, leaving the old table under its
     * original name.
     */
    private void migrateTable(SQLiteDatabase db) {
        String tempTableName = tableName + "_temp";
        try {
            db.beginTransaction();

            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempTableName);
            String[] columns = queryColumnNames(db, tempTableName);

            // Must run after the rename; while the old name is still taken, the
            // create-if-not-exists statement would do nothing.
            onCreate(db);

            String columnString = joinColumns(columns);
            db.execSQL("INSERT INTO " + tableName + "(" + columnString + ") SELECT " + columnString +
                    " FROM " + tempTableName);
            db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.error("QuickAccessHandler", ex.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a quick access entry while keeping the row of type "add" after it. If the url is new,
     * the item is inserted and the "add" row is deleted and inserted again; if no "add" row
     * exists, nothing is written and 0 is returned. If the url already exists, only a preset row
     * (checked) is touched: it is re-inserted with its delete flag cleared, followed by the "add"
     * row. Returns the new row id of the "add" row, 0 when nothing was inserted, or -1 on error.
     */
    public long addItem(HomeNavItem item) {
        assertOnHandlerThread();
        resetLoaded();
        long id = 0;
        Cursor cursor = null;
        Cursor cursorAdd = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // The url is passed through sqlEscapeString because it is concatenated into the SQL
            // text.
            String sql = "select * from " + tableName + " where url=" + DatabaseUtils.sqlEscapeString(item.url);
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                HomeNavItem item2 = cursorToItem(cursor);
                // Clearing pinned makes itemToValues write is_delete_flag 0, which brings a
                // soft-deleted preset entry back into view.
                item2.pinned = false;
                if (item2.checked) {
                    cursorAdd = db.rawQuery("select * from " + tableName + " where type=" + DatabaseUtils.sqlEscapeString("add"), null);
                    if (cursorAdd != null && cursorAdd.moveToNext()) {
                        HomeNavItem itemAdd = cursorToItem(cursorAdd);
                        // Both rows are deleted before being re-inserted, which gives them new _id
                        // values above all others; deleting by url removes every row with that
                        // url, not only the one read.
                        db.delete(tableName, "url=?", new String[]{ item2.url });
                        db.delete(tableName, "type=?", new String[]{"add"});

                        ContentValues item2Values = itemToValues(item2);
                        db.insert(tableName, null, item2Values);

                        ContentValues iteAddValues = itemToValues(itemAdd);
                        id = db.insert(tableName, null, iteAddValues);

                        cursorAdd.close();
                        cursorAdd = null;
                    }
                }
            } else {
                cursorAdd = db.rawQuery("select * from " + tableName + " where type=" + DatabaseUtils.sqlEscapeString("add"), null);
                if (cursorAdd != null && cursorAdd.moveToNext()) {
                    HomeNavItem itemAdd = cursorToItem(cursorAdd);
                    // the "add" entry is removed and inserted again after the new item
                    db.delete(tableName, "type=?", new String[]{"add"});

                    ContentValues itemValues = itemToValues(item);
                    db.insert(tableName, null, itemValues);

                    ContentValues itemAddValues = itemToValues(itemAdd);
                    id = db.insert(tableName, null, itemAddValues);

                    cursorAdd.close();
                    cursorAdd = null;
                }
            }
            // Committed even when no branch wrote anything; an exception skips this line, so
            // endTransaction in finally rolls every step back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (cursorAdd != null) {
                cursorAdd.close();
                cursorAdd = null;
            }

            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return id;
    }

    /**
     * Empties the table and inserts the given items in list order within one transaction. Returns
     * the row id of the last insert, 0 for an empty list, or -1 if anything threw, in which case
     * the delete is rolled back too. db.insert returns -1 on failure without throwing, so a failed
     * last insert also yields -1.
     */
    public long replaceAll(List<HomeNavItem> items) {
        assertOnHandlerThread();
        resetLoaded();
        long id = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.delete(tableName, null, null);
            for (int i = 0; i < items.size(); i++) {
                HomeNavItem item = items.get(i);

                ContentValues itemValues = itemToValues(item);
                id = db.insert(tableName, null, itemValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return id;
    }

    /**
     * Sets the icon blob on every row with the given url and returns how many rows changed, 0 if
     * none match. No transaction is used, and getWritableDatabase runs outside the try, so a
     * failure to open propagates to the caller instead of returning -1.
     */
    public long updateBitmap(String url, Bitmap bitmap) {
        assertOnHandlerThread();
        resetLoaded();
        long id;
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("bitmap", bitmapToBytes(bitmap));
            id = db.update(tableName, values, "url=?", new String[]{ url });
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Same as updateBitmap but matches on the icon_url column, which cursorToItem reads into
     * item.source.
     */
    public long updateBitmapByIconUrl(String iconUrl, Bitmap bitmap) {
        assertOnHandlerThread();
        resetLoaded();
        long id;
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("bitmap", bitmapToBytes(bitmap));
            id = db.update(tableName, values, "icon_url=?", new String[]{ iconUrl });
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Overwrites every mapped column of each row with the given url, including url itself, so the
     * item can move an entry to a new url. The stored bitmap stays when item.icon is null, since
     * itemToValues then leaves that column out. Returns the number of rows changed.
     */
    public long updateItem(String url, HomeNavItem item) {
        assertOnHandlerThread();
        resetLoaded();
        final SQLiteDatabase db = getWritableDatabase();
        long id;
        try {
            ContentValues values = itemToValues(item);
            String[] params = new String[]{ url };
            id = db.update(tableName, values, "url=?", params);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Removes the entry for a url. When needFlag is set and the first matching row is preset
     * (is_preset, read into checked), rows are only marked with is_delete_flag 1, so
     * replaceKeepingDeleted and getItems(true) still see them; otherwise every row with that url
     * is deleted. Returns rows affected, 0 if the url is absent, or -1 on error.
     */
    public long removeByUrl(String url, boolean needFlag) {
        assertOnHandlerThread();
        resetLoaded();
        long id = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            String sql = "select * from " + tableName + " where url=" + DatabaseUtils.sqlEscapeString(url);
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                HomeNavItem item = cursorToItem(cursor);
                String[] params = new String[]{ url };
                if (needFlag && item.checked) {
                    ContentValues values = new ContentValues();
                    values.put("is_delete_flag", 1);
                    id = db.update(tableName, values, "url=?", params);
                } else {
                    id = db.delete(tableName, "url=?", params);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return id;
    }

    /**
     * Reads visit_count from the first row with the url and writes that value plus one to every
     * row with that url, so a count of 4 becomes 5. Returns rows updated, 0 if the url is absent.
     */
    public long incrementVisitCount(String url) {
        assertOnHandlerThread();
        resetLoaded();
        long id = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            String sql = "select * from " + tableName + " where url=" + DatabaseUtils.sqlEscapeString(url);
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                long visitCount = cursor.getInt(cursor.getColumnIndex("visit_count")) + 1L;
                String[] params = new String[]{ url };
                ContentValues values = new ContentValues();
                values.put("visit_count", visitCount);
                id = db.update(tableName, values, "url=?", params);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // endTransaction and close are guarded separately, so a failure in the first still
            // lets the handle be closed.
            if (db != null) {
				try {
					db.endTransaction();					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					db.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}                
            }
        }
        return id;
    }

        /**
         * 移除数据 并备份已经被删除的数据
         * @param items 更新的数据
         */
    public long replaceKeepingDeleted(List<HomeNavItem> items) {
        // Reads the rows with is_delete_flag 1, clears the table, inserts those rows back, then
        // inserts each incoming item whose pinned is false. Incoming pinned items are skipped, so
        // the kept deleted set comes only from the table. Returns the last row id inserted, 0 if
        // nothing was, or -1 on error with everything rolled back.
        assertOnHandlerThread();
        resetLoaded();
        long id = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();

            List<HomeNavItem> deletedItems = new ArrayList<HomeNavItem>();
            cursor = db.rawQuery("select * from " + tableName + " where is_delete_flag=1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    HomeNavItem item = cursorToItem(cursor);
                    deletedItems.add(item);
                }
            }

            // The flagged rows were copied into memory above, so clearing the table here does not
            // lose them; their icons are decoded and then re-encoded by bitmapToBytes on the way
            // back in.
            db.delete(tableName, null, null);

            for (int i = 0; i < deletedItems.size(); i++) {
                ContentValues deletedItemValues = itemToValues(deletedItems.get(i));
                id = db.insert(tableName, null, deletedItemValues);
            }

            for (int i = 0; i < items.size(); i++) {
                HomeNavItem item = items.get(i);
                if (!item.pinned) {
                    ContentValues itemValues = itemToValues(item);
                    id = db.insert(tableName, null, itemValues);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("QuickAccessHandler", ex.toString());
            id = -1;
            logError(tableName, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return id;
    }

    /**
     * Returns the entries, including soft-deleted ones only when needDeleted is set. A cache miss
     * queries the table; a hit takes getValue and, when needDeleted is false, filters out items
     * with pinned set into the shared items buffer. Returns null if the query throws before the
     * list is built.
     */
    public List<HomeNavItem> getItems(boolean needDeleted) {
        assertOnHandlerThread();

        List<HomeNavItem> queryList = null;
        if (!isLoaded()) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = getReadableDatabase();
                if (needDeleted) {
                    String sql = "select * from " + tableName;
                    cursor = db.rawQuery(sql, null);
                } else {
                    String sql = "select * from " + tableName + " where is_delete_flag=0";
                    cursor = db.rawQuery(sql, null);
                }

                if (cursor != null) {
                    queryList = new ArrayList<HomeNavItem>();
                    while (cursor.moveToNext()) {
                        HomeNavItem item = cursorToItem(cursor);
                        queryList.add(item);
                    }
                    // only the full list, including deleted entries, is cached
                    if (needDeleted && !queryList.isEmpty()) {
                        // An empty result is not cached, so an empty table is queried again on
                        // every call.
                        setValue(queryList);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("QuickAccessHandler", ex.toString());
                logError(tableName, ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                if (db != null) {
                    db.close();
                }
            }
        } else {
            // When needDeleted is set, the result of getValue is returned without filtering.
            queryList = getValue();
            if (!needDeleted) {
                items.clear();
                for (int i = 0; i < queryList.size(); i++) {
                    HomeNavItem item = queryList.get(i);
                    // pinned holds is_delete_flag, so this matches the is_delete_flag=0 query of
                    // the uncached path.
                    if (!item.pinned) {
                        items.add(item);
                    }
                }

                queryList = items;
            }
        }
        return queryList;
    }
    /**
     * Creates the table only if it is absent. Which item field each column holds is set by
     * cursorToItem and itemToValues, not by the column names; is_edited is read and written by no
     * method here, so it stays at its default 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("QuickAccessHandler", "Create db!");
        db.execSQL("CREATE TABLE if not exists " + tableName +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " url TEXT," +
                " serial_number TEXT," +
                " title TEXT," +
                " title_color INTEGER," +
                " background_color INTEGER," +
                " foreground_color INTEGER," +
                " icon_url TEXT," +
                " type TEXT," +
                " priority INTEGER default 0," +
                " is_deleteable INTEGER default 1," +
                " is_editable INTEGER default 0," +
                " is_edited INTEGER default 0," +
                " is_preset INTEGER default 0," +
                " is_delete_flag INTEGER default 0," +
                " visit_count INTEGER default 0," +
                " bitmap BLOB DEFAULT NULL," +
                " sources INTEGER " +
                ");"
        );
    }

    /**
     * Any version increase runs the same rename-and-copy rebuild, whatever the two version numbers
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("QuickAccessHandler", "onUpgrade , old ver : " + oldVersion + ", new ver : " + newVersion);
        migrateTable(db);
    }

    /**
     * The if not exists clause in onCreate means an existing table and its rows are left as they
     * are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("QuickAccessHandler", "onDowngrade , clean db, old ver : " + oldVersion +
                ", new ver : " + newVersion);
        onCreate(db);
    }

    /**
     * Returns the column names of the table named by the parameter, not the field, by running a
     * select over all rows, or null if the query throws, with the error swallowed. It does not
     * close db, so migrateTable can call it inside its transaction.
     */
    public String[] queryColumnNames(SQLiteDatabase db, String tableName) {
        String[] columnNames = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + tableName, null);
            if (cursor != null) {
                columnNames = cursor.getColumnNames();
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columnNames;
    }
}

/*
 * SQLite storage for the recommend table. It creates and migrates the schema, writes items with
 * their icons stored as PNG blobs, and reads them back. Write methods call resetLoaded before
 * touching the database. This makes the next queryAll reread the table instead of returning the
 * list that queryAll cached with setValue. Most methods open the database themselves and close it
 * in their finally block. Multi-row writes run in a transaction, so a failure rolls the table
 * back.
 */
package com.drarivik.browser.data_manage.provider.recommend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecommendDbBackend extends BaseDbBackend<List<RecommandUtil.RecommendItem>> {
    public static String TABLE_NAME = "recommend";


    public String columnId = "_id";
    public String columnTitle = "title";
    public String columnUrl = "url";
    public String columnFavicon = "favicon";
    public String columnAdvtis = "advtis";
    public String columnBitmap = "bitmap";
    public String columnPosition = "position";

    /**
     * Built while the object is initialised. It relies on the column fields being declared above
     * it; moved higher, those fields would still be null and the SQL would name columns "null".
     */
    public String createTableSql =
            String.format("CREATE TABLE if not exists %s (" +
                            "%s %s, " +
                            "%s %s, " +
                            "%s %s, " +
                            "%s %s, " +
                            "%s %s, " +
                            "%s %s, " +
                            "%s %s);"
                    , TABLE_NAME
                    , columnId, "INTEGER PRIMARY KEY AUTOINCREMENT"
                    , columnTitle, "TEXT"
                    , columnUrl, "TEXT"
                    , columnFavicon, "TEXT"
                    , columnBitmap, "BLOB DEFAULT NULL"
                    , columnAdvtis, "INTEGER DEFAULT 0"
                    , columnPosition, "INTEGER DEFAULT 0");


    /**
     * The bitmap column is only set when the item has a bitmap. On insert, such a row then gets
     * the NULL default. In updateItemByUrl, the icon already stored is kept.
     */
    private ContentValues toContentValues(RecommandUtil.RecommendItem item) {
        ContentValues cv = new ContentValues();

        cv.put(columnTitle, item.title);
        cv.put(columnUrl, item.url);
        cv.put(columnAdvtis, item.advtis);
        cv.put(columnFavicon, item.favicon);
        cv.put(columnPosition, item.position);
        if (item.bitmap != null) {
            cv.put(columnBitmap, bitmapToBytes(item.bitmap));
        }
        return cv;
    }


    @Override
    protected byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] ret = null;
        if (bitmap == null) {
            return ret;
        }
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
        ret = outstr.toByteArray();
        return ret;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTable(db);
    }


    private void upgradeTable(SQLiteDatabase db) {
        // Rename, rebuild, copy, then drop, all in one transaction. If any step throws,
        // endTransaction rolls everything back, including the rename, and the exception is only
        // logged.
        try {
            db.beginTransaction();

            String oldTabBackName = TABLE_NAME + "_temp";
            db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + oldTabBackName);

            String[] columnNames = getColumnNames(db, oldTabBackName);
            // Must come after the rename. The CREATE uses "if not exists", so while the old table
            // still holds the name no new table would be made.
            onCreate(db);

            String strNames = joinColumns(columnNames);
            // Copies only the columns the old table had, so columns new in this schema take their
            // defaults. The copy throws, and the whole upgrade is rolled back, if the old table
            // had a column the new schema lacks.
            db.execSQL("INSERT INTO " + TABLE_NAME + "(" + strNames + ") SELECT " + strNames
                    + " FROM " + oldTabBackName);

            normalizeUrls(db, TABLE_NAME);

            db.execSQL("DROP TABLE IF EXISTS " + oldTabBackName);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("RecommendBackendHandler", "doUpgrade , e : " + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除url中结尾处的'/' 例如：https://mail.google.com/ 变为 https://mail.google.com
     *
     * @return 处理完的url
     */
    private String stripTrailingSlash(String url) {
        if (!TextUtils.isEmpty(url) && url.endsWith("/")) {
            // 末尾是/ 需要删除
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 去掉之前的旧版本中的结尾多余的 '/' 例如：https://mail.google.com/ 变为 https://mail.google.com
     */
    public long normalizeUrls(SQLiteDatabase sqLiteDatabase, String tableName) {
        long ret = 0;
        Cursor cursor = null;

        try {
            StringBuilder selectBuilder = new StringBuilder();
            selectBuilder.append("select * from ");
            selectBuilder.append(tableName);

            cursor = sqLiteDatabase.rawQuery(selectBuilder.toString(), null);
            // Each row's URL is rewritten on every row that shares it. ret ends up holding the
            // count from the last update, or 0 if the table is empty.
            while (cursor != null && cursor.moveToNext()) {
                String shortcutUrl = cursor.getString(cursor.getColumnIndex(columnUrl));

                ContentValues contentValues = new ContentValues();
                contentValues.put(columnUrl, stripTrailingSlash(shortcutUrl));

                String selection = columnUrl + "=?";
                String selectionArgs[] = {shortcutUrl};

                ret = sqLiteDatabase.update(tableName, contentValues, selection, selectionArgs);
            }

        } catch (Exception e) {
            ret = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 根据url更新推荐项对应图片
     */
    public long updateBitmapByUrl(String url, Bitmap bitmap) {
        long ret = 0;

        // A null bitmap returns 0 before any database work, and resetLoaded is not called.
        if (bitmap == null) {
            return 0;
        }
        this.assertOnHandlerThread();
        this.resetLoaded();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            db = getWritableDatabase();
            db.beginTransaction();

            String sql = "select * from " + TABLE_NAME + " where " + columnUrl + "=" + quote(url);

            cursor = db.rawQuery(sql, null);
            // Only the first matching row is checked. An icon already stored is never replaced:
            // ret stays 0 unless that row's blob is null. Then every row with this URL gets the
            // new icon.
            if (cursor != null && cursor.moveToNext()) {
                byte[] oldBytes = cursor.getBlob(cursor.getColumnIndex(columnBitmap));
                if (oldBytes == null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(columnBitmap, bitmapToBytes(bitmap));
                    String selection = columnUrl + "=?";
                    String selectionArgs[] = {url};

                    ret = db.update(TABLE_NAME, contentValues, selection, selectionArgs);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
            logError(TABLE_NAME, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return ret;
    }

    public long updateBitmapByFavicon(String favicon, Bitmap bitmap) {
        long ret = 0;
        if (bitmap == null) {
            return 0;
        }
        this.assertOnHandlerThread();
        this.resetLoaded();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            db = getWritableDatabase();
            db.beginTransaction();

            // Mirrors updateBitmapByUrl but keys on favicon. It returns 0 when no row matches or
            // the first match already has an icon, and -1 on error.
            String sql = "select * from " + TABLE_NAME + " where " + columnFavicon + "=" + quote(favicon);
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                byte[] oldBytes = cursor.getBlob(cursor.getColumnIndex(columnBitmap));
                if (oldBytes == null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(columnBitmap, bitmapToBytes(bitmap));
                    String selection = columnFavicon + "=?";
                    String selectionArgs[] = {favicon};

                    ret = db.update(TABLE_NAME, contentValues, selection, selectionArgs);
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
            logError(TABLE_NAME, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return ret;

    }

    /**
     * Overwrites every column from the item, including url itself, on all rows matching the old
     * url. Unlike the other writers it does not call assertOnHandlerThread, and it uses no
     * transaction.
     */
    public void updateItemByUrl(String url, RecommandUtil.RecommendItem item) {
        this.resetLoaded();
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = toContentValues(item);

            String whereClause = columnUrl + "=?";
            String selectionArgs[] = {url};
            db.update(TABLE_NAME, cv, whereClause, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("RecommendBackendHandler", e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public String[] getColumnNames(SQLiteDatabase sqLiteDatabase, String tableName) {
        String[] columnNames = null;

        Cursor cursor = null;
        try {
            StringBuilder selectBuilder = new StringBuilder();
            selectBuilder.append("select * from ");
            selectBuilder.append(tableName);

            // The SELECT is only run to learn the column names from the cursor; no rows are read.
            // Any failure returns null.
            cursor = sqLiteDatabase.rawQuery(selectBuilder.toString(), null);
            if (cursor != null) {
                columnNames = cursor.getColumnNames();
            }

        } catch (Exception e) {
            columnNames = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return columnNames;
    }

    public long replaceAll(List<RecommandUtil.RecommendItem> items) {
        long result = 0;
        assertOnHandlerThread();
        this.resetLoaded();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Deleting and inserting in the same transaction means a failure keeps the old rows
            // instead of leaving the table empty.
            db.delete(TABLE_NAME, null, null);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                ContentValues values = toContentValues(items.get(i));
                // result is the row id of the last insert, not a count. Because _id is
                // AUTOINCREMENT, inserting 3 items after earlier rows can return, say, 9. An empty
                // list returns 0, a null list or null item returns -1 after rollback, and one
                // failed insert sets result to -1 only if it is the last one.
                result = db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            e.printStackTrace();
            logError(TABLE_NAME, e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;

    }

    public List<RecommandUtil.RecommendItem> queryAll() {
        assertOnHandlerThread();

        // The database is read when nothing is cached yet or when the temp-table preference is
        // off. Only when both hold is the cached value returned without touching the database.
        if (!isLoaded() || !PrefSettingsModel.getInstance().isRecommendListUseTempTable()) {
            SQLiteDatabase db = null;
            List<RecommandUtil.RecommendItem> list = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                cursor = db.rawQuery("select * from " + TABLE_NAME, null);
                if (cursor != null) {
                    list = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(cursor.getColumnIndex(columnTitle));
                        String url = cursor.getString(cursor.getColumnIndex(columnUrl));
                        int advtis = cursor.getInt(cursor.getColumnIndex(columnAdvtis));
                        String favicon = cursor.getString(cursor.getColumnIndex(columnFavicon));
                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(columnBitmap));
                        int position = cursor.getInt(cursor.getColumnIndex(columnPosition));
                        Bitmap bitmap = null;
                        try {
                            // If decoding runs out of memory, the item is still added but with no
                            // icon.
                            bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError error) {
                            // 内存不足时不加载图片
                        }
                        RecommandUtil.RecommendItem item = new RecommandUtil.RecommendItem();
                        item.favicon = favicon;
                        item.title = title;
                        // Trailing slashes are stripped again on read, so callers get normalised
                        // URLs even for rows written with a slash.
                        item.url = stripTrailingSlash(url);
                        item.advtis = advtis;
                        item.bitmap = bitmap;
                        item.position = position;
                        list.add(item);
                    }
                    // Only a non-empty result is stored with setValue. A null list is returned
                    // when the cursor is null or an exception occurs.
                    if (list != null && !list.isEmpty()) {
                        setValue(list);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logError(TABLE_NAME, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return list;
        }
        return getValue();
    }
}

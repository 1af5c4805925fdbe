/*
 * Stores cloud recommend items in a separate SQLite table that can later be renamed over the main
 * recommend table. replaceAll clears the table and refills it in one transaction. updateBitmap
 * adds PNG icon bytes to the row that matches a URL. upgradeTable rebuilds the table and copies
 * rows across. Each write opens the writable database, wraps its work in a transaction, and closes
 * the database afterward.
 */
package com.drarivik.browser.data_manage.provider.recommendCloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.data_manage.provider.recommend.RecommendDbBackend;
import com.drarivik.browser.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class RecommendCloudTempDb extends BaseDbBackend<List<RecommandUtil.RecommendItem>> {

	public String tableName = "recommend_cloud_temp";
	public String idColumn3 = "_id";
	public String titleColumn = "title";
	public String urlColumn = "url";
	public String faviconColumn = "favicon";
	public String advertiseColumn = "advtis";
	public String bitmapColumn = "bitmap";
	public String positionColumn = "position";

	public String createTableSql;

	public RecommendCloudTempDb() {
		// The columns are, in order: id, title, url, favicon, bitmap (NULL by default), advtis and
		// position (both 0 by default). "if not exists" lets onCreate be called again on an
		// existing table.
		createTableSql = String.format("CREATE TABLE if not exists %s (%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s);", 
				tableName,
				idColumn3, "INTEGER PRIMARY KEY AUTOINCREMENT",
				titleColumn, "TEXT",
				urlColumn, "TEXT",
				faviconColumn, "TEXT",
				bitmapColumn, "BLOB DEFAULT NULL",
				advertiseColumn, "INTEGER DEFAULT 0",
				positionColumn, "INTEGER DEFAULT 0");
	}
	
	/**
	 * The bitmap is put only when present, so rows without one keep the column default of NULL.
	 */
	private ContentValues toContentValues(RecommandUtil.RecommendItem item) {
		ContentValues values = new ContentValues();
		values.put(titleColumn, item.title);
		values.put(urlColumn, item.url);
		values.put(advertiseColumn, item.advtis);
		values.put(faviconColumn, item.favicon);
		values.put(positionColumn, item.position);
		
		if(item.bitmap != null) {
			values.put(bitmapColumn, bitmapToBytes(item.bitmap));
		}
		return values;
	}
	
	/**
	 * Returns 0 for a null image or when no row has this URL. Otherwise it returns the number of
	 * rows updated, or -1 on error.
	 */
	public long updateBitmap(String url, Bitmap image) {
        long out = 0;

        if (image == null) {
            return out;
        }
        assertOnHandlerThread();

        SQLiteDatabase db = null;
        Cursor query = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // This lookup only checks that a row exists; the update itself binds the URL as a
            // parameter.
            String queryString = "select * from " + tableName + " where " + urlColumn + "=" + quote(url);
            query = db.rawQuery(queryString, null);

            if (query != null && query.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(bitmapColumn, bitmapToBytes(image));
                out = db.update(tableName, values, urlColumn + "=?", new String[] { url });
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {

            e.printStackTrace();
            out = -1;
            logError(tableName, e);

        } finally {

            if (query != null) {
                query.close();
            }

            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return out;
    }

	/**
	 * All items replace the old contents in one transaction, so an exception rolls back the delete
	 * as well.
	 */
	public long replaceAll(List<RecommandUtil.RecommendItem> items) {
		long out = 0;

		assertOnHandlerThread();

		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// Recreates the table if replaceRecommendTable has renamed it away.
			onCreate(db);
			db.delete(tableName, null, null); // just clear the temp database

			int size = items.size();
			for (int i = 0; i < size; i++) {
				RecommandUtil.RecommendItem item = items.get(i);

				ContentValues values = toContentValues(item);
				out = db.insert(tableName, null, values);
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {

			e.printStackTrace();
			out = -1;
			logError(tableName, e);

		} finally {

			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}

		return out;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		if(db == null) {
			replaceRecommendTable();
		} else {
			upgradeTable(db);
		}
	}

	@Override
	protected byte[] bitmapToBytes(Bitmap bitmap) {
		byte[] out;

		if (bitmap == null) {
			out = null;

		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			out = stream.toByteArray();

		}
		return out;
	}

	/**
	 * Renames the table to tableName + "_temp" and recreates it, copies the rows across,
	 * normalizes URLs, and drops the old copy. An exception skips setTransactionSuccessful, so
	 * every step rolls back.
	 */
	private void upgradeTable(final SQLiteDatabase db) {

		try {
			db.beginTransaction();

			String oldColumns[];

			String oldTableName = tableName + "_temp";
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldTableName);
			oldColumns = queryColumnNames(db, oldTableName);

			onCreate(db);

			String combinedColumns = joinColumns(oldColumns);

			// Copies by the old table's column names, so each of them must exist in the new
			// schema.
			db.execSQL("INSERT INTO " + tableName 
                    + "(" + combinedColumns + ") SELECT " + combinedColumns 
                    + " FROM " + oldTableName);

            normalizeUrls(db, tableName);

			db.execSQL("DROP TABLE IF EXISTS " + oldTableName);

			db.setTransactionSuccessful();

		} catch (Exception e) {

			e.printStackTrace();
			Logger.w("RecommendCloudTempBackendHandler", "doUpgrade , e : " + e.toString());

		} finally {

			db.endTransaction();
		}
	}

	/**
	 * Returns the result cursor's column names, or null if the query throws.
	 */
	public String[] queryColumnNames(SQLiteDatabase db, String tableName) {
		
		String columnNames[] = null;

		Cursor cursor = null;

		try {

			String queryString = "select * from " + tableName;
			cursor = db.rawQuery(queryString, null);

			if (cursor != null) {
				columnNames = cursor.getColumnNames();
			}

		} catch (Exception e) {

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return columnNames;
	}
	
	private String stripTrailingSlash(String url) {
		if (!TextUtils.isEmpty(url) && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}

		return url;
	}
	
	public long normalizeUrls(SQLiteDatabase db, String tableName) {
		long out = 0;

		Cursor cursor = null;

		try {
			String queryString = "select * from " + tableName;
			cursor = db.rawQuery(queryString, null);

			while (cursor != null && cursor.moveToNext()) {
				final int urlIdx = cursor.getColumnIndex(urlColumn);

				String url = cursor.getString(urlIdx);
				
				ContentValues cv = new ContentValues();
				cv.put(urlColumn, stripTrailingSlash(url));
				
				out = db.update(tableName, cv, urlColumn + "=?", new String[] { url });
			}

		} catch (Exception e) {

			out = -1;

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return out;
	}
	
	/**
	 * Because of "if not exists", the existing table and its rows are left as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	/**
	 * Drops the main recommend table and renames this table into its place within one transaction.
	 * Until replaceAll's onCreate runs, the temporary table no longer exists.
	 */
	public void replaceRecommendTable() {
		assertOnHandlerThread();

		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String newTableName = RecommendDbBackend.TABLE_NAME;
			
			db.execSQL("DROP TABLE IF EXISTS " + newTableName);
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + newTableName);

			db.setTransactionSuccessful();

		} catch (Exception e) {

			e.printStackTrace();
			logError(tableName, e);

		} finally {

			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}

	}
}

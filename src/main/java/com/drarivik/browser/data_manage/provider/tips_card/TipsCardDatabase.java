/*
 * Stores tips cards in one SQLite table and keeps the last non-empty read as its value. replaceAll
 * and deleteByType each run in a transaction, call resetLoaded before writing and close the
 * database when done. queryAll returns getValue when isLoaded holds, and otherwise reads every row
 * through readItem. Icons go in as PNG bytes and come back decoded, and each public data method
 * asserts it is on the handler thread.
 */
package com.drarivik.browser.data_manage.provider.tips_card;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TipsCardDatabase
		extends
		BaseDbBackend<List<TipsCardUtil.TipsCardInfo>> {

	public String tableName = "tips_card";
	public String idColumn4 = "_id";

	public String typeColumn = "type"; // 类型
	public String subtypeColumn = "subtype"; // 子类型
	public String titleColumn = "title"; // 标题
	public String urlColumn = "url"; // 链接
	public String bgColorColumn = "bgcolor"; // 底色
	public String detailColumn = "detail"; // 描述
	public String clickTitleColumn = "clicktitle"; // 按钮标题
	public String clickColorColumn = "clickcolor"; // 按钮颜色
	public String iconColumn = "iconbitmap"; // 图标

	/**
	 * Maps a card to column values; a null icon leaves the icon column out, so the row gets the
	 * schema's NULL default.
	 */
	private ContentValues toContentValues(TipsCardUtil.TipsCardInfo cardInfo) {
		ContentValues values = new ContentValues();
		values.put(titleColumn, cardInfo.title);
		values.put(urlColumn, cardInfo.url);
		values.put(typeColumn, cardInfo.type);
		values.put(subtypeColumn, cardInfo.subType);
		values.put(detailColumn, cardInfo.detail);
		values.put(bgColorColumn, cardInfo.bgColor);
		values.put(clickTitleColumn, cardInfo.clickTitle);
		values.put(clickColorColumn, cardInfo.buttonTextColor);
		if (cardInfo.icon != null) {
			values.put(iconColumn, bitmapToBytes(cardInfo.icon));
		}
		return values;
	}

	private TipsCardUtil.TipsCardInfo readItem(Cursor c) {
		TipsCardUtil.TipsCardInfo card = new TipsCardUtil.TipsCardInfo();
		card.type = c.getInt(c.getColumnIndex(typeColumn));
		card.subType = c.getInt(c.getColumnIndex(subtypeColumn));
		card.title = c.getString(c.getColumnIndex(titleColumn));
		card.url = c.getString(c.getColumnIndex(urlColumn));
		card.bgColor = c.getInt(c.getColumnIndex(bgColorColumn));
		card.detail = c.getString(c.getColumnIndex(detailColumn));
		card.clickTitle = c.getString(c.getColumnIndex(clickTitleColumn));
		card.buttonTextColor = c.getInt(c.getColumnIndex(clickColorColumn));
		// A NULL blob, or a decode that runs out of memory, leaves the card with a null icon
		// instead of failing the read.
		byte[] iconBytes = c.getBlob(c.getColumnIndex(iconColumn));
		Bitmap iconBitmap = null;
		if (iconBytes != null) {
			try {
				iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			} catch(final OutOfMemoryError e) {
				//ignore
			}
		}
		card.icon = iconBitmap;
		return card;
	}

	/**
	 * Returns the number of rows removed, 0 when no row has that type, or -1 on any exception, in
	 * which case endTransaction runs without setTransactionSuccessful and the delete is rolled
	 * back.
	 */
	public long deleteByType(int type) {
		assertOnHandlerThread();
		resetLoaded();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			long re = 0;
			db = getWritableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery(
					"select * from " + tableName + " where " + typeColumn
							+ "=?", new String[] { "" + type });
			// The select only checks that a matching row exists; delete runs just when the cursor
			// has a first row.
			if (cursor != null && cursor.moveToNext()) {
				re = db.delete(tableName, typeColumn + "=?", new String[] { ""
						+ type });
			}
			db.setTransactionSuccessful();
			return re;
		} catch (final Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Clears the table and inserts the cards in list order within one transaction. The result is
	 * the row id of the last insert, so three cards give the third row's id and an empty list
	 * gives 0 with the table left empty. Any exception gives -1, and the rollback keeps the old
	 * rows.
	 */
	public long replaceAll(List<TipsCardUtil.TipsCardInfo> cards) {
		assertOnHandlerThread();
		resetLoaded();
		SQLiteDatabase db = null;
		try {
			long re = 0;
			db = getWritableDatabase();
			db.beginTransaction();
			db.delete(tableName, null, null);
			int size = cards.size();
			for (int i = 0; i < size; i++) {
				TipsCardUtil.TipsCardInfo card = cards.get(i);
				ContentValues values = toContentValues(card);
				re = db.insert(tableName, null, values);
			}
			db.setTransactionSuccessful();
			return re;

		} catch (final Exception e) {
			e.printStackTrace();
			logError(tableName, e);
			return -1;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createSql = String
				.format("CREATE TABLE if not exists %s (%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s);",
						tableName, idColumn4, "INTEGER PRIMARY KEY AUTOINCREMENT", typeColumn, "INTEGER DEFAULT 0", subtypeColumn, "INTEGER DEFAULT 0", titleColumn, "TEXT",
								urlColumn, "TEXT", clickTitleColumn, "TEXT", bgColorColumn, "INTEGER DEFAULT 0", clickColorColumn, "INTEGER DEFAULT 0", iconColumn, " BLOB DEFAULT NULL", detailColumn, "TEXT");
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Because the create statement uses if not exists, a downgrade keeps an existing table as it
	 * is and creates it only when it is missing.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	@Override
	protected byte[] bitmapToBytes(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value does not change the bytes.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * A null cursor gives null. An empty table gives an empty list that is never passed to
	 * setValue. An exception gives whatever was read so far, or null if it happened before the
	 * list was made.
	 */
	public List<TipsCardUtil.TipsCardInfo> queryAll() {
		assertOnHandlerThread();
		if (isLoaded()) {
			return getValue();
		}
		List<TipsCardUtil.TipsCardInfo> cards = null;
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = getReadableDatabase();
			final String sql = "select * from " + tableName;
			c = db.rawQuery(sql, null);
			if (c == null) {
				return null;
			}

			cards = new ArrayList<TipsCardUtil.TipsCardInfo>();
			while (c.moveToNext()) {
				TipsCardUtil.TipsCardInfo card = readItem(c);
				cards.add(card);
			}
			if (!cards.isEmpty()) {
				setValue(cards);
			}
			return cards;
		} catch (final Exception e) {
			e.printStackTrace();
			logError(tableName, e);
			return cards;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
}

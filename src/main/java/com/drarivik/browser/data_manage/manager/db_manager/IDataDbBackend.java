/*
 * Callbacks a database backend receives: schema creation, upgrade or downgrade on the given
 * database, and the open helper handed over at registration.
 */
package com.drarivik.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 表示DbManager回调的对象
 */
public interface IDataDbBackend {

    public void onCreate(SQLiteDatabase db);

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteOpenHelper dbHelper);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

}

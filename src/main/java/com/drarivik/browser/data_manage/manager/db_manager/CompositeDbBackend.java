/*
 * Fans each database lifecycle callback out to a list of child backends, so several backends can
 * share one helper. Children receive every callback in the order they were added, and with none
 * added each callback does nothing. Instances come only from create().
 */
package com.drarivik.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CompositeDbBackend implements IDataDbBackend {

    private CompositeDbBackend() {
        super();
    }

    /**
     * A child added after DbManager.register has already dispatched onOpen never receives the
     * helper.
     */
    private List<IDataDbBackend> backends = new ArrayList<IDataDbBackend>();

    public static CompositeDbBackend create() {
        return new CompositeDbBackend();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int i = 0; i < backends.size(); i++) {
            backends.get(i).onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < backends.size(); i++) {
            backends.get(i).onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(SQLiteOpenHelper dbHelper) {
        for (int i = 0; i < backends.size(); i++) {
            backends.get(i).onOpen(dbHelper);
        }
    }

    public void addBackend(IDataDbBackend backend) {
        backends.add(backend);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < backends.size(); i++) {
            backends.get(i).onDowngrade(db, oldVersion, newVersion);
        }
    }
}

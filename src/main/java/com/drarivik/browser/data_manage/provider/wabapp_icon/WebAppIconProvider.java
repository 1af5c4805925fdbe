package com.drarivik.browser.data_manage.provider.wabapp_icon;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.data_manage.manager.file_manager.ConfigFileBackend;
import com.drarivik.browser.data_manage.manager.file_manager.IDataFileBackend;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.webui_interface.WebAppIconJavaInterface;

import java.io.File;

/**
 * The web-app icons of sites (table webapp_icon of data.db), and the page script of update module
 * 16 (webappicon_js) that finds a page's icon and hands it to WebAppIconJavaInterface.
 */
public class WebAppIconProvider extends HandlerDataManager {

    private static final int TYPE = 16;

    private IconDb dbBackend = new IconDb();
    private ConfigFileBackend fileBackend = new ConfigFileBackend(TYPE);
    private IconJsEvent dataEvent = new IconJsEvent();

    public WebAppIconProvider() {
        fileBackend.setDefaultPath("");
    }

    public static class IconQueryResult {
        public String host;
        public String title;
        public Bitmap icon;
    }

    public interface QueryCallback {
        void onQueryResult(IconQueryResult iconQueryResult);
    }

    public interface SaveCallback {
        void onSaved(long result);
    }

    static class IconDb extends BaseDbBackend<Object> {
        static final String TABLE = "webapp_icon";

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (host TEXT PRIMARY KEY, title TEXT, icon BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        IconQueryResult query(String host) {
            Cursor c = getReadableDatabase().query(TABLE, new String[]{"title", "icon"}, "host=?",
                    new String[]{host}, null, null, null);
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                IconQueryResult result = new IconQueryResult();
                result.host = host;
                result.title = c.getString(0);
                result.icon = decodeBitmap(c.getBlob(1));
                return result;
            } finally {
                c.close();
            }
        }

        long save(String host, Bitmap icon, String title) {
            ContentValues values = new ContentValues();
            values.put("host", host);
            values.put("title", title);
            values.put("icon", bitmapToBytes(icon));
            return getWritableDatabase().replace(TABLE, null, values);
        }
    }

    /**
     * A new script from the server replaces the one the interface injects.
     */
    class IconJsEvent implements IDataEvent {
        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void startup() {
        }

        @Override
        public boolean loadFile(String fileName) {
            String js = readFileAsString(fileName);
            WebAppIconJavaInterface.setWebAppIconJs(js);
            return js != null;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void startUpdate(String fileName, IDataUpdateComplete listener) {
            listener.onUpdateComplete(TYPE, loadFile(fileName));
        }

        @Override
        public void onUpdateFinish() {
        }
    }

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }

    public IDataEvent getDataEvent() {
        return dataEvent;
    }

    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }

    /**
     * The script last fetched for module 16, or null when none has been fetched.
     */
    public String getIconJs() {
        String path = UpdateManager.getInstance().getFilePath(TYPE);
        return new File(path).exists() ? readFileAsString(path) : null;
    }

    public void queryIcon(final String host, final QueryCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                callback.onQueryResult(host == null ? null : dbBackend.query(host));
            }
        });
    }

    public void saveIcon(final String host, final Bitmap icon, final String title, final SaveCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long result = dbBackend.save(host, icon, title);
                if (callback != null) {
                    callback.onSaved(result);
                }
            }
        });
    }
}

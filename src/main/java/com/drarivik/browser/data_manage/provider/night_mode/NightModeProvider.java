/*
 * Provides night mode data kept in a config file and acts as its own data event. An update reports
 * success for getType() at once, then registers NightModeInjector when the given version string is
 * non-empty. queryNightMode reads the file on the handler thread and calls back only if the file
 * exists, so otherwise the caller gets no reply. loadFile loads nothing and always returns false.
 */
package com.drarivik.browser.data_manage.provider.night_mode;

import android.text.TextUtils;

import com.drarivik.browser.core.glue.NightModeInjector;
import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.file_manager.ConfigFileBackend;
import com.drarivik.browser.data_manage.manager.file_manager.IDataFileBackend;

public class NightModeProvider extends HandlerDataManager
        implements IDataEvent, IGetDateEvent, IGetIDataBackend {
    /**
     * Built during field initialization, before the constructor body runs; getType() returns a
     * constant, so calling it this early gives the right type.
     */
    private ConfigFileBackend fileBackend = new ConfigFileBackend(getType());

    // Reads the stored night mode content on the handler thread, if the file exists.
    class QueryTask implements Runnable {
        final QueryCallback callback;

        QueryTask(QueryCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (NightModeProvider.this.fileBackend.exists()) {
                this.callback.onResult(NightModeProvider.this.fileBackend.readContent());
            }
        }
    }

    public interface QueryCallback {
        void onResult(String content);
    }

    @Override
    public void startup() {
    }

    @Override
    public void startUpdate(String version, IDataUpdateComplete callback) {
        // Success is reported before any registration, whatever the version is.
        callback.onUpdateComplete(getType(), true);
        if (!TextUtils.isEmpty(version)) {
            NightModeInjector.getInstance().register();
        }
    }

    @Override
    public boolean loadFile(String filename) {
        return false;
    }

    @Override
    public void onUpdateFinish() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getType() {
        return 13;
    }

    public NightModeProvider() {
        // The empty default path is set here, once the backend exists.
        this.fileBackend.setDefaultPath("");
    }

    public IDataEvent getDataEvent() {
        return this;
    }

    public IDataFileBackend getFileBackend() {
        return this.fileBackend;
    }

    public void queryNightMode(QueryCallback cb) {
        runOnHandlerThread(new QueryTask(cb));
    }
}

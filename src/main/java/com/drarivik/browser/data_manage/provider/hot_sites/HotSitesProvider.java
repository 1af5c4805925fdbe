/*
 * Handles hot-sites updates by passing the given file to UrlEntity.checkUpdate under the key
 * hotsites and reporting the outcome as data type 14. It keeps no state and loads nothing itself.
 */
package com.drarivik.browser.data_manage.provider.hot_sites;

import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.entity.UrlEntity;

public class HotSitesProvider implements IDataEvent{

    @Override
    public int getType() {
        return 14;
    }

    @Override
    public void startUpdate(String path, IDataUpdateComplete callback) {
        // The callback receives whatever checkUpdate returned, so the update is reported complete
        // even when the result is false.
        boolean bRet = UrlEntity.checkUpdate("hotsites", path);
        callback.onUpdateComplete(getType(),bRet);
    }

    @Override
    public boolean loadFile(String path) {
        return false;
    }

    @Override
    public void startup() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onUpdateFinish() {

    }
}

/*
 * Builds home-screen data at startup: it loads up to six top URL suggestions into a
 * HomeDataManager and posts it to BrowserEngine as message 2048. Nothing is stored or read from
 * files, so the update and load hooks do nothing.
 */
package com.drarivik.browser.data_manage.provider.home_data;

import android.content.Context;
import android.os.Message;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;

public class HomeDataProvider implements IDataEvent {

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void startup() {
        Context ctx = BrowserEngine.getAppContext();
        // Without an application context nothing is built or posted.
        if(ctx != null){
            HomeDataManager manager = new HomeDataManager();
            manager.setModelItems(UrlSuggestionQuery.loadTopSuggestions(ctx,
                    6));
            sendMessage(2048, manager);
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onUpdateFinish() {

    }

    @Override
    public void startUpdate(String path, IDataUpdateComplete callback) {

    }

    @Override
    public boolean loadFile(String path) {
        return false;
    }

    private void sendMessage(int msgId, final Object obj){
        // Message.obtain reuses a pooled Message rather than allocating a new one.
        Message msg = Message.obtain();
        msg.what  = msgId;
        msg.obj = obj;
        BrowserEngine.getInstance().sendMessage(msg);
    }
}

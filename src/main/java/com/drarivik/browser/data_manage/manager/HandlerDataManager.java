/*
 * Gives data managers the shared background thread behind BackgroundExecutor handler 2, plus
 * message sending through BrowserEngine and the app context.
 */
package com.drarivik.browser.data_manage.manager;

import android.content.Context;
import android.os.Message;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.utils.BackgroundExecutor;

public abstract class HandlerDataManager extends BaseDataHolder<Object>
{
   private boolean isOnHandlerThread(){
        return BackgroundExecutor.getHandler(2).getLooper().getThread().getId()
                == Thread.currentThread().getId();
    }

	protected void sendMessage(int what,Object params){
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = params;
		BrowserEngine.getInstance().sendMessage(msg);
	}

	/**
	 * Runs inline when already on that thread, so work started from inside a task runs at once
	 * instead of queuing behind it; otherwise it posts.
	 */
	protected void runOnHandlerThread(Runnable runnable){
        if(isOnHandlerThread()){
            runnable.run();
        }else{
            BackgroundExecutor.post(2, runnable);
        }
	}

	/**
	 * Always posts, even when called from the handler thread itself.
	 */
	protected void runOnHandlerThreadDelayed(Runnable runnable, long delay){
        BackgroundExecutor.postDelayed(2,runnable,delay);
	}

	protected Context getContext(){
		return BrowserEngine.getAppContext();
	}


}

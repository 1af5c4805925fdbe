package com.drarivik.browser.data_manage.manager;

import com.drarivik.browser.utils.BackgroundExecutor;

public class MainThreadPoster {
    /**
     * Delegates to BackgroundExecutor.execute, which decides the thread that runs r.
     */
    public static void post(Runnable r){
        BackgroundExecutor.execute(r);
    }
}

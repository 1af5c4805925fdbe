package com.drarivik.browser.data_manage.manager;

import com.drarivik.browser.utils.TaskExecutor;

public class MainThreadPoster {
    /**
     * Delegates to TaskExecutor.execute, which decides the thread that runs r.
     */
    public static void post(Runnable r){
        TaskExecutor.execute(r);
    }
}

package com.drarivik.browser;

/**
 * 命令
 */
public class Command {

    /**
     * 命令过滤器接口
     */
    public interface Filter {

        /**
         * 是否拦截
         */
        boolean shouldIntercept(int cmd, Object... args);

        /**
         * 执行命令
         */
        void onCommand(int cmd, Object... args);
    }
}

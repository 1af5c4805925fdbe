/*
 * Static registration entry point for file backends; register stores nothing and returns.
 */
package com.drarivik.browser.data_manage.manager.file_manager;

public class FileBackendRegistry {

    public static void register(final IDataFileBackend backend) {
        // No-op.
    }

}

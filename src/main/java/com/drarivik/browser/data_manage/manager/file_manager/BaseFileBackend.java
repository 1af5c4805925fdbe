/*
 * Locates and reads a data file identified by a numeric id. UpdateManager supplies the path of the
 * updated copy, and the owner's default path is used when that file does not exist. readContent
 * loads the whole resolved file as a String, and exists reports whether the resolved path is
 * present.
 */
package com.drarivik.browser.data_manage.manager.file_manager;

import com.drarivik.browser.data_manage.manager.BaseDataHolder;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class BaseFileBackend<T> extends BaseDataHolder<T> implements IDataFileBackend {

    /**
     * Fallback used when the updated file is absent; null until setDefaultPath is called.
     */
    private String defaultPath;

    private int fileId;

    public BaseFileBackend(int fileId) {
        this.fileId = fileId;
    }

    public boolean exists() {
        return new File(resolvePath()).exists();
    }

    public String resolvePath() {
        // exists and readContent both pass through here, so they carry the same handler-thread
        // requirement.
        assertOnHandlerThread();
        String path = UpdateManager.getInstance().getFilePath(fileId);
        File file = new File(path);
        if (!file.exists()) {
            path = this.defaultPath;
        }
        return path;
    }

    public String readContent() {

        assertOnHandlerThread();

        String path = resolvePath();

        File file = new File(path);
        if (file.exists()) {

            String content = null;

            InputStream inputStream = null;
            BufferedInputStream buffer = null;
            try {

                inputStream = new FileInputStream(file);
                buffer = new BufferedInputStream(inputStream);

                byte[] bytes = new byte[buffer.available()];
                buffer.read(bytes);
                // The bytes are decoded with the platform default charset.
                content = new String(bytes);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != buffer) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // content is null if opening or reading threw, while a missing file returns "" below,
            // so callers can see two different empty results.
            return content;
        }

        return "";
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }
}

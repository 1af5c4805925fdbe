package com.drarivik.base.store;

import com.drarivik.browser.view.impl.UploadHandler;

/**
 * Holds the file-upload request a web page has open while the file chooser runs, so the
 * activity result can be handed to it.
 */
public class ObjectFileStore {
    private static UploadHandler uploadHandler;

    public static synchronized UploadHandler getUploadHandler() {
        return uploadHandler;
    }

    public static synchronized void setUploadHandler(UploadHandler handler) {
        uploadHandler = handler;
    }

    public static synchronized void clearUploadHandler() {
        uploadHandler = null;
    }

    /** Answers an open request with a cancel, so its page is not left waiting, and drops it. */
    public static synchronized void clearAll() {
        if (uploadHandler != null) {
            uploadHandler.reset();
            uploadHandler = null;
        }
    }
}

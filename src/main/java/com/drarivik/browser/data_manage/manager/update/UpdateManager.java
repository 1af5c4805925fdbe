/*
 * Runs the update cycle for the registered data modules. Handlers are added with addHandler, given
 * their in-use versions by checkUpdates, and queried by start or startUpdate. Every inquiry goes
 * to one worker thread, so inquiries run one at a time in the order they were queued. When the
 * server reports an update, the file download runs inside the same worker task. Only a finished
 * download records the new server version and hands the file to its handler. The handler list is
 * guarded by this object's lock.
 */
package com.drarivik.browser.data_manage.manager.update;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the update server about each registered module (UpdateInqure) and fetches the files it
 * names (UpdateFile), one module after the other on a worker thread. A fetched file is moved to the
 * module's path and handed to the module's handler, which tells the data events.
 */
public class UpdateManager {

    private static UpdateManager instance;

    /**
     * Kept in the order of addHandler. If a module id is registered twice, start inquires for both
     * handlers, but startUpdate and updateContent only reach the first one, since findHandler
     * stops at the first match.
     */
    private final List<IUpdateHandler> handlers = new ArrayList<IUpdateHandler>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public synchronized void addHandler(IUpdateHandler handler) {
        handlers.add(handler);
    }

    private synchronized IUpdateHandler findHandler(int moduleId) {
        for (IUpdateHandler handler : handlers) {
            if (handler.getModuleId() == moduleId) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Gives every handler the version of its module that is in use, which its inquiry sends.
     */
    public synchronized void checkUpdates() {
        for (IUpdateHandler handler : handlers) {
            // A null or empty stored version is skipped, so the handler keeps whatever version it
            // already had.
            String ver = DataManager.getInstance().getVerManager()
                    .getVersion(IUpdateHandler.MODULES[handler.getModuleId()]);
            if (ver != null && !ver.isEmpty()) {
                handler.setVersion(ver);
            }
        }
    }

    public synchronized void start() {
        // Only queues the inquiries; they run later on the worker thread, in list order.
        for (IUpdateHandler handler : handlers) {
            inquire(handler);
        }
    }

    public void startUpdate(int type) {
        IUpdateHandler handler = findHandler(type);
        if (handler != null) {
            inquire(handler);
        }
    }

    private void inquire(final IUpdateHandler handler) {
        worker.execute(new UpdateInqure(handler, new UpdateInqure.IObserver() {
            @Override
            public void onResult(boolean ok, final UpdateInqure.UpdateResult result) {
                // A failed or empty inquiry is dropped, with no retry and no call to the handler.
                if (!ok || result == null) {
                    return;
                }
                if (result.status == UpdateInqure.UpdateResult.STATUS_HAS_UPDATE && result.data != null) {
                    // run() is called directly rather than queued, so the download blocks the
                    // worker and the next module's inquiry waits for it.
                    new UpdateFile(result.moduleId, result.data, new UpdateFile.IObserver() {
                        @Override
                        public void onFinished(boolean done, String path) {
                            if (done) {
                                // The version is stored only after a finished download; a failed
                                // one leaves the previous server version in place.
                                UpdateInfoManager.getInstance().setVersion(result.moduleId, result.version);
                                handler.applyFile(IUpdateHandler.MODULES[result.moduleId], new File(path));
                            }
                        }
                    }).run();
                } else if (result.status == UpdateInqure.UpdateResult.STATUS_NO_UPDATE) {
                    // With nothing new, the handler is told through notifyUpdate; any other status
                    // is ignored.
                    handler.notifyUpdate();
                }
            }
        }));
    }

    /**
     * A version stored for the module (content) becomes the version its next inquiry sends.
     */
    public void updateContent(int module, String content) {
        IUpdateHandler handler = findHandler(module);
        if (handler != null && content != null) {
            handler.setVersion(content);
        }
    }

    public String getFilePath(int module) {
        return UpdateInfoManager.getInstance().getFilePath(module);
    }

    public void applyFile(int module, String name, File file) {
        File target = new File(getFilePath(module));
        // Nothing happens when the file already sits at the module's path. Otherwise the old file
        // is deleted first and the new one is renamed onto it; a failed rename is only logged.
        if (!file.getAbsolutePath().equals(target.getAbsolutePath())) {
            target.delete();
            if (!file.renameTo(target)) {
                Logger.warn("UpdateManager", "cannot move %s", name);
            }
        }
    }

    public void applyData(int module, String name, String data) {
        FileOutputStream out = null;
        try {
            // Replaces any file at the module's path with the UTF-8 bytes of data. Write errors
            // are logged, not thrown.
            out = new FileOutputStream(getFilePath(module));
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.warn("UpdateManager", "cannot write %s: %s", name, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

/*
 * Stores a module id, the module's last known version and a notifier, and turns incoming update
 * payloads into background work. applyFile and applyData each queue a BackgroundExecutor task that
 * hands the payload to UpdateManager for this module and then reports onUpdateDownloaded.
 * notifyUpdate queues only onUpdateNotified, and prepare is an empty hook for subclasses.
 */
package com.drarivik.browser.data_manage.manager.update;

import com.drarivik.browser.utils.BackgroundExecutor;

import java.io.File;

public abstract class BaseUpdateHandler implements IUpdateHandler {

    private int moduleId;
    private String version;

    private INotifyUpdate notifier;

    public BaseUpdateHandler(int moduleId, INotifyUpdate notifier) {
        this.moduleId = moduleId;
        this.notifier = notifier;
        // A handler whose version was never set reports "0", and UpdateInqure sends that as the
        // module version.
        this.version = "0";
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void applyFile(final String name, final File file) {
        BackgroundExecutor.execute(2,
                new Runnable() {

                    @Override
                    public void run() {
                        UpdateManager.getInstance().applyFile(getModuleId(),
                                name, file);

                        // Runs on the same queued task after UpdateManager.applyFile returns, so
                        // the notifier fires only after the apply call; both callbacks run off the
                        // caller's thread.
                        notifier.onUpdateDownloaded(moduleId);

                    }

                });
    }

    @Override
    public void applyData(final String name, final String data) {
        BackgroundExecutor.execute(2,
                new Runnable() {

                    @Override
                    public void run() {
                        UpdateManager.getInstance().applyData(getModuleId(),
                                name, data);

                        notifier.onUpdateDownloaded(moduleId);

                    }

                });
    }

    @Override
    public void notifyUpdate() {
        BackgroundExecutor.execute(2,
                new Runnable() {

                    @Override
                    public void run() {
                        notifier.onUpdateNotified(moduleId);
                    }

                });
    }

    @Override
    public int getModuleId() {
        return moduleId;
    }

    @Override
    public String getVersion() {
        return version;
    }

}

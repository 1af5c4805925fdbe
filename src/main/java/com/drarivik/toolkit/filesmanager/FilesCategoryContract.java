/*
 * Defines the two sides of a file-category screen. The view has one callback per category that
 * receives FileStats, plus one for storage usage. The presenter loads categories and storage,
 * handles category taps, and manages event-bus subscriptions.
 */
package com.drarivik.toolkit.filesmanager;

import com.drarivik.toolkit.filesmanager.data.FileStats;
import com.drarivik.toolkit.filesmanager.data.StorageInfo;
import com.drarivik.toolkit.filesmanager.base.IBasePresenter;
import com.drarivik.toolkit.filesmanager.base.IBaseView;

import rx.functions.Action1;

public interface FilesCategoryContract {
    interface View extends IBaseView<Presenter> {
        void showApkCounts(FileStats apkStats);

        void showStorageSpace(StorageInfo info);

        void showZipCounts(FileStats zipStats);

        void showVideoCounts(FileStats videoStats);

        void showDocCounts(FileStats docStats);

        void showAudioCounts(FileStats audioStats);

        void showImageCounts(FileStats imageStats);

        void showOtherCounts(FileStats otherStats);

        void showOfflinePageCounts(FileStats fileStats);
    }

    /**
     * Event-bus subscriptions made through subscribeEvent stay active until unregister is called.
     */
    interface IRxBusPresenter extends IBasePresenter<View> {
        <E> void subscribeEvent(Class<E> eventType, Action1<E> action);

        void unregister();
    }

    interface Presenter extends IRxBusPresenter {
        /**
         * Receives the id of the tapped category widget.
         */
        void onCategoryClick(int id);

        void loadCategory(String category);

        void loadStorageSpace();
    }
}

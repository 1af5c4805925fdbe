/*
 * Loads per-category file statistics and storage usage from the FileManager singleton and pushes
 * them to the bound view. It also turns category taps into screen launches plus a stats report.
 * Each load is an Rx subscription observed on the main thread and collected in one
 * CompositeSubscription, so stop() can clear and restart them and destroy() can drop them. start()
 * detaches the view by nulling it, and event-bus subscriptions are keyed on this presenter so
 * unregister removes them together.
 */
package com.drarivik.toolkit.filesmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.utils.RandomUtils;
import com.drarivik.toolkit.ToolkitActivity;
import com.drarivik.toolkit.filesmanager.data.FileManager;
import com.drarivik.toolkit.filesmanager.data.FileStats;
import com.drarivik.toolkit.filesmanager.data.StorageInfo;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FilesCategoryPresenter implements FilesCategoryContract.Presenter {
    private Context context;
    private FilesCategoryContract.View view;
    /**
     * Holds the data subscriptions; nulled by destroy(), after which loadCategory does nothing.
     */
    private CompositeSubscription subscriptions;
    /**
     * The latest storage subscription, kept so a reload can remove the earlier one from the
     * composite.
     */
    private Subscription storageSubscription;

    public FilesCategoryPresenter(Context context) {
        this.context = context;
        subscriptions = new CompositeSubscription();
    }

    /**
     * Only the action code varies; the other three report arguments are fixed for this screen.
     */
    private void reportAction(byte act) {
        FileManagerStats.reportFileManagerDetail(act, (byte) 10, (byte) 4, 0);
    }

    /**
     * Routes stats to the view method for the given category key, so for example "pic" goes to
     * showImageCounts; a key not in this list is ignored.
     */
    private void bindCategory(String category, FileStats stats) {
        if (TextUtils.equals(category, "apk")) {
            view.showApkCounts(stats);
        } else if (TextUtils.equals(category, "zip")) {
            view.showZipCounts(stats);
        } else if (TextUtils.equals(category, "doc")) {
            view.showDocCounts(stats);
        } else if (TextUtils.equals(category, "audio")) {
            view.showAudioCounts(stats);
        } else if (TextUtils.equals(category, "other")) {
            view.showOtherCounts(stats);
        } else if (TextUtils.equals(category, "video")) {
            view.showVideoCounts(stats);
        } else if (TextUtils.equals(category, "pic")) {
            view.showImageCounts(stats);
        } else if (TextUtils.equals(category, "offline_pages")) {
            view.showOfflinePageCounts(stats);
        }
    }

    /**
     * Sets the album's media type statically before launching it for result with request code 35.
     * Any exception from the Activity cast or the launch is caught, so nothing opens then.
     */
    private void openAlbum(int type) {
        AlbumActivity.setMediaType(type);
        Intent intent = new Intent(context, AlbumActivity.class);
        try {
            intent.putExtra("EXTRA_IS_FROM", 1);
            ((Activity) context).startActivityForResult(intent, 35);
            ((Activity) context).overridePendingTransition(R.anim.kui_activity_right_in,
                    R.anim.kui_activity_left_out);
        } catch (Exception e) {
        }
    }

    private void openFileList(String fileType) {
        Bundle bundle = new Bundle();
        bundle.putString("file_category_index", fileType);
        // Launches the toolkit list screen for result with request code 35, the same code the
        // album uses; context must be an Activity.
        ToolkitActivity.startToolkit((Activity) context, R.layout.list_files_layout, bundle, 35);
    }

    private Subscription subscribeCategory(final String category) {
        return FileManager
                .getInstance()
                .getFileStats(category)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FileStats>() {
                    @Override
                    public void call(FileStats fileStats) {
                        // The view is null after start(), so results that arrive then are dropped.
                        if (fileStats != null && view != null) {
                            bindCategory(category, fileStats);
                        }
                    }
                });
    }

    @Override
    public void unregister() {
        // Removes the bus subscriptions that subscribeEvent stored under this presenter.
        RxBus.getInstance().removeSubscription(this);
    }

    @Override
    public void onCategoryClick(int id) {
        // Portrait and landscape ids share a branch. Videos and images open the album with media
        // types 2 and 1, and the other categories open the file list with the same keys
        // bindCategory uses. Ids not listed do nothing.
        switch (id) {
            case R.id.apk_land:
            case R.id.apk: {
                openFileList("apk");
                reportAction((byte) 4);
                break;
            }
            case R.id.rar_land:
            case R.id.rar: {
                openFileList("zip");
                reportAction((byte) 5);
                break;
            }
            case R.id.videos_land:
            case R.id.videos: {
                openAlbum(2);
                reportAction((byte) 2);
                break;
            }
            case R.id.music_land:
            case R.id.music: {
                openFileList("audio");
                reportAction((byte) 3);
                break;
            }
            case R.id.images_land:
            case R.id.images: {
                openAlbum(1);
                reportAction((byte) 1);
                break;
            }
            case R.id.documents_land:
            case R.id.documents: {
                openFileList("doc");
                reportAction((byte) 6);
                break;
            }
            case R.id.offline_web_pages_land:
            case R.id.offline_web_pages: {
                openFileList("offline_pages");
                reportAction((byte) 8);
                break;
            }
            case R.id.others_land:
            case R.id.others: {
                openFileList("other");
                reportAction((byte) 7);
                break;
            }
        }
    }

    public void bindView(@NonNull FilesCategoryContract.View view) {
        // Setting the view first and then calling setPresenter lets the view use this presenter as
        // soon as bindView returns.
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public <E> void subscribeEvent(Class<E> eventType, Action1<E> action) {
        Subscription subscription = RxBus
                .getInstance()
                .subscribe(eventType, action, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are ignored
                    }
                });

        // Storing the subscription under this presenter lets unregister remove all of them in one
        // call.
        RxBus.getInstance().addSubscription(this, subscription);
    }

    @Override
    public void loadCategory(String category) {
        if (subscriptions != null) {
            // A name that RandomUtils.isEmpty accepts loads just that category; otherwise all
            // eight are subscribed, each one added to the composite.
            if (!RandomUtils.isEmpty(category)) {
                subscriptions.add(subscribeCategory(category));
            } else {
                subscriptions.add(subscribeCategory("apk"));
                subscriptions.add(subscribeCategory("zip"));
                subscriptions.add(subscribeCategory("pic"));
                subscriptions.add(subscribeCategory("doc"));
                subscriptions.add(subscribeCategory("video"));
                subscriptions.add(subscribeCategory("audio"));
                subscriptions.add(subscribeCategory("other"));
                subscriptions.add(subscribeCategory("offline_pages"));
            }
        }
    }

    @Override
    public void loadStorageSpace() {
        // Removing the previous subscription from a CompositeSubscription also unsubscribes it, so
        // repeated reloads do not stack listeners.
        if (subscriptions != null && storageSubscription != null) {
            subscriptions.remove(storageSubscription);
        }
        storageSubscription = FileManager.getInstance().getStorageUsage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StorageInfo>() {
                    @Override
                    public void call(StorageInfo storageInfo) {
                        if (view != null) {
                            view.showStorageSpace(storageInfo);
                        }
                    }
                });
        // After destroy() the composite is null, so the new subscription is not tracked.
        if (subscriptions != null)
            subscriptions.add(storageSubscription);
    }

    @Override
    public void start() {
        // Detaches the view rather than starting work; the callbacks check for null and skip
        // updates afterwards.
        view = null;
    }

    @Override
    public void stop() {
        // Clears every data subscription, storage included. It then reloads storage usage and
        // calls loadCategory with an empty name.
        if (subscriptions != null) {
            subscriptions.clear();
        }
        loadStorageSpace();
        loadCategory("");
    }

    @Override
    public void destroy() {
        if (subscriptions != null){
            // clear() unsubscribes everything; nulling the field then turns later loadCategory
            // calls into no-ops.
            subscriptions.clear();
            subscriptions = null;
        }
    }
}

/*
 * Loads, renames and deletes the files of one category through FileManager's Rx observables, and
 * hands the results to an attached view on the Android main thread. Each operation keeps its
 * latest Subscription in its own field and in a CompositeSubscription, and drops the previous one
 * before starting again. A finished delete also posts an Event of type 2 on the RxBus, which the
 * view answers by reloading. RxBus subscriptions are kept per presenter inside RxBus, apart from
 * the composite.
 */
package com.drarivik.toolkit.filesmanager.sub;

import android.support.annotation.NonNull;

import com.drarivik.toolkit.filesmanager.data.FileEntry;
import com.drarivik.toolkit.filesmanager.data.FileManager;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FilesListPresenter implements FilesListContract.Presenter {
    private FilesListContract.View view;
    private Subscription loadSubscription;
    private Subscription deleteSubscription;
    private Subscription renameSubscription;
    /**
     * Category queried by findFiles and attached to delete events; set by the constructor.
     */
    private String category = "other";
    /**
     * Becomes null after destroy(); from then on new operations still start but are no longer
     * tracked or cleared here.
     */
    private CompositeSubscription subscriptions;

    public FilesListPresenter(String category) {
        this.category = category;
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void unsubscribeAll() {
        // Drops every bus subscription registered under this presenter by subscribe(); the
        // composite is left as it is.
        RxBus.getInstance().removeSubscription(this);
    }

    public void attachView(@NonNull FilesListContract.View v) {
        view = v;
        // Giving the view this presenter lets it call back for load, rename and delete.
        v.setPresenter(this);
    }

    @Override
    public <E> void subscribe(Class<E> event, Action1<E> action) {
        // Bus stream errors go to an empty handler, so no view ever sees them.
        Subscription subscription = RxBus.getInstance().subscribe(event, action, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
        // Keyed by this presenter so that unsubscribeAll() removes them all at once.
        RxBus.getInstance().addSubscription(this, subscription);
    }

    /**
     * The argument is ignored; the constructor's category is always queried.
     */
    public void loadFiles(String category) {
        if (subscriptions != null && loadSubscription != null) {
            // CompositeSubscription.remove also unsubscribes, so a load still in flight is
            // cancelled and its result never reaches the view.
            subscriptions.remove(loadSubscription);
        }
        loadSubscription = FileManager.getInstance()
                .findFiles(this.category)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FileEntry>>() {
                    @Override
                    public void call(List<FileEntry> files) {
                        // A null view (see start()) drops the result.
                        if (view == null) {
                            return;
                        }
                        // A null or empty list shows the error state instead of an empty list.
                        if (files == null || files.size() == 0) {
                            view.showError();
                            return;
                        }
                        // Hides the empty/loading layout before the rows are filled.
                        view.onSelectionChanged();
                        view.showFiles(files);
                    }
                });
        if (subscriptions != null) {
            subscriptions.add(loadSubscription);
        }
    }

    @Override
    public void start() {
        // Detaches the view so every pending callback returns early; the view's onDestroy calls
        // this last.
        view = null;
    }

    @Override
    public void renameFile(final String oldPath, final String newName) {
        if (subscriptions != null && renameSubscription != null) {
            subscriptions.remove(renameSubscription);
        }
        // The second argument is passed unchanged to onFileRenamed; the view supplies a full
        // destination path here.
        renameSubscription = FileManager.getInstance()
                .renameFileAsync(oldPath, newName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        // FileManager emits a Boolean; only true notifies the view.
                        onResult((Boolean) o);
                    }

                    public void onResult(Boolean result) {
                        if (result) {
                            if (view != null) {
                                view.onFileRenamed(oldPath, newName);
                            }
                        }
                    }
                });
        if (subscriptions != null) {
            subscriptions.add(renameSubscription);
        }

    }

    @Override
    public void deleteFiles(final String... paths) {
        if (subscriptions != null && deleteSubscription != null) {
            subscriptions.remove(deleteSubscription);
        }

        deleteSubscription = FileManager.getInstance().deleteFiles(paths).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
                // Runs on completion rather than per emitted result, so the view removes all paths
                // whatever Boolean values arrived.
                if (view != null) view.onFilesDeleted(paths);
                // Type 2 carries the paths and this category; the view's onEvent reloads on it.
                RxBus.getInstance().post(new Event(2, paths,
                        FilesListPresenter.this.category));
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                onResult((Boolean) o);
            }

            public void onResult(Boolean successes) {


            }
        });
        if (subscriptions != null) {
            subscriptions.add(deleteSubscription);
        }
    }

    @Override
    public void stop() {
        // Reloads the list; the view calls this for the first load and for bus events of type 1, 2
        // or 4.
        loadFiles(category);
    }

    @Override
    public void destroy() {
        if (subscriptions != null) {
            // clear() unsubscribes every tracked operation; nulling the field stops later calls
            // from adding to it.
            subscriptions.clear();
            subscriptions = null;
        }
    }
}

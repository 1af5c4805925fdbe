/*
 * Ties the file-list view and presenter together: the view receives files, errors, selection
 * changes and the results of deletes and renames, while the presenter takes delete and rename
 * requests and, through IRxBusPresenter, subscribes actions to bus event classes and drops them
 * all at once.
 */
package com.drarivik.toolkit.filesmanager.sub;

import com.drarivik.toolkit.filesmanager.data.FileEntry;
import com.drarivik.toolkit.filesmanager.base.IBasePresenter;
import com.drarivik.toolkit.filesmanager.base.IBaseView;

import java.util.List;

import rx.functions.Action1;

/**
 * File List结构层，connect the p and v layer
 */

public interface FilesListContract {
    interface View extends IBaseView<Presenter> {
        void showError();
        void showFiles(List<FileEntry> files);
        void onSelectionChanged();
        void onFilesDeleted(String... paths);
        void onFileRenamed(String oldPath,String newPath);

    }
    interface Presenter extends IRxBusPresenter {//View || Presenter的具体实体类交由其子类实现
        void deleteFiles(String... paths);
        void renameFile(String oldPath,String newPath);


    }
    interface IRxBusPresenter extends IBasePresenter<View> {
        <E> void subscribe(Class<E> eClass,Action1<E> action1);
        void unsubscribeAll();
    }
}

/*
 * Singleton that scans storage directories on RxJava observables to list, count, rename and delete
 * files and to report storage usage. getStorageFiles expands each distinct non-empty storage
 * directory through listFilesRecursively into a stream of leaf files; findFiles filters and maps
 * that stream into one list of FileEntry, and getFileStats folds that list into a count and byte
 * total. The public observables subscribe on the io scheduler, so the work runs off the caller's
 * thread, and renameFile is the synchronous core behind renameFileAsync. The context is taken once
 * at construction and used for size formatting and storage path lookup.
 */
package com.drarivik.toolkit.filesmanager.data;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.download_refactor.PathUtil;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 文件管理类
 */

public class FileManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile FileManager instance = null;
    private Context context;

    private FileManager() {
        context = KApplication.getInstance().getTopContext();
    }

    /**
     * The outer check skips the lock once an instance exists; the inner one stops two threads that
     * both saw null from each building one.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }

    /**
     * 合适的数据量单位,Formatter.formatFileSize
     * @param size 文件 byte数量
     */
    private String formatSize(long size) {
        return Formatter.formatFileSize(context,size);
    }


    /**
     * Depth-first expansion: a directory becomes the merged streams of its children through
     * flatMap, and anything that is not a directory is emitted as itself. Directories are never
     * emitted, so an empty directory yields nothing.
     */
    private Observable<File> listFilesRecursively(File file) {
        return file.isDirectory() ? toFileObservable(file.listFiles()).flatMap(new Func1<File, Observable<File>>() {
            @Override
            public Observable<File> call(File file) {
                return listFilesRecursively(file);
            }
        }) : Observable.just(file);
    }

    /**
     * listFiles returns null for a non-directory or an I/O error; turning null into an empty
     * stream keeps the recursion from failing on such a directory.
     */
    private Observable<File> toFileObservable(File[] files) {
        return files == null ? Observable.<File>empty() : Observable.from(files);
    }


    /**
     * Rejects null, missing, zero-length and unreadable files, plus paths FileUtils marks as
     * ignored; null is checked first so no call is made on a null file.
     */
    private boolean isValidFile(File file) {
        return (file != null
                && file.exists()
                && file.length() > 0
                && file.canRead()
                //过滤需要忽略的文件
                && !FileUtils.isIgnoredPath(file.getPath()));
    }

    //获取存储文件
    private Observable<File> getStorageFiles() {
        // distinct drops repeated directory strings so the same tree is not scanned twice, and
        // empty strings are dropped before any File is built.
        return Observable.from(AlbumStorage.getStorageDirs())
                .distinct()
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return !TextUtils.isEmpty(s);
                    }
                })
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        return new File(s);
                    }
                })
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File file) {
                        return listFilesRecursively(file);
                    }
                });

    }

    /**
     * Adds the primary and secondary volumes together; a volume whose path is empty keeps zero
     * total and zero available. Used is total minus both available amounts: with totals of 64 GB
     * and 0 and 16 GB available, used is 48 GB and percent is 48 * 100 / 64 = 75.
     */
    private StorageInfo computeStorageUsage() {
        StorageInfo storageInfo = new StorageInfo();

        String primarySD = PathUtil.getStoragePath(context,true);
        long primaryAvailable = 0;
        long priamryTotal = 0;

        if(!TextUtils.isEmpty(primarySD)) {
            priamryTotal = PathUtil.getTotalSize(primarySD);
            primaryAvailable = PathUtil.getAvailableSize(primarySD);
        }

        String secSD = PathUtil.getStoragePath(context,false);

        long secAvailable = 0;
        long secTotal = 0;
        if (!TextUtils.isEmpty(secSD)) {
            secTotal = PathUtil.getTotalSize(secSD);
            secAvailable = PathUtil.getAvailableSize(secSD);
        }

        //计算总存储大小
        long totalStorage = secTotal + priamryTotal;
        //计算已使用存储空间
        long usedStorage = (totalStorage - (primaryAvailable + secAvailable));
        //计算存储空间使用率
        int percent = 0;
        // percent stays 0 when nothing is used or no total is known, which also keeps the division
        // from running with a zero divisor.
        if (usedStorage > 0 && totalStorage > 0) {
            // Multiplying by 100 before dividing keeps integer precision, and the clamp below
            // holds the result in 0..100.
            percent = (int) (usedStorage * 100/totalStorage);
            if (percent < 0) {
                percent = 0;
            } else if (percent > 100) {
                percent = 100;
            }
        }
        storageInfo.percent = percent;
        storageInfo.totalSize = formatSize(priamryTotal + secTotal);
        storageInfo.usedSize = formatSize(usedStorage);
        return storageInfo;
    }


    /**
     *  Observable对象的状态变化
     *  onNext() 0或多次
     *  onCompleted() || onError() 只会发送其中之一，原因是二者之一就意味着Observable已经终止工作了
     * @param type String 文件类型
     */
    public Observable<FileStats> getFileStats(String type) {
        // Runs the findFiles scan and reduces its single list to a count and summed size; null
        // entries are skipped, and an empty list gives the zero defaults of FileStats. Entries of
        // 100 and 250 bytes give count 2 and totalSize 350.
        return findFiles(type)
                .map(new Func1<List<FileEntry>, FileStats>() {
                    @Override
                    public FileStats call(List<FileEntry> fileEntries) {
                        FileStats stats;
                        if (fileEntries == null || fileEntries.size() == 0) {
                            stats = new FileStats();
                        } else {
                            int count = 0;
                            long totalSize = 0;
                            for (FileEntry entry : fileEntries) {
                                if (entry != null) {
                                    totalSize += entry.size;
                                    count++;
                                }
                            }
                            stats = new FileStats(count,totalSize);
                        }
                        return stats;
                    }
                });
    }

    public Observable<Boolean> renameFileAsync(final String oldPath, final String newPath) {
        // Nothing runs at call time: on each subscription renameFile is called on the io
        // scheduler, its Boolean is emitted once and the stream completes.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscriber.onNext(renameFile(oldPath,newPath));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<Boolean> deleteFiles(String... paths) {
        // Each non-empty path is expanded with listFilesRecursively and delete is called on each
        // leaf file, emitting one Boolean per file; a directory path therefore yields one result
        // per file under it rather than one for itself.
        return Observable.from(paths)
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return !TextUtils.isEmpty(s);
                    }
                })
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        return new File(s);
                    }
                })
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File file) {
                        return listFilesRecursively(file);
                    }
                })
                //返回的是删除的结果
                .map(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        return file.delete();
                    }
                })
                //配置线程
                .subscribeOn(Schedulers.io());
    }

    public Observable<StorageInfo> getStorageUsage() {
        // computeStorageUsage runs on the io scheduler once per subscription; a single StorageInfo
        // is emitted, then completion.
        return Observable.create(new Observable.OnSubscribe<StorageInfo>() {
            @Override
            public void call(Subscriber<? super StorageInfo> subscriber) {
                subscriber.onNext(computeStorageUsage());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<List<FileEntry>> findFiles(final String type) {
        // Filters the storage scan by validity and type, snapshots each file into a FileEntry and
        // gathers them with toList, so subscribers get one list only after the whole scan
        // finishes; a scan with no matches yields an empty list.
        return getStorageFiles()
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        //是否有效文件和文件是否是其名目下的文件
                        return isValidFile(file) && FileUtils.matchesType(file.getPath(), type);
                    }
                })
                .map(new Func1<File, FileEntry>() {
                    @Override
                    public FileEntry call(File file) {
                        return new FileEntry(file.getName(),file.getPath(),file.length(),file.lastModified());
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io());
    }

    /**
     * 对文件进行重命名
     * @param oldPath String 旧路径
     * @param newPath String 新路径
     * @return boolean true 代表成功
     */
    public boolean renameFile(String oldPath, String newPath) {
        File origin = new File(oldPath);
        File newFile = new File(newPath);
        // Returns false without touching the disk when the source is missing or the target already
        // exists, so this method refuses to replace an existing file; otherwise the result is
        // whatever renameTo reports.
        return origin.exists() && !newFile.exists() && origin.renameTo(newFile);
    }
}

/*
 * Holds one found file's name, path, byte size and modification time, and orders entries newest
 * first. compareTo casts its argument to FileEntry and compares lastModified in descending order,
 * so sorting a list of entries puts the most recently changed files at the top.
 */
package com.drarivik.toolkit.filesmanager.data;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * 文件实体类
 */

public class FileEntry implements Serializable, Comparable {
    public String name;
    public String path;
    public long size;
    public long lastModified;

    public FileEntry(String name, String path, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Returns -1 when x is larger, so larger values sort first; for example (5, 3) gives -1, (3,
     * 5) gives 1 and (4, 4) gives 0.
     */
    public int compareDesc(long x, long y) {
        return x > y ? -1 : (x == y ? 0 : 1);
    }

    public int compareByTime(@NonNull FileEntry another) {
        return another == null ? 0 : compareDesc(this.lastModified, another.lastModified);
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareByTime((FileEntry) another);
    }
}

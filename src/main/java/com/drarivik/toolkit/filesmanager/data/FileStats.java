/*
 * Count and byte total of a set of files; the no-argument constructor keeps both at zero for empty
 * scans.
 */
package com.drarivik.toolkit.filesmanager.data;

/**
 * 文件相关描述
 */

public class FileStats {
    public int count = 0;
    public long totalSize = 0;

    public FileStats() {

    }

    public FileStats(int count, long totalSize) {
        this.count = count;
        this.totalSize = totalSize;
    }
}

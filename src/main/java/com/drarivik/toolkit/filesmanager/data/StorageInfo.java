/*
 * Storage usage result: a percent kept in 0..100 plus used and total sizes as formatted text.
 */
package com.drarivik.toolkit.filesmanager.data;

/**
 * 存储相关及其描述
 */

public class StorageInfo {
    public int percent;
    public String usedSize;
    public String totalSize;
}

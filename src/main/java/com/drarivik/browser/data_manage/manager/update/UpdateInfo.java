/*
 * Package-private mutable record whose fields are set directly, with no validation.
 */
package com.drarivik.browser.data_manage.manager.update;

/**
 * 一条升级文件的信息，包含下载地址、大小和md5<br />
 *
 */
class UpdateInfo {
    String path;
    long size;
    String md5;
}

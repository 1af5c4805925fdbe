package com.drarivik.browser.cmb_update;

/**
 * The self-update description read from the cmb_update module file: the new version, the apk to
 * fetch and the texts of the update, progress and error dialogs.
 */
public class UpdateInfo {
	public boolean forceUpdate;
	public String version;
	public int versionCode;
	public String apkUrl;
	public long apkSize;
	public String apkMd5;
	public String updateMessage;
	public String confirmButtonText;
	public String cancelButtonText;
	public String progressMessage;
	public String progressButtonText;
	public String errorMessage;
	public String errorButtonText;
}

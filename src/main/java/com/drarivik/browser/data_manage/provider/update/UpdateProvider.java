/*
 * Checks for a newer app version for type 5. It reads a JSON file at the path given to
 * startUpdate, parses it into an UpdateInfo and compares its version code with the installed one.
 * When the file's code is higher, the update dialog is posted to background queue 0. The
 * completion callback is not invoked, loadFile returns false, and startup does nothing.
 */
package com.drarivik.browser.data_manage.provider.update;

import com.drarivik.browser.cmb_update.UpdateDialogLauncher;
import com.drarivik.browser.cmb_update.UpdateInfo;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.utils.BackgroundExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateProvider implements IDataEvent {

    /**
     * Only a strictly greater code counts: a file code of 120 against a local 118 gives true,
     * while equal codes give false.
     */
    private boolean isAboveLocalVersion(int versionCode) {
        return versionCode > Integer.valueOf(AppEnvUtils.getVersionCode());
    }

    private boolean handleUpdateInfo(String s) {
        boolean hasUpdate = false;
        // A missing file yields an empty string and a read error yields null; both skip parsing
        // and return false.
        String updateStr = readFileContent(s);
        if (updateStr != null && !updateStr.isEmpty()) {
            UpdateInfo info = parseUpdateInfo(updateStr);
            // A parse failure gives a null info, so nothing is shown.
            if (info != null && isAboveLocalVersion(info.versionCode)) {
                hasUpdate = true;
                // The dialog is posted to queue 0 rather than shown here, so this method returns
                // before it appears.
                BackgroundExecutor.post(0,
                        new Runnable() {
                            @Override
                            public void run() {
                                UpdateDialogLauncher.showUpdateDialog(info);
                            }
                        });
            }
        }
        return hasUpdate;
    }

    /**
     * Reads the file into a buffer sized by available() with a single read call, then decodes the
     * bytes with the platform default charset.
     */
    private String readFileContent(String s) {
        String ret = null;
        File file = new File(s);
        if (!file.exists()) {
            ret = "";
        } else {
            InputStream inputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                inputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(inputStream);
                byte buf[] = new byte[bufferedInputStream.available()];
                bufferedInputStream.read(buf);
                ret = new String(buf);
            } catch (Exception e) {
                e.printStackTrace();
                ret = null;
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return ret;
    }

    private UpdateInfo parseUpdateInfo(String updateStr) {
        UpdateInfo info = null;
        try {
            JSONTokener jsonTokener = new JSONTokener(updateStr);
            // Text whose first value is not a JSON object fails this cast, and the catch below
            // returns null.
            JSONObject jsonobject = (JSONObject) jsonTokener.nextValue();
            if (jsonobject != null) {
                info = new UpdateInfo();
                // isNull is true for absent keys and for JSON null, so each field is set only when
                // its key carries a value; other fields keep UpdateInfo's defaults.
                if (!jsonobject.isNull("force")) {
                    info.forceUpdate = jsonobject.getBoolean("force");
                }
                if (!jsonobject.isNull("ver0")) {
                    info.version = jsonobject.getString("ver0");
                }
                if (!jsonobject.isNull("ver1")) {
                    info.versionCode = jsonobject.getInt("ver1");
                }
                if (!jsonobject.isNull("url")) {
                    info.apkUrl = jsonobject.getString("url");
                }
                if (!jsonobject.isNull("size")) {
                    info.apkSize = jsonobject.getLong("size");
                }
                if (!jsonobject.isNull("md5")) {
                    info.apkMd5 = jsonobject.getString("md5");
                }
                if (!jsonobject.isNull("content0")) {
                    info.updateMessage = jsonobject.getString("content0");
                }
                if (!jsonobject.isNull("btn0_0")) {
                    info.confirmButtonText = jsonobject
                            .getString("btn0_0");
                }
                if (!jsonobject.isNull("btn0_1")) {
                    info.cancelButtonText = jsonobject
                            .getString("btn0_1");
                }
                if (!jsonobject.isNull("content1")) {
                    info.progressMessage = jsonobject.getString("content1");
                }
                if (!jsonobject.isNull("btn1_0")) {
                    info.progressButtonText = jsonobject.getString("btn1_0");
                }
                if (!jsonobject.isNull("content2")) {
                    info.errorMessage = jsonobject.getString("content2");
                }
                if (!jsonobject.isNull("btn2_0")) {
                    info.errorButtonText = jsonobject.getString("btn2_0");
                }
            }
        } catch (Exception e) {
            // Any failure, including a type mismatch in a single field, discards the whole object
            // rather than returning a partial one.
            info = null;
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void startup() {

    }

    @Override
    public void startUpdate(String s, IDataUpdateComplete idataupdatecomplete) {
        // Exceptions from reading, parsing or the version check are printed and swallowed, and the
        // result of handleUpdateInfo is discarded.
        try {
            handleUpdateInfo(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean loadFile(String s) {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onUpdateFinish() {
    }
}

package com.drarivik.cloudconfig.deepcloudconfig;

import android.content.Context;
import android.content.Intent;

import com.drarivik.cloudconfig.core.CloudConfigSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig): reads
 * &lt;files&gt;/cloud_config.json (see CloudConfigSdk) into memory. When the content changed it
 * sends the library's update broadcast, "com.cmplay.activesdk.cloud_cfg.update".
 */
public class DeepCloudConfigLoader {
    public static final String ACTION_UPDATE = "com.cmplay.activesdk.cloud_cfg.update";
    private static DeepCloudConfigLoader instance;
    private JSONObject config = new JSONObject();
    private String loadedText = "";

    public static synchronized DeepCloudConfigLoader getInstance() {
        if (instance == null) {
            instance = new DeepCloudConfigLoader();
        }
        return instance;
    }

    public void load() {
        Context context = CloudConfigSdk.getContext();
        if (context == null) {
            return;
        }
        String text = read(new File(context.getFilesDir(), "cloud_config.json"));
        boolean changed;
        synchronized (this) {
            changed = !text.equals(loadedText);
            if (changed) {
                loadedText = text;
                try {
                    config = text.length() == 0 ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    config = new JSONObject();
                }
            }
        }
        if (changed) {
            context.sendBroadcast(new Intent(ACTION_UPDATE).setPackage(context.getPackageName()));
        }
    }

    /** The value of key in section of function, or null. */
    synchronized Object get(int function, String section, String key) {
        JSONObject f = config.optJSONObject(Integer.toString(function));
        JSONObject s = f == null ? null : f.optJSONObject(section);
        return s == null ? null : s.opt(key);
    }

    private static String read(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int off = 0;
                int n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                    off += n;
                }
                return new String(data, 0, off, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}

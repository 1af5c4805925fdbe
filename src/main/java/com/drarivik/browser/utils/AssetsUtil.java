/*
 * Reads files bundled in the app's assets, either decoded as a Bitmap or as text in an encoding
 * the caller chooses.
 */
package com.drarivik.browser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AssetsUtil {

    /**
     * @param context 上下文
     * @param assetName  资源名称
     * @return Bitmap
     * @throws IOException
     */
    public static Bitmap loadBitmap(Context context, String assetName) throws IOException {
        //默认当前资源文件在assets目录下
        Bitmap bitmap = null;
        // A null context or empty name returns null without opening anything; an open failure
        // propagates as IOException, and a stream that cannot be decoded gives null.
        if (context != null && !TextUtils.isEmpty(assetName)) {
            InputStream is = null;
            try {
                is = context.getAssets().open(assetName);
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return bitmap;
    }

    /**
     * @param context 上下文
     * @param filePath  文件路径
     * @param encoding  编码方式
     * @return String
     */
    public static String readAssetText(Context context, String filePath, String encoding) {
        BufferedReader br = null;
        InputStream fin = null;
        String content = null;

        // On an unsupported encoding or any read failure the error is only logged and null is
        // returned, never partial text.
        try {
            StringBuilder sbInput = new StringBuilder();
            // Text is read in 512-char chunks; read returns -1 at end of stream, which ends the
            // loop.
            char[] temp = new char[512];
            int bytes = 0;
            fin = context.getResources().getAssets().open(filePath);
            br = new BufferedReader(new InputStreamReader(fin, encoding));
            while ((bytes = br.read(temp)) > 0) {
                sbInput.append(temp, 0, bytes);
            }
            content = sbInput.toString();
        } catch (UnsupportedEncodingException e) {
            Logger.logMessage("AssetsUtil", "Unsupported encoding: " + encoding);
        } catch (IOException e) {
            Logger.logMessage("AssetsUtil", "Fail to read assets file: " + filePath);
        } finally {
            // Both streams are closed in the finally block on success and on failure; a close
            // error is logged, not thrown.
            try {
                if (fin != null) {
                    fin.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Logger.logMessage("AssetsUtil", "Fail to close IO stream, " + e.getMessage());
            }
        }
        return content;
    }
}

/*
 * Reports URLs added to recommendations, at most once per URL: a boolean preference keyed by the
 * URL itself records that the URL was reported. Raw source numbers and icon bitmaps are reduced to
 * small codes before the event is sent.
 */
package com.drarivik.browser.stats;

import android.graphics.Bitmap;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.HashMap;

public class RecommendAddedStats {

    /**
     * Source 6 gives 2, 5 gives 3 and 7 gives 4; any other value gives 1.
     */
    private static byte toSourceCode(int source) {
        byte code = 1;
        switch (source) {
            case 6:
                code = 2;
                break;
            case 7:
                code = 4;
                break;
            case 5:
                code = 3;
                break;
        }
        return code;
    }

    /**
     * 8*8,16*16,32*32,64*64,128*128,256*256,512*512
     */
    private static byte toResolutionCode(Bitmap bitmap) {
        // Only exact square sizes from 8 to 512 get codes 1 to 7. A null bitmap or any other size,
        // such as 48 by 48 or 64 by 32, gives 8.
        byte code = 8;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == 8 && height == 8) {
                code = 1;
            } else if (width == 16 && height == 16) {
                code = 2;
            } else if (width == 32 && height == 32) {
                code = 3;
            } else if (width == 64 && height == 64) {
                code = 4;
            } else if (width == 128 && height == 128) {
                code = 5;
            } else if (width == 256 && height == 256) {
                code = 6;
            } else if (width == 512 && height == 512) {
                code = 7;
            }
        }
        return code;
    }

    public static void reportRecommendAdded(byte source, String url,
            byte result, byte resolution) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("source", Integer.toString(source));
        data.put("url", url);
        data.put("results", Integer.toString(result));
        data.put("resolution", Integer.toString(resolution));

        StatsReporter.reportEvent("armorfly_browsing_recommend_addedurl", data);
    }

    public static void reportRecommendIfNew(int source, Bitmap bitmap, String url) {
        // The preference is set before reporting, so a second call for the same URL sends nothing,
        // whatever bitmap it passes.
        boolean added = PrefSettingsModel.getInstance().getPrefBool(url, false);
        if (!added) {
            PrefSettingsModel.getInstance().setPrefBool(url, true);
            if (bitmap == null) {
                // Without a bitmap the result is 2 and the resolution 0. With one, the result is 1
                // and the resolution is its code.
                reportRecommendResult(source, url, (byte) 2);
            } else {
                reportRecommendAdded(toSourceCode(source), url, (byte) 1, toResolutionCode(bitmap));
            }
        }
    }

    public static void reportRecommendResult(int source, String url, byte result) {
        reportRecommendAdded(toSourceCode(source), url, result, (byte) 0);
    }
}

/*
 * Builds a playback statistics event from per-call arguments plus file details kept in public
 * static fields, then sends it through StatsReporter. The static fields are shared by all callers:
 * others set them, resetStats clears them, and reportPlayback reads whatever was last stored.
 * getPlayMode turns the URI scheme and requested orientation into a mode code.
 */
package com.drarivik.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.drarivik.browser.StatsReporter;

import java.io.File;
import java.util.HashMap;

public class PlaybackReport {
    public static int fileType = 0;
    public static long fileSize = 0;
    public static int duration = 0;
    public static String format = "";
    public static String codec = "";

    /**
     * A Context that is not an Activity yields 0.
     */
    public static int getScreenOrientation(Context context) {
        int orientation = 0;
        if (context instanceof Activity) {
            orientation = ((Activity) context).getRequestedOrientation();
        }
        return orientation;
    }

    public static int getPlayMode(Context context, String name) {
        int mode = 1;
        if (name != null) {
            int orientation = getScreenOrientation(context);
            Uri uri = Uri.parse(name);
            if (uri != null) {
                // Example: an http name gives 3 at orientation 0, else 4; any other scheme gives 2
                // at a nonzero orientation; a null name, or orientation 0 with another scheme,
                // stays 1.
                if ("http"
                        .equals(uri.getScheme())) {
                    if (orientation == 0) {
                        mode = 3;
                    } else {
                        mode = 4;
                    }
                } else if (orientation != 0) {
                    mode = 2;
                }
            }
        }
        return mode;
    }

    public static void resetStats() {
        fileType = 0;
        fileSize = 0;
        duration = 0;
        format = "";
        codec = "";
    }

    public static void reportPlayback(Context context, int action, int playTime, String videoPath, int isFrom) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", Integer.toString(action));
        map.put("play_time", Integer.toString(playTime));
        map.put("mode", Integer.toString(getPlayMode(context, videoPath)));
        map.put("name", videoPath);
        map.put("isfrom", Integer.toString(isFrom));
        map.put("version", "3");
        // Only action 19 measures the file; other actions send the last stored size.
        if (action == 19) {
            fileSize = new File(videoPath).length();
        }
        map.put("file_type", Integer.toString(fileType));
        map.put("size", Long.toString(fileSize));
        map.put("duration", Integer.toString(duration));
        map.put("codec", codec);
        map.put("format", format);
        StatsReporter.reportEvent("armorfly_video_player", map);
    }
}

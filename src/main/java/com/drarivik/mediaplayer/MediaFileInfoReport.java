/*
 * Packs one media file's codec name, bit rate, duration, track type and name into string pairs,
 * converting the numbers to decimal text, and sends them as one StatsReporter event.
 */
package com.drarivik.mediaplayer;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class MediaFileInfoReport {
    
    public static void reportFileInfo(String codeName,int bitRate,int duration,int trackType,String name){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("codec", codeName);
        map.put("bitrate", Integer.toString(bitRate));
        map.put("duration", Integer.toString(duration));
        map.put("tracktype", Integer.toString(trackType));
        map.put("name", name);
        StatsReporter.reportEvent("armorfly_videofile_info", map);
    }
}

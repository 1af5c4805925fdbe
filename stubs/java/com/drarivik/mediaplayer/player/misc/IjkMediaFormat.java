package com.drarivik.mediaplayer.player.misc;

import android.media.MediaFormat;

/**
 * Stand-in for the ijkplayer media library's IjkMediaFormat (no registry serves it), over the
 * android.media.MediaFormat that Android's MediaPlayer reports for a track. "codec_name" is the
 * track's MIME type (e.g. "video/avc"), "bitrate" its bit rate in bits/s when the track states it.
 * Any other key is read from the MediaFormat as it stands.
 */
public class IjkMediaFormat implements IMediaFormat {
    private final MediaFormat format;

    public IjkMediaFormat(MediaFormat format) {
        this.format = format;
    }

    private static String toKey(String name) {
        if ("codec_name".equals(name)) {
            return MediaFormat.KEY_MIME;
        }
        if ("bitrate".equals(name)) {
            return MediaFormat.KEY_BIT_RATE;
        }
        return name;
    }

    @Override
    public String getString(String name) {
        String key = toKey(name);
        if (format == null || !format.containsKey(key)) {
            return null;
        }
        try {
            return format.getString(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /** 0 when the track does not state the value. */
    @Override
    public int getInteger(String name) {
        String key = toKey(name);
        if (format == null || !format.containsKey(key)) {
            return 0;
        }
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
            return 0;
        }
    }
}

package com.drarivik.mediaplayer.player;

import android.os.Bundle;

/**
 * Stand-in for the ijkplayer media library's IjkMediaMeta (no registry serves it): the metadata
 * of the opened media as string values ("duration_us", "format", ...), read back by key.
 */
public class IjkMediaMeta {
    private final Bundle meta;

    public IjkMediaMeta(Bundle meta) {
        this.meta = meta;
    }

    public String getString(String key) {
        return meta.getString(key);
    }

    /** 0 when the key is missing or its value is not a number that fits an int. */
    public int getInt(String key) {
        String value = getString(key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

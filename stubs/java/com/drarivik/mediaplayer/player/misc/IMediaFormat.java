package com.drarivik.mediaplayer.player.misc;

/**
 * Stand-in for the ijkplayer media library's IMediaFormat (no registry serves it): the format of
 * one track, read by key.
 */
public interface IMediaFormat {
    String getString(String name);

    int getInteger(String name);
}

package com.drarivik.mediaplayer.player.misc;

/**
 * Stand-in for the ijkplayer media library's ITrackInfo (no registry serves it): one track of the
 * opened media. Track types are those of android.media.MediaPlayer.TrackInfo (1 video, 2 audio,
 * 3 timed text, 4 subtitle, 5 metadata).
 */
public interface ITrackInfo {
    int getTrackType();

    IMediaFormat getFormat();
}

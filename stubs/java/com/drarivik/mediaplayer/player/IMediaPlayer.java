package com.drarivik.mediaplayer.player;

/**
 * Stand-in for the ijkplayer media library's IMediaPlayer (tv.danmaku.ijk.media.player, here
 * repackaged under mediaplayer/; no registry serves it): the player handle and the four listener
 * interfaces that IjkVideoView reports through. The stand-in player is Android's MediaPlayer.
 */
public interface IMediaPlayer {
    /** Info code: playback stalled to fill the buffer. */
    int MEDIA_INFO_BUFFERING_START = 701;
    /** Info code: the buffer is filled again and playback goes on. */
    int MEDIA_INFO_BUFFERING_END = 702;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}

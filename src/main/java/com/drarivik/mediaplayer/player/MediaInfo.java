/*
 * Plain data holder for the player name, video and audio decoder details, and an IjkMediaMeta.
 */
package com.drarivik.mediaplayer.player;

public class MediaInfo {
	public String mMediaPlayerName;
	public String mVideoDecoder;
	public String mVideoDecoderImpl;
	public String mAudioDecoder;
	public String mAudioDecoderImpl;

	public IjkMediaMeta mMeta;
}

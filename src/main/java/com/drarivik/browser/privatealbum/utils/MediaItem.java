/*
 * Holds one private-album entry as ImageUtils.getMediaInfo builds it from a provider row: its URI,
 * thumbnail URL, rotation in degrees, type, duration in milliseconds (-1 if it could not be read
 * when the file was inserted), file path and playback state.
 */
package com.drarivik.browser.privatealbum.utils;

public class MediaItem {
	private String uri;
	private String thumbUrl;
	private int orientation;
	private int type; // 1.图片; 2.视频
	private int duration;
	private String filePath;
	private int isVideoPlayed;// 0.未播放; 1.已播放
	private int videoPlayedTime;

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getType() {
		return type;
	}

	public void setVideoPlayed(int isVideoPlayed) {
		this.isVideoPlayed = isVideoPlayed;
	}

	public int getDuration() {
		return duration;
	}

	public void setVideoPlayedTime(int videoPlayedTime) {
		this.videoPlayedTime = videoPlayedTime;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MediaItem) {
			MediaItem ii = (MediaItem) o;
			// Two items are equal when their URI and orientation match; other fields are ignored,
			// and uri must not be null. Any object that is not a MediaItem falls back to identity.
			return uri.equals(ii.uri) && orientation == ii.orientation;
		}
		return super.equals(o);
	}

	public String getFilePath() {
		return filePath;
	}
	
	public int isVideoPlayedFlag(){
		return isVideoPlayed;
	}
}

package com.drarivik.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.screen.BrowserActivity;

import java.util.List;

public class VideoUtils {

	/**
	 * Makes the read, compare and write of the two preference keys atomic for callers in this
	 * process, so two concurrent calls can't both see the old pair and both report a new video.
	 */
	private static final Object LOCK = new Object() { };

	// MIME type and file extension pairs
	static String[][] mimeTypeTable = new String[][] {
		{ "video/mp4", "mp4", },
		{ "video/mp4", "m4v", },
		{ "audio/x-m4a", "m4a", },
		{ "audio/mp3", "mp3", },
		{ "video/ogg", "ogv", },
		{ "video/ogg", "ogm", },
		{ "audio/ogg", "ogg", },
		{ "audio/ogg", "oga", },
		{ "audio/ogg", "opus", },
		{ "video/webm", "webm", },
		{ "audio/webm", "webm", },
		{ "audio/wav", "wav", },
	};

	/**
	 * Returns true when the stored pair was cleared or replaced, and false when it already
	 * matches. An empty url clears both keys.
	 */
	public static boolean saveVideoDownloadInfo(Context context, String url, String webUrl) {
		synchronized (LOCK) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			if (url.equals("")) {
				final SharedPreferences.Editor editor = sp.edit();
				editor.putString("DownloadVideoFile", "");
				editor.putString("DownloadVideoWebUrl", "");
				editor.apply();
				return true;
			} else {
				// Only the guessed file name is stored, not the full URL, so two URLs that guess
				// the same name on the same page count as one video.
				String fileName = URLUtil.guessFileName(url, null, null);

				String oldFileName = sp.getString("DownloadVideoFile", "");
				String oldWebUrl = sp.getString("DownloadVideoWebUrl", "");

				if (oldFileName.equals(fileName) && oldWebUrl.equals(webUrl)) {
					// No new video to download
					return false;
				} else {
					final SharedPreferences.Editor editor = sp.edit();
					editor.putString("DownloadVideoFile", fileName);
					editor.putString("DownloadVideoWebUrl", webUrl);
					// apply() updates the in-memory preferences at once and writes to disk later,
					// so the next locked call already sees the new pair.
					editor.apply();
					return true;
				}
			}
		}
	}

	public static boolean isPlayableVideo(String url, String contentType) {
		if (url == null || contentType == null) {
			return false;
		}
		// The file name is guessed with the content type, and is used only for the host check
		// below.
		String fileName = URLUtil.guessFileName(url, null, contentType);
		// A file named exactly uploadMP4.mp4 on this host is rejected even when its content type
		// would qualify.
		if (url.contains("nhentai.net") && fileName != null && fileName.equals("uploadMP4.mp4")) {
			return false;
		}

		// Playability is judged by content type alone, and the match is exact and case-sensitive:
		// "video/mp4" passes, "Video/MP4" does not.
		if (contentType.equals("video/mp4") || contentType.equals("video/3gp")
				|| contentType.equals("video/3gpp") || contentType.equals("video/mpg")) {
			return true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && contentType.equals("video/x-matroska")) {
			return true;
		}

		return false;
	}

	public static boolean downloadVideoIfSupported(String url, String referUrl, String userAgent) {
		if (DeviceTypeChecker.isKitKatOrLater() && !TextUtils.isEmpty(url)) {

			Uri uri = Uri.parse(url);
			String lastSegment = uri.getLastPathSegment();

			if (!TextUtils.isEmpty(lastSegment)
					&& ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(
							uri.getScheme()))) {
				String ext = null;
				int idx = lastSegment.lastIndexOf('.');
				if (-1 != idx) {
					ext = lastSegment.substring(idx + 1);
					if (uri.getHost().indexOf("tumblr") != -1) {
						// Drops a trailing four-character "#_=_" so that "mp4#_=_" becomes "mp4"
						// before the table lookup.
						if (ext.endsWith("#_=_")) {
							ext = ext.substring(0, ext.length() - 4);
						}
					}
					if (!TextUtils.isEmpty(ext)) {
						// The table is scanned in order and the first extension match wins, so
						// "webm" always maps to video/webm, never audio/webm.
						for (int i = 0; i < mimeTypeTable.length; ++i) {
							if (mimeTypeTable[i][1].equalsIgnoreCase(ext)) {
								BrowserActivity.getInstance().getMainController().getDownloadHandler().startDownload(KApplication.getInstance().getCurrentActivity(), url, userAgent, "", mimeTypeTable[i][0], 0L, referUrl, false);
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	public static boolean isTumblrVideoFile(String fileUrl, String videoUrl) {
		Uri fileUri = Uri.parse(fileUrl);
		if (fileUri.getHost() == null) return false;
		if (!fileUri.getHost().equalsIgnoreCase("www.tumblr.com")) return false;

		Uri videoUri = Uri.parse(videoUrl);
		if (!"www.tumblr.com".equalsIgnoreCase(videoUri.getHost())) return false;

		List<String> paths = videoUri.getPathSegments();
		return -1 != paths.indexOf("video_file");
	}
}

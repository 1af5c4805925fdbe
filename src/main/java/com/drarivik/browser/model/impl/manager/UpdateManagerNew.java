/*
 * start loads default data-set versions from the update_version asset, then checkUpdates builds
 * one GET request listing a version for each updater in the static map, plus device, app, network
 * and language parameters, and sends it through HttpClient2. A text response is parsed into
 * metadata entries, and for each entry the download directory named after it is deleted once the
 * name is checked to resolve inside the download root. The updater map is shared by all instances;
 * stop clears it and registerUpdater recreates it. TempDataLoader is a separate thread that
 * downloads the files a list file names and then hands them to its processor.
 */
package com.drarivik.browser.model.impl.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.DeviceID;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.HttpClient2;
import com.drarivik.browser.http.HttpException;
import com.drarivik.browser.http.HttpManager;
import com.drarivik.browser.http.HttpMsg;
import com.drarivik.browser.model.IManager;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.HashUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the update server for new versions of the data sets of all
 * registered updaters.
 */
public class UpdateManagerNew implements IManager {
	/**
	 * Set once by stop under lock; a second stop sees it and returns.
	 */
	private boolean cancelled;
	private Object lock;
	private HttpClient2 httpClient;
	/**
	 * Keyed by data-set name; the same name is the request parameter prefix and the download
	 * subdirectory name.
	 */
	private static Map<String, IUpdater> updaters = new HashMap<String, IUpdater>();

	private static String commonParams = null;
	/**
	 * Versions bundled in the asset file, used when no version is stored in preferences; filled by
	 * start before checkUpdates reads it.
	 */
	private Map<String, Integer> assetVersions;

	private static class UpdateMetadata {
		private String name;
		private int version;
		private String url;
		private String format;

		public String getName() {
			return name;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public void setName(String _name) {
			this.name = _name;
		}

		public int getVersion() {
			return version;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setFormat(String _format) {
			this.format = _format;
		}

		public String getFormat() {
			return format;
		}

		public void setCompressType(String _compressType) {
			// the compress type is not used
		}
	}

	public static interface IUpdater {
		public void onUpdate(String key);
	}

	/**
	 * Iterates over a copy so an updater that registers another during onUpdate does not disturb
	 * the iteration. Entries with a null updater are skipped.
	 */
	public static void notifyUpdaters() {
		if (updaters == null || updaters.entrySet() == null) {
			return;
		}
		Map<String, IUpdater> map = new HashMap<String, IUpdater>(updaters);
		Iterator<Map.Entry<String, IUpdater>> itor = map.entrySet().iterator();

		while (itor.hasNext()) {
			if (itor != null) {
				Map.Entry<String, IUpdater> entry = itor.next();
				if (entry != null && entry.getValue() != null) {
					entry.getValue().onUpdate(entry.getKey());
				}
			}
		}
	}

	/**
	 * Reports elapsed milliseconds since start under label "81"/"0" and the HTTP status under
	 * "81"/"1".
	 */
	private void reportStats(long start, int code) {

		UserBehaviorLogManager.reportWithLabel("81", "0", String.valueOf(System
				.currentTimeMillis() - start));

		UserBehaviorLogManager.reportWithLabel("81", "1", String.valueOf(code));

	}

	/**
	 * Downloads the files named in a list file into a target directory and
	 * hands them to the processor once all of them are there.
	 */
	public static class TempDataLoader extends Thread {
		public interface TempDataLoaderProcesser {
			/**
			 * 分析需要下载的文件URL列表
			 * 
			 * @param content
			 *            入参
			 * @return 需要下载的文件URL列表
			 * */
			public List<String> parseUrls(String content);

			/**
			 * 文件已经下载成功
			 * 
			 * @param downloadDir
			 *            下载文件的临时存放目目录
			 * @param mapFile
			 *            列表文件名称
			 * */
			public void onFileReady(String downloadDir, String mapFile);
		}

		public boolean cancelled;
		/**
		 * File names are appended to it directly, so it has to end with a separator.
		 */
		private String targetDir;
		private String listFile;
		private volatile boolean success;
		private TempDataLoaderProcesser processor;
		/**
		 * Written by the HTTP callback thread and polled by the loader thread, which is why it is
		 * volatile.
		 */
		private volatile boolean finished;

		public TempDataLoader(String targetDir, String listFile,
				TempDataLoaderProcesser _processor) {
			this.targetDir = targetDir;
			this.listFile = listFile;
			this.processor = _processor;
		}

		/**
		 * Blocks the loader thread, checking every 100 ms, until a callback sets finished, then
		 * returns whether the file was written. Interrupts are printed and the wait goes on.
		 */
		private boolean downloadFile(HttpManager manager, String url,
				final String filePath) {
			// Reset at entry so a previous file's result cannot carry over; the error callbacks
			// set finished before success, and they still yield false because success is already
			// false here.
			success = false;
			HttpMsg msg = new HttpMsg(url);
			msg.setResponseType(HttpMsg.ResponseType.BINARY);
			msg.setListener(new HttpMsg.HttpMsgListenerAdapter() {
				@Override
				public void onBinaryResponse(int status,
						HashMap<String, String> headerFields, int exception,
						byte[] results) {
					super.onBinaryResponse(status, headerFields, exception,
							results);
					// A missing or empty body counts as a failed download.
					if (results == null || results.length == 0) {
						finished = true;
						success = false;
						return;
					}
					try {
						File file = new File(filePath);
						// Any old file at the path is replaced rather than appended to.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						OutputStream out = new BufferedOutputStream(
								new FileOutputStream(file));
						try {
							out.write(results);
							out.flush();
						} finally {
							out.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
						finished = true;
						success = false;
						return;
					}
					// success is set before finished so the polling loop never sees finished
					// paired with a stale success value.
					success = true;
					finished = true;
				}

				@Override
				public void onError(HttpException e) {
					super.onError(e);
					finished = true;
					success = false;
				}
			});
			// Reset before enqueue, not after, so a callback that fires quickly is not
			// overwritten.
			finished = false;
			manager.enqueue(msg);
			while (!finished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return success;
		}

		/**
		 * Cancellation is checked between every step, and returning early skips onFileReady.
		 * Nothing happens if the list file is empty or unreadable.
		 */
		public void run() {
			if (cancelled) {
				return;
			}
			// 读取map表
			String line = AppRuntimeUtils.readFileToString(listFile);
			if (cancelled) {
				return;
			}
			if (TextUtils.isEmpty(line)) {
				return;
			}

			List<String> urls = processor.parseUrls(line);
			if (cancelled) {
				return;
			}

			// 下载
			if (urls != null && urls.size() > 0) {
				HttpManager manager = HttpManager.getInstance();
				for (String url : urls) {
					if (cancelled) {
						return;
					}
					if (TextUtils.isEmpty(url)) {
						continue;
					}

					// Files are stored under a hash of their URL and existing ones are skipped, so
					// a rerun after a failure downloads only what is still missing.
					String filename = HashUtils.hash(url);
					File f = new File(targetDir + filename);
					if (!f.exists()) {
						// One failed download ends the run without calling onFileReady.
						if (!downloadFile(manager, url, targetDir + filename)) {
							return;
						}
					}
				}
			}
			// 通知应用更新
			if (!cancelled) {
				processor.onFileReady(targetDir, listFile);
			}
		}
	}

	/**
	 * Parses the server response and clears the old download of every listed
	 * data set.
	 * 
	 * @param response
	 */
	private void handleResponse(String response) {
		// A nonzero errno or malformed JSON throws before the loop, so nothing is deleted and the
		// error is only logged. Format "zip" in any letter case selects ZIP; anything else selects
		// NORMAL.
		try {
			Map<String, Long> mapNeedDownloads = new HashMap<String, Long>();

			for (UpdateMetadata t : parseMetadata(response)) {
				removeStaleDownload(
						t.getName(),
						t.getUrl(),
						"zip".equalsIgnoreCase(t.getFormat()) ? CompressType.ZIP
								: CompressType.NORMAL, t.getVersion() + "",
						mapNeedDownloads);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Logger.error("UpdateManagerNew", e1.toString());
		}

	}

	/**
	 * A missing errno counts as 0, meaning success. A missing or null metadatas gives an empty
	 * list, and missing fields in an entry become "" or 0.
	 */
	private List<UpdateMetadata> parseMetadata(String response)
			throws JSONException {
		List<UpdateMetadata> ret = new ArrayList<UpdateMetadata>();
		JSONObject jResult = new JSONObject(response);

		int errno = jResult.optInt("errno");
		if (errno != 0) {
			throw new JSONException("server err");
		}

		if (!jResult.isNull("metadatas")) {
			JSONArray jMetadata = jResult.getJSONArray("metadatas");

			for (int i = 0; i < jMetadata.length(); i++) {
				JSONObject jData = jMetadata.getJSONObject(i);
				UpdateMetadata md = new UpdateMetadata();

				String name = jData.optString("data_name");
				md.setName(name);
				int version = jData.optInt("version");
				md.setVersion(version);
				String url = jData.optString("url");
				md.setUrl(url);
				String format = jData.optString("format");
				md.setFormat(format);
				String compressType = jData.optString("compress_type");
				md.setCompressType(compressType);
				ret.add(md);
			}
		}
		return ret;
	}

	public static enum CompressType {
		NORMAL, ZIP
	}

	public static String getDownloadDir() {
		return AppRuntimeUtils.getAppDataDir(BrowserEngine.getAppContext())
				+ "update_new_download" + File.separator;
	}

	/**
	 * Example: dataName "abc" deletes the abc folder under the download root with everything in
	 * it, while "../abc" resolves outside the root and is rejected with a log line.
	 */
	private void removeStaleDownload(String dataName, String url,
			CompressType type, String version,
			Map<String, Long> mapNeedDownloads) {
		String downloadDir = getDownloadDir();
		String devName = downloadDir + dataName;

		if (!isInsideDir(downloadDir, devName)) {
			Logger.error("UpdateManagerNew", "invalid data name: " + dataName);
			return;
		}

		AppRuntimeUtils.deleteRecursively(devName);

		mapNeedDownloads.put(dataName, System.currentTimeMillis());
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
	 * the separator stops a sibling such as "/d/update_old" from matching base "/d/update". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the asset one byte at a time and decodes it with the platform default charset. Each
	 * key's optInt becomes its version, so a non-numeric value is stored as 0. On any error the
	 * map keeps what was added before it.
	 */
	private void loadAssetVersions() {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = BrowserEngine.getAppContext().getAssets()
					.open("update_version");
			out = new ByteArrayOutputStream();
			int c;

			while ((c = in.read()) != -1) {
				out.write(c);
			}
			byte[] buffer = out.toByteArray();
			String jsonString = new String(buffer);
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj != null) {
				Iterator<String> iter = jsonObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					int version = jsonObj.optInt(key);
					assetVersions.put(key, version);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}

	}

	/**
	 * onStart runs before execute and onFinish after it whether or not execute threw; on an
	 * HttpException, onError runs between them. Returns true for any non-null message.
	 */
	private boolean sendRequest(HttpMsg msg) {
		if (msg == null) {
			return false;
		}

		HttpMsg.HttpMsgListener listener = msg.getListener();

		if (listener != null) {
			listener.onStart();
		}
		try {
			if (httpClient == null) {
				httpClient = new HttpClient2();
			}
			httpClient.execute(msg);
		} catch (HttpException e) {
			if (listener != null) {
				listener.onError(e);
			}
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onFinish();
		}
		return true;
	}

	/**
	 * Returns one entry per name in the same order, which checkUpdates relies on to pair versions
	 * with keys. A stored preference string wins; if it is missing or empty the asset version is
	 * used, so no stored value and asset {"x": 3} give "3". A null name, or one found in neither
	 * place, stays null.
	 */
	private String[] getVersions(String... dataNames) {
		String[] items = null;
		if (dataNames == null || dataNames.length == 0) {
			items = new String[0];
		} else {
			SharedPreferences sp = BrowserEngine.getAppContext()
					.getSharedPreferences("update_versions", Context.MODE_PRIVATE);
			Map<String, ?> map = sp.getAll();
			items = new String[dataNames.length];
			for (int i = 0; i < items.length; i++) {
				if (dataNames[i] == null) {
					items[i] = null;
				} else {
					items[i] = (String) map.get(dataNames[i]);
					if (TextUtils.isEmpty(items[i])
							&& assetVersions.containsKey(dataNames[i])) {
						items[i] = assetVersions.get(dataNames[i]) == null ? "0"
								: "" + assetVersions.get(dataNames[i]);
					}
				}
			}
		}

		return items;
	}

	/**
	 * After removal, getVersions falls back to the asset version, or null, for that name; commit
	 * writes synchronously.
	 */
	public static void removeVersion(String dataName) {
		if (dataName == null) {
			return;
		}
		BrowserEngine.getAppContext()
				.getSharedPreferences("update_versions", Context.MODE_PRIVATE)
				.edit().remove(dataName).commit();
	}

	/**
	 * A second registration under the same name replaces the first, and the map is recreated if
	 * stop cleared it.
	 */
	public static void registerUpdater(String dataName, IUpdater updater) {
		if (updaters == null) {
			updaters = new HashMap<String, IUpdater>();
		}
		updaters.put(dataName, updater);
	}

	public UpdateManagerNew() {
		lock = new Object();
		assetVersions = new HashMap<String, Integer>();

	}

	/**
	 * Asset versions have to be loaded first because checkUpdates reads them through getVersions.
	 */
	public int start() {
		loadAssetVersions();
		checkUpdates();
		return 0;
	}

	/**
	 * With no updaters registered the manager stops without sending anything.
	 */
	private void checkUpdates() {
		if (updaters == null || updaters.isEmpty()) {
			stop();
			return;
		}
		StringBuilder url = new StringBuilder("http://updates.example/default");
		String[] dataNames = null;
		int i = 0;
		Object[] keys = null;
		try {
			keys = updaters.keySet().toArray();
		} catch (NoSuchElementException e) {
			stop();
			return;
		}
		if (keys != null) {
			dataNames = new String[keys.length];
			for (i = 0; i < dataNames.length; i++) {
				dataNames[i] = (String) keys[i];
			}
		}
		String[] versions = getVersions(dataNames);
		boolean first = true;
		// Keys and versions share indexes, so skipping an empty key keeps them aligned. Example:
		// keys "a" and "b" with versions "3" and null append "?a_version=3&b_version=0" to the
		// base URL. Key order follows the HashMap and is not fixed.
		for (i = 0; i < keys.length; i++) {
			if (TextUtils.isEmpty((String) keys[i])) {
				continue;
			}
			if (first) {
				url.append("?");
				first = false;
			} else {
				url.append("&");
			}
			url.append(keys[i])
					.append("_version=")
					.append(versions[i] == null ? "0"
							: (versions[i]));
		}
		// The common parameters already start with "&", so they follow the version parameters
		// directly.
		url.append(getCommonParams()).append("&network=")
				.append(getNetworkType()).append("&language=")
				.append(Locale.getDefault().getLanguage());

		final long start = System.currentTimeMillis();

		HttpMsg msg = new HttpMsg(url.toString());
		Logger.debug("UpdateManagerNew", "URL " + url.toString());
		msg.setMethod(HttpMsg.HttpMethod.GET);
		msg.setResponseType(HttpMsg.ResponseType.TEXT);
		msg.setListener(new HttpMsg.HttpMsgListenerAdapter() {
			// Stats are reported before parsing, so they go out even when handling the response
			// fails; exceptions other than JSONException are caught and logged here.
			@Override
			public void onTextResponse(int status,
					HashMap<String, String> headerFields, int exception,
					String results) {

				// 打点！
				reportStats(start, status);

				try {
					handleResponse(results);
				} catch (Exception ex) {
					// 捕获未处理异常
					ex.printStackTrace();
					String logtag = "UpdateManagerNew";
					Logger.error(logtag, ex.getMessage());
				}
			}

			// Transport errors produce no stats and no retry.
			@Override
			public void onError(HttpException e) {
			}
		});
		sendRequest(msg);
	}

	/**
	 * Built once and cached in a static field for the life of the process. The device model is
	 * URL-encoded and stays empty if encoding fails. Screen size is sent as width*height, for
	 * example 1080*1920.
	 */
	private static String getCommonParams() {
		if (commonParams == null) {
			Context context = BrowserEngine.getAppContext();

			String deviceModel = "";
			try {
				deviceModel = URLEncoder.encode(DeviceID.DevicecID(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();
			sb.append("&id=").append(AppEnvUtils.getAndroidId())
					.append("&appversion=")
					.append(AppEnvUtils.getVersionName()).append("&channel=")
					.append(AppEnvUtils.getChannelId(context))
					.append("&devicemodel=").append(deviceModel)
					.append("&systemversion=").append(DeviceUtils.getSystemVersion())
					.append("&vga=")
					.append(DeviceUtils.getScreenWidth() + "*" + DeviceUtils.getScreenHeight());
			commonParams = sb.toString();
		}

		return commonParams;
	}

	/**
	 * Maps network state 0 to "mobile", 1 to "wifi" and any other value to an empty string.
	 */
	private static String getNetworkType() {
		String network;
		switch (NetworkUtils.getNetworkState(BrowserEngine.getAppContext())) {
		case 0:
			network = "mobile";
			break;
		case 1:
			network = "wifi";
			break;
		default:
			network = "";
		}
		return network;
	}

	/**
	 * Setting updaters to null affects every instance and makes notifyUpdaters do nothing until
	 * registerUpdater is called again.
	 */
	public int stop() {
		synchronized (lock) {
			if (cancelled) {
				return 0;
			}
			updaters = null;
			cancelled = true;
		}
		return 0;
	}

}

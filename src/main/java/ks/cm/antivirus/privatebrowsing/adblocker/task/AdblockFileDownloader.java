/*
 * Downloads and hands over ad-block rule files on a dedicated looper thread, one shared instance
 * per process. Callers first wait for that thread's handler, then post messages: message 1 copies
 * the bundled local rule archive into app storage when needed, message 2 asks the update server
 * about a rule type and either reuses the stored file or downloads a new one. Every finished file
 * is passed as a stream to the registered callback, and the rule version is saved to memory and
 * SharedPreferences only when the callback accepts it. Failures reach the callback through onError
 * with a numeric code, so setCallback must be called before any message is handled.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.alterel.security.util.Singleton;
import com.drarivik.browser.KApplication;
import com.drarivik.debug.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;

/***************************************************************
* AdblockFileDownloader
****************************************************************
* Downloads adblock rule files on a background looper thread
***************************************************************
*/
public final class AdblockFileDownloader {
    /**
     * Adblock file downloader callback
     *
     */
	public interface DownloadCallback {
	    /**
	     * called when rule file is ready to use
	     * @param type
	     * @param updated
	     * @param inputstream
	     * @return true if the rule file was accepted; false otherwise
	     */
		boolean onRuleFileReady(RuleType type,boolean updated, InputStream inputstream);
		
		/**
		 * @param type
		 * @param code
		 * error code: 1   connection error
		 *             3   version error or invalid url
		 *             4   io exception or other exception
		 *             5   invalid response data
		 * 
		 */
		void onError(RuleType type, int code);
	}

	private final static String TAG = AdblockFileDownloader.class.getSimpleName();
    /**
     * Lazily creates the single instance; creating it starts the looper thread in the constructor.
     */
    private static Singleton<AdblockFileDownloader> singleton = new Singleton<AdblockFileDownloader>() {

        @Override
        protected AdblockFileDownloader create() {
            return new AdblockFileDownloader();
        }
    };

    public static AdblockFileDownloader getInstance() {
        return singleton.get();
    }

    /**
     * Owns the Looper that all rule work runs on, so messages are handled one at a time in posting
     * order.
     */
    class LooperThread extends Thread {
        @Override
        public void run() {
            // Must run before the Handler is built, because a Handler created without arguments
            // binds to the current thread's Looper.
            Looper.prepare();

            // create handler on this looper thread
            handler = new Handler() {
				@Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
	                    // Message 1 is posted once by scheduleUpdate and loads the bundled local
	                    // rules.
	                    case 1: {
	                    	initLocalRules();
	                	}
	                	break;
                    // Message 2 carries the rule type's ordinal in arg1, as posted by downloadAll,
                    // and maps it back through RuleType.values().
                    case 2: {
                        // download rule file
                        handleDownload(RuleType.values()[msg.arg1]);
                    }
                    break;
                    }
                }
            };
            // Signalled only after handler is assigned, so threads released from awaitReady find a
            // usable handler.
            markReady();

            // Blocks this thread for good, dispatching queued messages.
            Looper.loop();
        }
    }

	private boolean ready = false;
    /**
     * Uses this object's monitor, the same one awaitReady waits on and deleteRuleFile locks.
     */
    private void markReady() {
    	synchronized (this) {
    		ready = true;
    		this.notifyAll();
		}
    }
    
    /**
     * Blocks the caller until the looper thread has created its handler; returns at once once
     * ready is true.
     */
    private void awaitReady() {
    	synchronized (this) {
    		if (!ready) {
    			try {
	                this.wait();
                } catch (InterruptedException e) {
	                e.printStackTrace();
                }
    		}
		}
    }
    
    /**
     * Matched against the code in the server reply: -1 means a version error, reported as code 3.
     */
    private static int VERSION_ERROR = -1;
    /**
     * Default returned when no version is stored for a rule type; also the value deleteRuleFile
     * writes.
     */
    private static int VERSION_UNSET = 0;
    /**
     * Server code meaning the stored file is still current, so no download takes place.
     */
    private static int VERSION_UNCHANGED = 1;

    /**
     * Used as both connect and read timeout for the version query and the file download.
     */
    static int TIMEOUT_MS = 5000;

	public Handler handler;

	/**
	 * Rule types queued through addRule; downloadAll posts one message per entry, and
	 * loadLocalRules acts only if TYPE_LOCAL is here.
	 */
	private List<RuleType> pendingRules = new ArrayList<RuleType>();

	// cached version for rule files
	private HashMap<RuleType, Integer> ruleVersions = new HashMap<RuleType, Integer>();

	DownloadCallback callback;

	private boolean scheduled;

	private final Context context;

	private LooperThread looperThread;

	/**
	 * Joins the pairs with '&' in HashMap iteration order; only non-empty values write key=value,
	 * with the value URL-encoded as UTF-8. Null or empty params give an empty string.
	 */
	public static String buildQuery(HashMap<String, String> params) {
		StringBuffer buf = new StringBuffer();
		try {
			if (params != null && !params.isEmpty()) {
				boolean first = true;
				for (String key : params.keySet()) {
					String value = params.get(key);
					if (!first) {
						buf.append("&");
					}
					first = false;
					if (!TextUtils.isEmpty(value)) {
						buf.append(key).append("=");
						buf.append(URLEncoder.encode(value, "UTF-8"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * fetch the text from the url, retrying while nothing was read
	 * 
	 * @param url
	 * @param timeout
	 * @param retry
	 * @param params
	 * @return the response text, or null on failure
	 */
	private String fetchText(String url, int timeout, int retry, HashMap<String, String> params) {
		String strRet = null;
		// Null url, non-positive timeout or retry count ends the recursion and returns null.
		if (null != url && timeout > 0 && retry > 0) {
			HttpURLConnection conn = null;
			BufferedReader reader = null;

			try {
				String finalUrl = url;
				if (params != null && !params.isEmpty()) {
					String query = buildQuery(params);
					finalUrl += "?" + query;
				}

				DebugLog.log(TAG, "get version config url:" + finalUrl);

				conn = (HttpURLConnection) new URL(finalUrl).openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charset", "utf8");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(false);

				conn.connect();

				int responseCode = conn.getResponseCode();
				// Any 2xx code from 200 to 207 counts as success; other codes leave strRet null
				// and trigger a retry.
				if (responseCode >= 200 && responseCode <= 207) {
					StringBuilder strBuilder = new StringBuilder();
					char[] buffer = new char[1024];
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					int len = 0;
					while ((len = reader.read(buffer)) >= 0) {
						if (len > 0) {
							strBuilder.append(buffer, 0, len);
						}
					}
					// An empty body is treated like a failure, so it is retried too.
					if (strBuilder.length() > 0) {
						strRet = strBuilder.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e1) {
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e2) {
				}
			}

			// Recurses with one fewer try, so retry 3 means up to three requests; e.g. two
			// failures then a non-empty body returns that body.
			if (strRet == null) {
				strRet = fetchText(url, timeout, retry - 1, params);
			}
		}
		return strRet;
	}

	public AdblockFileDownloader() {
        context = KApplication.getInstance().getApplicationContext();
        looperThread = new LooperThread();
        looperThread.start();
	}

	/**
	 * set callback for downloader.
	 * @param callback
	 */
	public void setCallback(DownloadCallback callback) {
		this.callback = callback;
	}

	private void downloadRuleFile(RuleType ruleType, String url, int timeout,
	        HashMap<String, String> params, AdblockUpdateResponse response) {

		// A missing url or bad timeout is reported as a connection error, code 1.
		if (url == null || timeout <= 0) {
			reportError(ruleType, 1);
			return;
		}

		String filePath = getRuleFilePath(ruleType);

		HttpURLConnection conn = null;
		FileOutputStream ostream = null;
		InputStream istream = null;
		try {
			String finalUrl = url;

			if (params != null && !params.isEmpty()) {
				String query = buildQuery(params);
				finalUrl += "?" + query;
			}

			DebugLog.log(TAG, "download file  url:" + finalUrl);

			conn = (HttpURLConnection) new URL(finalUrl).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "utf8");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(false);

			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode >= 200 && responseCode <= 207) {
				// Written beside the rule file and moved over it only when complete, so a broken
				// download leaves the last good file for the saved version.
				File part = new File(filePath + ".part");
				ostream = new FileOutputStream(part);
				byte buffer[] = new byte[1024];
				int len = 0;
				istream = conn.getInputStream();
				while ((len = istream.read(buffer)) >= 0) {
					if (len > 0) {
						ostream.write(buffer, 0, len);
					}
				}
				try {
					ostream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					istream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Only after a successful rename is the file handed over; a failed rename, non-2xx
				// reply or exception falls through to error code 4.
				if (part.renameTo(new File(filePath))) {
					processDownloaded(ruleType, true, response);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ostream != null) {
					ostream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (istream != null) {
					istream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {

			}
		}

		reportError(ruleType, 4);
	}

	/**
	 * Reopens the rule file from disk and passes it to the callback; with updated false this is
	 * the file left by an earlier download.
	 */
	private void processDownloaded(RuleType ruleType, boolean updated, AdblockUpdateResponse response) {

		DebugLog.log(TAG, "onSuccess updated:" + updated);

		FileInputStream fis = null;
		
		try {
			File f = new File(getRuleFilePath(ruleType));
			fis = new FileInputStream(f);
			boolean saved = callback.onRuleFileReady(ruleType, updated, fis);
			// The version is stored only when the callback accepts the stream, so a rejected file
			// is requested again with the old version next time.
			if (saved) { // successfully saved
				setVersion(ruleType, response.getVersion());
			}
			fis.close();
		} catch (Exception ex) {
			try {
				fis.close();
			} catch (Exception ex2) {
				DebugLog.log(TAG, "Error"+ex2);
			}
			ex.printStackTrace();
			// Any exception while opening or handing over the file is reported as code 4.
			callback.onError(ruleType, 4);
		}
	}

	private void reportError(RuleType type, int errCode) {
		DebugLog.log(TAG, "onError errorCode:" + errCode);
		callback.onError(type, errCode);
	}

	
	/**
	 * Prefers the in-memory value; otherwise reads SharedPreferences, which is done on each call
	 * until setVersion fills the map.
	 */
	private int getVersion(RuleType type) {
		Integer version = ruleVersions.get(type);
		if (version == null) {
			version = context.getSharedPreferences("adblock", Context.MODE_PRIVATE)
				        .getInt("adblock_rule_version_" + AdBlockUtils.ruleTypeName(type), VERSION_UNSET);
		}
		return version;
	}

	private String getRuleFilePath(RuleType type) {
	    // One file per rule type in app-private storage, named by ruleTypeName; the download's
	    // .part file sits beside it.
	    return context.getFilesDir() + "/adblock_rule_" + AdBlockUtils.ruleTypeName(type) + ".zip.download";
    }

	/**
	 * Query sent to the update server: the stored version, the rule type name and the device MCC
	 * from AdBlockUtils.
	 */
	private HashMap buildParams(RuleType ruleType) {
	    HashMap params = new HashMap<String, String>();
		params.put("ver", "" + getVersion(ruleType));
		params.put("type", "" + AdBlockUtils.ruleTypeName(ruleType));
		params.put("mcc", AdBlockUtils.getMcc(context));
	    return params;
    }
	
	private void loadLocalRules() {
		// load default rules from local
		if (pendingRules.contains(RuleType.TYPE_LOCAL)) {
			
			// Version of the bundled archive comes from a string resource; a missing or unparsable
			// value leaves it at 0.
			String strVersion = KApplication.getInstance().getTopContext().getString(R.string.adblock_local_rule_version);
			int localVersion = 0;
			if (strVersion != null) {
				try {
					localVersion = Integer.parseInt(strVersion);
				} catch(Exception ex) {}
			}
			int savedVersion = getVersion(RuleType.TYPE_LOCAL);
			String filePath = getRuleFilePath(RuleType.TYPE_LOCAL);
			File f = new File(filePath);
			// Copies only when the bundled version is newer or the file is gone; e.g. saved 3 and
			// bundled 5 copies, saved 5 and bundled 5 with the file present does nothing and never
			// calls the callback.
			boolean needUpdate = savedVersion < localVersion || !f.exists();
			if (needUpdate) {
				DebugLog.log(TAG, "Need update local rule file from asset");
				Context ctx = KApplication.getInstance().getTopContext();
				// copy to internal storage
				InputStream istream = null;
				OutputStream ostream = null;
				try {
					istream = ctx.getAssets().open("adblocklist.zip");
					ostream = new FileOutputStream(f);
					byte buf[] = new byte[8192];
					int len;
					while ((len = istream.read(buf, 0, buf.length)) != -1) {
						ostream.write(buf, 0, len);
					}
					istream.close();
					ostream.close();

				} catch (Exception e) {
					e.printStackTrace();
					if (ostream != null) {
						try {
							ostream.close();
						} catch (IOException ie) {
							ie.printStackTrace();
						}
					}
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException ie) {
							ie.printStackTrace();
						}
					}
				}
				
				// read from asset
				try {
					// The callback is given a fresh stream on the asset, not the copy just
					// written, so a failed copy does not stop the rules from loading.
					istream = ctx.getAssets().open("adblocklist.zip");
					boolean saved = callback.onRuleFileReady(RuleType.TYPE_LOCAL, true, istream);
					if (saved) {
						// Records the bundled version so later calls skip the copy until a newer
						// archive ships.
						setVersion(RuleType.TYPE_LOCAL, localVersion);
					}
					istream.close();
				} catch (Exception ex) {
					try {
						if (istream != null) {
							istream.close();
						}
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Queries the update server with up to three tries, then picks an outcome: no reply gives code
	 * 1, an unparsable reply code 5, VERSION_ERROR code 3, VERSION_UNCHANGED reuses the stored
	 * file, and anything else downloads from the returned url.
	 */
	private void handleDownload(RuleType ruleType) {
		DebugLog.log(TAG, "handleDownload rule:" + AdBlockUtils.ruleTypeName(ruleType));
		HashMap<String, String> params = buildParams(ruleType);
		String response = fetchText("http://update.example/adblock/getAll", TIMEOUT_MS, 3, params);
		if (null == response) {
			reportError(ruleType, 1);
			return;
		} else {
			AdblockUpdateResponse updateResponse = new AdblockUpdateResponse();
			if (!updateResponse.parse(response)) {
				reportError(ruleType, 5);
				return;
			} else {
				int retCode = updateResponse.getCode();
				if (retCode == VERSION_ERROR) {
					reportError(ruleType, 3);
					return;
				}
				
				if (retCode == VERSION_UNCHANGED) { // version not changed. use old file.
					// The reply carries no usable version here, so the stored one is set on it to
					// be saved again if the callback accepts.
					updateResponse.setVersion(getVersion(ruleType));
					processDownloaded(ruleType, false, updateResponse);
				} else { // download file 
					String url = updateResponse.getUrl();
					// A blank download url is treated as a version or url error, code 3.
					if (url.trim().isEmpty()) {
						reportError(ruleType, 3);
					} else {
						downloadRuleFile(ruleType, url, TIMEOUT_MS, null, updateResponse);
					}
				}
			}
		}
	}

	/**
	 * add rule to be downloaded
	 * @param ruleType
	 */
	public void addRule(RuleType ruleType) {
		// Keeps each rule type once, so downloadAll posts at most one message per type.
		if (!pendingRules.contains(ruleType)) {
			pendingRules.add(ruleType);
		}
	}

	/**
	 * save version to sharedPrefs 
	 * @param rule
	 * @param version
	 */
	public void setVersion(RuleType rule, int version) {
		DebugLog.log(TAG, "set version "+version+" for rule:" + AdBlockUtils.ruleTypeName(rule));
		ruleVersions.put(rule, version);
		// commit writes synchronously, so the stored version survives a process restart right
		// after this call.
		KApplication.getInstance().getApplicationContext()
				.getSharedPreferences("adblock", Context.MODE_PRIVATE)
				.edit()
				.putInt("adblock_rule_version_" + AdBlockUtils.ruleTypeName(rule), version).commit();
	}

	/**
	 * schedule loading of the local rules; only the first call has an effect
	 */
	public void scheduleUpdate() {
		// Waits for the handler so the message is not lost; the scheduled flag then limits it to a
		// single post per instance.
		awaitReady();
		if (!scheduled && handler != null) {
			handler.sendEmptyMessage(1);
			scheduled = true;
		}
	}

	/**
	 * delete rule file of the specified type, and clean version associated the type 
	 * @param ruleType
	 */
	public void deleteRuleFile(RuleType ruleType) {
		synchronized (this) {
			DebugLog.log(TAG, "deleteRuleFile");
			// Resetting to 0 makes the next server query send ver=0, and lets loadLocalRules copy
			// the bundled archive again.
			setVersion(ruleType, 0);
			File f = new File(getRuleFilePath(ruleType));
			if (f.exists())
				f.delete();						
		}

	}

	void initLocalRules() {
		loadLocalRules();
	}
	
	/**
	 * download all scheduled rules
	 */
	public void downloadAll() {
		DebugLog.log(TAG, "download");
		// Waits for the handler, then queues one download per pending rule; they run one after
		// another on the looper thread.
		awaitReady();
		for (int i = 0; i < pendingRules.size(); i++) {
			RuleType rule = pendingRules.get(i);
			handler.obtainMessage(2, rule.ordinal(), 0).sendToTarget();
	    }
	}
}

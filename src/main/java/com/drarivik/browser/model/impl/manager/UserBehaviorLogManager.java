/*
 * Collects user-behaviour events and device reports and sends them to a stats server, either at
 * once over HTTP or by buffering them to a local file for a later batch upload. Events from
 * reportEventWithParams become query-string records. Non-immediate records gather in an in-memory
 * list, and every ten are handed to a handler on the background looper, which appends them to a
 * click file. When an upload is requested, that handler renames the click file to a timestamped
 * upload file and starts an UploadTask that compresses, encrypts and POSTs each upload file,
 * deleting it only after a 200 reply. Single reports such as activation get up to three GET
 * attempts; failed or offline ones are held per action and resent when the network listener sees
 * connectivity return.
 */
package com.drarivik.browser.model.impl.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.DeviceID;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.IManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.AppUtils;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.utils.ReportSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.chromium.base.SysUtils;

/**
 * Single process-wide instance that holds the context used by its reporting, file and network
 * calls, and listens for network changes so held-back reports can be retried.
 */
public class UserBehaviorLogManager implements IManager, NetworkStateObserver.NetworkStateListener {
    
    private static UserBehaviorLogManager sInstance;
    
    /**
     * Private, so instances come only from init.
     */
    private UserBehaviorLogManager(Context context){
        this.context = context;
    }
    
    /**
     * Throws IllegalStateException until init has run; after that it returns the instance from the
     * latest init call.
     */
    public static UserBehaviorLogManager getInstance(){
        if (sInstance == null) {
            throw new IllegalStateException("UserBehaviorLogManager must be first initialized with a context before getInstance() is called.");
        }
        return sInstance;
    }
    
    /**
     * 负责写文件和上传的Handler
     */    
    private LogWriteHandler handler;
    
    /** 激活 */
    private final String activeAction = "active";
    
    /** 服务激活 */
    private final String serviceActiveAction = "service_active";
    
    /**
     * Buffer of records not yet written, guarded by synchronized(this). It is swapped for a fresh
     * list each time it is handed to the writer, and its capacity of 10 matches the flush
     * threshold in addRecord.
     */
    private ArrayList<String> pendingRecords = new ArrayList<String>(10);
    
    /**
     * Holds one URL per action for reports that could not be delivered, and a later failure for
     * the same action replaces the earlier URL. Caller threads, executor tasks and the handler
     * thread all use it, hence the synchronized wrapper.
     */
    private Map<String,String> pendingReports = Collections.synchronizedMap(new HashMap<String, String>());
    
    private Context context;
    /**
     * Guards only the lazy creation of the handler in getHandler.
     */
    private Object lock = new Object();
    
    /**
     * Each call replaces the instance, dropping the previous one's buffered records and pending
     * reports.
     */
    public static void init(Context context){
        sInstance = new UserBehaviorLogManager(context);
    }
    
    /**
     * Normalises the input with UrlFormatter and parses it with java.net.URL. Any exception,
     * including a malformed result, is logged, and an empty string is returned.
     */
    public static String extractHost(String url) {
        String ret = "";
        try {
            String result = UrlFormatter.formatUrl(url);
            URL urlObj = new URL(result);
            ret = urlObj.getHost();
        } catch (Exception e) {
            Logger.debug("UserBehaviorLogManager", "get report error : %s", e);
        }
        return ret;
    }
    
    /**
     * Sends at once when the network is up. Otherwise it parks the URL in pendingReports under the
     * action name, to be sent by resendPendingReports after onNetworkChanged reports an available
     * network. The context argument feeds buildParams, while the connectivity check uses the
     * instance context.
     */
    private void reportAction(String action, Context context){
    	String url = "http://stats.example/lb3d/?" + buildParams(action, context);
    			
        boolean connected = NetworkUtils.isNetworkConnected(this.context);
        if(connected){
            sendReport(url, action);
        }
        else
            pendingReports.put(action, url);
        
    }
    
    /**
     * Works like reportAction, but a non-empty param is appended after the device parameters with
     * '&'. It must already be query-formatted, as buildRecord produces it.
     */
    private void reportActionWithExtra(String action, Context context,String param){
    	String url;
    	if (TextUtils.isEmpty(param)) {
    		url = "http://stats.example/lb3d/?" + buildParams(action, context);
		}else{
			url = "http://stats.example/lb3d/?" + buildParams(action, context)+ "&" + param;
		}
        boolean connected = NetworkUtils.isNetworkConnected(this.context);
        if(connected){
            sendReport(url, action);
        }
        else
            pendingReports.put(action, url);
        
    }
    
    public static void report(String catalog, String action){
        reportEvent(false,catalog, action, null);
    }
    
    /**
     * This function record user's behavior with a label.
     * @param catalog
     * @param action
     * @param label
     */
    public static void reportWithLabel(String catalog, String action, String label){
        reportEvent(false,catalog, action, label);
    }
    
    /**
     * Writes the unencoded prefix every record starts with; for catalog "menu" and action "open"
     * it yields "action=menu_open&clktime=<current millis>&vercode=<version code>".
     */
    private void appendCommonParams(String catalog, String action, StringBuilder sb) {
    	sb.append("action=");
		sb.append(catalog);
		sb.append("_");
		sb.append(action);
		
		
		sb.append("&clktime=");
		sb.append(System.currentTimeMillis());

		sb.append("&vercode=");
		sb.append(AppEnvUtils.getVersionCode());
		
	}
    
    /**
     * This function record user's behavior with params.
     * @param catalog
     * @param action
     * @param params
     */
    public static void reportWithParams(String catalog, String action, HashMap<String, String> params){
    	reportEventWithParams(false, catalog, action, params);
    }
    
    /**
     * @param immediate
     * @param catalog
     * @param action
     * @param label
     */
    public static void reportEvent(boolean immediate,String catalog, String action, String label){
        // 不做任何处理
    }
    
    /**
     * 
     * @param immediate Need report immediately
     * @param catalog
     * @param action
     * @param params
     */
    public static void reportEventWithParams(boolean immediate,String catalog, String action, HashMap<String, String> params){
    	// Drops the event when the user has not opted in, before any record is built.
    	if (!PrefSettingsModel.getInstance().isJoinUe()) {
    		return;
		}

    	// getInstance throws here if init has not run.
    	if(catalog != null && action != null){
        	
        	getInstance().buildRecord(immediate,catalog, action, params);
        }
    }
    
    
    /**
     * Collects device, channel and identity values as name/value pairs and hands them to
     * buildQuery. That method skips any pair whose value is null, so a missing value just leaves
     * its parameter out.
     */
    private String buildParams(String action, Context context) {
    	String[][] params = {
                    {keyAction, action},
					{keyCn, AppEnvUtils.getChannelId(context)},
					{keyCn2, AppEnvUtils.getSecondaryChannel(context)},
					{keyVersion, AppEnvUtils.getVersionCode()},
					{keyAndroidId, AppEnvUtils.getAndroidId()},
					{keyGaid, AppEnvUtils.getAdvertisingId()},
					{keyCl, LanguageCountry.getInstance().getLocaleTag()},
					{keyMcc, AppEnvUtils.getDeviceIdPrefix()},
					{keyModel, DeviceID.DevicecID()},
					{keyRelease, Build.VERSION.RELEASE},
					{keySdk, DeviceUtils.getSdkVersion() + ""},
					{keyVga, DeviceUtils.getScreenWidth()+"_"+DeviceUtils.getScreenHeight()},
					{keyDpi, AppRuntimeUtils.getDensityDpi(context) + ""},
					{keyDevice, DeviceID.DevicecID()},
					{keyCpu1, Build.CPU_ABI},
					{keyCpu2, Build.CPU_ABI2},
					{keyMem, (SysUtils.amountOfPhysicalMemoryKB() / 1024)+""},
					{keyUid, AppRuntimeUtils.getCurrentProcessUid(context)+""},
					{keyCores, AppEnvUtils.getCpuCountText()},
					{keyDid, UserIdProvider.getUserId(context)},
					{keyReferrer, AppEnvUtils.getChannelId(context)},
                };
        return buildQuery(params);
		
	}
    
    /**
     * Query parameter names used by buildParams; keyGaid and keyCl are also reused by
     * UploadTask.buildUploadUrl.
     */
    private String keyAction = "action";
    
    /**
     * 渠道id
     */
	private String keyCn = "cn";
	
	/**
     * 渠道类型
     */
	private String keyCn2 = "cn2";
	
	/**
	 * version
	 */
	private String keyVersion = "version";
	
	/**
	 * android_id
	 */
	private String keyAndroidId = "android_id";
	
	/**
	 * gaid
	 */
	private String keyGaid = "gaid";
	
	/** 语言地区 比如： zh-CN */
	private String keyCl = "cl";
	
	/** 小卡的mcc,sim卡oper的prefix */
	private String keyMcc = "mcc";
    
    /** 手机型号 */
	private String keyModel = "model";

	/** Android 版本 */
	private String keyRelease = "release";
	
	/** SDK 版本 */
	private String keySdk = "sdk";

	/** 屏幕宽_高 */
	private String keyVga = "vga";

	/** 密度 */
	private String keyDpi = "dpi";
	/**
	 * More parameter names used only by buildParams, each paired there with its value.
	 */
	private String keyDevice = "device";
	private String keyCpu1 = "cpu1";
	private String keyCpu2 = "cpu2";
	private String keyMem = "mem";
	private String keyUid = "uid";
	private String keyCores = "cores";
	private String keyDid = "did";
	
	private String keyReferrer= "referrer";
	
	/**
	 * Encodes each name and value with URLEncoder in UTF-8 and joins them as name=value pairs
	 * separated by '&'. Rows that are null, not exactly two long, or hold a null name or value are
	 * skipped: {{"a","x y"},{"b",null}} gives "a=x+y". Returns an empty string if no row survives
	 * and null if UTF-8 is unsupported.
	 */
	private String buildQuery(String[][] params) {
        StringBuilder sb = new StringBuilder();
        String k;
        String v;
        for (String[] param : params) {
            if (param != null && param.length == 2 && param[0] != null && param[1] != null) {
                try {
                	k = URLEncoder.encode(param[0], "utf-8");
                    v = URLEncoder.encode(param[1], "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error("UserBehaviorLogManager", "utf-8 is not supported");
                    return null;
                }
                sb.append(k).append('=').append(v).append('&');
            }
        }
        // Each kept pair ends with '&', so only the last character needs removing.
        int sblen = sb.length();
        if (sblen > 0) {
            sb.delete(sblen - 1, sblen);
        }
        return sb.toString();
    }
    
    /**
     * 发送后启动线程来监视结果.
     * 成功则从pending reports移除；被中断时记录到pending reports，等网络恢复后再重发
     * @param url
     * @param action
     */
    private void sendReport(final String url,final String action){
        
        // Runs off the calling thread and makes up to three attempts. The attempt counter is
        // advanced only in the finally block, so every path, including exceptions, counts once.
        BackgroundExecutor.getExecutorService().execute(new Runnable() {
            
            @Override
            public void run() {
                int bounds = 3;
                HttpURLConnection connection = null;
                for(int i = 0 ; i < bounds;){
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(75 * 1000);
                        connection.setReadTimeout(30 * 1000);
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        Logger.info("UserBehaviorLogManager", "accessReportUrl: action-- %s; response-- %d",
                                action, responseCode);
                        // Success clears any parked copy of this action, so resendPendingReports
                        // does not send it again.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            pendingReports.remove(action);
                            break;
                        }
                        // A non-200 reply waits two seconds before the next try. On the third try
                        // (i == 2) an InterruptedException is thrown here, so the catch below
                        // parks the URL and ends the task, just as a real interrupt during the
                        // sleep would.
                        Thread.sleep(2000);
                        if (i + 1 >= bounds) {
                            throw new InterruptedException();
                        }
                    } catch (InterruptedException iex) {
                        Logger.info("UserBehaviorLogManager", "ReportBehaviorFail", iex);
                        pendingReports.put(action, url);
                        return;
                    } catch (Exception e) {
                        Logger.info("UserBehaviorLogManager", e.getMessage(), e);
                        if (i + 1 >= bounds) {
                            pendingReports.put(action, url);
                        }
                    }finally{
                        i++;
                        // Disconnecting in finally releases the connection after every attempt,
                        // including the early return and the break.
                        if (connection != null)
                            connection.disconnect();
                    }
                }
            }
        });
        
    }
    
    /**
     * 添加记录到缓存
     * 若数量足够，写文件
     */
    private void buildRecord(boolean immdiate,String catalog, String action, HashMap<String, String> params){
    	
    	// Record layout: the common prefix from appendCommonParams, then "&key=value" for each
    	// param, with only the value URL-encoded.
    	StringBuilder sb = new StringBuilder();
    	appendCommonParams(catalog, action, sb);
    	
    	if (params != null && !params.isEmpty()) {
    		
    		try {
    			Set<Entry<String, String>> paraSet = params.entrySet(); 
    			for (Entry<String, String> item : paraSet) {
    				String key = item.getKey();
    				String value = item.getValue();
    				
    				// An entry with a null or empty key adds no "&key=" part, and one with a null
    				// or empty value adds nothing after '='; e.g. {"tab":"a b"} appends
    				// "&tab=a+b".
    				if (key != null && key.length() > 0) {
    					sb.append("&")
    					  .append(key)
    					  .append("=");
					}
    					
    				if (value != null && value.length() > 0) {
    					sb.append(URLEncoder.encode(value, "utf-8"));
					}
				}
    		} catch (UnsupportedEncodingException e) {
    			Logger.warn("UserBehaviorLogManager", "Unsupported encoding\uff1a utf-8");
    		}
		}
    	
    	// Non-immediate records take the batched file path. Immediate ones are sent at once as the
    	// extra part of a device-report URL whose action is catalog_action.
    	if (!immdiate) {
    		addRecord(sb.toString());
		}else{
			reportActionWithExtra(catalog+"_"+action, context, sb.toString());
		}
    	
    }
    
    /**
     * Get the handler to which we send the write operations.
     * 
     * @return
     */
    private Handler getHandler() {
        // Created lazily on BackgroundExecutor's looper, so all file writing, rotation and resend
        // scheduling run one message at a time on that thread. The second null check under lock
        // keeps concurrent first callers from creating two handlers.
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    handler = new LogWriteHandler(BackgroundExecutor.getLooper());
                }
            }
        }
        return handler;
    }
    
    /**
     * 添加record到缓存，若达阈值，写文件
     * 
     * @param record 活动信息
     */
    private void addRecord(String record) {
        // Synchronizing on this serialises adds with flush(), so a record cannot land in a list
        // already handed to the writer.
        synchronized (this) {
            pendingRecords.add(record);
            // With a threshold of 10, records reach disk in batches of ten; fewer stay in memory
            // until flush() is called.
            if (pendingRecords.size() >= 10) {
                flushRecords();
            }
        }
    }
    
    /**
     * 写文件
     */
    private void flushRecords() {
        // Must be called holding this object's lock. The current list goes to the handler as the
        // message object and a new list replaces it, so the writer thread alone works on the old
        // list.
        getHandler().obtainMessage(LogWriteHandler.MSG_WRITE_RECORDS, pendingRecords).sendToTarget();
        pendingRecords = new ArrayList<String>(10);
    }
    
    /**
     * Forces out a partial batch, and returns early when the buffer is empty so no empty write
     * message is queued.
     */
    public void flush() {
        synchronized (this) {
            if (pendingRecords.size() == 0)
                return;

            flushRecords();
        }
    }
    
    public int registerNetworkListener() {
        NetworkStateObserver.addListener(this);
        return 0;
    }

    public int unregisterNetworkListener() {
        // Flushing first moves buffered records toward disk before this object stops receiving
        // network events.
        flush();
        NetworkStateObserver.removeListener(this);
        return 0;
    }
    
    /**
     * Reporting needs both the opt-in setting and the time-window rule in isInReportTime to allow
     * it.
     */
    private boolean canReport() {
        return PrefSettingsModel.getInstance().isJoinUe() && isInReportTime();
    }

    /**
     * Combines the stored enable switch with an optional window, where 0 means no start or no end
     * bound. With no bounds the switch alone decides. Otherwise the result is true when the switch
     * matches whether now falls inside the window: enabled and inside gives true, disabled and
     * outside also gives true, and either mismatch gives false.
     */
    private boolean isInReportTime() {
        ReportSettings pref = ReportSettings.getInstance(context);
        boolean isEnbaleReport = pref.isReportEnabled();
        boolean isInReprotTime = true;

        long startTime = pref.getStartTime();
        long endTime = pref.getEndTime();
        long currTime = System.currentTimeMillis();
        if (startTime == 0 && endTime == 0) {
            return isEnbaleReport;
        } else if (startTime != 0 && endTime == 0) {
            isInReprotTime = currTime >= startTime;
        } else if (startTime == 0 && endTime != 0) {
            isInReprotTime = currTime <= endTime;
        } else if (startTime != 0 && endTime != 0) {
            isInReprotTime = currTime >= startTime && currTime <= endTime;
        }

        // 不在时间段内时返回开关的相反值
        return isEnbaleReport == isInReprotTime;
    }
    
    /**
     * Number of launches counted on network type 0 before an upload is triggered on that type.
     */
    private static final int MAX_LAUNCH_COUNT = 10;

    /**
     * Counts app launches to pace uploads by the network type from NetworkUtils. Type 1 uploads on
     * every launch and keeps the count at 0. Type 0 uploads once the stored count has reached 10:
     * a count of 10 uploads and stores 0, while a count of 4 stores 5. Any other type only
     * increments the count.
     */
    public void recordLaunchCount() {
        if (!canReport()) {
            return;
        }
        ReportSettings pref = ReportSettings.getInstance(context);
        int launchCount = pref.getLaunchCount();
        int netWorkState = NetworkUtils.getNetworkType(context);

        if (netWorkState == 1) {
            requestUpload();
            if (launchCount != 0) {
                pref.setLaunchCount(0);
            }
        } else if (netWorkState == 0) {
            if (launchCount >= MAX_LAUNCH_COUNT) {
                requestUpload();
                launchCount = 0;
            } else {
                launchCount++;
            }
            pref.setLaunchCount(launchCount);
        } else {
            launchCount++;
            pref.setLaunchCount(launchCount);
        }
    }

    /**
     * Sends an immediate device report with action "active", or parks it when offline.
     */
    public void reportActive() {
        reportAction(activeAction, context);
    }

    public void reportServiceActive() {
        reportAction(serviceActiveAction, context);
    }

    /**
     * Ask the log writer to upload saved records to the server.
     */
    private void requestUpload() {
        // Queued on the handler, so rotation and file listing happen on the writer thread after
        // any earlier write messages.
        getHandler().sendEmptyMessage(LogWriteHandler.MSG_UPLOAD_RECORDS);
    }

    /*
     * 网络状态监视
     */
    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        Handler handler = getHandler();
        if (networkInfo != null && networkInfo.isAvailable()) {
            Logger.debug("UserBehaviorLogManager", "onNetworkChanged, Available.");
            handler.removeMessages(LogWriteHandler.MSG_RESEND_PENDING_REPORTS);
            handler.sendEmptyMessage(LogWriteHandler.MSG_RESEND_PENDING_REPORTS);
        } else {
            Logger.debug("UserBehaviorLogManager", "onNetworkChanged, no Available.");
            handler.removeMessages(LogWriteHandler.MSG_RESEND_PENDING_REPORTS);
        }
    }
    
    /**
     * Runs on the background looper and owns the log files: it appends batches to the click file,
     * renames that file into timestamped upload files, clears leftover temp files and starts
     * uploads. Its fields are used only from its own message handling.
     */
    private class LogWriteHandler extends Handler {

        public static final int MSG_WRITE_RECORDS = 1;

        public static final int MSG_UPLOAD_RECORDS = 2;

        public static final int MSG_RESEND_PENDING_REPORTS = 3;
        
        /**
         * Records are appended to the click file. It is renamed to uploadFileName plus "." and a
         * timestamp before upload, and temp files carry the "tmp_" prefix that zipAndEncrypt adds
         * to upload file names.
         */
        private String clickFileName = "clickr.kdb";
        private String uploadFileName = "uploadr.kdb";
        private String tmpFileName = "tmp_uploadr.kdb";

        private File logDir = null;
        private boolean cleanedUp = false;// the click file is rotated only once

        public LogWriteHandler(Looper looper) {
            super(looper);
        }

        /** 将用户行为写入文件 
         * @param records 用户行为
         * */
        private void writeRecords(ArrayList<String> records) {
            // Rotating first moves a click file left by an earlier run into the upload set before
            // new records are appended; after the first call this does nothing.
            rotateClickFile();

            File clickFile = null;
            FileWriter clickWriter = null;

            try {
                clickFile = new File(logDir, clickFileName);
                // Opened in append mode, so each batch adds CRLF-terminated lines after earlier
                // ones.
                clickWriter = new FileWriter(clickFile, true);
                for (String rec : records) {
                	
                    clickWriter.write(rec);
                    clickWriter.write("\r\n");
                }
                clickWriter.flush();
            } catch (IOException e) {
                Logger.info("UserBehaviorLogManager", "Error when saving record to file", e);
            } finally {
                if (clickWriter != null) {
                    try {
                        clickWriter.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * 确保存储目录存在 
         */
        private boolean ensureLogDir() {
            // Caches the directory after the first success. If the directory cannot be found or
            // created, the field is reset to null so a later message tries again, and the caller
            // skips its work.
            boolean valid = true;
            if (logDir == null) {
                logDir = DeviceUtils.getLogDir(context);
                if (logDir == null) {
                    valid = false;
                } else if (!logDir.exists()) {
                    // 创建目录
                    if (!logDir.mkdirs()) {
                        logDir = null;
                        valid = false;
                    }
                }
            }
            return valid;
        }

        /**
         * Needs logDir set by ensureLogDir. It rotates the click file and removes leftover temp
         * files. It then passes every file whose name starts with uploadr.kdb to one UploadTask on
         * the executor, and starts no task when there are none.
         */
        private void uploadPendingFiles() {
            rotateClickFile();
            deleteTmpFiles();
            File[] files = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(uploadFileName);
                }
            });

            if (files != null && files.length > 0) {
                BackgroundExecutor.execute(new UploadTask(files));
            }
        }

        /**
         * Checks connectivity itself, since the message may run after the network has dropped
         * again.
         */
        private void resendPendingReports() {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityMgr.getActiveNetworkInfo();
            boolean connected = false;
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                connected = true;
            }

            Logger.debug("UserBehaviorLogManager", "Network connectivity changed, status is: " + connected);

            if (connected) {
                // Iterating a synchronizedMap needs its lock held. sendReport only queues tasks,
                // and any of those tasks that put or remove entries wait for this loop to release
                // the lock.
                synchronized (pendingReports) {
                    for (Map.Entry<String, String> entry : pendingReports.entrySet()) {
                        sendReport(entry.getValue(), entry.getKey());
                    }
                }
            }
        }

        /**
         * 日志文件重命名，防止文件上传期间被写入。 记住只能调用一次
         */
        private void rotateClickFile() {
            if (!cleanedUp) {
                File clickFile = new File(logDir, clickFileName);
                if (clickFile.exists() && clickFile.length() > 0) {
                    // 命名为uploadFileName.时间戳
                    File uploadFile = null;
                    do {
                        long now = System.currentTimeMillis();
                        // Picks a timestamped name and retries with a new timestamp while that
                        // name already exists, so an earlier upload file is never overwritten.
                        uploadFile = new File(logDir, uploadFileName + "." + now);
                    } while (uploadFile.exists());

                    clickFile.renameTo(uploadFile);
                }
                cleanedUp = true;
            }
        }

        /**
         * 删除临时文件 
         */
        private void deleteTmpFiles() {
            // Matches names starting with tmp_uploadr.kdb, the temp names zipAndEncrypt creates
            // for upload files.
            File[] files = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(tmpFileName);
                }
            });

            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    files[i].delete();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_WRITE_RECORDS carries the swapped-out list from flushRecords as msg.obj. When
            // the log directory is unavailable, that batch is dropped and an upload request does
            // nothing.
            switch (msg.what) {
                case MSG_WRITE_RECORDS:
                    if (ensureLogDir()) {
                        writeRecords((ArrayList<String>) msg.obj);
                    }
                    break;

                case MSG_UPLOAD_RECORDS:
                    if (ensureLogDir()) {
                        uploadPendingFiles();
                    }
                    break;
                case MSG_RESEND_PENDING_REPORTS:
                    resendPendingReports();
                    break;
                default:
                    Logger.error("UserBehaviorLogManager", "Not handled message: " + msg.what);
                    break;
            }
        }
    }
    
    /**
     * Runs on the executor rather than the handler thread, so network uploads do not hold up
     * record writing. It works on the file array captured when it was queued.
     */
    private class UploadTask implements Runnable {

        private final File[] uploadFiles;

        public UploadTask(File[] files) {
            uploadFiles = files;
        }

        /**
         * Produces tmp_<name> beside the input, holding the GZIP-compressed output of
         * AppUtils.encrypt over the input file. Returns null and deletes the temp file if
         * encryption reports failure or an IOException occurs.
         */
        private File zipAndEncrypt(File inFile, String key) {
            File zipFile = null;
            OutputStream zipOut = null;
            InputStream rawIn = null;
            try {
                zipFile = new File(inFile.getParentFile(), "tmp_" + inFile.getName());
                // Deleting any old temp file first makes sure the output starts empty.
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                zipFile.createNewFile();
                // 以GZIP格式进行压缩
                zipOut = new FileOutputStream(zipFile);
                zipOut = new GZIPOutputStream(zipOut);

                rawIn = new FileInputStream(inFile);

                // DES算法加密
                if (!AppUtils.encrypt(key, rawIn, zipOut)) {
                    zipFile.delete();
                    zipFile = null;
                } else {
                    zipOut.flush();
                }
            } catch (IOException ex) {
                Logger.warn("UserBehaviorLogManager", "Error when createing zipped DES encryted temp file: " + ex.getMessage());
                if (zipFile != null) {
                    zipFile.delete();
                    zipFile = null;
                }
            } finally {
                if (rawIn != null) {
                    try {
                        rawIn.close();
                    } catch (IOException ex) {
                    }
                }

                // Closing the GZIP stream writes its trailer and closes the underlying file
                // stream; the temp file is complete only after this.
                if (zipOut != null) {
                    try {
                        zipOut.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return zipFile;
        }

        /**
         * Sends the same identity fields as buildParams, mostly under literal names, plus a fixed
         * type value, all joined by buildQuery.
         */
        private String buildUploadUrl() {
            Context context = UserBehaviorLogManager.this.context;
            String[][] params = {
                    {"version", AppEnvUtils.getVersionCode()},
                    {"channel", AppEnvUtils.getChannelId(context)},
                    {"install_channel", AppEnvUtils.getCnChannel()},
                    {"did", UserIdProvider.getUserId(context)},
                    {"type", "1"},
                    {"sdk", Integer.toString(DeviceUtils.getSdkVersion())},
                    {"vga", DeviceUtils.getScreenWidth() + "_" + DeviceUtils.getScreenHeight()},
                    {"dpi",Integer.toString(AppRuntimeUtils.getDensityDpi(context))},
                    {"device", DeviceID.DevicecID()},
					{"cpu1", Build.CPU_ABI},
					{"cpu2", Build.CPU_ABI2},
					{"uid", Integer.toString(AppRuntimeUtils.getCurrentProcessUid(context))},
					{"release", Build.VERSION.RELEASE},
					{"cores", AppEnvUtils.getCpuCountText()},
					{"model", DeviceID.DevicecID()},
					{"android_id", AppEnvUtils.getAndroidId()},
					{keyGaid, AppEnvUtils.getAdvertisingId()},
					{keyCl, LanguageCountry.getInstance().getLocaleTag()}
            };
            return "http://stats.example/data/?" + buildQuery(params);
        }

        /**
         * Left-pads a string shorter than 8 characters with zeros to length 8. For "1234" it
         * builds the format "%04d1234", which formats 0 as "0000" followed by the literal digits,
         * giving "00001234"; longer strings are returned as is. The string must contain no '%',
         * since it becomes part of the format.
         */
        private String padLength(final String rawStr) {
            String paddedStr = rawStr;
            if (rawStr.length() < 8) {
                paddedStr = String.format("%0" + (8 - rawStr.length()) + "d" + rawStr, 0);
            }

            return paddedStr;
        }

        /**
         * Copies until read returns -1, through a 1 KB buffer; neither stream is closed here.
         */
        private void copyStream(InputStream in, OutputStream out) throws IOException {
            int count;
            byte[] buf = new byte[1024];
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        }

        /**
         * Posts one file and reports whether the server replied 200. With no key info, or when
         * zipAndEncrypt fails, nothing is sent and false is returned.
         */
        private boolean uploadFile(String url, File inFile) {
            boolean succ = false;
            AppUtils.KeyInfo keyInfo = AppUtils.getKeyInfo(AppUtils.getDefaultKeyId());
            if (keyInfo != null) {
                final File encryptedFile = zipAndEncrypt(inFile, keyInfo.key);
                if (encryptedFile != null) {
                    final AppUtils.KeyInfo keyInfo2 = keyInfo;
                    ContentProducer cp = new ContentProducer() {
                        public void writeTo(OutputStream out) throws IOException {
                            // Request body: the fixed 8-character header, the key id, the
                            // encrypted length padded to 8 digits, then the encrypted bytes.
                            out.write("KSID1.00".getBytes());
                            out.write(keyInfo2.keyId.getBytes());
                            out.write(padLength(String.valueOf(encryptedFile.length())).getBytes());
                            InputStream in = null;
                            try {
                                in = new FileInputStream(encryptedFile);
                                copyStream(in, out);
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                                // The temp file is deleted once streamed, even if copying fails,
                                // so each attempt re-encrypts from the source file.
                                encryptedFile.delete();
                            }
                        }
                    };

                    HttpEntity entity = new EntityTemplate(cp);
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(entity);

                    HttpResponse response;
                    DefaultHttpClient client = new DefaultHttpClient();

                    try {
                        response = client.execute(httppost);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            succ = true;
                        }
                    } catch (ClientProtocolException e) {
                        Logger.warn("UserBehaviorLogManager", "ClientProtocolException");
                    } catch (IOException e) {
                        Logger.warn("UserBehaviorLogManager", "IOException");
                    } catch (IllegalArgumentException e) {
                        Logger.warn("UserBehaviorLogManager", "IOException");
                    } finally {
                        // Shutting down the connection manager releases this per-call client's
                        // connections whatever the outcome.
                        client.getConnectionManager().shutdown();
                    }
                }
            }
            return succ;
        }

        @Override
        public void run() {
            // Checks the network before building the URL and again before each file. An outage
            // stops the loop and leaves the remaining files on disk for the next upload request.
            boolean needUpload = NetworkUtils.isNetworkConnected(context);
            if (!needUpload) {
                return;
            }

            String url = buildUploadUrl();
            for (int i = 0; i < uploadFiles.length; i++) {
                File uploadFile = uploadFiles[i];
                needUpload = NetworkUtils.isNetworkConnected(context);
                if (!needUpload) {
                    break;
                }
                // Only a 200 reply deletes the source file, so files that failed stay and are
                // listed again on the next upload request.
                if (uploadFile(url, uploadFile)) {
                    Logger.info("UserBehaviorLogManager", "record file uploaded: " + uploadFile.getName());
                    uploadFile.delete();
                }
            }
        }
    }

}

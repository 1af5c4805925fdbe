package ks.cm.antivirus.neweng.cloudscan;

import android.app.ActivityThread;
import android.app.Application;
import android.text.TextUtils;

import com.drarivik.scan.VirusScanEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside cloud virus-scan engine. Instead of asking the cloud it looks each
 * package's md5 up in a local list, the asset virus_md5_list.txt ("md5 virus-name" lines): a
 * listed md5 is malicious, any other md5 safe, a missing md5 unknown. Each answer goes to the
 * callback in request order and into getResults().
 */
public class CloudScan extends Thread {

    public interface ICloudCallback {
        void onResult(IScanData queryRequest, ScanResult queryResult);
    }

    private final List<IScanData> data;
    private final ICloudCallback callback;
    private final int scanType;
    private final List<IScanResult> results = Collections.synchronizedList(new ArrayList<IScanResult>());
    private volatile boolean cancelled;

    public CloudScan(List<IScanData> data, ICloudCallback callback, String dataDir, CloudScanExtData extData) {
        this(data, callback, dataDir, 0, extData);
    }

    public CloudScan(List<IScanData> data, ICloudCallback callback, String dataDir, int scanType,
            CloudScanExtData extData) {
        super("CloudScan");
        this.data = data;
        this.callback = callback;
        this.scanType = scanType;
    }

    @Override
    public void run() {
        Map<String, String> names = loadList();
        for (IScanData item : data) {
            if (cancelled) {
                break;
            }
            String md5 = item.getMd5();
            ScanResult result;
            if (TextUtils.isEmpty(md5)) {
                result = new ScanResult(item, ScanResult.STATUS_UNKNOWN, scanType, null);
            } else if (names.containsKey(md5.toLowerCase())) {
                result = new ScanResult(item, ScanResult.STATUS_MALICIOUS, scanType, names.get(md5.toLowerCase()));
            } else {
                result = new ScanResult(item, ScanResult.STATUS_SAFE, scanType, null);
            }
            results.add(result);
            if (callback != null) {
                callback.onResult(item, result);
            }
        }
    }

    /**
     * Stops before the next package. mayInterrupt also interrupts the thread.
     */
    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        if (mayInterrupt) {
            interrupt();
        }
    }

    public List<IScanResult> getResults() {
        synchronized (results) {
            return new ArrayList<IScanResult>(results);
        }
    }

    private static Map<String, String> loadList() {
        Application app = ActivityThread.currentApplication();
        return app == null ? Collections.<String, String>emptyMap() : VirusScanEngine.virusNames(app);
    }
}

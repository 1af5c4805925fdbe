/*
 * Contracts between a scan driver and its caller. IScan is configured with flag bits, package
 * names and a callback before start. IScanCallBack reports a total, each result with a running
 * count, and the finish. IScanCtrl exposes the decoded flag bits.
 */
package ks.cm.antivirus.neweng;

import java.util.List;

public class ScanInterface {
	
	public interface IScan {
		void setControlFlags(long flags);
		void setPackageNames(List<String> packages);
		void setCallback(IScanCallBack cb);
		void start();
	}
	
	public interface IScanCallBack {
		void onFinished();
		void onTotalCount(int total);
		void onApkScanned(IApkResult result, int count, float score);
	}
	
	public interface IQuery {
		String resolve(String param);
	}
	
	public interface IScanCtrl {

		boolean isPackageScan();
		boolean isApkScan();
		boolean isStartupScan();
	}

}

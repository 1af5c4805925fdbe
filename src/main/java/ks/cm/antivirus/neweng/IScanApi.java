/*
 * Scanning operations used by the scan thread: a local verdict for one installed package, and a
 * batched cloud lookup of file records that takes a level, a timeout and a callback that receives
 * the results.
 */
package ks.cm.antivirus.neweng;

import android.content.pm.PackageInfo;

import java.util.List;

import ks.cm.antivirus.neweng.cloudscan.CloudScan;
import ks.cm.antivirus.neweng.cloudscan.IScanData;
import ks.cm.antivirus.neweng.cloudscan.IScanResult;

public interface IScanApi {

	ApkResultImpl scanApk(PackageInfo pkgInfo);
	
	List<IScanResult> scanCloud(int level, List<IScanData> md5List, long timeout, CloudScan.ICloudCallback nothing);

}

/*
 * Holds one app's scan result and sends part of it across a Parcel. writeToParcel writes the virus
 * data, then the identity, text and verdict fields in a fixed order, and IApkResult.CREATOR reads
 * them back one by one into a new instance. Fields it never writes come back at their declared
 * defaults on the receiving side: lastModified, lastUpdate, firstInstallTime, lastCheckTime,
 * fileTag, cacheTime, versionCode, installSize, status and the cache and scan flags. equals ties
 * identity to package name, version name, md5 and apk path.
 */
package ks.cm.antivirus.neweng;

import android.os.Parcel;

public class ApkResultImpl implements IApkResult {

	public String resultTag;
	protected boolean valid = true;
	public int riskLevel = 0;
	public int category = 3;
	public int 	 resultCode = 0;
	public String packageName = "";
	public String apkPath = "";
	public String versionName = "";
	protected long lastModified = 0;
	protected long lastUpdate = 0;
	protected long firstInstallTime = 0;
	protected long lastCheckTime = 0;
	public long fileTag = 0;
	protected String label = "";
	protected String summary = "";
	public String 	 md5 = "";
	protected String extra = "";
	protected long   cacheTime = 0;
	protected String signer = "";
	protected String reason = "";
	public long versionCode = -1;
	protected long installSize = 0;
	protected int status = 0;
	public boolean infected = false;
	private final Object lock = new Object();
	protected boolean needsCloudQuery = false;
	public DataImpl.VirusDataImpl virusData = null;
	protected boolean scanned = false;
	public boolean fromCache = false;
	protected long installTime = 0;
	public long updateTime = 0;
	public int ruleVersion = 0;
	
	
	public String getPackageName() {
		return packageName;
	}

	@Override
	public DataInterface.IVirusData getVirusData() {
		return virusData;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public boolean equals(Object obj) {
		// Two results match only when all four strings match. Each comparison calls equals on this
		// object's field, so a null field here throws NullPointerException.
		if(obj instanceof ApkResultImpl){
			ApkResultImpl temp = (ApkResultImpl)obj;
			return packageName.equals(temp.packageName) && versionName.equals(temp.versionName) 
					&& md5.equals(temp.md5) && apkPath.equals(temp.apkPath);
		}
		// This falls back to Object identity, which is false for any argument that is not an
		// ApkResultImpl.
		return super.equals(obj);
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The virus data goes first, with its own 0/1 marker. The write order must stay in step
		// with the read order in IApkResult.CREATOR; otherwise every later field is read into the
		// wrong slot.
		DataImpl.VirusDataImpl.writeNullable(virusData, dest);
		dest.writeInt(valid ? 1 : 0);
		dest.writeString(packageName);
		dest.writeString(apkPath);
		dest.writeString(versionName);
		dest.writeLong(installTime);
		dest.writeString(label);
		dest.writeString(summary);
		dest.writeString(extra);
		dest.writeString(signer);
		dest.writeInt(infected ? 1 : 0);
		dest.writeString(reason);
		// A null md5 is written as an empty string, so the receiving side gets a string rather
		// than null.
		dest.writeString((md5==null)?"":md5);
		dest.writeInt(resultCode);
		dest.writeInt(riskLevel);
		dest.writeInt(category);
		dest.writeString(resultTag);
		dest.writeLong(updateTime);
		dest.writeInt(ruleVersion);
	}


}

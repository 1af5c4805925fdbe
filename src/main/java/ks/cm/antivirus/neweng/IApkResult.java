/*
 * Contract for a parcelable scan result that exposes its virus data, together with the CREATOR
 * that rebuilds one. The CREATOR always builds an ApkResultImpl and reads the fields in exactly
 * the order ApkResultImpl.writeToParcel writes them.
 */
package ks.cm.antivirus.neweng;

import android.os.Parcel;
import android.os.Parcelable;

public interface IApkResult extends Parcelable{

	DataInterface.IVirusData getVirusData();
	
	Parcelable.Creator<IApkResult> CREATOR = new Parcelable.Creator<IApkResult>() {
		@Override
		public IApkResult createFromParcel(Parcel in) {
			ApkResultImpl impl = new ApkResultImpl();
			// A marker of 0 produces a default verdict rather than null, so getVirusData is
			// non-null after unparceling.
			impl.virusData = DataImpl.VirusDataImpl.readFromParcel(in);
			// Booleans travel as ints, and only the value 1 counts as true.
			impl.valid = in.readInt()==1;
			impl.packageName = in.readString();
			impl.apkPath = in.readString();
			impl.versionName = in.readString();
			impl.installTime = in.readLong();
			impl.label = in.readString();
			impl.summary = in.readString();
			impl.extra = in.readString();
			impl.signer = in.readString();
			impl.infected = in.readInt() == 1;
			impl.reason = in.readString();
			impl.md5 = in.readString();
			impl.resultCode = in.readInt();
			impl.riskLevel = in.readInt();
			impl.category = in.readInt();
			impl.resultTag = in.readString();
			impl.updateTime = in.readLong();
			impl.ruleVersion = in.readInt();
			return impl;
		}
		@Override
		public IApkResult[] newArray(int size) {
			return new IApkResult[size];
		}
	};
}

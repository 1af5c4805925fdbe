/*
 * Groups the parcelable data contracts. Only IVirusData declares methods, a level and a safety
 * check; the other three are empty marker interfaces.
 */
package ks.cm.antivirus.neweng;

import android.os.Parcelable;

public class DataInterface {

	public interface IVirusData extends Parcelable{
		int getLevel();
		boolean isSafe();
	}
	
	public interface IAdData extends Parcelable{
	}

	interface IPrivacyData extends Parcelable{
	}

	public interface IPaymentData extends Parcelable{
	}
}

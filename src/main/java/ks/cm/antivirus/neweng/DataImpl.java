/*
 * Implements the virus verdict carried inside scan results. A verdict is parceled as a marker int,
 * followed by the name and level when the marker is 1. writeNullable writes a bare 0 for a missing
 * verdict, and readFromParcel turns that into a fresh default verdict with a null name and level
 * 2, not into null.
 */
package ks.cm.antivirus.neweng;

import android.os.Parcel;
import android.os.Parcelable;

public class DataImpl {

	public static class VirusDataImpl implements DataInterface.IVirusData{
		
		public String virusName;
		public int level = 2;

		public static final Parcelable.Creator<VirusDataImpl> CREATOR = new Parcelable.Creator<VirusDataImpl>() {
			public VirusDataImpl createFromParcel(Parcel in) {
				return readFromParcel(in);
			}
			public VirusDataImpl[] newArray(int size) {
				return new VirusDataImpl[size];
			}
		};
		
		/**
		 * Reads the marker first. Only marker 1 goes on to read a name and a level, so a marker-0
		 * stream advances by one int and yields level 2.
		 */
		static VirusDataImpl readFromParcel(Parcel in){
			int infected = in.readInt();
			VirusDataImpl virus = new VirusDataImpl();
			if( infected == 1){
				String name = in.readString();
				int level = in.readInt();
				virus.virusName = name;
				virus.level = level;
			}
			return virus;
		}
		
		static void writeNullable(VirusDataImpl virus, Parcel dest){
			if(virus != null){
				virus.writeToParcel(dest,0);
			}else{
				dest.writeInt(0);
			}
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public boolean isSafe() {
			// Levels 0 and 1 count as safe; the default level 2 and any other value do not.
			return (level == 1 || level == 0);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(1);
			dest.writeString(virusName);
			dest.writeInt(level);
		}
	}
	
}

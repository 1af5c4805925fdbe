/*
 * Mutable record of one ad, made of cid and sr, plus the ordered, duplicate-free list of positions
 * where it appeared.
 */
package nativesdk.ad.common.analytics;

import java.util.ArrayList;
import java.util.List;

public class ExAdInfo {
	public String cid = null;
	public String sr = null;
	/**
	 * getPositions returns this live list, so changes a caller makes to it change the record.
	 */
	private List<String> positions = new ArrayList<>();
	
	public ExAdInfo(){}
	
	public ExAdInfo(String cid, String sr, String position){
		this.cid = cid;
		this.sr = sr;
		addPosition(position);
	}
	
	public List<String> getPositions(){
		return positions;
	}
	
	public void addPosition(String position){
		// The linear contains check keeps first-appearance order and drops repeats; null is
		// accepted once like any other value.
		if(!positions.contains(position)){
			positions.add(position);
		}
	}
	
	public void addPositions(List<String> list){
		for(String position : list){
			addPosition(position);
		}
	}
}

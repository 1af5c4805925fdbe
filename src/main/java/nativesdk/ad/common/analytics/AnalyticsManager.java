/*
 * Process-wide singleton that gathers ad exposure records and timing values, turns them into JSON
 * strings with Gson, and hands each one to a single registered AnalyticsCallback through
 * dispatchEvent. Ads come in through registerAd or addAdInfo, which merge records that share a
 * cid. reportAppWallImpression builds one payload from everything collected and then empties the
 * list, so each impression report covers only the ads added since the previous one. If no listener
 * is set, events are still built but are dropped without notice.
 */
package nativesdk.ad.common.analytics;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import nativesdk.ad.common.common.support.Logger;
import nativesdk.ad.common.utils.SdkUtils;

public class AnalyticsManager {
	/**
	 * Created lazily in getInstance while holding the class lock.
	 */
	private static AnalyticsManager instance;
	private int clickCount = 0;
	private long baseTime = 0;
	private long wallLoadTime = 0;
	private boolean sent = false;
	private boolean loadTimeSet = false;
	
	/**
	 * Stays -1 until setLastStatus is called.
	 */
	private int lastStatus = -1;

	/**
	 * Changed under the instance lock in addAdInfo and reportAppWallImpression; registerAd reaches
	 * it only through addAdInfo.
	 */
	private List<ExAdInfo> adInfos = new ArrayList<>();
	private AnalyticsCallback listener;

	private long startTimestamp = 0;
	private long endTimestamp = 0;

	private AnalyticsManager() {
	}

	public synchronized static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	private void clearAdInfos() {
		adInfos.clear();
	}

	public void setClickCount(int count) {
		this.clickCount = count;
	}

	public void setWallLoadTime(long time) {
		// Only the first call after construction or reset takes effect; for example,
		// setWallLoadTime(500) followed by setWallLoadTime(900) keeps 500.
		if (!loadTimeSet) {
			wallLoadTime = time;
			loadTimeSet = true;
		}
	}

	public synchronized void reportAppWallImpression(Context context){
		JsonArray eas = new JsonArray();
		// Each ad's pos is an array of single-key objects mapping an ordinal to a position; for
		// example, positions [a, b] become [{"0":"a"},{"1":"b"}].
		for(ExAdInfo adInfo : adInfos){
			JsonArray pos = new JsonArray();
			int index = 0;
			for(String position : adInfo.getPositions()){
				JsonObject posObj = new JsonObject();
				posObj.addProperty(String.valueOf(index), position);
				pos.add(posObj);
				index ++;
			}
			JsonObject eaObj = new JsonObject();
			eaObj.addProperty("cid", adInfo.cid);
			eaObj.addProperty("sr", adInfo.sr);
			eaObj.add("pos", pos);
			eas.add(eaObj);
		}

		JsonObject impression = new JsonObject();   
		impression.addProperty("sdkv", "3.0.5.070315");
		impression.addProperty("tsid", SdkUtils.getSessionId(context));
		impression.addProperty("tac", clickCount);
		// eac counts distinct cids, not positions, because addAdInfo merges records with the same
		// cid.
		impression.addProperty("eac", adInfos.size());
		impression.addProperty("awlt", wallLoadTime - baseTime);
		impression.add("eas", eas);
		dispatchEvent("app_wall_impression", impression.toString());
		// Clearing happens under the same lock as the build, so no ad can be added between
		// serializing and emptying the list.
		clearAdInfos();
	}

    public void reportResponseTime(Context context, long requestTime, long finishTime, String session_id) {
        // Skipped when the request time is unset (0) or the finish is not after the request, so rt
        // is always positive.
        if(finishTime > requestTime && requestTime != 0) {
            JsonObject response_time = new JsonObject();
            response_time.addProperty("rt", finishTime - requestTime);
            response_time.addProperty("tsid", session_id);
            response_time.addProperty("sdkv", "3.0.5.070315");
            dispatchEvent("c2s_api_response_time", response_time.toString());
        }
    }
    
    public void reportWallNotice(Context context, String url, int reason, int count, String cid, String pos, String session_id){
    	JsonObject notice = new JsonObject();
    	notice.addProperty("url", url);
    	notice.addProperty("res", reason);
    	notice.addProperty("sdkv", "3.0.5.070315");
    	notice.addProperty("rc", count);
    	notice.addProperty("tsid", session_id);
    	notice.addProperty("cid", cid);
    	notice.addProperty("pos", pos);
    	dispatchEvent("app_wall_report_notice", notice.toString());
    }

	/**
	 * With no listener registered, the event is silently discarded.
	 */
	public void dispatchEvent(String eventName, String eventData){
		if(listener != null){
			listener.report(eventName, eventData);
		}
	}

	public void registerAd(String cid, String sr, String position){
		// position is checked here because the ExAdInfo constructor would otherwise store a null
		// position.
		if (cid != null && sr != null && position != null) {
			ExAdInfo info = new ExAdInfo(cid, sr, position);
			addAdInfo(info);
		} else {
			Logger.error("AnalyticsMgr: ", "Wrong ExAdInfo");
		}
	}

	public void setListener(AnalyticsCallback listener) {
		this.listener = listener;
	}
	
	public synchronized void addAdInfo(ExAdInfo adInfo){
		if(adInfo == null || adInfo.cid == null || adInfo.sr == null 
				|| adInfo.getPositions() == null) {
			Logger.error("AnalyticsMgr: ", "Wrong ExAdInfo");
			return;
		}
		
		// Linear scan by cid; on the first match the new positions are merged in without
		// duplicates and the incoming record is discarded, so its sr is ignored.
		if(adInfos.size() > 0) {
			for (ExAdInfo info : adInfos){
				if (info.cid.equals(adInfo.cid)) {
					info.addPositions(adInfo.getPositions());
					return;
				}
			}
		}
		adInfos.add(adInfo);
	}

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getElapsed() {
		// Returns 0 if either timestamp is unset or the end is not after the start; for example,
		// start 1000 and end 1450 give 450, while end 900 gives 0.
		if (endTimestamp == 0 || startTimestamp == 0 ||endTimestamp - startTimestamp <= 0) {
			return 0;
		} else {
			return endTimestamp - startTimestamp;
		}
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	
	/**
	 * Re-arms setWallLoadTime only; the ad list and the timestamps are kept.
	 */
	public void reset() {
		sent = false;
		loadTimeSet = false;
	}
}

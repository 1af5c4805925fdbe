/*
 * Adapter that forwards AnalyticsCallback events to the external AnalyticsSdk under the fixed
 * category "anative". It checks once, at construction, whether that library is present; when it is
 * missing, every event is only logged as an error.
 */
package nativesdk.ad.common.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.stat.analytics.AnalyticsSdk;

import nativesdk.ad.common.common.support.Logger;

public class AnalyticsSdkReporter implements AnalyticsCallback {
	private Context context;
	public static AnalyticsSdkReporter instance;
	private boolean available = false;
	
	private AnalyticsSdkReporter(Context context){
		this.context = context;
		// Availability is computed once, so the result never changes for the life of the
		// singleton.
		available = checkAvailable();
	}
	
	public synchronized static AnalyticsSdkReporter getInstance(Context context){
		if(instance == null){
			// The application context is stored, and later getInstance calls ignore their context
			// argument.
			instance = new AnalyticsSdkReporter(context.getApplicationContext());
		}
		return instance;
	}
	
	private boolean checkAvailable() {
		try {
			if(AnalyticsSdk.getInstance(context)==null){
				return false;
			}
		} catch (NoClassDefFoundError e) {
			Logger.error("[Analytics]: ", "AnalyticsSdk is not exist!");
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 事件统计上报
	 * @param category 事件类型，必填参数，不允许为空
	 * @param action 事件名称，必填参数，不允许为空
	 * @param label 自定义描述，选填参数，null为无此参数
	 * @param value 自定义数值，选填参数，null为无此参数
	 * @param extra 自定义扩展，json格式
	 */
	public void sendEvent(String category, String action, String label, String value, String extra){
		if(available){
			// Validation runs only when the library is available; otherwise empty arguments just
			// produce the error log.
			if(TextUtils.isEmpty(category) || TextUtils.isEmpty(action)){
				throw new IllegalArgumentException("category or action can not be empty!");
			}
			Logger.debug("[Analytics]: ", "sendEvent:" + 
					" category:"   + category + 
					", action:" + action + 
					", label:" + label +
					", value:" + value +
					", extra:" + extra);
			AnalyticsSdk.getInstance(context).sendEvent(category, action, label, value, extra);
		} else {
			Logger.error("[Analytics]: ", "AnalyticsSdk is not exist!");
		}
	}

	@Override
	public void report(String eventName, String eventData) {
		// Label and value are passed as null, and the JSON payload goes in as extra.
		sendEvent("anative", eventName, null, null, eventData);
	}

}

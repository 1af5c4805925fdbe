/*
 * Routes JavaScript-to-Java calls that arrive as prompt text to handlers registered by name, on
 * API levels where native JavaScript interfaces are not used. handlePrompt parses the prompt as a
 * JSON object and reads its sync flag, class_name and params. callHandler then looks up the
 * handler for class_name and calls it with params and the function_name inside them. Each path
 * that returns confirms the prompt result once, with either {} or the handler's reply.
 */
package com.drarivik.browser.core.glue;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JsPromptResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Js2JavaBridge {

	/**
	 * True on API 17 (JELLY_BEAN_MR1) and above. In that case registerHandler stores nothing,
	 * hasHandler is false and callHandler always answers {}.
	 */
	public static final boolean nativeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? true : false;
	
	private Map<String, IKJs2JavaHandler> handlers;
	
	public Js2JavaBridge() {
		handlers = new HashMap<String, IKJs2JavaHandler>();
	}
	
	private boolean hasHandler(String className) {
		return nativeSupported ? false : handlers.containsKey(className);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseParams(String jsonParams) {
		// Stays null for an empty object or for text that fails to parse, and handlePrompt treats
		// both as an invalid prompt.
		Map<String, Object> ret = null;
		try {
			Object result = new JSONObject(jsonParams);
			if (result != JSONObject.NULL) {
				Iterator<?> it = ((JSONObject)result).keys();
				while (it.hasNext()) {
					if (ret == null) {
						ret = new HashMap<String, Object>();
					}
					String key = (String)it.next();
					ret.put(key, ((JSONObject)result).get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String callHandler(String className, Object param) {
		// This is the reply for every case that does not reach a handler, including a params
		// object without function_name, whose JSONException is caught here.
		String ret = "{}";
		if (nativeSupported) {
			// native impl, do nothing
		} else {
			// params must be a JSONObject holding a function_name string. For example,
			// {"function_name":"open"} under a registered class_name calls handleJs2Java(params,
			// "open").
			if (hasHandler(className) && param != null && param instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) param;
				try {
					String functionName = (String) jsonObj.get("function_name");
					ret = handlers.get(className).handleJs2Java(param, functionName); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	public void clearHandlers() {
		handlers.clear();
	}
	
	public void registerHandler(String name, IKJs2JavaHandler handler) {
		if (!nativeSupported && !TextUtils.isEmpty(name) && handler != null) {
			handlers.put(name, handler);
		}
	}
	
	public boolean handlePrompt(String promptStr, JsPromptResult result) {
		boolean ret = false;
		if (!TextUtils.isEmpty(promptStr)) {
			Map<String, Object> paramMap = parseParams(promptStr);
			if (paramMap != null) {
				Object syncParam = paramMap.get("sync");
				if (syncParam instanceof Boolean) {
					boolean sync = (Boolean)syncParam;
					// An asynchronous call is answered with {} before the handler runs, so the
					// handler's reply is not sent to the page.
					if (!sync) {
						result.confirm("{}");
					}
					String ret1 = callHandler((String) paramMap.get("class_name"), paramMap.get("params"));
					if (sync) {
						result.confirm(ret1);
					}
					ret = true;
				}
			}
		}
		// Empty prompts, unparseable prompts and prompts without a boolean sync still confirm {},
		// so these cases also answer the page.
		if (!ret) {
			result.confirm("{}");
		}
		
		return ret;	
	}
	
}

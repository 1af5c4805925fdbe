/*
 * Sends the home screen's HTTP requests through the shared HttpManager and hands typed results to
 * KLoadListener callbacks. Home data and location go through request, which parses the text body
 * with an IHomeDataParser, while hints and binary downloads install their own listeners. Each
 * request method returns the id from HttpManager.enqueue, or -1 when there is no manager, and
 * cancelRequest takes that id. Device and app parameters are built once and kept in a static cache
 * shared by all instances.
 */
package com.drarivik.browser.home.network;

import android.content.Context;

import com.android.DeviceID;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.KLoadListener;
import com.drarivik.browser.home.data.HomeShortcut;
import com.drarivik.browser.home.data.HomeSuggestionResult;
import com.drarivik.browser.home.network.parser.HintParser;
import com.drarivik.browser.home.network.parser.HomeDataParser;
import com.drarivik.browser.home.network.parser.LocationParser;
import com.drarivik.browser.http.HttpException;
import com.drarivik.browser.http.HttpManager;
import com.drarivik.browser.http.HttpMsg;
import com.drarivik.browser.model.IManager;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HomeNetwork implements IManager {

	private HttpManager httpManager = null;
	/**
	 * Set by the first buildCommonParams call and returned unchanged afterwards, so later changes
	 * to those values are not picked up.
	 */
	private static String cachedCommonParams = null;

	public HomeNetwork() {
		if (httpManager == null) {
			httpManager = HttpManager.getInstance();
		}
	}

	/**
	 * Installs the parsing listener only when the message has none, so a listener the caller
	 * already set skips both parsing and onStart. A ParseException2 from the parser is re-raised
	 * with a "[data parse error]" prefix, and any other exception is wrapped in an HttpException
	 * with that prefix; otherwise the result, even null, goes to onLoadSuccess.
	 */
	private <T> int request(final HttpMsg httpMsg,
			final IHomeDataParser<T> parser, final KLoadListener<T> listener,
			final Runnable onStart) {
		if (httpMsg.getListener() == null) {
			httpMsg.setListener(new HttpMsg.HttpMsgListenerAdapter() {
				@Override
				public void onStart() {
					if (onStart != null) {
						onStart.run();
					}
				}

				@Override
				public void onTextResponse(int statusCode,
						HashMap<String, String> headers, int contentLength,
						String response) {
					T result = null;
					try {
						result = parser.parse(response);
					} catch (IHomeDataParser.ParseException2 e) {
						listener.onLoadError(new IHomeDataParser.ParseException2("[data parse error] "
								+ e.getMessage()));
						return;
					} catch (Exception e) {
						listener.onLoadError(new HttpException("[data parse error] "
								+ e.getMessage()));
						return;
					}
					listener.onLoadSuccess(result);
				}

				@Override
				public void onError(HttpException ex) {
					listener.onLoadError(ex);
				}
			});
		}
		return httpManager == null ? -1 : httpManager.enqueue(httpMsg);
	}

	/**
	 * 获取公共参数，包含设备号、版本号等
	 */
	private static String buildCommonParams() {
		// Each key starts with "&", so the string is appended straight after a URL's existing
		// query.
		if (cachedCommonParams != null) {
			return cachedCommonParams;
		}
		Context context = BrowserEngine.getAppContext();
		StringBuilder sb = new StringBuilder();
		String devicemodel = "";
		// If encoding fails, the device model is sent empty.
		try {
			devicemodel = URLEncoder.encode(DeviceID.DevicecID(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&aid=").append(AppEnvUtils.getAndroidId())
				.append("&appversion=").append(AppEnvUtils.getVersionCode())
				.append("&channel=").append(AppEnvUtils.getChannelId(context))
				.append("&devicemodel=").append(devicemodel)
				.append("&systemversion=").append(DeviceUtils.getSystemVersion());
		cachedCommonParams = sb.toString();
		return cachedCommonParams;
	}

	/**
	 * 获取网络类型
	 */
	private static String getNetworkType() {
		int networkState = NetworkUtils.getNetworkState(BrowserEngine.getAppContext());
		String network = "";
		// Only states 1 and 0 are mapped; any other state gives an empty network value.
		switch (networkState) {
		case 1:
			network = "wifi";
			break;
		case 0:
			network = "mobile";
			break;
		}
		return network;
	}

	/**
	 * 获取国家码，用于定位
	 */
	private String getCountryCode() {
		// Returns the current language, which getLocation sends as its locale parameter.
		return AppEnvUtils.getCurrentLanguage();
	}

	public int getStatus() {
		return 0;
	}

	/**
	 * 获取推荐列表
	 * 
	 * @param httpCallback
	 */
	public int getHomeData(KLoadListener<HomeSuggestionResult> httpCallback) {
		String dataUrl = "";
		Logger.log("HomeNetwork", "getHomeData url " + dataUrl);
		final HttpMsg msg = new HttpMsg(dataUrl);
		// The query is appended when the message's onStart callback fires, not when the message is
		// built, so the parameters and network type are read at that moment.
		Runnable onStart = new Runnable() {
			@Override
			public void run() {
				// Example: with network state 1 and an English default locale, the URL ends with
				// "&network=wifi&language=en" after the common parameters.
				String url = msg.getUrl() + buildCommonParams() + "&network="
						+ getNetworkType() + "&language="
						+ Locale.getDefault().getLanguage();
				msg.setUrl(url);
			}
		};
		return request(msg, new HomeDataParser(), httpCallback, onStart);
	}

	/**
	 * 联想词请求
	 * 
	 * @param url
	 *            url
	 * @param listener
	 *            回调
	 */
	public int getHints(String url,
			final KLoadListener<List<String>> listener) {
		HttpMsg httpMsg = new HttpMsg(url);
		if (httpMsg.getListener() == null) {
			httpMsg.setListener(new HttpMsg.HttpMsgListenerAdapter() {
				@Override
				public void onTextResponse(int statusCode,
						HashMap<String, String> headers, int contentLength,
						String response) {
					try {
						List<String> result = HintParser.getInstance()
								.parseHints(response);
						// A null list becomes an empty one, so success always delivers a non-null
						// list.
						if (null == result) {
							result = new ArrayList<String>();
						}
						listener.onLoadSuccess(result);
					} catch (IHomeDataParser.ParseException2 e) {
						listener.onLoadError(e);
					}
				}

				@Override
				public void onError(HttpException ex) {
					listener.onLoadError(ex);
				}
			});
		}
		return httpManager == null ? -1 : httpManager.enqueue(httpMsg);
	}

	/**
	 * 取消指定的请求
	 */
	public void cancelRequest(int msgId) {
		// Does nothing without a manager.
		if (httpManager != null)
			httpManager.cancel(msgId);
	}

	public int getState() {
		return 0;
	}

	/**
	 * 异步请求指定地址
	 * 
	 * @param url
	 * @param listener
	 */
	public int downloadBinary(String url,
			final KLoadListener<byte[]> listener) {
		HttpMsg msg = new HttpMsg(url);
		// The body arrives in onBinaryResponse and reaches the listener as raw bytes, with no
		// parser involved.
		msg.setResponseType(HttpMsg.ResponseType.BINARY);
		msg.setListener(new HttpMsg.HttpMsgListenerAdapter() {
			@Override
			public void onFinish() {
				if (listener != null) {
					listener.onLoadFinish();
				}
			}

			@Override
			public void onStart() {
				if (listener != null) {
					listener.onLoadStart();
				}
			}

			@Override
			public void onBinaryResponse(int statusCode,
					HashMap<String, String> headers, int contentLength,
					byte[] response) {
				listener.onLoadSuccess(response);
			}

			@Override
			public void onError(HttpException ex) {
				listener.onLoadError(ex);
			}
		});
		return httpManager == null ? -1 : httpManager.enqueue(msg);
	}

	/**
	 * 根据坐标经纬度获取位置
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param tz
	 *            时区
	 * @param listener
	 */
	public int getLocation(double latitude, double longitude, String tz,
			final KLoadListener<HomeShortcut> listener) {
		// On failure the time zone is sent unencoded; for example "Asia/Shanghai" encodes to
		// "Asia%2FShanghai".
		try {
			tz = URLEncoder.encode(tz, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Locale.toString joins language and country with an underscore, e.g. "en_US", unlike the
		// plain language code used by getHomeData.
		String lang = BrowserEngine.getAppContext().getResources()
				.getConfiguration().locale.toString();
		String url = "http://location-service.example/api/city/locate?lat="
				+ latitude + "&lng=" + longitude
				+ "&tz=" + tz + "&locale=" + getCountryCode() + "&lang=" + lang + "&f=oAbrowser";
		Logger.log("HomeNetwork", "getLocation url is " + url);
		return request(new HttpMsg(url), new LocationParser(), listener, null);
	}
}

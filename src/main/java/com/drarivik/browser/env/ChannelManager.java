/*
 * Resolves the install's distribution channel from the "channel" preferences file, the "cn" and
 * "cn2" assets, manifest meta-data or a raw resource, and caches the results in static fields.
 * Preferences and assets are loaded at most once per process, behind a class lock and the volatile
 * initialized flag. A channel found only in the assets is written back to preferences. Where
 * nothing usable is found, "2000001" is the default.
 */
package com.drarivik.browser.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarivik.browser.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.base.ThreadUtils;

public class ChannelManager {
	private static volatile boolean initialized = false;
	private static String cnChannel, apkChannel;
	private static String channelId = "";
	private static String channelSecondary = "";
	public static void initPrefs(Context context) {
		context.getSharedPreferences("channel", Context.MODE_PRIVATE);
	}
	public static void saveChannel(Context context, String channel) {
		synchronized (ChannelManager.class) {
			// An empty channel is ignored; otherwise it is stored together with the current
			// secondary channel.
			if (!TextUtils.isEmpty(channel)) {
				SharedPreferences pref = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
				storeChannel(pref, channel, channelSecondary);
			}
		}
	}
/**
 * 1.检测是否先初始化；2. 没有则在基于初始化后再次检测;3. 如果还是没有则保存渠道
 * @param context
 * @param chn
 * @param chn2
 */
	public static void initChannel(Context context, String chn, String chn2) {
		// The fast path skips the lock once a channel is known; inside the lock the check is
		// repeated after loading, so a value found in preferences or assets is never overwritten
		// by chn.
		if (TextUtils.isEmpty(channelId)) {
			synchronized (ChannelManager.class) {
				if (!initialized) {
					loadChannels(context);
				}
				if (TextUtils.isEmpty(channelId)) {
					storeChannel(context.getSharedPreferences("channel", Context.MODE_PRIVATE), chn, chn2);
				}
			}
		}
	}
	private static void storeChannel(SharedPreferences sp, String chn, String chn2) {
		// A null chn keeps any current channelId, falling back to "2000001", and is written as an
		// empty string; the stored value is the raw chn, not the mapped code.
		if (chn != null) {
			channelId = mapChannel(chn);
		} else {
			chn = "";
			channelId = TextUtils.isEmpty(channelId) ? "2000001" : channelId;
		}
		channelSecondary = chn2 != null ? chn2 : "";
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("channel", chn);
		editor.putString("channel2", chn2);
		editor.apply();
	}
	public static void setChannel(String chn) {
		if (!TextUtils.isEmpty(chn)) {
			channelId = mapChannel(chn);
		}
	}
	private static String readAssetChannel(Context context,String filename) {
		byte[] buf = new byte[256];
		int read = 0;
		InputStream stream = null;
		try {
			stream = context.getAssets().open(filename);
			int len;
			// Reads until end of stream or until the 256-byte buffer is full, so longer files are
			// cut at 256 bytes before trimming; an IOException such as a missing asset gives "".
			while ((len = stream.read(buf, read, buf.length - read)) != -1) {
				if ((read += len) == buf.length) {
					break;
				}
			}
			return new String(buf, 0, read).trim();
		} catch (IOException e) {
			Logger.d("warn", e.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Logger.d("warn", e.toString());
				}
			}
		}
		return "";
	}
	private static String mapChannel(String origin) {
		// The comparison ignores case, e.g. "Google-Play" gives "2000000"; an empty string gives
		// "2000001", and any other value is returned unchanged, so an already mapped code stays as
		// it is.
		if (origin.equalsIgnoreCase("google-play")) {
			origin = "2000000";
		} else if (origin.equalsIgnoreCase("cmspb")) {
			origin = "2000002";
		} else if (origin.isEmpty()) {
			origin = "2000001";
		}
		return origin;
	}
	public static void scheduleChannelFallback(final Context context) {
		// If nothing is stored after loading, initChannel runs with the default code 10 seconds
		// later on the UI thread, and at that point it stores nothing if a channel has appeared in
		// the meantime.
		if (TextUtils.isEmpty(getSavedChannel(context))) {
			ThreadUtils.postOnUiThreadDelayed(new Runnable() {
				@Override
				public void run() {
					initChannel(context, "2000001", null);
				}
			}, 10000L);
		}
	}
	public static String getCnChannel(Context context) {
		String chn = cnChannel;
		if (chn == null) {
			synchronized (ChannelManager.class) {
				chn = cnChannel;
				if (chn == null) {
					// Unlike the main channel, this value is read straight from the "cn" asset
					// without mapChannel and cached for the rest of the process.
					cnChannel = readAssetChannel(context, "cn");
					if (TextUtils.isEmpty(cnChannel)) {
						cnChannel = "2000001";
					}
					chn = cnChannel;
				}
			}
		}
		return chn;
	}
	public static String getChannelId(Context context) {
		if (TextUtils.isEmpty(channelId)) {
			// Sources are tried in order: preferences or assets via getSavedChannel, then the
			// manifest meta-data, then "2000001" when the meta-data is missing or 0.
			channelId = getSavedChannel(context);
			if (!TextUtils.isEmpty(channelId)) {
				channelId = mapChannel(channelId);
			} else {
				//如果已经保存了channel则使用，如果没有，则从配置文件中读取
				channelId = readMetaDataChannel(context);
				if (channelId == null || channelId.equals("0")) {
					channelId = "2000001";
				}
			}
		}
		return channelId;
	}
	public static String readMetaDataChannel(Context context) {
		String chn = "0";
		try {
			Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// A missing key makes getInt return 0, and a missing meta-data bundle throws and is
			// caught, so both cases yield "0".
			chn = String.valueOf(data.getInt("channel"));
			if (TextUtils.isEmpty(chn)) {
				chn = "0";
			}
		} catch (Exception e) {
			Logger.d("warn", e.toString());
		}
		return chn;
	}
	public static String getSavedChannel(Context context) {
		if (!initialized) {
			synchronized (ChannelManager.class) {
				if (!initialized) {
					loadChannels(context);
				}
			}
		}
		return channelId;
	}
	public static String getSecondaryChannel(Context context) {
		if (!initialized) {
			synchronized (ChannelManager.class) {
				if (!initialized) {
					loadChannels(context);
				}
			}
		}
		return channelSecondary;
	}
	public static String readRawChannel(Context context) {
		if (TextUtils.isEmpty(apkChannel)) {
			if (context != null) {
				byte[] buffer = new byte[255]; 
				int length; 
				Resources res = context.getResources();
				String pkg = context.getPackageName();
				InputStream in= null;
				ByteArrayOutputStream out = null;
				FileOutputStream fout = null;
				try {
					// A raw resource named "channel" is looked up by name; if it does not exist,
					// apkChannel stays null, null is returned and the lookup is retried on the
					// next call.
					int rid = res.getIdentifier("channel", "raw", pkg);
					if (rid > 0) {
						in = res.openRawResource(rid);
						out = new ByteArrayOutputStream();
						fout = context.openFileOutput("channel.txt", Context.MODE_PRIVATE);
						while( (length = in.read(buffer)) != -1) { 
							out.write(buffer,0,length);
							fout.write(buffer,0,length);
						}
						apkChannel = new String(out.toByteArray()).trim();
						if (apkChannel.isEmpty()) {
							apkChannel = "2000001";
						}
					}
				} catch (Exception e) {
					apkChannel = "2000001";
					Logger.d("warn", e.toString());
				} finally {
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
						if (fout != null)
							fout.close();
					} catch (IOException e) {
						Logger.d("warn", e.toString());
					}
				}
			} else {
				apkChannel = "2000001";
			}
		}
		return apkChannel;
	}
	
	private static SharedPreferences loadPrefs(Context context) {
		SharedPreferences pref = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
		// A stored "referrer" takes precedence over "channel", and the secondary channel is read
		// only when one of them is present.
		channelId = pref.getString("referrer", "");
		if (TextUtils.isEmpty(channelId)) {
			channelId = pref.getString("channel", "");
		}
		if (!TextUtils.isEmpty(channelId)) {
			channelId = mapChannel(channelId);
			channelSecondary = pref.getString("channel2", "");
		}
		return pref;
	}
	private static void loadChannels(Context context) {
		// Marked once loading ends, so a load that fails part way still counts as done and is
		// not repeated.
		try {
			SharedPreferences pref = loadPrefs(context);
			if (TextUtils.isEmpty(channelId)) {
				channelId = readAssetChannel(context, "cn");
				if (!TextUtils.isEmpty(channelId)) {
					channelSecondary = readAssetChannel(context, "cn2");
					storeChannel(pref, channelId, channelSecondary);
				}
			}
		} finally {
			initialized = true;
		}
	}
}

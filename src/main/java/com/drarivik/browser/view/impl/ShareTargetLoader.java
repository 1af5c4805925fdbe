/*
 * Produces lists of ShareTarget from two sources. One is a JSON asset bundled with the app; the
 * other is the installed activities that can handle an intent. The asset path reads the whole
 * file, parses it as JSON and converts each entry under "data". The intent path asks
 * PackageManager and fills in package, activity, label and icon.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareTargetLoader {
	

	/**
	 * Returns null, not an empty list, when the asset is missing, cannot be read, is empty or is
	 * not valid JSON, because every exception is swallowed and value then stays null.
	 */
	public static List<ShareTarget> loadTargetsFromAssets(Context context) {
		JSONObject value = null;

		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open("sharedata/sharedata.json");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[5 * 1024];// 每次存储5K
			int len;
			while ((len = inputStream.read(buffer)) != -1) {// 将inputStream流存储到bytearrayoutputstream
				output.write(buffer, 0, len);// 将buffer的内容写回到outputStream
			}
			// The whole file is decoded in one step after all of it is buffered, so a multi-byte
			// character split across 5K chunks is never cut.
			String content = new String(output.toByteArray(), "UTF-8");
			if (!TextUtils.isEmpty(content)) {
				value = new JSONObject(content);
			}
		} catch (Exception e) {
			// Ignore.
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignore.
				}
			}
		}

		if (value != null) {
			return parseTargets(context, value);
		}

		return null;
	}
	
	/**
	 * Returns the list from queryIntentActivities with flags 0; the ArrayList created first is
	 * replaced.
	 */
	public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
		List<ResolveInfo> list = new ArrayList<ResolveInfo>();
		PackageManager pm = context.getPackageManager();
		list = pm.queryIntentActivities(intent, 0);
		
		return list;
	}
	
	
	/**
	 * A max of zero or less means no limit. Take max 2 against five matches: the checks see 2 and
	 * 1, which pass, and 0, which breaks, so two targets are built. Each target is marked
	 * resolved, which parseTargets does not do.
	 */
	public static List<ShareTarget> buildTargets(Context context, Intent intent, int max) {
		List<ShareTarget> targets = new ArrayList<ShareTarget>();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = queryActivities(context, intent);
		if(list == null) {
			return null;
		}
		if(max <= 0) {
			max = list.size();
		}
		for(ResolveInfo info : list) {
			if(max-- <= 0) {
				break;
			}
			ShareTarget target = new ShareTarget();
			target.resolved = true;
			target.packageName = info.activityInfo.packageName;
			target.activityName = info.activityInfo.name;
			target.label = info.loadLabel(pm).toString();
			target.icon = info.loadIcon(pm);
			targets.add(target);
		}
		return targets;
	}
	
	/**
	 * Each "data" item must supply text, pkg_name, text_color, order, share_pattern_url and
	 * hightlight. One missing key or a non-object item ends the loop, and the targets parsed
	 * before it are still returned. activityName is never set here.
	 */
	public static List<ShareTarget> parseTargets(Context context, JSONObject json) {
		List<ShareTarget> targets = new ArrayList<ShareTarget>();// 列表项
		if (json != null) {
			try {
				JSONArray dataArray = json.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject itemObj = (JSONObject) dataArray.get(i);
					ShareTarget target = new ShareTarget();
					
					String iconPath = itemObj.getString("icon");
					if(iconPath.startsWith("assets://")) {
						iconPath = iconPath.substring("assets://".length());
						Bitmap bitmap = null;
						try {
							InputStream ins = BrowserEngine
									.getAppContext().getAssets().open(iconPath);
							if (ins != null) {
								try {
									bitmap = BitmapFactory.decodeStream(ins);
									ins.close();
								} catch (Exception e) {
								}
							}
						} catch (IOException e) {
						}
						target.icon = new BitmapDrawable(context.getResources(), bitmap);
					}
					
					target.label = itemObj.getString("text");
					target.packageName = itemObj.getString("pkg_name");
					target.textColor = itemObj.getInt("text_color");
					target.order = itemObj.getInt("order");
					target.sharePatternUrl = itemObj.getString("share_pattern_url");
					target.highlight = itemObj.getBoolean("hightlight");


					targets.add(target);

				}
			} catch (Exception e) {
				
			}
		}
		return targets;
	}
}

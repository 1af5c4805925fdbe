/*
 * Classifies the device from android.os.Build fields, system properties and os.arch. It offers
 * maker checks, an x86 CPU check and an API-level check. All of it is static; the only state is
 * two lowercased build strings computed at class load.
 */
package com.drarivik.browser.utils;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

public class DeviceTypeChecker {

	public static String deviceIdLower = Build.MANUFACTURER.toLowerCase();
	public static String fingerprintLower = Build.FINGERPRINT.toLowerCase();

	public static boolean isSamsung() {
		return isDeviceId("samsung");
	}

	/**
	 * 设备名称 匹配（忽略大小写）
	 */
	public static boolean isDeviceId(String id) {
		// False when id or Build.MANUFACTURER is empty; otherwise a case-insensitive exact match.
		return (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(Build.MANUFACTURER))
				? Build.MANUFACTURER.equalsIgnoreCase(id)
				: false;
	}

	/**
	 * True when Build.DISPLAY contains "MIUI", the model or device carries a Xiaomi marker, or the
	 * maker is Xiaomi.
	 */
	public static boolean isXiaomi() {
		if (null != Build.DISPLAY
				&& Build.DISPLAY.toUpperCase().contains("MIUI")) {
			return true;
		} else if (null != Build.MODEL
				&& Build.MODEL.contains("MI-ONE")) {
			return true;
		} else if (null != Build.MODEL
				&& Build.MODEL.contains("mione")) {
			return true;
		} else if (null != Build.MANUFACTURER
				&& Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			return true;
		} else if (null != Build.DEVICE
				&& Build.DEVICE.contains("mione")) {
			return true;
		}

		return false;
	}

	/**
	 * Callers pass the first three characters already lowercased, so x86_64 becomes "x86" and also
	 * counts.
	 */
	private static boolean isX86Abi(String abi) {
	    return (abi.length() >= 3 ? abi.equals("x86") : false);
	}
	
	public static boolean isX86Device() {
	    // Tries the primary ABI, then the secondary ABI, then os.arch; a missing property defaults
	    // to "unknown", which cuts to "unk" and fails the test.
	    String processorAbi1 = SystemProperties.get("ro.product.cpu.abi", "unknown").substring(0, 3).toLowerCase();
        if (isX86Abi(processorAbi1)) {
            return true;
        }
        
        String processorAbi2 = SystemProperties.get("ro.product.cpu.abi2", "unknown").substring(0, 3).toLowerCase();
        if (isX86Abi(processorAbi2)) {
            return true;
        }
        
        String processorAbi = System.getProperty("os.arch").substring(0, 3).toLowerCase();
        if (isX86Abi(processorAbi)) {
            return true;
        }
        
        return false;
	}
	
	public static boolean isKitKatOrLater() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	}
	
}

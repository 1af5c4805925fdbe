/*
 * Static helpers that collect device and app details for the shared report fields: version code, a
 * root check, SIM operator parts, locale language, device id and channel values. Several simply
 * forward to DeviceID, SupportUtils or ChannelManager. The rest read platform services and fall
 * back to -1, "" or 0 when a value cannot be read.
 */
package com.cmcm.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.DeviceID;
import com.cmcm.support.SupportUtils;
import com.drarivik.browser.env.ChannelManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReportUtils {

    public static int getVersionCode(Context context)
    {
        // Stays -1 when the package lookup throws, and callers send that as ver=-1.
        int code=-1;
        try
        {
            String packageName = context.getPackageName(); // 包名
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            code = info.versionCode;
        }
        catch ( Exception e )
        {
            Log.w("CMAgent", "can't get package's version code", e);
        }
        return code;
    }

    /**
     * Returns true as soon as a file named su exists in any listed directory; e.g. an existing
     * /system/xbin/su stops the loop at the second entry.
     */
    public  static  boolean isRooted(){
        File suFile;
        String[] binDirs = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
        int i = 0;
        boolean rooted = false;
        for (int j = 0; ; j++)
        {
            if (j >= binDirs.length){
                break;
            }
            suFile = new File(binDirs[j] + "su");
            if ((suFile == null) || (!suFile.exists())){
                continue;
            }
            i = 1;
            break;
        }
        if (i != 0){
            rooted = true;
        }
        return rooted;
    }

    /**
     * URL-encodes the id as UTF-8 so it fits in a query string; the fallback only strips spaces.
     */
    public static String getEncodedDeviceId(){
        String encodedDevID;
        try {
            encodedDevID = URLEncoder.encode(com.android.DeviceID.DevicecID(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedDevID = com.android.DeviceID.DevicecID().replace(" ", "");
        }
        return encodedDevID;
    }

    @SuppressWarnings("deprecation")
    public static String[] getSimOperatorParts(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both parts default to "", so a missing or short operator never leaves a null entry.
        String[] operators = new String[]{"", ""};
        String operator = tm.getSimOperator();
        // Split by position: "310260" gives "310" and "26", while a four-character operator fills
        // only part 0.
        if (operator != null && operator.length() >= 3) {
            operators[0] = operator.substring(0, 3);
        }
        if (operator != null && operator.length() >= 5) {
            operators[1] = operator.substring(3, 5);
        }
        return operators;
    }

    public static String getSupportId(){
        return SupportUtils.getSerial();
    }
    
    public static String getLanguage(Context context){
        // Language code of the current configuration's locale, e.g. "en"; it is sent as the cl
        // field.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getDeviceId(Context context)
    {
        String did;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            context.getContentResolver();
            did = DeviceID.DevicecID();
        }
        else
        {
            context.getContentResolver();
            did = DeviceID.DevicecID();
        }
        return did;
    }
    
    /**
     * Reads the last character of the device id as a hex digit: an id ending in "b" gives 11,
     * while a non-hex last character, a null id or an id of length 0 or 1 gives 0.
     */
    public static int getDeviceIdDigit(Context context){

        String did = getDeviceId(context);
        if (did != null && did.length() > 1) {
            char digit =did.charAt(did.length() - 1);
            try {
                return Integer.parseInt(String.valueOf(digit), 16);
            } catch (Exception e) {
            }
        }
        return 0;
    }
    
    public static String getChannel(Context context){
        return ChannelManager.getChannelId(context);
    }
    
    public static String getSecondaryChannel(Context context){
        return ChannelManager.readRawChannel(context);
    }
    
    /**
     * Its result is sent as the mcc field of the shared query string.
     */
    public static int getSupportCode(Context context){
        return SupportUtils.getMcc(context);
    }
}

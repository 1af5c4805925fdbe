/*
 * Static helpers answer connectivity questions for an Android context: whether any network, Wi-Fi
 * or mobile is up, which radio generation the active connection uses, roaming, operator name and
 * SSID, plus ping and DNS lookups done through the shell or InetAddress. Two separate code schemes
 * coexist: the NETWORK_* ints from getNetworkConnectionType and the TYPE_* bytes from
 * getNetworkType, which isWiFiNetwork, isMobileNetwork and getNetwokrTypeStr build on. The
 * availability checks come in pairs whose private form takes the value to return when the system
 * query throws. The capitalised public names pass true and the lower-case ones pass false.
 */
package com.alterel.security.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ks.cm.antivirus.common.utils.ProcessUtils;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    /**
     * Codes returned by getNetworkConnectionType; their numbers overlap the TYPE_* bytes but mean
     * different things, e.g. 2 is 3G here and 2G in the TYPE_* scheme.
     */
    public final static int NETWORK_UNKOWN = 0;
    public final static int NETWORK_WIFI = 1;
    public final static int NETWORK_3G = 2;
    public final static int NETWORK_2G = 3;
    public final static int NETWORK_DISCONNECTED = 4;
    public final static int NETWORK_4G = 5;
    /**
     * Codes returned by getNetworkType and getNetworkSubType; TYPE_UNKNOWN is 10, outside the 0–4
     * range, and is also what failures produce.
     */
    public static final byte TYPE_NO_NETWORK = 0;
    public static final byte TYPE_WIFI = 1;
    public static final byte TYPE_2G = 2;
    public static final byte TYPE_3G = 3;
    public static final byte TYPE_4G = 4;
    public static final byte TYPE_UNKNOWN = 10;
    /**
     * Nothing in this class assigns this private field, so isNetActive keeps returning its initial
     * true.
     */
    private static boolean m_bNetActive = true;

    /**
     * Both checks pass false as the error result, so a throw in the availability query gives
     * false, while a throw in the Wi-Fi query counts as no Wi-Fi and leaves only the availability
     * result.
     */
    public static boolean IsMobileNetworkAvailable(Context context) {
        return IsNetworkAvailable(context, false) && !IsWifiNetworkAvailable(context, false);
    }

    public static boolean IsNetworkAvailable(Context context) {
        return IsNetworkAvailable(context, true);
    }

    /**
     * When MiuiCommonHelper.isMiui() holds, the sticky connectivity broadcast is read first, and
     * its no-connectivity extra decides the answer whenever present; otherwise control falls
     * through to the ConnectivityManager path.
     */
    private static boolean IsNetworkAvailable(Context context, boolean resultOnError) {
        if (MiuiCommonHelper.isMiui()) {
            Intent intent = null;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                // Registering a null receiver only returns the last sticky CONNECTIVITY_ACTION
                // intent without subscribing; a SecurityException leaves intent null, so the
                // general path below is used.
                intent = context.registerReceiver(null, filter);
            } catch (SecurityException e) {
            }
            if (intent != null && intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                return !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            }
        }
        if (context == null) {
            return false;
        }
        boolean result = false;
        ConnectivityManager connectivity = null;
        try {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception t) {
        }
        // Mobile is tested before Wi-Fi, and either one in CONNECTED or CONNECTING returns true at
        // once, so a link still being set up counts as available.
        if (connectivity != null) {
            try {
                NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null &&
                        ((mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                                (mobileInfo.getState() == NetworkInfo.State.CONNECTING))) {
                    return true;
                }

                NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null &&
                        ((wifiInfo.getState() == NetworkInfo.State.CONNECTED) ||
                                (wifiInfo.getState() == NetworkInfo.State.CONNECTING))) {
                    return true;
                }

                // The active network is queried, but its state does not change the result.
                connectivity.getActiveNetworkInfo();
            } catch (Throwable e) {
                // Only a throw from these queries changes result, to resultOnError; a missing
                // service or no connected type leaves it false.
                result = resultOnError;
            }
        }
        return result;
    }

    public static boolean IsWifiNetworkAvailable(Context context) {
        return IsWifiNetworkAvailable(context, true);
    }

    /**
     * Reads the Wi-Fi NetworkInfo state directly; a missing service or null NetworkInfo throws
     * inside the try and yields resultOnError, as does a null context.
     */
    private static boolean IsWifiNetworkAvailable(Context context, boolean resultOnError) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkInfo.State state = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                return (state == NetworkInfo.State.CONNECTED)
                        || (state == NetworkInfo.State.CONNECTING);
            } catch (Throwable e) {
            }
        }
        return resultOnError;
    }

    /**
     * These lower-case variants treat a failing query as not available, whereas IsNetworkAvailable
     * and IsWifiNetworkAvailable treat it as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        return IsNetworkAvailable(context, false);
    }

    public static boolean isWifiNetworkAvailable(Context context) {
        return IsWifiNetworkAvailable(context, false);
    }

    /**
     * Launches the general ACTION_SETTINGS screen rather than a network-specific page.
     */
    public static void startNetworkSettting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Unlike isWiFiNetwork, this requires the active network to be connected, not merely present,
     * and any exception, such as a missing service, is logged and gives false.
     */
    public static boolean isWiFiActive(Context context) {
        if (context == null) {
            return false;
        }
        try {
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to get the network info.", e);
        }
        return false;
    }

    public static boolean isWiFiNetwork(Context context) {
        int type = getNetworkType(context);
        return (type == TYPE_WIFI);
    }

    /**
     * The non-short-circuit | gives the same result as || here; TYPE_UNKNOWN and TYPE_NO_NETWORK
     * both give false.
     */
    public static boolean isMobileNetwork(Context context) {
        int type = getNetworkType(context);
        return (type == TYPE_2G)
                | (type == TYPE_3G) | (type == TYPE_4G);
    }

    /**
     * Returns NETWORK_DISCONNECTED when there is no active network or IsNetworkAvailable reports
     * none, and NETWORK_UNKOWN when the service is missing or the type is neither mobile nor
     * Wi-Fi.
     */
    public static int getNetworkConnectionType(Context context) {
        ConnectivityManager mgr;
        try {
            // A null context throws NullPointerException here, which is mapped to NETWORK_UNKOWN
            // instead of propagating.
            mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (NullPointerException e) {
            mgr = null;
        }
        if (mgr == null) {
            return NETWORK_UNKOWN;
        }

        NetworkInfo info = null;
        try {
            info = mgr.getActiveNetworkInfo();
        } catch (Exception e) {
        }

        // IsNetworkAvailable(context) passes true on error, so a failing availability query alone
        // does not mark the device disconnected.
        if (info == null || !IsNetworkAvailable(context)) {
            return NETWORK_DISCONNECTED;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                // Maps the mobile subtype to a generation, e.g. HSPAP returns NETWORK_3G; any
                // subtype not listed breaks out and ends at NETWORK_UNKOWN below.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:  // api<11 : replace by 13
                        return NETWORK_4G;
                    case TelephonyManager.NETWORK_TYPE_CDMA:   // ~ 14 kbps
                    case TelephonyManager.NETWORK_TYPE_1xRTT:  // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:    // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_IDEN:   // ~25 kbps 
                        return NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:	// ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:	// ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:	// ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_UMTS:	// ~ 400-7000 kbps
                        return NETWORK_3G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:   // ~ 100 kbps
                        return NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return NETWORK_UNKOWN;
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            default:
                return NETWORK_UNKOWN;
        }

        return NETWORK_UNKOWN;
    }

    /**
     * Unlike getNetworkConnectionType, this counts the DUN, HIPRI, MMS and SUPL types as mobile
     * and never consults IsNetworkAvailable. A null active network gives TYPE_NO_NETWORK, while
     * any other type, or any Exception or Error such as one from a null context, gives
     * TYPE_UNKNOWN.
     */
    public static byte getNetworkType(Context context) {
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = conn.getActiveNetworkInfo();
            if (activeInfo != null) {
                switch (activeInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        return getNetworkSubType(activeInfo);
                    case ConnectivityManager.TYPE_WIFI:
                        return TYPE_WIFI;
                }
            } else {
                return TYPE_NO_NETWORK;
            }

        } catch (Exception e) {

        } catch (Error e) {

        }
        return TYPE_UNKNOWN;
    }

    /**
     * EHRPD and the EVDO, HSPA and UMTS families count as 3G and LTE as 4G; unlisted subtypes
     * return TYPE_UNKNOWN, which isMobileNetwork then treats as not mobile.
     */
    private static byte getNetworkSubType(NetworkInfo activeInfo) {
        switch (activeInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            default:
                return TYPE_UNKNOWN;
        }
    }

    /**
     * Only a connected active network gives true; a null context, a missing service, no active
     * network or a thrown exception all give false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();
                if ((networkInfo != null)
                        && (networkInfo.isConnected()))
                    return true;
                connected = false;
            }
        } catch (Exception e) {
            return connected;
        }
        return connected;
    }

    /**
     * TYPE_NO_NETWORK and TYPE_UNKNOWN both reach the default and produce "unknown".
     */
    public static String getNetwokrTypeStr(Context context) {
        String netStr = "unknown";
        int type = getNetworkType(context);
        switch (type) {
            case TYPE_WIFI:
                netStr = "wifi";
                break;
            case TYPE_2G:
                netStr = "2G";
                break;
            case TYPE_3G:
                netStr = "3G";
                break;
            case TYPE_4G:
                netStr = "4G";
                break;
            default:
                break;
        }
        return netStr;
    }

    /**
     * With no active network the answer is false.
     */
    public static boolean isRoaming(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return (info != null) && (info.isRoaming());
    }

    /**
     * The operator of the registered network, read only when a telephony service exists.
     * A null or empty value falls back to defaultName.
     */
    public static String getNetworkOperatorName(Context context, final String defaultName) {
        String s = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            s = tm.getNetworkOperatorName();
        }
        return (!TextUtils.isEmpty(s)) ? s : defaultName;
    }

    /**
     * Returns the SSID as WifiInfo reports it, so any quotes WifiInfo adds are kept; a null
     * WifiInfo or SSID becomes the empty string.
     */
    public static String getWifiSSID(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        String name = wifiInfo.getSSID();
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * The lazy prefix runs to the first "= " that the slash-separated part can follow, so for "rtt
     * min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" group 2 is 12.3, the average. With no match approx
     * stays empty, parseFloat throws, and INVALID_PING_TIME (-126) is returned.
     */
    public static float getAvgPingFromResult(final String data) {
        String approx = "";
        final Pattern re = Pattern.compile(".*?=\\s([^\\/]*)\\/([^\\/]*)\\/([^\\/]*)\\/(.*?)\\sms",
                Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        final Matcher matcher = re.matcher(data);
        if (matcher.find()) {
            approx = matcher.group(2);
        }
        float retVal = INVALID_PING_TIME;
        try {
            retVal = Float.parseFloat(approx);
        } catch (Exception e) {
        }

        return retVal;
    }

    public static boolean isNetActive() {
        return m_bNetActive;
    }

    /**
     * Runs the system ping binary once with -W as its timeout in seconds, collects all of its
     * standard output and hands it to getAvgPingFromResult. An exec or read failure is logged and
     * leaves INVALID_PING_TIME, which is also what unparseable output yields.
     */
    public static float ping(final String netAddr, final int timeoutSecond) {
        Process proc = null;
        BufferedReader reader = null;
        float retVal = INVALID_PING_TIME;
        try {
            final String cmd = String.format(Locale.US, "/system/bin/ping -c 1 -W %d %s", timeoutSecond, netAddr);
            proc = Runtime.getRuntime().exec(cmd);
            final InputStream is = proc.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            char[] buff = new char[4096];
            int cbytesRead = 0;
            StringBuilder sb = new StringBuilder();
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((cbytesRead = reader.read(buff)) > 0) {
                sb.append(buff, 0, cbytesRead);
            }
            retVal = NetworkUtil.getAvgPingFromResult(sb.toString());
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            // Sits in finally so the child process is always passed on after a failure too; proc
            // is still null here if exec threw.
            ProcessUtils.destroyProcess(proc);
        }
        return retVal;
    }

    /**
     * Resolves the name through InetAddress and returns its textual address; any failure,
     * including an unknown host, returns "unknown".
     */
    public static String getDNSIp(String dns) {
        String dnsIP = "unknown";
        try {
            InetAddress addr = InetAddress.getByName(dns);
            dnsIP = addr.getHostAddress();
        } catch (UnknownHostException e) {
        } catch (Exception e) {
        }
        return dnsIP;
    }

    /**
     * Reads the net.dns1 system property through android.os.SystemProperties, giving "unknown"
     * when it is unset.
     */
    public static String getDNS() {
        return SystemProperties.get("net.dns1", "unknown");
    }

    /**
     * Sentinel that the ping helpers return when no average could be parsed; it is public and not
     * final, so other code can reassign it.
     */
    public static float INVALID_PING_TIME = -126;

    /**
     * The address isExternalNetworkEnabled pings: Google's DNS, unless the system property
     * armorfly.external.ping.host names another (the test runs point it at this machine).
     */
    static final String EXTERNAL_PING_HOST = System.getProperty("armorfly.external.ping.host", "8.8.8.8");

    /**
     * Succeeds only when the ping process exits with status 0, meaning its single echo was
     * answered. No timeout is passed, so waitFor blocks until ping ends by itself. Interruption or
     * an exec failure prints a trace and gives false, and a started process is destroyed in every
     * case.
     */
    public static boolean isExternalNetworkEnabled() {
        Runtime runtime = Runtime.getRuntime();
        Process p = null;
        boolean ret = false;
        try {
            p = runtime.exec("/system/bin/ping -c 1 " + EXTERNAL_PING_HOST); // ping google DNS.
            int status = p.waitFor();
            ret = status == 0;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return ret;
    }

    /**
     * Reads the mobile-data switch by reflection, looking up getMobileDataEnabled as a declared
     * method of the ConnectivityManager's runtime class; any failure, such as the method being
     * absent there, returns false.
     */
    public static boolean isMobileDataNetworkEnabled(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class conMgrClass = Class
                    .forName(conMgr.getClass().getName());
            Method mDataConn = conMgrClass.getDeclaredMethod("getMobileDataEnabled");
            mDataConn.setAccessible(true);
            return (boolean) mDataConn.invoke(conMgr);
        } catch (Exception e) {
            return false;
        }
    }
}

package com.cmcm.support;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support): the operator's country.
 */
public class DeviceInfo {
    /** The first three digits of the network operator (the MCC), or 0 when there is none. */
    public static int getMcc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        if (operator == null || operator.length() < 3) {
            return 0;
        }
        try {
            return Integer.parseInt(operator.substring(0, 3));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

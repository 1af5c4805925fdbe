/*
 * Left-pads the device's Android ID with '0' characters to at least 16 characters. A null ID gives
 * sixteen zeros, and a longer ID is returned unchanged.
 */
package ks.cm.antivirus.common.utils;

import android.content.Context;

import com.alterel.security.util.DeviceUtils;

public class AndroidIdUtils {

    public static String getPaddedAndroidId(Context context){
        String id = DeviceUtils.GetAndroidID(context);
        int len = id != null ? id.length() : 0;

        final int FIXED_LENGTH = 16;
        StringBuilder sb = new StringBuilder();
        if (FIXED_LENGTH > len){
            // For a 13-character ID this adds three zeros before it.
            int zeros = FIXED_LENGTH - len;
            for (int i = 0; i < zeros; ++i){
                sb.append('0');
            }
        }

        if (id != null){
            sb.append(id);
        }

        return sb.toString();
    }
}

/*
 * Resolves a per-device user id: it reads a value kept in system settings and, only when that is
 * empty, sends an HTTP GET whose query is built from device identifiers plus an MD5 signature. It
 * then checks the first line of the reply and writes it back to settings, so later calls find it
 * locally and skip the request.
 */
package com.drarivik.browser.model.impl.manager;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.utils.AppUtils;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserIdProvider {

  /**
   * Returns the stored id when one exists; otherwise returns the server id only if it is
   * well-formed and was saved. A null context gives "". When the server path fails, the locally
   * read value is returned, which is then empty or null.
   */
  public static String getUserId (Context context) {
    String userId = "";

    if (context != null) {
      String localUserId = Settings.System.getString(context.getContentResolver(), "King_Msg_User_Id");
      // 是否已单独保留过userID，若有，则不走请求服务器的逻辑再获取userId
      if (TextUtils.isEmpty(localUserId)) {
        String rtnServerUserId = requestUserIdFromServer(context);
        
        // 只有返回的txt内容末尾是"\n",才是符合规范的返回内容
        if (!TextUtils.isEmpty(rtnServerUserId) && (rtnServerUserId.endsWith("\n"))) {
          // endsWith already proved a newline exists, so indexOf is never -1; only the text before
          // the first newline is kept, e.g. "ab12...\nmore\n" keeps "ab12...".
          String serverUserId = rtnServerUserId.substring(0, rtnServerUserId.indexOf("\n"));
          if (isValidUserId(serverUserId)) {
            // A failed settings write falls through to the empty local value, so the next call
            // asks the server again.
            if (saveUserId(context, serverUserId)) {
              return serverUserId;
            }
          }
        }
      }
      // 服务器未返回可用的userId时沿用本地值
      userId = localUserId;
    }

    return userId;
  }
  
  private static boolean saveUserId(Context context, String userId) {
    boolean rtn = false;
    rtn = Settings.System.putString(context.getContentResolver(), "King_Msg_User_Id", userId);
    return rtn;
  }

  /**
   * Accepts 28 to 40 ASCII letters or digits: a 32-character hex string passes, while a
   * 27-character one or one containing '-' fails.
   */
  private static boolean isValidUserId(String userId) {
    if (!TextUtils.isEmpty(userId)) {
      if ((userId.length() >= 28) && (userId.length() <= 40)) {
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
        Matcher match = pattern.matcher(userId);
        return match.matches();
      }
    }
    return false;
  }
  
  /**
   * Returns the raw reply text from NetUtils.httpGet, with a timeout value of 10000.
   */
  private static String requestUserIdFromServer(Context context) {
    String response     = null;
    String url          = "https://mlb.userid.example/mlb/";
    String reqParamStr  = buildRequestParams(context);
    int timeout         = 10000;
    
    response = NetUtils.httpGet(url, reqParamStr, null, timeout);   
    
    return response;
  }
  
  private static String signParams(String orgStr) {
    return NetUtils.md5(orgStr);
  }
  
  /**
   * Each present field goes into the query and, in the same order, onto a signing string that
   * starts with "1". With only the partner id present, the query is "v=1&p=anlb&s=" + md5("1anlb"
   * + key). Absent fields are left out of both, so the server must rebuild the string in the same
   * order.
   */
  private static String buildRequestParams (Context context) {
    StringBuffer sb = new StringBuffer();
    String orgStr = "1";

    sb.append("v").append("=").append("1");
    
    String partnerId = "anlb";
    if (!TextUtils.isEmpty(partnerId)) {
      sb.append("&").append("p").append("=").append(partnerId);
      orgStr += partnerId;
    }

    // UDN
    String udn = AppUtils.encodeUdn(AppUtils.getRawUdn());
    if (!TextUtils.isEmpty(udn)) {
      sb.append("&").append("u").append("=").append(udn);  
      orgStr += udn;
    }

    // MacAddress
    String macAddress = "";
    String wifiDevId = NetUtils.getWifiDeviceId(context);
    if (!TextUtils.isEmpty(wifiDevId)) {
      // Colons are removed, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; this stripped form is
      // both sent and signed.
      macAddress = wifiDevId.replace(":", "");
      sb.append("&").append("m").append("=").append(macAddress);
      orgStr += macAddress;
    }

    // WLAN IP，源值为空，因此不会发送
    String wlanIp = "";
    
    if (!TextUtils.isEmpty(wlanIp)) {
      String ipAddress = NetUtils.hexToBytes(wlanIp);
      if (!TextUtils.isEmpty(ipAddress)) {
        sb.append("&").append("ip").append("=").append(ipAddress);
        orgStr += URLEncoder.encode(ipAddress);
      }
    }
    
    // Android ID
    String androidId = AppEnvUtils.getAndroidId();
    if (!TextUtils.isEmpty(androidId)) {
      sb.append("&").append("aid").append("=").append(androidId);
      orgStr += androidId;
    }
    
    // sig
    String key = "YOUR_SIGN_KEY";
    // The key enters only the digest and is never placed in the query.
    orgStr += key;               
    sb.append("&").append("s").append("=").append(signParams(orgStr));
        
    return sb.toString();
  }
  
}

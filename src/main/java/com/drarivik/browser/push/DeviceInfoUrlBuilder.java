/*
 * Collects the query parameters for a push device-info request, all filled in by the constructor.
 * The base URL comes from getBaseUrl and the params map is held by UrlBuilderBase. Instances come
 * from create, and setOldRegId can add one more parameter afterwards.
 */
package com.drarivik.browser.push;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.push.DeviceInfo;
import com.cmcm.push.PushConfig;
import com.drarivik.browser.env.ChannelManager;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;

import java.util.TimeZone;

public class DeviceInfoUrlBuilder
        extends UrlBuilderBase {

    /**
     * appflag, sdkversion and regtime are always set; mcc, cl, timezone and channel are added only
     * when their source returns a non-empty string.
     */
    protected DeviceInfoUrlBuilder(Context context) {
        super(context);
        addAppFlag();
        addSdkVersion();
        addMcc();
        addClientId();
        addTimezone();
        addChannel();
        addRegTime();
    }

    public static DeviceInfoUrlBuilder create(Context context) {
        return new DeviceInfoUrlBuilder(context);
    }

    private void addAppFlag() {
        params.put("appflag", "cmbrowser");
    }

    private void addSdkVersion() {
        int sdkVersion = DeviceUtils.getSdkVersion();
        params.put("sdkversion", String.valueOf(sdkVersion));
    }

    private void addMcc() {
        String mcc = DeviceInfo.getMcc(context);
        if (!TextUtils.isEmpty(mcc)) {
            params.put("mcc", mcc);
        }
    }

    private void addClientId() {
        String clientId = DeviceInfo.getClientId(context);
        if (!TextUtils.isEmpty(clientId)) {
            params.put("cl", clientId);
        }
    }

    private void addTimezone() {
        String id = TimeZone.getDefault().getID();
        if (!TextUtils.isEmpty(id)) {
            params.put("timezone", id);
        }
    }

    private void addChannel() {
        String channel = ChannelManager.getCnChannel(context);
        Logger.debug("UserDeviceInfoReporter ", "channel="+channel);
        if (!TextUtils.isEmpty(channel)) {
            params.put("channel", channel);
        }
    }

    private void addRegTime() {
        // The registration time is sent as the decimal string of the long read from PushConfig,
        // whatever its value.
        long regTime = PushConfig.getInstance(context).getRegTime();
        params.put("regtime", String.valueOf(regTime));
    }

    @Override
    protected String getBaseUrl() {
        return "http://push.example/deviceinfo";
    }

    /**
     * The old id is stored as given, without the emptiness check that the optional constructor
     * fields get.
     */
    public void setOldRegId(String oldRegId) {
        params.put("oregid", oldRegId);
    }
}

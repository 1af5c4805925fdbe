/*
 * Supplies the shared device and app fields sent with every report, as a URL-style query string.
 * Device fields are gathered lazily by loadDeviceInfo on the first getQueryString call and cached
 * in the fields. Channel, the brand2 device id, SDK level and the uptime stamp are read again on
 * each call.
 */
package com.cmcm.agent;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.DeviceID;

public class DefaultReportConfig extends ReportConfig {
    private Context appContext;
    private String uuid;
    private boolean initialized;
    private String serial;
    private int versionCode;
    private String mobileNetworkCode;
    private String secondaryCountry;
    private int mobileCountryCode;
    private String clientId;
    private String deviceModel;
    private boolean rooted;

    public DefaultReportConfig(Context context) {
        // Keeps only the application context, so the config never holds on to a shorter-lived
        // context such as an Activity.
        appContext = context.getApplicationContext();
    }


	@Override
	public String getQueryString() {
        // The flag is set only at the end of loadDeviceInfo, so if a lookup throws, the next call
        // tries the whole load again.
        if (!initialized) {
            loadDeviceInfo();
        }
        StringBuilder queryBuilder = new StringBuilder("");
        queryBuilder.append("uuid=").append(uuid);
        queryBuilder.append("&ver=").append(versionCode);
        queryBuilder.append("&mcc=").append(mobileCountryCode);
        queryBuilder.append("&mnc=").append(mobileNetworkCode);
        queryBuilder.append("&cl=").append(clientId);
        queryBuilder.append("&cn=").append(ReportUtils.getChannel(appContext));
        queryBuilder.append("&prodid=").append("149");
        queryBuilder.append("&xaid=").append(uuid);
        // Seconds since the epoch, cast to int; e.g. 1,234,567,890,123 ms becomes 1,234,567,890.
        queryBuilder.append("&uptime=").append((int)(System.currentTimeMillis() / 1000L));
        queryBuilder.append("&root2=").append(rooted);
        queryBuilder.append("&capi=").append(Build.VERSION.SDK_INT);
        queryBuilder.append("&brand2=").append(DeviceID.DevicecID());
        queryBuilder.append("&model2=").append(deviceModel);
        queryBuilder.append("&serial2=").append(serial);
        queryBuilder.append("&cn2=").append(secondaryCountry);
        // These five keys are always sent with empty values.
        queryBuilder.append("&rom=").append("");
        queryBuilder.append("&rom_ver=").append("");
        queryBuilder.append("&host_ver=").append("");
        queryBuilder.append("&plugin_vers=").append("");
        queryBuilder.append("&built_chnelid=").append("");
        if (isDebugMode()) {
            Log.d("KSupport", "get public data: " + queryBuilder);
        }
        return queryBuilder.toString();
	}

	@Override
	public Context getContext()
	{
		return appContext;
	}
	
    @Override
    public boolean isDebugMode()
    {
    	return false;
    }
    
    /**
     * Public, so it can also be called directly to refresh the cached fields.
     */
    public void loadDeviceInfo(){
        rooted = ReportUtils.isRooted();
        serial = ReportUtils.getSupportId();
        secondaryCountry = ReportUtils.getSecondaryChannel(appContext);
        uuid = ReportUtils.getDeviceId(appContext);
        versionCode = ReportUtils.getVersionCode(appContext);
        mobileCountryCode = ReportUtils.getSupportCode(appContext);
        deviceModel = ReportUtils.getEncodedDeviceId();
        clientId = ReportUtils.getLanguage(appContext);
        // Only the second part of the split SIM operator is kept; it is "" when the operator
        // string is shorter than five characters.
        mobileNetworkCode = ReportUtils.getSimOperatorParts(appContext)[1];
        initialized = true;
    }
}

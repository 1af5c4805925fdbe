/*
 * Builds report-request parameters through chained setters that each return this, with the base
 * URL from getBaseUrl and the params map held by UrlBuilderBase.
 */
package com.drarivik.browser.push;

import android.content.Context;
import android.text.TextUtils;

public class ReportUrlBuilder
        extends UrlBuilderBase {

    protected ReportUrlBuilder(Context context) {
        super(context);
    }

    public static ReportUrlBuilder create(Context context) {
        return new ReportUrlBuilder(context);
    }

    /**
     * Only 1 to 3 are stored; setAction(0) or setAction(4) adds nothing and leaves any earlier
     * action in place.
     */
    public ReportUrlBuilder setAction(int action) {
        if (action >= 1
                &&
                action <= 3) {
            params.put("action", String.valueOf(action));
        }
        return this;
    }

    /**
     * Empty or null ids are skipped, as in setRegId.
     */
    public ReportUrlBuilder setPushId(String pushId) {
        if (!TextUtils.isEmpty(pushId)) {
            params.put("pushid", pushId);
        }
        return this;
    }

    @Override
    protected String getBaseUrl() {
        return "http://push.example/report";
    }

    public ReportUrlBuilder setRegId(String regId) {
        if (!TextUtils.isEmpty(regId)) {
            params.put("regid", regId);
        }
        return this;
    }
}

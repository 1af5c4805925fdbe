/*
 * Abstract source of the context and shared query string a reporter needs; by default every event
 * is reported and debug output is off.
 */
package com.cmcm.agent;

import android.content.Context;

public abstract class ReportConfig {
    public abstract Context getContext();
    public abstract String getQueryString();

    public ReportLevel getReportLevel()
    {
        return ReportLevel.ALL;
    }

    public boolean isDebugMode()
    {
        return false;
    }

}

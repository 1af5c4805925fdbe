/*
 * Static wrappers over the Agent reporting library: initStats sets it up with a default config for
 * the context, and both report methods forward an event name and parameters, with reportEvent
 * always sending as non-immediate.
 */
package com.drarivik.browser;

import android.content.Context;

import com.cmcm.agent.Agent;
import com.cmcm.agent.DefaultReportConfig;

import java.util.HashMap;

public class StatsReporter {

    public static void initStats(Context context) {
        Agent.init(new DefaultReportConfig(context));
    }
    
    public static void reportEvent(String s, HashMap<String, String> params) {
    	Agent.report(s,params,false);
    }

    public static void reportEventFlagged(String s, HashMap<String, String> params, boolean immediate) {
    	Agent.report(s,params, immediate);
    }
}

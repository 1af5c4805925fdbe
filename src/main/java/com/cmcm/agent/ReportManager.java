/*
 * Turns named events into support-library events. start first spins up a background handler thread
 * and then builds a SupportClient whose context wraps the config. report then builds the event on
 * the caller's thread, adds a seconds timestamp and reports it, but only when the config's level
 * is ALL. report relies on start having created the client, which Agent.init ensures by calling
 * start right after construction.
 */
package com.cmcm.agent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cmcm.support.ISupportContext;
import com.cmcm.support.KSupportEnv;
import com.cmcm.support.SupportClient;
import com.cmcm.support.SupportEvent;

import java.util.Map;

class ReportManager {
    private ReportConfig config;
    private SupportClient reporter;

    private HandlerThread thread;
    private Handler handler;

    ReportManager(ReportConfig config) {
        this.config = config;
    }

    /**
     * The client reads public data, context, debug flag and environment through this adapter
     * rather than from the config directly.
     */
    private void setupReporter(ReportConfig config) {
        SupportContextImpl context = new SupportContextImpl(config);
        reporter = new SupportClient();
        reporter.init(context);
    }

    private void startThread() {
        thread = new HandlerThread("ActiveReporter");
        thread.start();
        // getLooper is valid only after thread.start(), which is why startThread starts the thread
        // first.
        handler = new ReportHandler(thread.getLooper());
    }

    void start() {
        startThread();
        setupReporter(config);
    }

    void report(String eventName, Map<String, String> params, boolean isLocal) {
        // The level is read on every call, so a config that changes its level takes effect for the
        // next event.
        if (config.getReportLevel() == ReportLevel.ALL) {
            SupportEvent event = new SupportEvent(reporter, eventName, isLocal);
            event.putAll(params);
            // uptime2 is seconds since the epoch as an int, the same form as uptime in the shared
            // query string.
            event.put("uptime2", (int) (System.currentTimeMillis() / 1000L));
            event.report();
        }
    }


    private class ReportHandler extends Handler {
        ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Adapter exposing the config to the support library; context and debug flag are captured once
     * at construction, while public data is rebuilt from getQueryString on every request.
     */
    private class SupportContextImpl implements ISupportContext {
        private ReportConfig config;
        private Context context;
        private boolean debug;

        SupportContextImpl(ReportConfig config) {
            this.config = config;
            this.context = config.getContext();
            this.debug = config.isDebugMode();
        }

        @Override
        public String getPublicData() {
            return this.config.getQueryString();
        }

        @Override
        public Context getContext() {
            return this.context;
        }

        @Override
        public Boolean isDebug() {
            return this.debug;
        }

        @Override
        public KSupportEnv.Environment getEnvironment() {
            // A new environment on each call; it holds no state, so every instance returns the
            // same values.
            return new ReportEnvironment();
        }
    }
}

package com.cmcm.support;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support). The real client sends
 * queued events to its collection server in batches; this one keeps the queue: each reported
 * event becomes one line, "name[ local]?public-data&amp;field=value...", in the file named by the
 * environment's getCacheName() in the app's files directory, holding at most getCacheLimit()
 * lines (the oldest go first). The queue goes to the collection server (here stats.example/kinfoc,
 * the stand-in server) as a POST of up to getBatchLimit() lines, at most once per
 * getMinReportInterval() (the first event of a process goes at once); sent lines leave the queue.
 */
public class SupportClient {
    private ISupportContext supportContext;
    private File queueFile;
    private int cacheLimit;
    private int batchLimit;
    private int minInterval;
    private long lastSent;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private static final String SERVER = "http://stats.example/kinfoc";

    public void init(ISupportContext context) {
        supportContext = context;
        Context appContext = context.getContext();
        KSupportEnv.Environment env = context.getEnvironment();
        queueFile = new File(appContext.getFilesDir(), env.getCacheName());
        cacheLimit = env.getCacheLimit();
        batchLimit = env.getBatchLimit();
        minInterval = env.getMinReportInterval();
    }

    String getPublicData() {
        return supportContext == null ? "" : supportContext.getPublicData();
    }

    /** Appends one event line to the queue. False before init or when the file cannot be written. */
    synchronized boolean enqueue(String line) {
        if (queueFile == null) {
            return false;
        }
        List<String> lines = readLines();
        lines.add(line);
        while (lines.size() > cacheLimit) {
            lines.remove(0);
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(queueFile, false));
            for (String l : lines) {
                out.println(l);
            }
            out.close();
            scheduleSend();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        if (!queueFile.isFile()) {
            return lines;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(queueFile));
            String l;
            while ((l = in.readLine()) != null) {
                lines.add(l);
            }
        } catch (IOException ignored) {
            // An unreadable queue starts again.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return lines;
    }

    private void scheduleSend() {
        long now = System.currentTimeMillis();
        if (lastSent != 0 && now - lastSent < minInterval) {
            return;
        }
        lastSent = now;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /** Posts the oldest batch of the queue; on a 200 answer those lines leave the queue. */
    private void send() {
        List<String> batch;
        synchronized (this) {
            List<String> lines = readLines();
            batch = new ArrayList<String>(lines.subList(0, Math.min(batchLimit, lines.size())));
        }
        if (batch.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (String l : batch) {
            body.append(l).append('\n');
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVER).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
        } catch (IOException e) {
            return; // kept for the next send
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        synchronized (this) {
            List<String> lines = readLines();
            lines.removeAll(batch);
            write(lines);
        }
    }

    private void write(List<String> lines) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(queueFile, false));
            for (String l : lines) {
                out.println(l);
            }
        } catch (IOException ignored) {
            // the sent lines stay queued
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

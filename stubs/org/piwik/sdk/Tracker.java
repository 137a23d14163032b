/*
 * Stand-in for the Piwik SDK's Tracker (see Piwik). track() queues a hit; once the dispatch
 * interval has passed since the last dispatch, whether or not another hit follows, every queued
 * hit is sent to the API URL as a GET carrying the site id and the hit's fields, each logged as it
 * is sent. Hits that fail stay queued for the next dispatch.
 */
package org.piwik.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Tracker {
    static final String LOGTAG = "PIWIK";
    private final TrackerConfig config;
    private final List<String> queue = new ArrayList<>();
    private final ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor();
    private long dispatchInterval = 120_000;
    private long lastDispatch;
    private boolean scheduled;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    public Tracker setDispatchInterval(long milliseconds) {
        dispatchInterval = milliseconds;
        return this;
    }

    public void track(TrackMe trackMe) {
        StringBuilder query = new StringBuilder("idsite=").append(config.siteId).append("&rec=1");
        try {
            for (Map.Entry<String, String> field : trackMe.fields.entrySet()) {
                query.append('&').append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        long delay;
        synchronized (queue) {
            queue.add(query.toString());
            if (scheduled) {
                return;
            }
            scheduled = true;
            delay = Math.max(0, lastDispatch + dispatchInterval - System.currentTimeMillis());
        }
        dispatcher.schedule(this::dispatch, delay, TimeUnit.MILLISECONDS);
    }

    private void dispatch() {
        List<String> hits;
        synchronized (queue) {
            hits = new ArrayList<>(queue);
            queue.clear();
            scheduled = false;
            lastDispatch = System.currentTimeMillis();
        }
        for (String hit : hits) {
            String url = config.apiUrl + (config.apiUrl.contains("?") ? "&" : "?") + hit;
            Log.i(LOGTAG, "dispatch: " + url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code >= 300) {
                    throw new IOException("HTTP " + code);
                }
            } catch (IOException e) {
                Log.w(LOGTAG, "dispatch failed, kept: " + url, e);
                synchronized (queue) {
                    queue.add(hit);
                }
            }
        }
    }
}

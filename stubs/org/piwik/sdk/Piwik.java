/*
 * Stand-in for the Piwik (Matomo) Android SDK, which is not served. Only what BinuTracker calls:
 * Piwik gives Trackers, TrackHelper builds TrackMe hits, CustomDimension adds dimensions, and
 * Tracker queues the hits and sends them to the tracking API as HTTP requests.
 */
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}

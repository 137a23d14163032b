/*
 * Stand-in for the Piwik SDK's TrackHelper (see Piwik): builders for screen and event hits.
 */
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class Screen {
        private final TrackMe trackMe = new TrackMe();

        Screen(String path) {
            trackMe.set("url", path);
        }

        public Screen title(String title) {
            trackMe.set("action_name", title);
            return this;
        }

        public TrackMe build() {
            return trackMe;
        }
    }

    public static class EventBuilder {
        private final TrackMe trackMe = new TrackMe();

        EventBuilder(String category, String action) {
            trackMe.set("e_c", category).set("e_a", action);
        }

        public EventBuilder name(String name) {
            trackMe.set("e_n", name);
            return this;
        }

        public TrackMe build() {
            return trackMe;
        }
    }
}

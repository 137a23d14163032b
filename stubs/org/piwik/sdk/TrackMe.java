/*
 * Stand-in for the Piwik SDK's TrackMe (see Piwik): one hit's query fields, in order.
 */
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackMe {
    final Map<String, String> fields = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
        return this;
    }
}

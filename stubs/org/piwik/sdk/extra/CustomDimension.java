/*
 * Stand-in for the Piwik SDK's CustomDimension (see Piwik): dimension<id> fields of a hit.
 */
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

public class CustomDimension {
    private CustomDimension() {
    }

    public static boolean setDimension(TrackMe trackMe, int dimensionId, String value) {
        if (dimensionId < 1 || value == null) {
            return false;
        }
        trackMe.set("dimension" + dimensionId, value);
        return true;
    }
}

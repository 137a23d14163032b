/*
 * Holds one start-to-end range with complete and dirty flags and a list of string entries, and
 * prints them as a compact summary.
 */
package nu.bi.binuproxy.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SessionSegment {
    long start;
    long end;
    boolean complete;
    boolean dirty;
    List<String> entries = new ArrayList<>();

    SessionSegment(long start, long end, boolean complete) {
        this.start = start;
        this.end = end;
        this.complete = complete;
        this.dirty = false;
    }

    // Formats as [start, length, complete, dirty, entry count]
    @Override
    public final String toString() {
        // The length is end minus start, so start 10 and end 25 prints 15, and each flag prints as
        // 1 or 0.
        return String.format(Locale.US, "[%d, %d, %d, %d, %d]", start, end - start, (complete ? 1 : 0), (dirty ? 1 : 0), entries.size());
    }
}

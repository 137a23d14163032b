package nu.bi.binuproxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time-of-day pair. Both constructors reject ranges shorter than 30 minutes (1,800,000 ms).
 */
@SuppressWarnings("unused")
public final class TimeRange {
    final Calendar startTime;
    final Calendar endTime;

    /**
     * Create time range instance. Must be at least 30 minutes long.
     *
     * @param startTime HH:mm
     * @param endTime   HH:mm
     */
    public TimeRange(String startTime, String endTime) throws IllegalArgumentException {
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        Calendar s = Calendar.getInstance();
        Calendar e = Calendar.getInstance();
        try {
            // HH:mm alone places both times on the formatter's base day, so only time of day is
            // compared. A range crossing midnight, such as "22:00" to "01:00", gives a negative
            // difference and is rejected.
            s.setTime(df.parse(startTime));
            e.setTime(df.parse(endTime));
            if (e.getTimeInMillis() - s.getTimeInMillis() < 30 * 60 * 1000)
                throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
            this.startTime = s;
            this.endTime = e;
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Create time range instance. Must be at least 30 minutes long.
     *
     * @param startTime Calendar instance
     * @param endTime   Calendar instance
     */
    public TimeRange(Calendar startTime, Calendar endTime) throws IllegalArgumentException {
        // Both calendars are stored as given, not copied, so later changes to them change this
        // range.
        if (endTime.getTimeInMillis() - startTime.getTimeInMillis() < 30 * 60 * 1000)
            throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * True when the time of day of the given time lies in this range, its end excluded.
     */
    final boolean contains(Calendar time) {
        int minute = minuteOfDay(time);
        return minute >= minuteOfDay(startTime) && minute < minuteOfDay(endTime);
    }

    private static int minuteOfDay(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    @Override
    public final String toString() {
        // Prints only hours and minutes, for example "08:00-17:30". The date part is dropped.
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        return df.format(startTime.getTime()) + '-' + df.format(endTime.getTime());
    }
}

/*
 * Wraps a Calendar as a pooled date-time value, built either from the current clock or from
 * explicit fields and read back one field at a time. Months are 1-based here and 0-based inside
 * Calendar, hence the -1 on the way in and the +1 on the way out.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateTime extends PooledObject {
    private Calendar calendar = Calendar.getInstance();

    public DateTime() {
        super((byte) 20);
        calendar.setTime(new Date(System.currentTimeMillis()));
    }

    /**
     * month is 1-based, as getMonth returns it.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        super((byte) 20);
        // Calendar.getInstance already holds the current time, so fields not set here, such as
        // milliseconds, keep the values of the moment of creation.
        calendar.set(1, year);
        calendar.set(2, month - 1);
        calendar.set(5, day);
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, second);
    }

    public DateTime(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public final int getYear() {
        return calendar.get(1);
    }

    public final int getMonth() {
        return calendar.get(2) + 1;
    }

    public final int getDay() {
        return calendar.get(5);
    }

    public final int getHour() {
        return calendar.get(11);
    }

    public final int getMinute() {
        return calendar.get(12);
    }

    public final int getSecond() {
        return calendar.get(13);
    }
}

/*
 * Stand-in for the HR base platform: date helpers. Day arithmetic keeps the time of day;
 * dayBefore compares calendar days; dateDiff is the milliseconds from the first date to the second.
 */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addDays(int days, Date date) {
        return addDay(date, days);
    }

    public static Date getBeforeDay(Date date) {
        return addDay(date, -1);
    }

    /**
     * Whether the first date's day comes before the second's.
     */
    public static boolean dayBefore(Date date, Date other) {
        return startOfDay(date).before(startOfDay(other));
    }

    public static long dateDiff(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    public static boolean isBeforeOrEqualNow(Date date) {
        return date != null && !date.after(new Date());
    }

    public static Date getSysMaxDate() {
        return HRBaseUtils.getMaxEndDate();
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

/*
 * Stand-in for the HR base platform: the end date of a row that has not ended, 2999-12-31.
 */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class HRBaseUtils {
    private HRBaseUtils() {
    }

    public static Date getMaxEndDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}

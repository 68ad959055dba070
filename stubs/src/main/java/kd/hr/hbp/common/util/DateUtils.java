/* Stand-in for the HR platform's date helper. */
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    private DateUtils() {
    }

    /** Whole days between the two dates, in either order. */
    public static long getIntervalDays(Date from, Date to) {
        return Math.abs(TimeUnit.MILLISECONDS.toDays(HRDateTimeUtils.truncateDate(to).getTime() - HRDateTimeUtils.truncateDate(from).getTime()));
    }
}

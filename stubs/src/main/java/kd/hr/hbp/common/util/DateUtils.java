/* Stand-in for the HR platform's date helper. */
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    private DateUtils() {
    }

    /** Whole days from the first date to the second (negative when the second is earlier). */
    public static long getIntervalDays(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(HRDateTimeUtils.truncateDate(to).getTime() - HRDateTimeUtils.truncateDate(from).getTime());
    }
}

/* Stand-in for the performance-base module's date helper. */
package kd.opmc.pbs.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class OpmcDateUtils {

    private OpmcDateUtils() {
    }

    /** The default business end date of an open-ended record: 2999-12-31. */
    public static Date getDefaultBsled() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}

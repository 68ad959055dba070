/*
 * Cycle helpers for the evaluation objects of an assessment activity.
 */
package kd.opmc.epa.common.utils.activity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalObjectUtils {

    /** Tag letter of the month cycles ("M1" ... "M12"). */
    private static final char MONTH = 'M';
    /** Tag letter of the quarter cycles ("Q1" ... "Q4"). */
    private static final char QUARTER = 'Q';
    /** Tag letter of the half-year cycles ("H1", "H2"). */
    private static final char HALF = 'H';
    private static final int MONTHS_OF_YEAR = 12;
    private static final int MONTHS_OF_QUARTER = 3;
    private static final int MONTHS_OF_HALF = 6;

    private EvalObjectUtils() {
    }

    /**
     * For a scheme assessed in months, collects the month cycles (year + month tag, e.g. "2024M8",
     * the form of an object's startcycle and endcycle) that an object covering the given activity
     * period may start and end with. leftTag receives every month from the scheme's start
     * (startyear + starttimetag) up to the first month of the period; rightTag every month from the
     * last month of the period up to the scheme's end (endyear + endtimetag). A scheme without an
     * end leaves rightTag empty. The period is a year and a tag ("2024M8", "2024Q3", "2024H1",
     * "2024Y"); it also goes into both sets, so that an object whose cycle is the period itself
     * covers it.
     *
     * @param scheme   the assessment scheme with its cycle fields
     * @param period   the activity's period
     * @param leftTag  receives the possible start cycles
     * @param rightTag receives the possible end cycles
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag,
        Set<String> rightTag) {
        int periodYear = Integer.parseInt(period.substring(0, 4));
        String periodTag = period.substring(4);
        int[] periodMonths = monthRange(periodTag);
        int periodStart = monthIndex(periodYear, periodMonths[0]);
        int periodEnd = monthIndex(periodYear, periodMonths[1]);

        int schemeStart = monthIndex(yearOf(scheme.getDate("startyear")),
            monthRange(scheme.getDynamicObject("starttimetag").getString("name"))[0]);
        for (int index = schemeStart; index <= periodStart; index++) {
            leftTag.add(monthCycle(index));
        }
        if (schemeStart <= periodStart) {
            leftTag.add(period);
        }

        Date endYear = scheme.getDate("endyear");
        if (endYear == null) {
            return;
        }
        DynamicObject endTimeTag = scheme.getDynamicObject("endtimetag");
        int endMonth = endTimeTag == null ? MONTHS_OF_YEAR : monthRange(endTimeTag.getString("name"))[1];
        int schemeEnd = monthIndex(yearOf(endYear), endMonth);
        for (int index = periodEnd; index <= schemeEnd; index++) {
            rightTag.add(monthCycle(index));
        }
        if (periodEnd <= schemeEnd) {
            rightTag.add(period);
        }
    }

    /** First and last month (1-12) of a cycle tag: "M8" is 8..8, "Q3" 7..9, "H1" 1..6, "Y" 1..12. */
    private static int[] monthRange(String tag) {
        char kind = tag.charAt(0);
        if (tag.length() > 1) {
            int number = Integer.parseInt(tag.substring(1));
            if (kind == MONTH) {
                return new int[] {number, number};
            }
            if (kind == QUARTER) {
                return new int[] {(number - 1) * MONTHS_OF_QUARTER + 1, number * MONTHS_OF_QUARTER};
            }
            if (kind == HALF) {
                return new int[] {(number - 1) * MONTHS_OF_HALF + 1, number * MONTHS_OF_HALF};
            }
        }
        return new int[] {1, MONTHS_OF_YEAR};
    }

    /** Months counted from year 0, so that consecutive months have consecutive indexes. */
    private static int monthIndex(int year, int month) {
        return year * MONTHS_OF_YEAR + month - 1;
    }

    /** The month cycle of a month index, e.g. "2024M8". */
    private static String monthCycle(int index) {
        return (index / MONTHS_OF_YEAR) + String.valueOf(MONTH) + (index % MONTHS_OF_YEAR + 1);
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}

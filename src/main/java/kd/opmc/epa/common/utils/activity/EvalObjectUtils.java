/*
 * Helpers on evaluation objects of a scheme. getSchemeMonthPeriodStr serves month schemes: it
 * fills the month cycles an assessment object may start in (from the start of the scheme's start
 * year up to the assessment period) and the ones it may end in (from the period up to the end of
 * the scheme's end year), so that an object whose start and end cycles lie in these sets covers
 * the period.
 *
 * Cycles are written as the year followed by "M" and the month number without a leading zero, the
 * way AssessObjectDomainService writes them (a year followed by a month time tag such as "M8", or
 * "M12" for the end of a year).
 */
package kd.opmc.epa.common.utils.activity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalObjectUtils {

    private static final String MONTH_TAG = "M";

    private static final int MONTHS_OF_YEAR = 12;

    /**
     * Position of the month number in a month period: after the four-digit year and the "M".
     */
    private static final int MONTH_NUMBER_START = 5;

    /**
     * Fills leftTag with every month cycle from January of the scheme's start year (startyear) up
     * to and including the period, and rightTag with every month cycle from the period up to and
     * including December of the scheme's end year (endyear). The whole years are taken because an
     * object's cycles are written both from the scheme's time tags and from the activity's year and
     * time tag. A scheme with no end year leaves rightTag empty, which the callers take as "no end
     * to check". The period is a month period such as "2023M5".
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag,
            Set<String> rightTag) {
        int periodMonthIndex = toMonthIndex(Integer.parseInt(period.substring(0, 4)),
                Integer.parseInt(period.substring(MONTH_NUMBER_START)));
        int startMonthIndex = toMonthIndex(getYear(scheme.getDate("startyear")), 1);
        addMonthCycles(leftTag, startMonthIndex, periodMonthIndex);
        Date endYear = scheme.getDate("endyear");
        if (endYear != null) {
            int endMonthIndex = toMonthIndex(getYear(endYear), MONTHS_OF_YEAR);
            addMonthCycles(rightTag, periodMonthIndex, endMonthIndex);
        }
    }

    /**
     * Adds the cycles from one month index to another, both included; nothing when from is after
     * to.
     */
    private static void addMonthCycles(Set<String> cycles, int fromMonthIndex, int toMonthIndex) {
        for (int monthIndex = fromMonthIndex; monthIndex <= toMonthIndex; monthIndex++) {
            cycles.add((monthIndex / MONTHS_OF_YEAR) + MONTH_TAG + (monthIndex % MONTHS_OF_YEAR + 1));
        }
    }

    /**
     * Counts months from year 0, so that consecutive months have consecutive indexes.
     */
    private static int toMonthIndex(int year, int month) {
        return year * MONTHS_OF_YEAR + month - 1;
    }

    private static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}

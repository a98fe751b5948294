/*
 * Gives AppPeriodFragment one whole previous day, which, unlike the other tabs, ends at a fixed
 * point rather than now.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import java.util.Calendar;

/**
 * AppUsageStatisticsActivity tab: the app's usage from yesterday 00:00 until today 00:00.
 */
public class YesterdayFragment extends AppPeriodFragment {

    @Override
    Calendar[] range() {
        Calendar start = today();
        // add, unlike set, rolls over months and years, so 1 March becomes the last day of
        // February.
        start.add(Calendar.DATE, -1);
        // A second today() call gives a separate Calendar; reusing start here would end the range
        // at yesterday.
        return new Calendar[]{start, today()};
    }
}

/*
 * Gives AppPeriodFragment the span to query, from the start of the current month up to now.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import java.util.Calendar;

/**
 * AppUsageStatisticsActivity tab: the app's usage from the 1st of this month, 00:00, until now.
 */
public class MonthFragment extends AppPeriodFragment {

    @Override
    Calendar[] range() {
        Calendar start = today();
        // set keeps the year, month and time of today(), so a start of 15 March 00:00 becomes 1
        // March 00:00.
        start.set(Calendar.DAY_OF_MONTH, 1);
        return new Calendar[]{start, Calendar.getInstance()};
    }
}

/*
 * Gives AppPeriodFragment the span to query, from the first day of the current week up to now.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import java.util.Calendar;

/**
 * AppUsageStatisticsActivity tab: the app's usage from the first day of this week, 00:00, until now.
 */
public class WeekFragment extends AppPeriodFragment {

    @Override
    Calendar[] range() {
        Calendar start = today();
        // getFirstDayOfWeek follows the default locale, for example Sunday or Monday, so the start
        // moves back zero to six days within the same week.
        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        return new Calendar[]{start, Calendar.getInstance()};
    }
}

/*
 * Gives AppPeriodFragment the span to query, from the start of the current day up to now.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import java.util.Calendar;

/**
 * AppUsageStatisticsActivity tab: the app's usage from today 00:00 until now.
 */
public class TodayFragment extends AppPeriodFragment {

    @Override
    Calendar[] range() {
        // Calendar.getInstance() is read on each call, so the end is always the moment of the
        // call.
        return new Calendar[]{today(), Calendar.getInstance()};
    }
}

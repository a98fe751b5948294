/*
 * Plugs a different list of ranges and a different chart step into WeeklyUsageFragment, so the
 * inherited list and chart code runs unchanged over days instead of weeks.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;

import java.util.List;

/**
 * The "daily" tab: the weekly tab's list over SubscriberInfoProvider.getDailyInfo, charted with
 * Interval 1.
 */
public class DailyFragment extends WeeklyUsageFragment {

    @Override
    List<DateRange> ranges() {
        // getContext() is only non-null while the fragment is attached, so this must be called
        // from an attached state.
        return SubscriberInfoProvider.getDailyInfo(getContext());
    }

    @Override
    int interval() {
        return 1;
    }
}

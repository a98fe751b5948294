/*
 * Builds DateRange lists for the usage tabs from the current clock. Every range is derived from
 * startOfToday and then stepped back by a day, week, month or year. Each DateRange gets its own
 * cloned start and end, so later steps of a loop never move ranges that were already added.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;

import com.zenneria.datamanagerandinternetspeed.model.DateRange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The time ranges the usage screens query. Days start at 00:00 and each range ends where the next
 * one starts. Lists are newest first. Labels use the default locale: days "dd-MMM-yyyy", weeks
 * "dd-MMM-yyyy - dd-MMM-yyyy" (first and last day), months "MMM-yyyy", years "yyyy".
 */
public class SubscriberInfoProvider {

    /**
     * The number of ranges in each list: days, weeks, months and years.
     */
    private static final int DAYS = 7;
    private static final int WEEKS = 4;
    private static final int MONTHS = 6;
    private static final int YEARS = 3;

    /**
     * The current period as a one-item list. The period is today, the day MDataService and
     * InternetSpeedService store under today's key.
     */
    public static List<DateRange> getSubscriptionInfoList(Context context) {
        List<DateRange> list = new ArrayList<>();
        // The same range as getDailyItemInfo, wrapped in a list so callers can iterate it like the
        // other lists.
        list.add(getDailyItemInfo(context));
        return list;
    }

    /**
     * Today, 00:00 to 00:00 of tomorrow.
     */
    public static DateRange getDailyItemInfo(Context context) {
        return dayRange(startOfToday());
    }

    /**
     * This week, from the locale's first day of the week to the same day a week later.
     */
    public static DateRange getWeeklyItemInfo(Context context) {
        return weekRange(startOfThisWeek());
    }

    /**
     * The last seven days, today first.
     */
    public static List<DateRange> getDailyInfo(Context context) {
        List<DateRange> list = new ArrayList<>();
        Calendar start = startOfToday();
        for (int i = 0; i < DAYS; i++) {
            list.add(dayRange(start));
            // The shared calendar is moved back only after dayRange has cloned it. Starting at
            // today 00:00, the list holds today, yesterday and so on, seven days in all.
            start.add(Calendar.DAY_OF_MONTH, -1);
        }
        return list;
    }

    /**
     * This week and the three before it.
     */
    public static List<DateRange> getWeeklyInfo(Context context) {
        List<DateRange> list = new ArrayList<>();
        Calendar start = startOfThisWeek();
        for (int i = 0; i < WEEKS; i++) {
            list.add(weekRange(start));
            // Moves to the first day of the previous week, so with a Monday start the list holds
            // four back-to-back Monday-to-Sunday ranges.
            start.add(Calendar.DAY_OF_MONTH, -7);
        }
        return list;
    }

    /**
     * This month and the five before it, each from its first day.
     */
    public static List<DateRange> getMonthlyInfo(Context context) {
        DateFormat labelFormat = new SimpleDateFormat("MMM-yyyy");
        List<DateRange> list = new ArrayList<>();
        Calendar start = startOfToday();
        // Set after startOfToday, so the time is already 00:00 on day 1.
        start.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < MONTHS; i++) {
            // The end is a clone moved one month forward, so a 31-day month and February both end
            // exactly at the first day of the next month.
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
            list.add(new DateRange((Calendar) start.clone(), end, labelFormat.format(start.getTime())));
            // Stepping back from day 1 can never overflow the day, because every month has a day
            // 1.
            start.add(Calendar.MONTH, -1);
        }
        return list;
    }

    /**
     * This year and the two before it, each from the 1st of January.
     */
    public static List<DateRange> getYearlyInfo(Context context) {
        DateFormat labelFormat = new SimpleDateFormat("yyyy");
        List<DateRange> list = new ArrayList<>();
        Calendar start = startOfToday();
        // Day 1 of the year, at 00:00 from startOfToday, is 1 January at midnight.
        start.set(Calendar.DAY_OF_YEAR, 1);
        for (int i = 0; i < YEARS; i++) {
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
            list.add(new DateRange((Calendar) start.clone(), end, labelFormat.format(start.getTime())));
            start.add(Calendar.YEAR, -1);
        }
        return list;
    }

    /**
     * Today at 00:00.
     */
    public static Calendar startOfToday() {
        // getInstance uses the default time zone and locale, so every boundary follows the
        // device's local midnight and week start.
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY clears the 24-hour hour, so 15:30 becomes 00:00; setting HOUR would give
        // 12:00 in the afternoon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Goes back from today to the locale's first day of the week.
     */
    private static Calendar startOfThisWeek() {
        Calendar calendar = startOfToday();
        // Counts the days back to the week start. A Sunday-first locale on a Wednesday gives (4 -
        // 1 + 7) % 7 = 3, and a Monday-first locale on a Sunday gives (1 - 2 + 7) % 7 = 6. The + 7
        // keeps the value from going negative before the %.
        int daysSinceWeekStart = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart);
        return calendar;
    }

    private static DateRange dayRange(Calendar start) {
        DateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy");
        // Both the range's start and end are copies, so the caller's calendar, which its loop
        // keeps moving, is never shared with a stored range.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        return new DateRange((Calendar) start.clone(), end, dayFormat.format(start.getTime()));
    }

    private static DateRange weekRange(Calendar start) {
        DateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 7);
        // The label shows the last day inside the range, one day before the exclusive end.
        Calendar lastDay = (Calendar) end.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        String label = dayFormat.format(start.getTime()) + " - " + dayFormat.format(lastDay.getTime());
        return new DateRange((Calendar) start.clone(), end, label);
    }
}

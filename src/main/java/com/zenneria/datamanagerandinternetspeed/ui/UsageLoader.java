/*
 * Both public loaders share lastDays. It walks back thirty calendar days from now, reads each
 * day's JSON from one SharedPreferences file, and turns it into a DailyUsage either directly or
 * through toDailyUsage. The list keeps that order, today first.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the last thirty days of stored usage, today first, under the same dd-MMM-yyyy keys
 * (default locale) that UsageStore.setDefaults seeds. A day with no entry gives a zero record
 * carrying its date.
 */
public class UsageLoader {

    private static final int DAYS = 30;

    /**
     * From M on: the UsageRecord days of "SimpleViewMDataUsage" as DailyUsage (see toDailyUsage).
     */
    public static List<DailyUsage> getDailyUsages(Context context) throws ParseException {
        return lastDays(context, "SimpleViewMDataUsage", true);
    }

    /**
     * Before M: the DailyUsage days of "DataUsageFragment", as stored.
     */
    public static List<DailyUsage> getDailyUsagesLegacy(Context context) throws ParseException {
        return lastDays(context, "DataUsageFragment", false);
    }

    /**
     * A UsageRecord as a DailyUsage: mobile is both SIMs received and sent, Wi-Fi the Wi-Fi
     * received and sent, total the two together.
     */
    public static DailyUsage toDailyUsage(String date, UsageRecord record) {
        DailyUsage usage = new DailyUsage();
        usage.setDate(date);
        // For example, SIM one with 3 MB received and 1 MB sent plus SIM two with 2 MB received
        // and nothing sent gives 6 MB of mobile.
        usage.setMobileBytes(record.getSimOneRx() + record.getSimOneTx() + record.getSimTwoRx() + record.getSimTwoTx());
        usage.setWifiBytes(record.getWifiRx() + record.getWifiTx());
        usage.setTotalBytes(usage.getMobileBytes() + usage.getWifiBytes());
        return usage;
    }

    private static List<DailyUsage> lastDays(Context context, String prefsName, boolean usageRecords) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Gson gson = new Gson();
        List<DailyUsage> usages = new ArrayList<>();
        // The time of day is left as it is, since only the formatted date is used as the key.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < DAYS; i++) {
            // This key must match the writer's format and locale exactly, or the day reads as
            // having no entry.
            String date = dateFormat.format(calendar.getTime());
            String json = prefs.getString(date, "");
            DailyUsage usage;
            // A missing key falls back to the default, so that day keeps DailyUsage's initial byte
            // values and only gets its date set.
            if (json.equals("")) {
                usage = new DailyUsage();
                usage.setDate(date);
            } else if (usageRecords) {
                usage = toDailyUsage(date, gson.fromJson(json, UsageRecord.class));
            } else {
                // Legacy entries are already stored as DailyUsage JSON, date included, so they are
                // used as read.
                usage = gson.fromJson(json, DailyUsage.class);
            }
            usages.add(usage);
            // Stepping back by DAY_OF_MONTH crosses month and year ends: from the 1st it moves to
            // the last day of the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return usages;
    }
}

/*
 * Chart screen that loads the usage rows for the chosen interval and sums mobile plus Wi-Fi across
 * them. When that sum is zero it shows a no-data message; otherwise it hands the rows to
 * UsageChartView, with isPie deciding the drawing mode. loadRows is static and needs only a
 * Context, so the rows come from SharedPreferences caches or UsageLoader, not from the activity's
 * state.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.ui.UsageChartView;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.UsageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One stacked bar (mobile, Wi-Fi) per usage row of the "Interval" extra. PiChartActivity is the
 * same screen drawing a pie instead.
 */
public class StackedBarChartActivity extends ToolbarActivity {

    /**
     * Hook for subclasses. It is read once for the title and once for the chart mode.
     */
    boolean isPie() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        setupToolbar(isPie() ? R.string.chart_pie_title : R.string.chart_bar_title);

        // Without the extra, the interval defaults to 5, the per-day records.
        List<DailyUsage> rows = loadRows(getApplicationContext(), getIntent().getIntExtra("Interval", 5));
        long total = 0;
        for (DailyUsage row : rows) {
            total += row.getMobileBytes() + row.getWifiBytes();
        }
        // A zero total also covers an empty list, so the chart is never given rows that would draw
        // nothing.
        if (total == 0) {
            findViewById(R.id.chartScrollView).setVisibility(View.GONE);
            findViewById(R.id.txtChartNoData).setVisibility(View.VISIBLE);
        } else {
            ((UsageChartView) findViewById(R.id.usageChartView)).setData(rows, isPie());
        }
    }

    /**
     * Interval 1 to 4: the rows UsageRefreshTask cached in "DailyUsage", "WeeklyUsage",
     * "MonthlyUsage" or "YearlyUsage" for the ranges that tab lists, newest first; 5: UsageLoader's
     * day records. Each row is a DailyUsage with the label as date, both SIMs as mobile bytes and
     * Wi-Fi as Wi-Fi bytes.
     */
    public static List<DailyUsage> loadRows(Context context, int interval) {
        List<DailyUsage> rows = new ArrayList<>();
        // Below API 23 the legacy loader is used. A ParseException gives an empty list instead of
        // failing the screen.
        if (interval == 5) {
            try {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? UsageLoader.getDailyUsagesLegacy(context) : UsageLoader.getDailyUsages(context);
            } catch (ParseException e) {
                e.printStackTrace();
                return rows;
            }
        }
        String[] names = {"DailyUsage", "WeeklyUsage", "MonthlyUsage", "YearlyUsage"};
        // Intervals outside 1 to 4 fall back to the daily cache and the daily ranges; for example,
        // 0 reads DailyUsage using getDailyInfo's ranges.
        String name = interval >= 1 && interval <= 4 ? names[interval - 1] : names[0];
        List<DateRange> ranges = interval == 2 ? SubscriberInfoProvider.getWeeklyInfo(context) : interval == 3
                ? SubscriberInfoProvider.getMonthlyInfo(context) : interval == 4 ? SubscriberInfoProvider.getYearlyInfo(context)
                : SubscriberInfoProvider.getDailyInfo(context);
        SharedPreferences cached = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Rows follow the order of the ranges. A range with no cached JSON under its label is
        // skipped, so the list can be shorter than the ranges.
        for (DateRange range : ranges) {
            String json = cached.getString(range.getLabel(), null);
            if (json == null) {
                continue;
            }
            rows.add(UsageLoader.toDailyUsage(range.getLabel(), gson.fromJson(json, UsageRecord.class)));
        }
        return rows;
    }
}

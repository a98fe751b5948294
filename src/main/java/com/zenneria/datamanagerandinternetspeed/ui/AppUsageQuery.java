/*
 * Builds the per-app usage list in three steps: pick a byte source by API level, gather counts
 * keyed by uid, then attach label and icon from the installed-app list and sort. On M and later
 * queryByUid sums NetworkStatsManager summary buckets over the window that range computes;
 * earlier, readSinceSnapshot subtracts saved counters from live ones. load is the only public
 * entry and it blocks on the package manager and system queries, so AppUsageLoader calls it from
 * doInBackground.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;

import com.zenneria.datamanagerandinternetspeed.model.DateRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-app traffic for the lists of AppUsageLoader and BackgroundUsageLoader. Period 0..6: last
 * hour, last 12 hours, today, yesterday, this week, this month, all time. SIM number 0 and 1 are
 * the mobile network of SIM one and SIM two (subscriber ids from "MultipleSim"), 2 is Wi-Fi.
 * Below API 23 neither is used: the counts are TrafficStats since the snapshot UsageStore.saveAppStats
 * wrote in "LollipopAppData", all of it counted as background.
 */
public class AppUsageQuery {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /**
     * One app's bytes. Foreground is traffic in Bucket.STATE_FOREGROUND, background all the rest.
     */
    public static class AppEntry {
        /**
         * Name, package, uid and icon stay unset until load copies them from ApplicationInfo; the
         * query methods fill only the byte counts.
         */
        public String appName;
        public String packageName;
        public int uid;
        public Drawable icon;
        public long backgroundRx, backgroundTx, foregroundRx, foregroundTx;

        public long getRx() {
            return backgroundRx + foregroundRx;
        }

        public long getTx() {
            return backgroundTx + foregroundTx;
        }

        /**
         * With rx 1200 and tx 300 this gives 1500, the value both the zero filter and the sort
         * use.
         */
        public long getTotal() {
            return getRx() + getTx();
        }
    }

    /**
     * The installed apps with traffic, largest total first. Packages sharing a uid share its
     * traffic, so each uid is listed once, under its first package. A failed query (no usage
     * access) gives what was read so far, usually nothing.
     */
    public static List<AppEntry> load(Context context, int period, int simNumber) {
        // Created outside the try, so entries added before a failure are still returned.
        List<AppEntry> entries = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            Map<Integer, AppEntry> byUid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? queryByUid(context, period, simNumber) : readSinceSnapshot(context, apps);
            for (ApplicationInfo app : apps) {
                // remove rather than get, so a later package with the same uid finds nothing and
                // is skipped; this is how each uid is listed once.
                AppEntry entry = byUid.remove(app.uid);
                // Uids without any bucket and totals of zero or below, which the snapshot
                // subtraction can give, are left out.
                if (entry == null || entry.getTotal() <= 0)
                    continue;
                // Label and icon are loaded only for apps that are kept, as these calls are the
                // costly part of the loop.
                entry.appName = app.loadLabel(pm).toString();
                entry.packageName = app.packageName;
                entry.uid = app.uid;
                entry.icon = app.loadIcon(pm);
                entries.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                // Descending by total; comparing instead of subtracting keeps large longs from
                // overflowing into the wrong sign.
                return b.getTotal() > a.getTotal() ? 1 : (b.getTotal() < a.getTotal() ? -1 : 0);
            }
        });
        return entries;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Map<Integer, AppEntry> queryByUid(Context context, int period, int simNumber) throws RemoteException {
        SharedPreferences prefs = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
        // simNumber 2 queries Wi-Fi; every other value queries the mobile network.
        int networkType = simNumber == 2 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // For mobile, simNumber 1 reads ImsiSimTwo and every other value ImsiSimOne; getString
        // gives null when that key was never saved.
        String subscriberId = simNumber == 2 ? "" : prefs.getString(simNumber == 1 ? "ImsiSimTwo" : "ImsiSimOne", null);
        long[] range = range(context, period);
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        // Any exception from this call propagates to the catch in load.
        NetworkStats stats = networkStatsManager.querySummary(networkType, subscriberId, range[0], range[1]);
        Map<Integer, AppEntry> byUid = new HashMap<>();
        // One Bucket is reused; getNextBucket overwrites it, so its values are added to the entry
        // before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        // A uid can appear in several buckets, so counts are summed, not assigned.
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            AppEntry entry = byUid.get(bucket.getUid());
            if (entry == null) {
                entry = new AppEntry();
                byUid.put(bucket.getUid(), entry);
            }
            // Any state other than STATE_FOREGROUND lands in the background fields.
            if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                entry.foregroundRx += bucket.getRxBytes();
                entry.foregroundTx += bucket.getTxBytes();
            } else {
                entry.backgroundRx += bucket.getRxBytes();
                entry.backgroundTx += bucket.getTxBytes();
            }
        }
        stats.close();
        return byUid;
    }

    /**
     * Start and end in millis of the period; the day, week and month ranges are
     * SubscriberInfoProvider's.
     */
    private static long[] range(Context context, int period) {
        // now is read once, so both ends of a window are measured from the same instant.
        long now = System.currentTimeMillis();
        DateRange dateRange;
        switch (period) {
            case 0:
                // For example now = 10,000,000 gives the window 6,400,000 to 10,000,000.
                return new long[]{now - HOUR, now};
            case 1:
                return new long[]{now - 12 * HOUR, now};
            case 2:
                dateRange = SubscriberInfoProvider.getDailyItemInfo(context);
                break;
            case 3:
                // Element 1 is taken, so the daily list must hold at least two ranges.
                dateRange = SubscriberInfoProvider.getDailyInfo(context).get(1);
                break;
            case 4:
                dateRange = SubscriberInfoProvider.getWeeklyItemInfo(context);
                break;
            case 5:
                dateRange = SubscriberInfoProvider.getMonthlyInfo(context).get(0);
                break;
            // Covers 6 and any other unlisted period: from epoch 0 up to now.
            default:
                return new long[]{0, now};
        }
        // Both ends are converted from Calendar to milliseconds, as querySummary expects.
        return new long[]{dateRange.getStart().getTimeInMillis(), dateRange.getEnd().getTimeInMillis()};
    }

    /**
     * TrafficStats counts of each uid minus the snapshot kept under the package name (none: 0).
     */
    private static Map<Integer, AppEntry> readSinceSnapshot(Context context, List<ApplicationInfo> apps) {
        SharedPreferences snapshot = context.getSharedPreferences("LollipopAppData", Context.MODE_PRIVATE);
        Map<Integer, AppEntry> byUid = new HashMap<>();
        for (ApplicationInfo app : apps) {
            // Only the first package of a uid is read; its package name is also the snapshot key
            // used for that uid.
            if (byUid.containsKey(app.uid))
                continue;
            AppEntry entry = new AppEntry();
            // Keys are the package name plus Rx or Tx; with no stored value 0 is subtracted, so
            // the count is the full TrafficStats value. Everything goes into the background
            // fields, so the foreground ones stay 0.
            entry.backgroundRx = TrafficStats.getUidRxBytes(app.uid) - snapshot.getLong(app.packageName + "Rx", 0);
            entry.backgroundTx = TrafficStats.getUidTxBytes(app.uid) - snapshot.getLong(app.packageName + "Tx", 0);
            byUid.put(app.uid, entry);
        }
        return byUid;
    }
}

/*
 * Turns NetworkStatsManager queries into the app's traffic models. The mobile and Wi-Fi readers
 * both go through one device-wide summary query, which gives a single TrafficBytes of received and
 * sent bytes for the whole range. queryTotals instead walks the per-app buckets of a DateRange and
 * adds each one to either the foreground or the background pair of a TrafficTotals. No state is
 * kept between calls: every call issues its own query against the manager it is given and builds a
 * fresh result.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.model.TrafficTotals;

import java.util.Calendar;

/**
 * Reads device byte counts for a time range from NetworkStatsManager (API 23+). The queries need
 * usage access; a refused or failed query throws an unchecked exception, which every caller
 * catches.
 */
public class NetworkUsageReader {

    /**
     * Bytes received and sent over the mobile network of the given subscriber id between start
     * and end.
     */
    public static TrafficBytes readMobileUsage(Calendar start, Calendar end, String subscriberId,
                                               NetworkStatsManager networkStatsManager) {
        // The subscriber id is passed through, so the summary covers only that subscriber's mobile
        // traffic.
        return readDeviceUsage(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end, networkStatsManager);
    }

    /**
     * Bytes received and sent over Wi-Fi between start and end.
     */
    public static TrafficBytes readWifiUsage(Calendar start, Calendar end,
                                             NetworkStatsManager networkStatsManager) {
        // Shares the device query with the mobile reader; only the network type and the subscriber
        // id differ.
        return readDeviceUsage(ConnectivityManager.TYPE_WIFI, "", start, end, networkStatsManager);
    }

    /**
     * querySummaryForDevice returns one bucket that already sums the whole range, so no iteration
     * over buckets is needed here.
     */
    private static TrafficBytes readDeviceUsage(int networkType, String subscriberId, Calendar start, Calendar end,
                                                NetworkStatsManager networkStatsManager) {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(networkType, subscriberId,
                    start.getTimeInMillis(), end.getTimeInMillis());
        } catch (RemoteException e) {
            // RemoteException is checked. Wrapping it in IllegalStateException keeps the public
            // readers free of a throws clause, which is why callers catch an unchecked exception
            // instead.
            throw new IllegalStateException(e);
        }
        TrafficBytes usage = new TrafficBytes();
        usage.setRxBytes(bucket.getRxBytes());
        usage.setTxBytes(bucket.getTxBytes());
        return usage;
    }

    /**
     * Sums the per-app buckets of the range for one network, putting foreground buckets
     * (Bucket.STATE_FOREGROUND) in the foreground fields and every other state in the background
     * fields. The range alone bounds the query; period only names which tab asked (1 daily,
     * 2 weekly).
     */
    public static TrafficTotals queryTotals(int networkType, DateRange range, int period,
                                            NetworkStatsManager networkStatsManager, String subscriberId) throws RemoteException {
        // The loop only adds to these fields, so a query with no buckets returns the totals
        // exactly as constructed.
        TrafficTotals totals = new TrafficTotals();
        NetworkStats stats = networkStatsManager.querySummary(networkType, subscriberId,
                range.getStart().getTimeInMillis(), range.getEnd().getTimeInMillis());
        // One Bucket is reused for every step, and getNextBucket overwrites its fields each time.
        // Its values must therefore be added before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            // For example, a bucket with 2 MB received in STATE_FOREGROUND adds to foregroundRx,
            // while a STATE_DEFAULT bucket of the same size adds to backgroundRx.
            if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                totals.setForegroundRx(totals.getForegroundRx() + bucket.getRxBytes());
                totals.setForegroundTx(totals.getForegroundTx() + bucket.getTxBytes());
            } else {
                totals.setBackgroundRx(totals.getBackgroundRx() + bucket.getRxBytes());
                totals.setBackgroundTx(totals.getBackgroundTx() + bucket.getTxBytes());
            }
        }
        // Closed only after the loop, once every bucket has been read.
        stats.close();
        return totals;
    }
}

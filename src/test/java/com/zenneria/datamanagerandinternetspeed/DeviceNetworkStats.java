/*
 * Keeps static traffic rows that tests fill through add, and answers NetworkStatsManager queries
 * from them as a Robolectric shadow. Every query goes through select, which filters the rows and
 * turns each match into a Bucket stamped with the query's own start and end. querySummaryForDevice
 * sums those buckets into one UID_ALL and STATE_ALL bucket. querySummary and queryDetailsForUid
 * wrap them in a NetworkStats whose Results shadow hands them out one by one. All state is static,
 * so reset must run between tests.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device's part of NetworkStatsManager, which Robolectric does not provide: the traffic
 * buckets a test or the launcher adds, answered the way the platform answers queries, and the
 * registered usage callbacks.
 */
@Implements(NetworkStatsManager.class)
public class DeviceNetworkStats {
    /**
     * Each row is {networkType, uid, state, time, rx, tx}. Row i pairs with subscribers.get(i), so
     * both lists must grow and clear together.
     */
    private static final List<long[]> entries = new ArrayList<>();
    private static final List<String> subscribers = new ArrayList<>();
    /** Registered usage callbacks and their thresholds in bytes. */
    public static final Map<NetworkStatsManager.UsageCallback, Long> callbacks = new LinkedHashMap<>();
    /** Every callback ever registered: the platform refuses to unregister any other. */
    private static final Set<NetworkStatsManager.UsageCallback> requested = new HashSet<>();

    /** Traffic of one uid in one state, at the given time, on a network (mobile with a subscriber id). */
    public static void add(int networkType, String subscriberId, int uid, int state, long time, long rx, long tx) {
        entries.add(new long[]{networkType, uid, state, time, rx, tx});
        subscribers.add(subscriberId);
    }

    public static void reset() {
        entries.clear();
        subscribers.clear();
        callbacks.clear();
        requested.clear();
    }

    private static List<NetworkStats.Bucket> select(int networkType, String subscriberId, long start, long end, Integer uid) {
        List<NetworkStats.Bucket> buckets = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            long[] e = entries.get(i);
            // Only type 0 (mobile) also compares the subscriber id, and String.valueOf makes two
            // nulls match as "null". Other types ignore the id, so a Wi-Fi row added with null
            // matches any query id.
            boolean sameNetwork = e[0] == networkType && (networkType != 0 || String.valueOf(subscriberId).equals(String.valueOf(subscribers.get(i))));
            // The time window is half-open, so a row stamped exactly at end is left out. A null
            // uid takes every uid, which is what the summaries pass.
            if (sameNetwork && e[3] >= start && e[3] < end && (uid == null || e[1] == uid)) {
                // The bucket spans the whole query window, not the row's own time.
                buckets.add(bucket((int) e[1], (int) e[2], e[4], e[5], start, end));
            }
        }
        return buckets;
    }

    private static NetworkStats.Bucket bucket(int uid, int state, long rx, long tx, long start, long end) {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        ReflectionHelpers.setField(bucket, "mUid", uid);
        ReflectionHelpers.setField(bucket, "mState", state);
        ReflectionHelpers.setField(bucket, "mRxBytes", rx);
        ReflectionHelpers.setField(bucket, "mTxBytes", tx);
        ReflectionHelpers.setField(bucket, "mBeginTimeStamp", start);
        ReflectionHelpers.setField(bucket, "mEndTimeStamp", end);
        return bucket;
    }

    private static NetworkStats stats(List<NetworkStats.Bucket> buckets) {
        // Shadow.newInstance runs the Results __constructor__, which does nothing, so the null
        // context, template and service are never used. Each instance gets its own Results shadow,
        // which is then filled with this query's buckets.
        NetworkStats stats = Shadow.newInstance(NetworkStats.class,
                new Class<?>[]{Context.class, NetworkTemplate.class, int.class, long.class, long.class, INetworkStatsService.class},
                new Object[]{null, null, 0, 0L, 0L, null});
        ((Results) Shadow.extract(stats)).buckets.addAll(buckets);
        return stats;
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long start, long end) {
        // Sums every matching row across uids and states. With no match the result is a zero
        // bucket, never null. For example, rows of 1048576 and 524288 received give rx 1572864.
        long rx = 0, tx = 0;
        for (NetworkStats.Bucket b : select(networkType, subscriberId, start, end, null)) {
            rx += b.getRxBytes();
            tx += b.getTxBytes();
        }
        return bucket(NetworkStats.Bucket.UID_ALL, NetworkStats.Bucket.STATE_ALL, rx, tx, start, end);
    }

    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
        return stats(select(networkType, subscriberId, start, end, null));
    }

    @Implementation
    protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
        return stats(select(networkType, subscriberId, start, end, uid));
    }

    @Implementation
    protected void registerUsageCallback(int networkType, String subscriberId, long thresholdBytes, NetworkStatsManager.UsageCallback callback, Handler handler) {
        // Registering the same callback again only replaces its threshold.
        callbacks.put(callback, thresholdBytes);
        requested.add(callback);
    }

    @Implementation
    protected void unregisterUsageCallback(NetworkStatsManager.UsageCallback callback) {
        // Only a callback that was never registered throws. requested is trimmed by reset alone,
        // so a second unregister of the same callback passes quietly.
        if (!requested.contains(callback)) throw new IllegalArgumentException("Invalid UsageCallback");
        callbacks.remove(callback);
    }

    /** The buckets of one query result. */
    @Implements(NetworkStats.class)
    public static class Results {
        /**
         * Belongs to one NetworkStats result and is emptied as it is read, so a result can be
         * walked only once.
         */
        private final List<NetworkStats.Bucket> buckets = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end, INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return !buckets.isEmpty();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket out) {
            if (buckets.isEmpty()) return false;
            // Buckets come out in the order the rows were added, and after the last one
            // hasNextBucket turns false.
            NetworkStats.Bucket next = buckets.remove(0);
            // Copies field by field into the caller's Bucket, because callers read the out
            // argument rather than the stored object.
            for (String field : new String[]{"mUid", "mState", "mRxBytes", "mTxBytes", "mBeginTimeStamp", "mEndTimeStamp"}) {
                ReflectionHelpers.setField(out, field, ReflectionHelpers.getField(next, field));
            }
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}

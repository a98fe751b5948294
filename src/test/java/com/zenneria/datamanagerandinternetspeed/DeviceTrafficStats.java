/*
 * Shadows TrafficStats with public static counters that tests write directly; the shadowed getters
 * return them unchanged. reset zeroes every counter and empties the per-uid map.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's TrafficStats counters since boot, which a test or the launcher sets.
 */
@Implements(TrafficStats.class)
public class DeviceTrafficStats {
    public static long totalRx, totalTx, mobileRx, mobileTx;
    /** Per uid: {received, sent}. */
    public static final Map<Integer, long[]> uids = new HashMap<>();

    public static void reset() {
        totalRx = totalTx = mobileRx = mobileTx = 0;
        uids.clear();
    }

    @Implementation
    protected static long getTotalRxBytes() {
        return totalRx;
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return totalTx;
    }

    @Implementation
    protected static long getMobileRxBytes() {
        return mobileRx;
    }

    @Implementation
    protected static long getMobileTxBytes() {
        return mobileTx;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // A uid absent from the map reads as 0. Index 0 holds the received bytes, as getUidTxBytes
        // reads index 1 for sent.
        return uids.containsKey(uid) ? uids.get(uid)[0] : 0;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uids.containsKey(uid) ? uids.get(uid)[1] : 0;
    }
}

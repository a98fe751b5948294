/*
 * Static reads of TrafficStats counters. Each call takes a fresh sample and nothing is kept, so a
 * rate is the difference of two calls divided by the time between them.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.net.TrafficStats;

/**
 * Device-wide byte counters from TrafficStats. They count since boot, so callers take differences
 * between two readings.
 */
public class TrafficMeter {

    /**
     * Bytes received and sent over every network.
     */
    public static long getTotalBytes() {
        return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
    }

    /**
     * Bytes received and sent over mobile networks.
     */
    public static long getMobileBytes() {
        // Mobile bytes are part of the total counters, so getTotalBytes minus getMobileBytes gives
        // the non-mobile traffic.
        return TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
    }

    /**
     * Bytes received over every network; InternetSpeedService shows its change per tick as "down".
     */
    public static long getReceivedBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Bytes sent over every network; InternetSpeedService shows its change per tick as "up".
     */
    public static long getSentBytes() {
        return TrafficStats.getTotalTxBytes();
    }
}

/*
 * Mutable pair of received and sent byte counts for one network and range; both start at 0 until
 * set.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * Bytes received and sent over one network for one time range.
 */
public class TrafficBytes {
    private long rxBytes;
    private long txBytes;

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }
}

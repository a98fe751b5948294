/*
 * Mutable holder of received and sent bytes split by foreground and background for one network and
 * range; every count starts at 0 and nothing here adds them.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * Bytes received and sent in the foreground and in the background over one network and range.
 */
public class TrafficTotals {
    /**
     * The received total over the range is foregroundRx plus backgroundRx, and likewise for sent
     * bytes.
     */
    private long foregroundRx;
    private long foregroundTx;
    private long backgroundRx;
    private long backgroundTx;

    public long getForegroundRx() {
        return foregroundRx;
    }

    public void setForegroundRx(long foregroundRx) {
        this.foregroundRx = foregroundRx;
    }

    public long getForegroundTx() {
        return foregroundTx;
    }

    public void setForegroundTx(long foregroundTx) {
        this.foregroundTx = foregroundTx;
    }

    public long getBackgroundRx() {
        return backgroundRx;
    }

    public void setBackgroundRx(long backgroundRx) {
        this.backgroundRx = backgroundRx;
    }

    public long getBackgroundTx() {
        return backgroundTx;
    }

    public void setBackgroundTx(long backgroundTx) {
        this.backgroundTx = backgroundTx;
    }
}

/*
 * Plain bean for one period's raw byte counts on Wi-Fi and each of two SIMs, keyed by its date or
 * label text; nothing here formats, sums or checks a value.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * One period of M+ usage: Wi-Fi and each SIM, received and sent, stored as JSON under its date or label.
 */
public class UsageRecord {
    private String date;
    /**
     * Counts are raw bytes, not text; no total is stored, so a network's total is its Rx plus its
     * Tx.
     */
    private long wifiRx;
    private long wifiTx;
    private long simOneRx;
    private long simOneTx;
    private long simTwoRx;
    private long simTwoTx;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getWifiRx() {
        return wifiRx;
    }

    public void setWifiRx(long wifiRx) {
        this.wifiRx = wifiRx;
    }

    public long getWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(long wifiTx) {
        this.wifiTx = wifiTx;
    }

    public long getSimOneRx() {
        return simOneRx;
    }

    public void setSimOneRx(long simOneRx) {
        this.simOneRx = simOneRx;
    }

    public long getSimOneTx() {
        return simOneTx;
    }

    public void setSimOneTx(long simOneTx) {
        this.simOneTx = simOneTx;
    }

    public long getSimTwoRx() {
        return simTwoRx;
    }

    public void setSimTwoRx(long simTwoRx) {
        this.simTwoRx = simTwoRx;
    }

    public long getSimTwoTx() {
        return simTwoTx;
    }

    public void setSimTwoTx(long simTwoTx) {
        this.simTwoTx = simTwoTx;
    }
}

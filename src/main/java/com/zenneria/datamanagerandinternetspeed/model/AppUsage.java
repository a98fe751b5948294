/*
 * Plain bean holding one app's name, package and uid with its received and sent byte counts on
 * Wi-Fi and on each of two SIMs. It has no logic, so every value is exactly what a caller set;
 * unset counts stay 0 and unset strings stay null.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * One app's usage per network, stored as JSON under its package name.
 */
public class AppUsage {
    private String appName;
    private String packageName;
    /**
     * Uid is kept next to the package name because traffic counters are keyed by uid, not by
     * package.
     */
    private int uid;
    /**
     * Rx fields hold received bytes and Tx fields sent bytes; the same pair repeats for SIM one
     * and SIM two.
     */
    private long wifiRx;
    private long wifiTx;
    /**
     * No total is stored; a per-network total is the sum of its Rx and Tx fields.
     */
    private long simOneRx;
    private long simOneTx;
    private long simTwoRx;
    private long simTwoTx;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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

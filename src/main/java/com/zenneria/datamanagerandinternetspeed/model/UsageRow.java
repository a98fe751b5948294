/*
 * Holds one list row as display-ready text: a label plus received, sent and total strings for
 * Wi-Fi and each SIM. Any arithmetic on usage has to happen before the values are set, since the
 * getters and setters do no conversion; unset fields stay null.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * One row of the usage list: the label and the formatted byte counts.
 */
public class UsageRow {
    private String date;
    /**
     * Each network has three strings; the total is set by the caller and is not derived from the
     * received and sent strings.
     */
    private String wifiRx;
    private String wifiTx;
    private String wifiTotal;
    private String simOneRx;
    private String simOneTx;
    private String simOneTotal;
    private String simTwoRx;
    private String simTwoTx;
    private String simTwoTotal;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWifiRx() {
        return wifiRx;
    }

    public void setWifiRx(String wifiRx) {
        this.wifiRx = wifiRx;
    }

    public String getWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(String wifiTx) {
        this.wifiTx = wifiTx;
    }

    public String getWifiTotal() {
        return wifiTotal;
    }

    public void setWifiTotal(String wifiTotal) {
        this.wifiTotal = wifiTotal;
    }

    public String getSimOneRx() {
        return simOneRx;
    }

    public void setSimOneRx(String simOneRx) {
        this.simOneRx = simOneRx;
    }

    public String getSimOneTx() {
        return simOneTx;
    }

    public void setSimOneTx(String simOneTx) {
        this.simOneTx = simOneTx;
    }

    public String getSimOneTotal() {
        return simOneTotal;
    }

    public void setSimOneTotal(String simOneTotal) {
        this.simOneTotal = simOneTotal;
    }

    public String getSimTwoRx() {
        return simTwoRx;
    }

    public void setSimTwoRx(String simTwoRx) {
        this.simTwoRx = simTwoRx;
    }

    public String getSimTwoTx() {
        return simTwoTx;
    }

    public void setSimTwoTx(String simTwoTx) {
        this.simTwoTx = simTwoTx;
    }

    public String getSimTwoTotal() {
        return simTwoTotal;
    }

    public void setSimTwoTotal(String simTwoTotal) {
        this.simTwoTotal = simTwoTotal;
    }
}

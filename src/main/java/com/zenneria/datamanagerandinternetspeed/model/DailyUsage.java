/*
 * Plain bean for one day's mobile, Wi-Fi and total byte counts with the day's date text; nothing
 * here computes or checks any value.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * One day of pre-M usage, stored as JSON under its dd-MMM-yyyy key in "DataUsageFragment".
 */
public class DailyUsage {
    /**
     * The date string is kept as given; no format is enforced here.
     */
    private String date;
    private long mobileBytes;
    private long wifiBytes;
    /**
     * totalBytes is not derived from the other two fields here; it holds whatever was last set.
     */
    private long totalBytes;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getMobileBytes() {
        return mobileBytes;
    }

    public void setMobileBytes(long mobileBytes) {
        this.mobileBytes = mobileBytes;
    }

    public long getWifiBytes() {
        return wifiBytes;
    }

    public void setWifiBytes(long wifiBytes) {
        this.wifiBytes = wifiBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
}

/*
 * Plain bean for one data plan: whether it is capped, its limit, usage counters, its validity
 * window, the SIM's subscriber id and a warning flag. Only isActive computes anything, comparing
 * the window with the wall clock at the moment of the call.
 */
package com.zenneria.datamanagerandinternetspeed.model;

/**
 * A mobile or Wi-Fi data plan, stored as JSON in "MobileDataPlan"/"WifiDataPlan". Dates are millis.
 */
public class DataPlan {
    private boolean limited;
    /**
     * The cap in bytes; it has a meaning only when limited is true.
     */
    private long dataLimit;
    /**
     * Usage counted before the plan was tracked, kept apart from usedData so the two can be added
     * when checking the limit.
     */
    private long alreadyConsumed;
    private long startDate;
    private long endDate;
    private long usedData;
    /**
     * Subscriber id tying the plan to one SIM; null until set.
     */
    private String imsi;
    private boolean warnAt90Percent;

    public boolean isLimited() {
        return limited;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public long getAlreadyConsumed() {
        return alreadyConsumed;
    }

    public void setAlreadyConsumed(long alreadyConsumed) {
        this.alreadyConsumed = alreadyConsumed;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getUsedData() {
        return usedData;
    }

    public void setUsedData(long usedData) {
        this.usedData = usedData;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public boolean isWarnAt90Percent() {
        return warnAt90Percent;
    }

    public void setWarnAt90Percent(boolean warnAt90Percent) {
        this.warnAt90Percent = warnAt90Percent;
    }

    /**
     * True while now lies between the plan's start and end dates.
     */
    public boolean isActive() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive, so a plan ending exactly now still counts; with start and end
        // both 0, the default, it is never active, since now is past 0.
        return startDate <= now && now <= endDate;
    }
}

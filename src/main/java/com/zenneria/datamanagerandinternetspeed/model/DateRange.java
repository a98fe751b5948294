/*
 * Holds a start and end Calendar with a display label; the fields are final but the Calendars are
 * the caller's own objects, so changing one through getStart also changes this range.
 */
package com.zenneria.datamanagerandinternetspeed.model;

import java.util.Calendar;

/**
 * A labelled time range, from start to end, for the NetworkStats queries.
 */
public class DateRange {
    private final Calendar start;
    private final Calendar end;
    private final String label;

    public DateRange(Calendar start, Calendar end, String label) {
        this.start = start;
        this.end = end;
        this.label = label;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public String getLabel() {
        return label;
    }
}

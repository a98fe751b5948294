/*
 * Immutable pair made by ByteFormatter.formatUsage: the number text, such as "300", kept apart
 * from its unit, such as "B".
 */
package com.zenneria.datamanagerandinternetspeed.ui;

/**
 * A byte count split into its number and unit, e.g. "1.50" and "MB", for the two text views on
 * the home screen.
 */
public class FormattedUsage {
    private final String value;
    private final String unit;

    public FormattedUsage(String value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}

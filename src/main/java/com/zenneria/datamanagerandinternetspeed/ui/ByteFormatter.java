/*
 * Picks the largest unit the count reaches, from B up to GB, and divides by that power of 1024;
 * format and formatUsage share this rule.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import java.util.Locale;

/**
 * Turns byte counts into text with 1024 steps: whole bytes below 1 KB ("300 B"), then two decimals
 * in KB, MB or GB ("1.50 MB"). GB is the largest unit.
 */
public class ByteFormatter {

    /**
     * Binary units: KB 1024, MB 1,048,576, GB 1,073,741,824.
     */
    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;

    /**
     * The value and unit joined by a space, e.g. 1572864 gives "1.50 MB".
     */
    public static String format(long bytes) {
        FormattedUsage usage = formatUsage(bytes);
        return usage.getValue() + " " + usage.getUnit();
    }

    /**
     * The same rule as format, with the number and unit kept apart.
     */
    public static FormattedUsage formatUsage(long bytes) {
        // 1023 gives "1023 B" and 1024 gives "1.00 KB"; a negative count also lands here, so -5
        // gives "-5 B".
        if (bytes < KB) {
            return new FormattedUsage(String.valueOf(bytes), "B");
        } else if (bytes < MB) {
            // Locale.US keeps the decimal point a dot, whatever language LocaleHelper has set.
            return new FormattedUsage(String.format(Locale.US, "%.2f", (double) bytes / KB), "KB");
        } else if (bytes < GB) {
            return new FormattedUsage(String.format(Locale.US, "%.2f", (double) bytes / MB), "MB");
        }
        // Counts past a terabyte stay in GB, so 2 TB gives "2048.00 GB".
        return new FormattedUsage(String.format(Locale.US, "%.2f", (double) bytes / GB), "GB");
    }
}

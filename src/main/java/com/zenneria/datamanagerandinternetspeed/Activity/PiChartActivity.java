/*
 * Reuses StackedBarChartActivity unchanged; overriding isPie switches both the title and the chart
 * mode to a pie.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

/**
 * The chart screen of StackedBarChartActivity, drawing total mobile against total Wi-Fi as a pie.
 */
public class PiChartActivity extends StackedBarChartActivity {

    @Override
    boolean isPie() {
        return true;
    }
}

/*
 * Differs from AppUsageLoader only in the split flag: the same query runs and the flag reaches
 * AppUsageAdapter, so no background logic lives here.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

/**
 * AppUsageLoader whose rows split each app's usage into background (Bucket.STATE_DEFAULT) and
 * foreground (Bucket.STATE_FOREGROUND).
 */
public class BackgroundUsageLoader extends AppUsageLoader {

    public BackgroundUsageLoader(Context context, ProgressBar progressBar, RecyclerView recyclerView, int period, int simNumber, View noDataLayout) {
        // Goes through the package-private constructor, the only one that sets split to true.
        super(context, progressBar, recyclerView, period, simNumber, noDataLayout, true);
    }
}

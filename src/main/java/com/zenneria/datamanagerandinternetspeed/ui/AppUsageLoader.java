/*
 * Runs one per-app usage query off the UI thread and switches the screen among three states:
 * progress while loading, the list when apps have traffic, and the no-data layout when the list is
 * empty. onPreExecute hides both result views, doInBackground calls AppUsageQuery.load, and
 * onPostExecute picks which view to show. The split flag only reaches the adapter, so both loader
 * kinds run the same query.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.zenneria.datamanagerandinternetspeed.adapter.AppUsageAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the per-app list of one period and SIM (see AppUsageQuery) and shows it in the recycler,
 * or the no-data layout when no app used any data. Weak references keep the task from holding the
 * views and context alive.
 */
public class AppUsageLoader extends AsyncTask<Void, Void, List<AppUsageQuery.AppEntry>> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<ProgressBar> progressBarRef;
    private final WeakReference<RecyclerView> recyclerViewRef;
    private final WeakReference<View> noDataLayoutRef;
    /**
     * period and simNumber are passed unchanged to AppUsageQuery.load, where their values are
     * defined.
     */
    private final int period;
    private final int simNumber;
    /**
     * Rows show background and foreground apart (BackgroundUsageLoader).
     */
    private final boolean split;

    /**
     * Public form for the plain list; split stays false.
     */
    public AppUsageLoader(Context context, ProgressBar progressBar, RecyclerView recyclerView, int period, int simNumber, View noDataLayout) {
        this(context, progressBar, recyclerView, period, simNumber, noDataLayout, false);
    }

    /**
     * Package-private so that only subclasses in this package, such as BackgroundUsageLoader, can
     * turn split on.
     */
    AppUsageLoader(Context context, ProgressBar progressBar, RecyclerView recyclerView, int period, int simNumber, View noDataLayout, boolean split) {
        contextRef = new WeakReference<>(context);
        progressBarRef = new WeakReference<>(progressBar);
        recyclerViewRef = new WeakReference<>(recyclerView);
        noDataLayoutRef = new WeakReference<>(noDataLayout);
        this.period = period;
        this.simNumber = simNumber;
        this.split = split;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the query, so results from an earlier run are hidden while
        // this one loads.
        recyclerViewRef.get().setVisibility(View.GONE);
        noDataLayoutRef.get().setVisibility(View.GONE);
        progressBarRef.get().setVisibility(View.VISIBLE);
    }

    @Override
    protected List<AppUsageQuery.AppEntry> doInBackground(Void... params) {
        Context context = contextRef.get();
        // When the context has been collected an empty list is returned, which onPostExecute shows
        // as the no-data layout.
        return context == null ? new ArrayList<AppUsageQuery.AppEntry>() : AppUsageQuery.load(context, period, simNumber);
    }

    @Override
    protected void onPostExecute(List<AppUsageQuery.AppEntry> apps) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // The views may have been collected while the task ran; then nothing is shown.
        if (recyclerView == null || progressBarRef.get() == null || noDataLayoutRef.get() == null)
            return;
        progressBarRef.get().setVisibility(View.GONE);
        // On an empty list the recycler stays hidden from onPreExecute and only the no-data layout
        // appears.
        if (apps.isEmpty()) {
            noDataLayoutRef.get().setVisibility(View.VISIBLE);
            return;
        }
        // A new layout manager and adapter are set on each run, replacing whatever an earlier run
        // left.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(new AppUsageAdapter(apps, split));
        recyclerView.setVisibility(View.VISIBLE);
    }
}

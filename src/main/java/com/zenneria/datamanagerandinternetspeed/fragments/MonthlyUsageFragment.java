/*
 * Shows monthly usage in a ring-progress layout. onCreateView inflates the view and calls
 * loadData, which builds an UsageRefreshTask from SubscriberInfoProvider.getMonthlyInfo with
 * interval 3. The floating button reruns loadData to refresh. The loadTask field holds the one
 * live task, which loadData cancels before replacing it and onDestroy cancels at the end. The
 * options menu shows the graph, bar-chart and pie-chart items, and the chart items open their
 * activities with the same interval 3.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenneria.datamanagerandinternetspeed.Activity.PiChartActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.StackedBarChartActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.FabScrollHelper;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.UsageRefreshTask;
import com.zenneria.datamanagerandinternetspeed.ui.ViewAnimator;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

public class MonthlyUsageFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onCreateView before loadData runs, since loadData hands it to the task.
     */
    private RingProgressBar ringProgressBar;
    private UsageRefreshTask loadTask;
    private FloatingActionButton fab;
    private RelativeLayout rootView;
    private View contentView;

    /**
     * Starts the background task that loads the usage data into the given view.
     */
    private void loadData(View view) {
        // When getActivity() returns null no task starts and loadTask keeps its previous value.
        if (getActivity() != null) {
            // A refresh replaces the running task, so that one is cancelled first.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            // The monthly ranges are read here on the calling thread, so each refresh reads them
            // again; 3 sets this tab apart from 1 in DailyAdUsageFragment, 2 in the weekly tabs
            // and 4 in YearlyUsageFragment.
            loadTask = new UsageRefreshTask(view, getActivity().getApplicationContext(), ringProgressBar, SubscriberInfoProvider.getMonthlyInfo(getContext()), 3);
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // If any step below throws, the rest of the setup is skipped and contentView is returned
        // as far as it was set, which is null when inflation itself fails.
        try {
            contentView = inflater.inflate(R.layout.fragment_daily_data_usage, container, false);
            // Looked up before loadData, because the task is created with this bar.
            ringProgressBar = (RingProgressBar) contentView.findViewById(R.id.dataUsageMProgressBar);

            loadData(contentView);

            fab = (FloatingActionButton) contentView.findViewById(R.id.datUsageMFab);
            rootView = (RelativeLayout) contentView.findViewById(R.id.dataUsageRootView);

            // Each click cancels the running task and starts a new one, so onDestroy has only
            // the latest to cancel.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The animation runs only on API 21 and up; the reload below runs on every
                    // version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        rootView = (RelativeLayout) contentView.findViewById(R.id.dataUsageRootView);
                        ViewAnimator.animate(rootView, rootView.getContext());
                    }

                    loadData(contentView);
                }
            });

            FabScrollHelper.attachScrollListener(fab, contentView);
        } catch (Exception ignored) {
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All three items must exist in the host's menu, since the findItem results are used
        // directly; the ad fragments hide graph instead of showing it.
        MenuItem  graph = menu.findItem(R.id.graph);
        graph.setVisible(true);

        MenuItem barChart = menu.findItem(R.id.barChart);
        barChart.setVisible(true);

        MenuItem pieChart = menu.findItem(R.id.pieChart);
        pieChart.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        // Only the pie and bar items start an activity; any other item, graph included, just goes
        // to the superclass.
        if (id == R.id.pieChart) {
            intent = new Intent(getActivity(), PiChartActivity.class);
            // Matches the 3 passed to UsageRefreshTask in loadData, so the chart activity gets the
            // same value as the task.
            intent.putExtra("Interval", 3);
            startActivity(intent);
        }
        else if (id == R.id.barChart) {
            intent = new Intent(getActivity(), StackedBarChartActivity.class);
            intent.putExtra("Interval", 3);
            startActivity(intent);
        }

        // The superclass result is returned even after a chart activity has been started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Still null if getActivity() returned null at every load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }
}

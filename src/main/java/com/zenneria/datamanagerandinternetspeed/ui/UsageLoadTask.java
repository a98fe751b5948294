/*
 * Loads one period's traffic totals on a background thread and shows them as a single formatted
 * row in the data-usage list. onPreExecute runs first on the UI thread: it loads the "MultipleSim"
 * preferences that loadUsage reads, hides the list and shows the spinner. doInBackground then
 * calls loadUsage, which queries Wi-Fi and mobile totals through NetworkUsageReader and formats
 * them with ByteFormatter. onPostExecute passes the rows to showUsage, which swaps the spinner for
 * the list. The view, spinner and context are held weakly, so a pending task does not keep a
 * closed screen alive.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficTotals;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.model.UsageRow;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("ALL")
public class UsageLoadTask extends AsyncTask {
    /**
     * showUsage checks both this and the spinner reference, and it draws nothing once either has
     * been cleared.
     */
    private final WeakReference<View> viewRef;
    private final WeakReference<ProgressBar> progressBarRef;
    private final WeakReference<Context> contextRef;
    /**
     * Holds raw byte counts, one record per load, and is cleared in showUsage after the rows are
     * handed on.
     */
    private List<UsageRecord> usageEntries;
    private DateRange dateRange;
    /**
     * Set in onPreExecute and read by loadUsage, so the task has to be started through execute
     * rather than by calling loadUsage directly.
     */
    private SharedPreferences prefs;
    /**
     * Passed unchanged to every NetworkUsageReader.queryTotals call.
     */
    private int period;

    public UsageLoadTask(View view, Context context, ProgressBar progressBar, DateRange dateRange, int period) {
        contextRef = new WeakReference<>(context);
        progressBarRef = new WeakReference<>(progressBar);
        this.viewRef = new WeakReference<>(view);
        this.dateRange = dateRange;
        this.period = period;
    }

    /**
     * Builds at most one UsageRow for dateRange. The row is added only after all its fields are
     * set, so the list comes back empty if any query or formatting step throws.
     */
    protected List<UsageRow> loadUsage(Integer... args) {

        // These keys are written by UsageStore.saveSimInfo. If they are absent, the device is
        // treated as single-SIM and both subscriber ids are null.
        boolean isDualSim = prefs.getBoolean("IsDualSim", false);
        String subscriberIdOne = prefs.getString("ImsiSimOne", null);
        String subscriberIdTwo = prefs.getString("ImsiSimTwo", null);
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) contextRef.get().getSystemService(Context.NETWORK_STATS_SERVICE);
        usageEntries = new ArrayList<>();
        List<UsageRow> usage = new ArrayList<>();

        try {
            if (isDualSim) {

                UsageRecord record = new UsageRecord();

                // Wi-Fi is queried with a null subscriber id, while each mobile query is tied to
                // one SIM's id.
                TrafficTotals wifi = NetworkUsageReader.queryTotals(ConnectivityManager.TYPE_WIFI, dateRange, period, networkStatsManager, null);

                // Each stored count sums foreground and background traffic. For example, 1500
                // foreground and 500 background received bytes give a Wi-Fi Rx of 2000.
                record.setWifiRx(wifi.getForegroundRx() + wifi.getBackgroundRx());
                record.setWifiTx(wifi.getForegroundTx() + wifi.getBackgroundTx());

                TrafficTotals mobile1 = NetworkUsageReader.queryTotals(ConnectivityManager.TYPE_MOBILE, dateRange, period, networkStatsManager, subscriberIdOne);
                record.setSimOneRx(mobile1.getForegroundRx() + mobile1.getBackgroundRx());
                record.setSimOneTx(mobile1.getForegroundTx() + mobile1.getBackgroundTx());

                TrafficTotals mobile2 = NetworkUsageReader.queryTotals(ConnectivityManager.TYPE_MOBILE, dateRange, period, networkStatsManager, subscriberIdTwo);
                record.setSimTwoRx(mobile2.getForegroundRx() + mobile2.getBackgroundRx());
                record.setSimTwoTx(mobile2.getForegroundTx() + mobile2.getBackgroundTx());

                record.setDate(dateRange.getLabel());

                usageEntries.add(record);

            } else {
                // Single-SIM devices skip the second mobile query, so the SIM-two fields of this
                // record stay unset.
                UsageRecord record = new UsageRecord();
                TrafficTotals wifi = NetworkUsageReader.queryTotals(ConnectivityManager.TYPE_WIFI, dateRange, period, networkStatsManager, null);

                record.setWifiRx(wifi.getForegroundRx() + wifi.getBackgroundRx());
                record.setWifiTx(wifi.getForegroundTx() + wifi.getBackgroundTx());

                TrafficTotals mobile1 = NetworkUsageReader.queryTotals(ConnectivityManager.TYPE_MOBILE, dateRange, period, networkStatsManager, subscriberIdOne);
                record.setSimOneRx(mobile1.getForegroundRx() + mobile1.getBackgroundRx());
                record.setSimOneTx(mobile1.getForegroundTx() + mobile1.getBackgroundTx());

                record.setDate(dateRange.getLabel());
                usageEntries.add(record);
            }


            for (UsageRecord usageRecord : usageEntries) {
                UsageRow entry = new UsageRow();
                entry.setDate(usageRecord.getDate());
                entry.setSimOneRx(
                        ByteFormatter.format(usageRecord
                                .getSimOneRx()));
                entry.setSimOneTx(
                        ByteFormatter.format(usageRecord
                                .getSimOneTx()));
                // Totals are summed from raw bytes before formatting. For example, 2000 received
                // plus 1000 sent gives a total formatted from 3000.
                entry.setSimOneTotal(
                        ByteFormatter.format(
                                usageRecord.getSimOneRx()
                                        + usageRecord.getSimOneTx()));
                entry.setWifiRx(
                        ByteFormatter.format(usageRecord
                                .getWifiRx()));
                entry.setWifiTx(
                        ByteFormatter.format(usageRecord
                                .getWifiTx()));
                entry.setWifiTotal(
                        ByteFormatter.format(
                                usageRecord.getWifiRx()
                                        + usageRecord.getWifiTx()));
                // SIM-two columns are filled only on dual-SIM devices, matching which queries were
                // made above.
                if (isDualSim) {
                    entry.setSimTwoRx(
                            ByteFormatter.format(usageRecord
                                    .getSimTwoRx()));
                    entry.setSimTwoTx(
                            ByteFormatter.format(usageRecord
                                    .getSimTwoTx()));
                    entry.setSimTwoTotal(
                            ByteFormatter.format(
                                    usageRecord.getSimTwoRx()
                                            + usageRecord.getSimTwoTx()));
                }
                usage.add(entry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return usage;
    }

    /**
     * Runs on the UI thread via onPostExecute. It shows the list and hides the spinner only when
     * both are still reachable, then hands the rows to RecyclerSetup. Only setupDataUsageList in
     * this block can raise the caught checked exceptions, which are printed here.
     */
    protected void showUsage(List<UsageRow> usage) {
        try {
            if (viewRef.get() != null && progressBarRef.get() != null) {
                viewRef.get()
                        .findViewById(R.id.data_usage_recyclerView).setVisibility(View.VISIBLE);
                progressBarRef.get().setVisibility(View.GONE);
                viewRef.get().setVisibility(View.VISIBLE);
                RecyclerSetup.setupDataUsageList(viewRef.get(), usage);
                // Drops the task's references once the list has received the rows.
                usageEntries = null;
                prefs = null;
                usage = null;
            }
        } catch (ExecutionException | InterruptedException | ParseException e) {
            e.printStackTrace();
        }
        super.onPostExecute(usage);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadUsage();
    }

    @Override
    protected void onPostExecute(Object result) {
        showUsage((List<UsageRow>) result);
    }

    @Override
    protected void onPreExecute() {
        // Loaded here on the UI thread before doInBackground starts, so prefs is ready when
        // loadUsage reads it.
        prefs = contextRef.get().getSharedPreferences("MultipleSim",
                Context.MODE_PRIVATE);
        // The list stays hidden while loading and is shown again by showUsage.
        viewRef.get().findViewById(R.id.data_usage_recyclerView).setVisibility(View.GONE);
        progressBarRef.get().setVisibility(View.VISIBLE);
        super.onPreExecute();
    }
}

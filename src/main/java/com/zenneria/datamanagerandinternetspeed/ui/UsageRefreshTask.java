/*
 * Reads Wi-Fi and mobile traffic for a list of date ranges on a background thread. It caches each
 * range's raw counts as JSON in a per-period preferences file and shows formatted rows in the
 * data-usage list. onPreExecute prepares the ring progress bar, the "MultipleSim" preferences and
 * an editor for the period file. doInBackground runs loadUsage, which reports progress through
 * publishProgress so that onProgressUpdate and updateProgress can move the ring; onPostExecute
 * hands the rows to showUsage. The period number only selects which preferences file receives the
 * cache, and the views and context are held weakly.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.model.UsageRow;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class UsageRefreshTask extends AsyncTask {

    private final WeakReference<View> viewRef;
    private final WeakReference<RingProgressBar> progressBarRef;
    private final WeakReference<Context> contextRef;
    /**
     * One record, one cached entry and one row are produced per range, in list order.
     */
    private List<DateRange> dateRanges;
    private SharedPreferences prefs;
    /**
     * Created in onPreExecute from periodPrefs. loadUsage writes through it, so execute must run
     * before loadUsage does.
     */
    private SharedPreferences.Editor editor;
    private int period;
    private SharedPreferences periodPrefs;

    public UsageRefreshTask(View view, Context context, RingProgressBar progressBar, List<DateRange> dateRanges, int period) {
        this.progressBarRef = new WeakReference<>(progressBar);
        this.viewRef = new WeakReference<>(view);
        contextRef = new WeakReference<>(context);
        this.dateRanges = dateRanges;
        this.period = period;
    }

    /**
     * Returns one UsageRow per date range. If a query throws, nothing is cached and the list comes
     * back empty. If formatting throws after caching, the cache is already written and the list
     * holds only the rows built so far.
     */
    protected List<UsageRow> loadUsage(Integer... args) {

        // Same keys that UsageStore.saveSimInfo writes. Absent keys mean a single SIM and null
        // subscriber ids.
        boolean isDualSim = prefs.getBoolean("IsDualSim", false);
        String subscriberIdOne = prefs.getString("ImsiSimOne", null);
        String subscriberIdTwo = prefs.getString("ImsiSimTwo", null);
        List<UsageRecord> usageEntries = new ArrayList<>();
        Gson gson;
        List<UsageRow> usage = new ArrayList<>();

        try {
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) contextRef.get().getSystemService(Context.NETWORK_STATS_SERVICE);

            // An empty range list skips both loops, so no division by zero occurs and an empty
            // list is returned.
            int length = dateRanges.size();
            if (isDualSim) {
                for (int i = 0; i < length; i++) {
                    // Progress is the share of ranges already finished, using integer division.
                    // With 4 ranges it reports 0, 25, 50 and 75, never 100, and showUsage then
                    // hides the ring. The Integer array is passed as the varargs array itself,
                    // which is why onProgressUpdate can cast it back to Integer[].
                    publishProgress(new Integer[]{i * 100 / length});
                    UsageRecord record = new UsageRecord();
                    // Each range is read by its start and end. Wi-Fi is read without a subscriber
                    // id, and mobile with SIM one's id.
                    TrafficBytes wifiBytes = NetworkUsageReader.readWifiUsage(dateRanges.get(i)
                            .getStart(), dateRanges.get(i)
                            .getEnd(), networkStatsManager);
                    record.setWifiRx(wifiBytes.getRxBytes());
                    record.setWifiTx(wifiBytes.getTxBytes());
                    TrafficBytes mobile1Bytes = NetworkUsageReader.readMobileUsage(dateRanges.get(i)
                            .getStart(), dateRanges.get(i)
                            .getEnd(), subscriberIdOne, networkStatsManager);
                    record.setSimOneRx(mobile1Bytes.getRxBytes());
                    record.setSimOneTx(mobile1Bytes.getTxBytes());
                    // SIM two is read with its own subscriber id taken from the shared
                    // preferences.
                    TrafficBytes mobile2Bytes = NetworkUsageReader.readMobileUsage(dateRanges.get(i)
                            .getStart(), dateRanges.get(i)
                            .getEnd(), subscriberIdTwo, networkStatsManager);
                    record.setSimTwoRx(mobile2Bytes.getRxBytes());
                    record.setSimTwoTx(mobile2Bytes.getTxBytes());
                    record.setDate(dateRanges.get(i).getLabel());
                    usageEntries.add(record);
                }
            } else {
                for (int i = 0; i < length; i++) {
                    publishProgress(new Integer[]{i * 100 / length});
                    // On the single-SIM path, the SIM-two fields of each record stay unset.
                    UsageRecord record = new UsageRecord();
                    TrafficBytes wifiBytes = NetworkUsageReader.readWifiUsage(dateRanges.get(i)
                            .getStart(), dateRanges.get(i)
                            .getEnd(), networkStatsManager);
                    record.setWifiRx(wifiBytes.getRxBytes());
                    record.setWifiTx(wifiBytes.getTxBytes());
                    TrafficBytes mobileBytes = NetworkUsageReader.readMobileUsage(dateRanges.get(i)
                            .getStart(), dateRanges.get(i)
                            .getEnd(), subscriberIdOne, networkStatsManager);
                    record.setSimOneRx(mobileBytes.getRxBytes());
                    record.setSimOneTx(mobileBytes.getTxBytes());
                    record.setDate(dateRanges.get(i).getLabel());
                    usageEntries.add(record);
                }
            }

            // Records were added one per range in list order, so rangeIndex pairs each record with
            // its range.
            int rangeIndex = 0;

            for (UsageRecord entry : usageEntries) {
                gson = new Gson();
                // Each record is stored as JSON under its range's label. Ranges sharing a label
                // leave only the last record, and labels already present in the period file are
                // overwritten.
                editor.putString(dateRanges.get(rangeIndex)
                        .getLabel(), gson.toJson(entry));
                rangeIndex++;
            }

            // apply updates the in-memory preferences at once and queues the disk write
            // asynchronously.
            editor.apply();


            for (UsageRecord usageRecord : usageEntries) {
                UsageRow entry = new UsageRow();
                entry.setDate(usageRecord.getDate());
                entry.setSimOneRx(
                        ByteFormatter.format(usageRecord
                                .getSimOneRx()));
                entry.setSimOneTx(
                        ByteFormatter.format(usageRecord
                                .getSimOneTx()));
                // Totals are summed from raw bytes before formatting. For example, 700 received
                // plus 300 sent is formatted from 1000.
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
                // SIM-two columns are filled only for dual-SIM devices, matching the loop that
                // read them.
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

    // After getting results in asynctask we set it to recyclerview
    protected void showUsage(List<UsageRow> usage) {
        // Both weak references must still resolve. Otherwise the rows are dropped and the views
        // stay as onPreExecute left them.
        try {
            if (viewRef.get() != null && progressBarRef.get() != null) {
                viewRef.get()
                        .findViewById(R.id.data_usage_recyclerView).setVisibility(View.VISIBLE);
                viewRef.get().setVisibility(View.VISIBLE);
                progressBarRef.get().setVisibility(View.GONE);
                RecyclerSetup.setupDataUsageList(viewRef.get(), usage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPostExecute(usage);

    }


    /**
     * Runs on the UI thread. args[0] is the percentage sent by loadUsage, and it is ignored if the
     * ring has been collected.
     */
    protected void updateProgress(Integer... args) {
        if (progressBarRef.get() != null)
            progressBarRef.get().setProgress(args[0]);
        super.onProgressUpdate(new Integer[]{args[0]});
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadUsage();
    }

    @Override
    protected void onPostExecute(Object result) {
        showUsage((List) result);
    }

    @Override
    protected void onPreExecute() {
        // The ring restarts at 0 on each run, while the list stays hidden until showUsage.
        progressBarRef.get().setVisibility(View.VISIBLE);
        progressBarRef.get().setProgress(0);
        viewRef.get().findViewById(R.id.data_usage_recyclerView).setVisibility(View.GONE);

        Context context = contextRef.get();
        prefs = context.getSharedPreferences("MultipleSim",
                Context.MODE_PRIVATE);
        String prefsName;
        // Period 2, 3 and 4 select the weekly, monthly and yearly cache files. Any other value
        // falls back to the daily file.
        switch (period) {
            case 2:
                prefsName = "WeeklyUsage";
                break;
            case 3:
                prefsName = "MonthlyUsage";
                break;
            case 4:
                prefsName = "YearlyUsage";
                break;
            default:
                prefsName = "DailyUsage";
                break;
        }
        periodPrefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        editor = periodPrefs.edit();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}

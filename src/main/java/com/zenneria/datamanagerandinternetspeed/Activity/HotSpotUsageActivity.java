/*
 * Builds three rows, for today, this week and the first monthly range. For each range it queries
 * NetworkStatsManager summaries twice, once for Wi-Fi and once for SIM one's mobile network, and
 * keeps only the tethering uid's buckets. Each pair of sums is formatted into a UsageRow, and the
 * three rows go to RecyclerSetup to fill the list. Any failure on the way is logged, and the
 * screen is then left without the list.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.model.UsageRow;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.RecyclerSetup;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Data shared through the hotspot (the NetworkStats uid UID_TETHERING) today, this week and this
 * month, over Wi-Fi and SIM one's mobile network. Opened from home on API 23+ only.
 */
public class HotSpotUsageActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_hotspot_usage, null);
        setContentView(root);
        setupToolbar(R.string.hotspot_usage_title);
        try {
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
            // SIM one's subscriber id stored under MultipleSim. It is null if nothing was stored,
            // and it is passed unchanged to the mobile query.
            String subscriberId = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).getString("ImsiSimOne", null);
            List<UsageRow> rows = new ArrayList<>();
            rows.add(row(getString(R.string.today), SubscriberInfoProvider.getDailyItemInfo(this), networkStatsManager, subscriberId));
            rows.add(row(getString(R.string.week), SubscriberInfoProvider.getWeeklyItemInfo(this), networkStatsManager, subscriberId));
            // The month row uses the first range that getMonthlyInfo returns.
            rows.add(row(getString(R.string.month), SubscriberInfoProvider.getMonthlyInfo(this).get(0), networkStatsManager, subscriberId));
            RecyclerSetup.setupDataUsageList(root, rows);
        } catch (Exception e) {
            // Any exception, including the RemoteException from the queries, only prints a stack
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * Returns one UsageRow labelled with label. Each total is received plus sent, e.g. 3 MB in and
     * 1 MB out gives the formatted 4 MB. No SIM two values are set here.
     */
    private static UsageRow row(String label, DateRange range, NetworkStatsManager networkStatsManager, String subscriberId) throws RemoteException {
        // The Wi-Fi query passes an empty subscriber id; only the mobile query needs SIM one's id.
        TrafficBytes wifi = tetheredBytes(networkStatsManager, ConnectivityManager.TYPE_WIFI, "", range);
        TrafficBytes simOne = tetheredBytes(networkStatsManager, ConnectivityManager.TYPE_MOBILE, subscriberId, range);
        UsageRow row = new UsageRow();
        row.setDate(label);
        row.setWifiRx(ByteFormatter.format(wifi.getRxBytes()));
        row.setWifiTx(ByteFormatter.format(wifi.getTxBytes()));
        row.setWifiTotal(ByteFormatter.format(wifi.getRxBytes() + wifi.getTxBytes()));
        row.setSimOneRx(ByteFormatter.format(simOne.getRxBytes()));
        row.setSimOneTx(ByteFormatter.format(simOne.getTxBytes()));
        row.setSimOneTotal(ByteFormatter.format(simOne.getRxBytes() + simOne.getTxBytes()));
        return row;
    }

    /**
     * Sums the UID_TETHERING buckets of one network over the range.
     */
    private static TrafficBytes tetheredBytes(NetworkStatsManager networkStatsManager, int networkType, String subscriberId, DateRange range) throws RemoteException {
        // The summary holds buckets for every uid over the range. The loop below walks all of them
        // and adds only the tethering ones.
        NetworkStats stats = networkStatsManager.querySummary(networkType, subscriberId,
                range.getStart().getTimeInMillis(), range.getEnd().getTimeInMillis());
        TrafficBytes bytes = new TrafficBytes();
        // One Bucket is reused. getNextBucket overwrites it on each pass, so its values are added
        // before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            if (bucket.getUid() == NetworkStats.Bucket.UID_TETHERING) {
                bytes.setRxBytes(bytes.getRxBytes() + bucket.getRxBytes());
                bytes.setTxBytes(bytes.getTxBytes() + bucket.getTxBytes());
            }
        }
        // Closed only after every bucket has been read.
        stats.close();
        return bytes;
    }
}

/*
 * Base fragment for period screens. A subclass supplies range and can turn on the SIM two row;
 * onCreateView inflates the shared layout and fills it at once when the range is known. showRange
 * is public so it can also fill the layout later, but it needs contentView, which is set only in
 * onCreateView. Each network goes through read, which picks device-wide totals or one uid's
 * details from the arguments, and then show, which writes received, sent and their sum into three
 * text views.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUsageReader;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;

import java.util.Calendar;

/**
 * Fills fragment_app_period with the mobile (SIM one) and Wi-Fi received, sent and total bytes of
 * the range that the subclass names. With the "PackageId" argument the bytes are that uid's,
 * without it the whole device's.
 */
public abstract class AppPeriodFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onCreateView and used by showRange and show to find the value views.
     */
    View contentView;

    /**
     * Start and end of the period, or null when the range is not known yet.
     */
    abstract Calendar[] range();

    /**
     * Whether the SIM two row is filled too.
     */
    boolean showsSimTwo() {
        return false;
    }

    /**
     * Today at 00:00.
     */
    static Calendar today() {
        return SubscriberInfoProvider.startOfToday();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_app_period, container, false);
        Calendar[] range = range();
        // A null range leaves the values as the layout has them until showRange is called.
        if (range != null) {
            showRange(range[0], range[1]);
        }
        return contentView;
    }

    /**
     * Queries the range and shows its totals. NetworkStatsManager exists from API 23 only, so
     * older releases leave the values empty.
     */
    public void showRange(Calendar start, Calendar end) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Context context = getContext();
        // SIM ids stored under MultipleSim. A missing id is passed to the mobile queries as null.
        SharedPreferences prefs = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        show(R.id.txtMobileRx, R.id.txtMobileTx, R.id.txtMobileTotal,
                read(ConnectivityManager.TYPE_MOBILE, prefs.getString("ImsiSimOne", null), start, end, networkStatsManager));
        show(R.id.txtWifiRx, R.id.txtWifiTx, R.id.txtWifiTotal,
                read(ConnectivityManager.TYPE_WIFI, "", start, end, networkStatsManager));
        if (showsSimTwo()) {
            // The row is only ever made visible here; this class never hides it again.
            contentView.findViewById(R.id.rowSimTwo).setVisibility(View.VISIBLE);
            show(R.id.txtSimTwoRx, R.id.txtSimTwoTx, R.id.txtSimTwoTotal,
                    read(ConnectivityManager.TYPE_MOBILE, prefs.getString("ImsiSimTwo", null), start, end, networkStatsManager));
        }
    }

    /**
     * The total is received plus sent; e.g. 700 and 300 bytes give 1000 before formatting.
     */
    private void show(int rxId, int txId, int totalId, TrafficBytes bytes) {
        ((TextView) contentView.findViewById(rxId)).setText(ByteFormatter.format(bytes.getRxBytes()));
        ((TextView) contentView.findViewById(txId)).setText(ByteFormatter.format(bytes.getTxBytes()));
        ((TextView) contentView.findViewById(totalId)).setText(ByteFormatter.format(bytes.getRxBytes() + bytes.getTxBytes()));
    }

    /**
     * The device's bytes through NetworkUsageReader, or with "PackageId" the sum of that uid's
     * buckets. A failed query counts as zero bytes.
     */
    private TrafficBytes read(int networkType, String subscriberId, Calendar start, Calendar end, NetworkStatsManager networkStatsManager) {
        Bundle arguments = getArguments();
        TrafficBytes bytes = new TrafficBytes();
        try {
            // With no arguments, or no PackageId, the device-wide totals come straight from
            // NetworkUsageReader.
            if (arguments == null || !arguments.containsKey("PackageId")) {
                return networkType == ConnectivityManager.TYPE_WIFI
                        ? NetworkUsageReader.readWifiUsage(start, end, networkStatsManager)
                        : NetworkUsageReader.readMobileUsage(start, end, subscriberId, networkStatsManager);
            }
            // PackageId is read as an int and used as the uid for the detail query.
            NetworkStats stats = networkStatsManager.queryDetailsForUid(networkType, subscriberId,
                    start.getTimeInMillis(), end.getTimeInMillis(), arguments.getInt("PackageId"));
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // Every returned bucket is added; no filtering by state or tag happens here.
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                bytes.setRxBytes(bytes.getRxBytes() + bucket.getRxBytes());
                bytes.setTxBytes(bytes.getTxBytes() + bucket.getTxBytes());
            }
            stats.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}

/*
 * Turns each DailyUsage into an item_daily_usage row. The Context given at construction resolves
 * the format strings, and every byte count passes through ByteFormatter.
 */
package com.zenneria.datamanagerandinternetspeed.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;

import java.util.List;

/**
 * DataUsageActivity's day list: one row per DailyUsage with its date, mobile, Wi-Fi and total.
 * The total is mobile plus Wi-Fi, the same sum the activity shows above the list (the stored
 * totalBytes field is never accumulated).
 */
public class UsageAdapter extends RecyclerView.Adapter<UsageAdapter.DayHolder> {

    /**
     * Used only to resolve the row format strings.
     */
    private final Context context;
    /**
     * The caller's list is kept by reference, not copied, so later changes to it show only after
     * the adapter is notified.
     */
    private final List<DailyUsage> dailyUsages;

    public UsageAdapter(Context context, List<DailyUsage> dailyUsages) {
        this.context = context;
        this.dailyUsages = dailyUsages;
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView date, mobile, wifi, total;

        DayHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.dailyUsageDate);
            mobile = (TextView) itemView.findViewById(R.id.dailyUsageMobile);
            wifi = (TextView) itemView.findViewById(R.id.dailyUsageWifi);
            total = (TextView) itemView.findViewById(R.id.dailyUsageTotal);
        }
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_usage, parent, false);
        return new DayHolder(view);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        DailyUsage usage = dailyUsages.get(position);
        holder.date.setText(usage.getDate());
        holder.mobile.setText(context.getString(R.string.daily_usage_mobile, ByteFormatter.format(usage.getMobileBytes())));
        holder.wifi.setText(context.getString(R.string.daily_usage_wifi, ByteFormatter.format(usage.getWifiBytes())));
        // Summed here rather than read from the record; e.g. 200 MB mobile and 50 MB Wi-Fi show a
        // formatted 250 MB.
        holder.total.setText(context.getString(R.string.daily_usage_total, ByteFormatter.format(usage.getMobileBytes() + usage.getWifiBytes())));
    }

    @Override
    public int getItemCount() {
        return dailyUsages.size();
    }
}

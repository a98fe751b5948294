/*
 * Binds a list of AppUsageQuery.AppEntry to rows whose layout depends on the split flag fixed at
 * construction. The same flag picks both the inflated layout and the view ids the holder binds for
 * its two middle fields, so the two always agree. Each bound row also gets a click listener that
 * passes the app's uid, package name and app name as extras to AppUsageStatisticsActivity.
 */
package com.zenneria.datamanagerandinternetspeed.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.Activity.AppUsageStatisticsActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.AppUsageQuery;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;

import java.util.List;

/**
 * One row per app: icon, name, then received and sent (item_app_usage) or, when split, background
 * and foreground (item_background_usage), and the total. A tap opens the app's statistics.
 */
public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppHolder> {

    private final List<AppUsageQuery.AppEntry> apps;
    /**
     * Fixed for the adapter's lifetime. Every holder it creates holds view ids from the one layout
     * this flag selects.
     */
    private final boolean split;

    public AppUsageAdapter(List<AppUsageQuery.AppEntry> apps, boolean split) {
        this.apps = apps;
        this.split = split;
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, first, second, total;

        AppHolder(View itemView, boolean split) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.appUsageIcon);
            name = (TextView) itemView.findViewById(R.id.appUsageName);
            // In the split layout, first and second point at the background and foreground views;
            // otherwise they point at the received and sent views.
            first = (TextView) itemView.findViewById(split ? R.id.appUsageBackground : R.id.appUsageRx);
            second = (TextView) itemView.findViewById(split ? R.id.appUsageForeground : R.id.appUsageTx);
            total = (TextView) itemView.findViewById(R.id.appUsageTotal);
        }
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(split ? R.layout.item_background_usage : R.layout.item_app_usage, parent, false);
        return new AppHolder(view, split);
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        final AppUsageQuery.AppEntry app = apps.get(position);
        Context context = holder.itemView.getContext();
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.appName);
        if (split) {
            // Split rows show received and sent for background and for foreground, giving four
            // formatted values on two lines.
            holder.first.setText(context.getString(R.string.app_list_background,
                    ByteFormatter.format(app.backgroundRx), ByteFormatter.format(app.backgroundTx)));
            holder.second.setText(context.getString(R.string.app_list_foreground,
                    ByteFormatter.format(app.foregroundRx), ByteFormatter.format(app.foregroundTx)));
        } else {
            holder.first.setText(context.getString(R.string.app_list_received, ByteFormatter.format(app.getRx())));
            holder.second.setText(context.getString(R.string.app_list_sent, ByteFormatter.format(app.getTx())));
        }
        // Both modes take the total from getTotal.
        holder.total.setText(context.getString(R.string.app_list_total, ByteFormatter.format(app.getTotal())));
        // The listener is replaced on every bind, so a recycled row opens the app it now shows
        // rather than the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AppUsageStatisticsActivity.class);
                intent.putExtra("Uid", app.uid);
                intent.putExtra("PackageName", app.packageName);
                intent.putExtra("AppName", app.appName);
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}

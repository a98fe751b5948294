/*
 * Places UsageRow values, which are already formatted strings, into one usage_row_values string
 * per network; nothing is computed here. Whether the SIM two block shows is decided per row from
 * getSimTwoTotal.
 */
package com.zenneria.datamanagerandinternetspeed.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.UsageRow;

import java.util.List;

/**
 * One card per UsageRow: the label, then received, sent and total for Wi-Fi, SIM one and SIM two.
 * The SIM two block is hidden when the row has no SIM two values (single SIM).
 */
public class UsageRowAdapter extends RecyclerView.Adapter<UsageRowAdapter.RowHolder> {

    private final List<UsageRow> rows;

    public UsageRowAdapter(List<UsageRow> rows) {
        this.rows = rows;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView date, wifi, simOne, simTwo;
        final View simTwoBlock;

        RowHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.usageRowDate);
            wifi = (TextView) itemView.findViewById(R.id.usageRowWifi);
            simOne = (TextView) itemView.findViewById(R.id.usageRowSimOne);
            simTwo = (TextView) itemView.findViewById(R.id.usageRowSimTwo);
            simTwoBlock = itemView.findViewById(R.id.usageRowSimTwoBlock);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        UsageRow row = rows.get(position);
        Context context = holder.itemView.getContext();
        holder.date.setText(row.getDate());
        // Each network line receives its received, sent and total strings in that order.
        holder.wifi.setText(context.getString(R.string.usage_row_values, row.getWifiRx(), row.getWifiTx(), row.getWifiTotal()));
        holder.simOne.setText(context.getString(R.string.usage_row_values, row.getSimOneRx(), row.getSimOneTx(), row.getSimOneTotal()));
        // Only the SIM two total is tested. A row with a total but null received or sent values
        // still shows the block.
        if (row.getSimTwoTotal() == null) {
            holder.simTwoBlock.setVisibility(View.GONE);
        } else {
            // Set back to visible explicitly because a recycled holder may still be GONE from a
            // single-SIM row.
            holder.simTwoBlock.setVisibility(View.VISIBLE);
            holder.simTwo.setText(context.getString(R.string.usage_row_values, row.getSimTwoRx(), row.getSimTwoTx(), row.getSimTwoTotal()));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}

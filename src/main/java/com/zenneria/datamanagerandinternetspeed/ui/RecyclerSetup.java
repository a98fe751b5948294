/*
 * Attaches a vertical linear layout, the default item animator and a UsageRowAdapter over the
 * given rows to the usage RecyclerView inside a root view. Each call replaces all three, so
 * calling it again with fresh rows rebuilds the list.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.adapter.UsageRowAdapter;
import com.zenneria.datamanagerandinternetspeed.model.UsageRow;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Shows the rows built by UsageLoadTask and UsageRefreshTask in the data_usage_recyclerView of
 * the given root, one card per row. The checked exceptions are the ones those tasks catch around
 * this call.
 */
public class RecyclerSetup {

    public static void setupDataUsageList(View root, List<UsageRow> rows)
            throws ExecutionException, InterruptedException, ParseException {
        // The root must contain this id; otherwise findViewById returns null and the calls below
        // fail.
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.data_usage_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new UsageRowAdapter(rows));
    }
}

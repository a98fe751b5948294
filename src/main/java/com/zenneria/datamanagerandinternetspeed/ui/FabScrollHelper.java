/*
 * Adds one scroll listener to the usage list inside contentView that hides the button during
 * scrolling and shows it when scrolling stops; the button is captured as final for the listener.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenneria.datamanagerandinternetspeed.R;

/**
 * Hides the refresh button while the usage list scrolls and shows it again once the list is idle,
 * as DataUsageActivity does for its own list.
 */
public class FabScrollHelper {

    public static void attachScrollListener(final FloatingActionButton fab, View contentView) {
        // The cast needs contentView to contain a RecyclerView with this id.
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.data_usage_recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only the idle state shows the button; dragging and settling leave it as it
                    // is.
                    fab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // && binds tighter than ||, so any downward scroll hides the button and an upward
                // scroll hides it only when it is shown.
                if (dy > 0 || dy < 0 && fab.isShown()) {
                    fab.hide();
                }
            }
        });
    }
}

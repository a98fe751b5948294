/*
 * Shows a buy button that calls PurchaseHelper.purchaseRemoveAds and writes its boolean result
 * into the status text as either done or not completed.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.PurchaseHelper;

/** Offers the remove-ads purchase; says whether the store completed it. */
public class RemoveAds extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        setupToolbar(R.string.remove_ads_title);
        // Final so the click listener can update it. Each tap replaces the previous status text.
        final TextView status = findViewById(R.id.txtRemoveAdsStatus);
        findViewById(R.id.btnBuyRemoveAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase result is returned directly, so the status is set within the same
                // click.
                status.setText(PurchaseHelper.purchaseRemoveAds(RemoveAds.this)
                        ? R.string.remove_ads_done : R.string.remove_ads_not_completed);
            }
        });
    }
}

/*
 * A button opens the usage-access page of system settings. On every resume the screen checks
 * whether access is now granted; if so, it starts HomeActivity and finishes.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;

/** Sends the user to the usage-access settings; back here with access granted it opens HomeActivity. */
public class UsageAccessActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_access);
        setupToolbar(R.string.usage_access_title);
        findViewById(R.id.btnOpenUsageAccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume, not onCreate, because the user comes back here from the settings
        // page. The check also passes at once if access was already granted.
        if (UsageAccessHelper.hasUsageAccess(getApplicationContext())) {
            startActivity(new Intent(this, HomeActivity.class));
            // finish keeps this screen off the back stack.
            finish();
        }
    }
}

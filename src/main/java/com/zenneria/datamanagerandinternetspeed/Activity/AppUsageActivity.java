/*
 * Lists per-app data usage for a chosen time period and network. onCreate finds the views, which
 * also starts a banner ad for users who are not premium and are online. It then wires
 * swipe-to-refresh and, on API 23 and up, fills a period spinner and a SIM/Wi-Fi spinner whose
 * listeners each start a fresh AppUsageLoader with the two current selections. On older APIs the
 * spinners are hidden and one fixed request is loaded. onResume redirects to permission screens
 * until access is granted, and onDestroy cancels the latest loader and releases the ad.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.AppUsageLoader;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;

public class AppUsageActivity extends ToolbarActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView usageRecyclerView;
    private ProgressBar progressBar;
    private AdView bannerAd;

    private MaterialSpinner periodSpinner;
    private Spinner simSpinner;

    /**
     * Index of the last accepted period entry. It starts at 2, the today entry, and the spinner
     * snaps back to it when the custom entry is picked.
     */
    private int selectedPeriod = 2;

    private SharedPreferences simPrefs;
    /**
     * Read from the "MultipleSim" preferences in setupSpinners; it decides whether the SIM spinner
     * has three entries or two, and how positions map to the loader's network number.
     */
    private Boolean isDualSim;
    private RelativeLayout noDataLayout;

    /**
     * Only the most recently started loader is kept, so onDestroy can cancel it.
     */
    private AppUsageLoader loader;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_app_usage);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            findViews();

            setupRefresh();

            // LOLLIPOP_MR1 is API 22, so the spinners are used only from API 23 on.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                setupSpinners();
            } else {
                periodSpinner.setVisibility(View.GONE);
                simSpinner.setVisibility(View.GONE);
                loadDefaultUsage();
            }
        } catch (Exception e) {

        }

    }

    private void loadUsage(int period, int simNumber) {
        try {
            // Each call builds a new loader that writes into the progress bar, list and
            // empty-state layout found in findViews; a later call replaces the field without
            // cancelling the earlier loader.
            loader = new AppUsageLoader(getApplicationContext(), progressBar, usageRecyclerView, period, simNumber, noDataLayout);
            loader.execute();
        } catch (Exception e) {

        }
    }

    private void findViews() {
        swipeRefreshLayout = findViewById(R.id.appUsageSwipeRefreshLayout);

        progressBar = findViewById(R.id.dataUsageMProgressBar);
        usageRecyclerView = findViewById(R.id.data_usage_recyclerView);
        periodSpinner = findViewById(R.id.android_material_design_spinner);
        simSpinner = findViewById(R.id.spinner);
        noDataLayout = findViewById(R.id.NoDataUsageRelativeLayout);
        // The ad is started here because loadBannerAd needs the banner container from the inflated
        // layout.
        initAds();


    }

    private void initAds() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Premium", Context.MODE_PRIVATE);
        boolean isPremium = sharedPreferences.getBoolean("IsPremium", false);
        if (!isPremium && NetworkUtils.isConnected(getApplicationContext())) {
            loadBannerAd();
        }

    }


    private void loadBannerAd() {
        try {
            bannerAd = new AdView(this, getString(R.string.facebook_banner_ad_app_usage), AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(bannerAd);
            bannerAd.loadAd();
        } catch (Exception e) {

        }

    }

    private void loadDefaultUsage() {

        loadUsage(3, 3);
    }

    private void setupSpinners() {
        try {
            simPrefs = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
            isDualSim = simPrefs.getBoolean("IsDualSim", false);
            String simNameOne = simPrefs.getString("SimOneName", null);
            String simNameTwo = simPrefs.getString("SimTwoName", null);
            // Dual SIM gives SIM one, SIM two, Wi-Fi; otherwise SIM one, Wi-Fi. A SIM name missing
            // from preferences becomes a null entry.
            String[] arraySpinner = isDualSim ? new String[]{simNameOne, simNameTwo, getString(R.string.wifi)}
                    : new String[]{simNameOne, getString(R.string.wifi)};

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                    R.layout.custom_spinner_item, arraySpinner);

            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            simSpinner.setAdapter(spinnerAdapter);

            simSpinner.setSelection(0);

            String[] items = new String[]{getResources().getString(R.string.last_hour),
                    getResources().getString(R.string.last_tweleve_hours),
                    getResources().getString(R.string.today),
                    getResources().getString(R.string.yesterday),
                    getResources().getString(R.string.week),
                    getResources().getString(R.string.month),
                    getResources().getString(R.string.all_time),
                    getResources().getString(R.string.custom)};

            periodSpinner.setItems(items);

            periodSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, Object item) {
                    // Position 7 is the custom entry, which this screen does not load; it shows a
                    // hint and restores the previous period without starting a loader.
                    if (position != 7) {
                        selectedPeriod = position;
                        // In dual-SIM mode the spinner position is passed as is. In single-SIM
                        // mode position 1 (Wi-Fi) becomes 2, so Wi-Fi is always 2. Example: single
                        // SIM, Wi-Fi and Week selected gives loadUsage(4, 2).
                        loadUsage(position, isDualSim ? simSpinner.getSelectedItemPosition() : (simSpinner.getSelectedItemPosition() == 1 ? 2 : simSpinner.getSelectedItemPosition()));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.custom_app_usage, Toast.LENGTH_LONG).show();
                        periodSpinner.setSelectedIndex(selectedPeriod);
                    }
                }
            });


            simSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    loadUsage(periodSpinner.getSelectedIndex(), isDualSim ? position : (position == 1 ? 2 : position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // Starts on the today entry; no load is started directly here, only through the
            // listeners.
            periodSpinner.setSelectedIndex(2);
        } catch (Exception e) {

        }
    }

    private void setupRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On API 23 and up, refresh repeats the current period and mapped network; older
                // APIs get fixed period 3 and network argument 7. The pull indicator is cleared at
                // once, because the loader shows its own progress bar.
                loadUsage(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? periodSpinner.getSelectedIndex() : 3, Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (isDualSim ? simSpinner.getSelectedItemPosition() : (simSpinner.getSelectedItemPosition() == 1 ? 2 : simSpinner.getSelectedItemPosition())) : 7);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void checkUsageAccess() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = null;
            // Phone-state permission is checked before usage access, so a user missing both sees
            // the phone-state screen first.
            if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                intent = new Intent(AppUsageActivity.this, PhoneStateActivity.class);
            } else if (!UsageAccessHelper.hasUsageAccess(getApplication())) {
                intent = new Intent(AppUsageActivity.this, UsageAccessActivity.class);
            } else {
                return;
            }
            startActivity(intent);
            // Closing this screen while access is missing, together with the check in every
            // onResume, keeps the list from showing until both are granted.
            finish();
        }
    }

    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            checkUsageAccess();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only the held loader is cancelled.
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}

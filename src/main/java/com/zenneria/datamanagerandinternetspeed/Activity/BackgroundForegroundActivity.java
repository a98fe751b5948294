/*
 * Lists usage produced by BackgroundUsageLoader for a chosen time period and network. onCreate
 * finds the views, wires swipe-to-refresh and builds the period and SIM/Wi-Fi spinners on every
 * API level. Each spinner listener starts a fresh loader with both current selections. onResume
 * sends the user to the phone-state or usage-access screen on API 23 and up until both are
 * granted.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.BackgroundUsageLoader;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;

public class BackgroundForegroundActivity extends ToolbarActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView usageRecyclerView;
    private ProgressBar progressBar;

    private MaterialSpinner periodSpinner;
    private Spinner simSpinner;

    /**
     * Last accepted period index, starting at the today entry; the spinner is reset to it when the
     * custom entry is refused.
     */
    private int selectedPeriod = 2;

    private SharedPreferences simPrefs;
    /**
     * Set in setupSpinners from the "MultipleSim" preferences; the spinner listeners and refresh
     * read it to map a spinner position to a network number.
     */
    private Boolean isDualSim;
    private RelativeLayout noDataLayout;

    /**
     * Holds only the latest loader; each new selection overwrites it.
     */
    private BackgroundUsageLoader loader;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_background_foreground);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            findViews();

            setupRefresh();
            // Unlike the refresh handler, the spinners are built here without an API-level check.
            setupSpinners();
        } catch (Exception e) {

        }


    }

    private void loadUsage(int period, int simNumber) {
        try {
            // The loader receives the progress bar, list and empty-state layout, so results and
            // the no-data state appear without further calls from this activity.
            loader = new BackgroundUsageLoader(getApplicationContext(), progressBar, usageRecyclerView, period, simNumber, noDataLayout);
            loader.execute();
        } catch (Exception e) {

        }
    }

    private void findViews() {
        try {
            swipeRefreshLayout = findViewById(R.id.appUsageSwipeRefreshLayout);

            progressBar = findViewById(R.id.dataUsageMProgressBar);
            usageRecyclerView = findViewById(R.id.data_usage_recyclerView);
            periodSpinner = findViewById(R.id.android_material_design_spinner);
            simSpinner = findViewById(R.id.spinner);
            noDataLayout = findViewById(R.id.NoDataUsageRelativeLayout);
        } catch (Exception e) {

        }

    }

    private void setupSpinners() {
        try {
            simPrefs = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
            isDualSim = simPrefs.getBoolean("IsDualSim", false);
            String simNameOne = simPrefs.getString("SimOneName", null);
            String simNameTwo = simPrefs.getString("SimTwoName", null);
            // Entry order is SIM one, SIM two (dual only), then Wi-Fi, so Wi-Fi is at position 2
            // with two SIMs and at position 1 with one.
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
                    // Index 7 is the custom range, which is not loaded here: a hint is shown and
                    // the spinner returns to selectedPeriod.
                    if (position != 7) {
                        selectedPeriod = position;
                        // Single-SIM position 1 is remapped to 2 so the loader gets the same Wi-Fi
                        // number in both modes. Example: dual SIM, SIM two and Month selected
                        // gives loadUsage(5, 1).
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
                    // Changing the network keeps the current period and reloads with the same
                    // position mapping as the period listener.
                    loadUsage(periodSpinner.getSelectedIndex(), isDualSim ? position : (position == 1 ? 2 : position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // Preselects the today entry; loading is left to the listeners.
            periodSpinner.setSelectedIndex(2);
        } catch (Exception e) {

        }

    }

    private void setupRefresh() {
        try {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh reuses both selections on API 23 and up, or fixed period 3 and
                    // network argument 7 below that. Refreshing is turned off immediately, because
                    // the loader shows its own progress.
                    loadUsage(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? periodSpinner.getSelectedIndex() : 3, Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (isDualSim ? simSpinner.getSelectedItemPosition() : (simSpinner.getSelectedItemPosition() == 1 ? 2 : simSpinner.getSelectedItemPosition())) : 7);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {

        }

    }

    private void checkUsageAccess() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = null;
            // The phone-state check runs first, so usage access is only requested once that
            // permission is present.
            if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                intent = new Intent(BackgroundForegroundActivity.this, PhoneStateActivity.class);
            } else if (!UsageAccessHelper.hasUsageAccess(getApplication())) {
                intent = new Intent(BackgroundForegroundActivity.this, UsageAccessActivity.class);
            } else {
                return;
            }
            startActivity(intent);
            // This screen is finished while a permission is missing, and onResume repeats the
            // check on every return.
            finish();
        }
    }

    @Override
    protected void onResume() {
        // On API 22 and below no permission check runs, and the screen stays open.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            checkUsageAccess();
        super.onResume();
    }

}

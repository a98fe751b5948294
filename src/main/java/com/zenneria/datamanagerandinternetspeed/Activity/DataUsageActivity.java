/*
 * Shows data usage in one of two layouts picked by the pref_data_usage_view preference. On API 23
 * and above a value of 1 gives a tabbed pager of seven period fragments. Every other case gives a
 * list of daily usage with mobile, Wi-Fi and combined totals; setupViews builds it and
 * loadUsageData fills it, and a swipe or the floating button reruns the load. The same viewMode
 * decides which options-menu items show and act. On API 23 and above, onCreate and onResume route
 * to the phone-state or usage-access screen when either grant is missing.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.adapter.UsageAdapter;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.fragments.CustomRangeFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.DailyAdUsageFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.DailyFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.MonthlyUsageFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.WeeklyAdUsageFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.WeeklyUsageFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.YearlyUsageFragment;
import com.zenneria.datamanagerandinternetspeed.ui.ViewAnimator;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;
import com.zenneria.datamanagerandinternetspeed.ui.UsageLoader;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DataUsageActivity extends ToolbarActivity {
    /**
     * Parsed from the preference once in onCreate. The menu code compares it with 0 for the list
     * layout and with 1 for tabs.
     */
    int viewMode;
    /**
     * Running sums for the current load only: loadUsageData adds into them, shows them, then sets
     * them back to zero.
     */
    long mobileBytes, wifiBytes, totalBytes;
    RelativeLayout rootView;
    private SharedPreferences prefs;
    private TextView mobileDataText, wifiDataText, totalDataText;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;
    private View totalDataView;
    /**
     * Stays null unless the device was connected when setupViews ran; onDestroy checks for null
     * before destroying it.
     */
    private AdView bannerAd;

    /**
     * Tab order follows the order of these calls, since the adapter appends each fragment and
     * title to its lists.
     */
    private void setupViewPager(ViewPager viewPager) {
        DataUsagePagerAdapter adapter = new DataUsagePagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DailyAdUsageFragment(), getResources().getString(R.string.today));
        adapter.addFragment(new DailyFragment(), getResources().getString(R.string.daily));
        adapter.addFragment(new WeeklyUsageFragment(), getResources().getString(R.string.weekly));
        adapter.addFragment(new MonthlyUsageFragment(), getResources().getString(R.string.monthly));
        adapter.addFragment(new YearlyUsageFragment(), getResources().getString(R.string.yearly));
        adapter.addFragment(new WeeklyAdUsageFragment(), getResources().getString(R.string.total));
        adapter.addFragment(new CustomRangeFragment(), getResources().getString(R.string.custom));
        viewPager.setAdapter(adapter);
    }

    /**
     * Checks phone-state permission before usage access and opens only the first missing one. This
     * activity is not finished, so it stays underneath, and when called from onCreate it goes on
     * building its layout after the call.
     */
    private void ensureUsageAccess() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = null;


            if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {

                intent = new Intent(DataUsageActivity.this, PhoneStateActivity.class);

            } else if (!UsageAccessHelper.hasUsageAccess(getApplication())) {
                intent = new Intent(DataUsageActivity.this, UsageAccessActivity.class);
            } else {
                return;
            }
            startActivity(intent);
        }

    }

    /**
     * Looks up banner_container, so it only works with the list layout. setupViews calls it only
     * when a network connection is present.
     */
    private void loadBannerAd() {

        bannerAd = new AdView(this, getString(R.string.facebook_banner_ad_data_usage), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

    }

    /**
     * Below API 23 the legacy loader is used. A ParseException from either loader propagates to
     * the caller, which logs it.
     */
    private void loadUsageData() throws ParseException {

        List<DailyUsage> dailyUsages = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dailyUsages = UsageLoader.getDailyUsagesLegacy(getApplicationContext());
        } else {
            dailyUsages = UsageLoader.getDailyUsages(getApplicationContext());
        }
        RecyclerView dailyUsageListView = (RecyclerView) findViewById(R.id.data_usage_recyclerView);
        // Each reload replaces the previous load's listener instead of adding another.
        dailyUsageListView.clearOnScrollListeners();
        // Vertical scrolling hides the button. A downward scroll always calls hide, while an
        // upward one does so only while the button is shown, since && binds tighter than ||. The
        // button reappears when scrolling stops.
        dailyUsageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 || dy < 0 && fab.isShown()) {
                    fab.hide();
                }
            }
        });

        // Each load installs a new adapter built from the fresh list rather than updating the old
        // one.
        if (getApplicationContext() != null) {
            dailyUsageListView.setAdapter(new UsageAdapter(getApplicationContext(), dailyUsages));
        }

        // Example: days with mobile 100 and 200 bytes and Wi-Fi 50 and 0 bytes give mobile 300,
        // Wi-Fi 50 and a total of 350, each shown through ByteFormatter.
        for (DailyUsage usage : dailyUsages) {
            mobileBytes += usage.getMobileBytes();
            wifiBytes += usage.getWifiBytes();

        }

        totalBytes = mobileBytes + wifiBytes;

        mobileDataText.setText(ByteFormatter.format(mobileBytes));
        wifiDataText.setText(ByteFormatter.format(wifiBytes));
        totalDataText.setText(ByteFormatter.format(totalBytes));

        // Clearing the sums here matters because they are fields. Without it the next refresh
        // would add its days on top and show doubled totals.
        totalBytes = 0;
        wifiBytes = 0;
        mobileBytes = 0;
        // Set after the adapter, and replaced on every load with a new vertical manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dailyUsageListView.setLayoutManager(layoutManager);
        dailyUsageListView.setItemAnimator(new DefaultItemAnimator());

    }

    /**
     * Expects the list layout to be set, since it looks up that layout's views, and expects prefs
     * to be loaded. onCreate meets both before calling it and never calls it in tab mode.
     */
    public void setupViews() {

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        totalDataView = findViewById(R.id.totalDataView);
        mobileDataText = (TextView) findViewById(R.id.txtmobileData);
        wifiDataText = (TextView) findViewById(R.id.txtwifiData);
        totalDataText = (TextView) findViewById(R.id.txtTotalData);

        // The theme-taking getColor exists only from API 23, so older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary, null));
        } else {
            swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
        }
        swipeRefresh.setColorSchemeResources(android.R.color.white);
        /**
         * Facebook Banner Ads
         */
        if (NetworkUtils.isConnected(getApplicationContext())) {
            loadBannerAd();
        }
        // A tap runs ViewAnimator on the root view from Lollipop on, or shows a snackbar before
        // it, then reloads. The scroll listener that loadUsageData adds also reads this field.
        fab = (FloatingActionButton) findViewById(R.id.datUsageFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        rootView = (RelativeLayout) findViewById(R.id.dataUsageRootView);
                        ViewAnimator.animate(rootView, getApplicationContext());
                    } else {
                        rootView = (RelativeLayout) findViewById(R.id.dataUsageRootView);
                        Snackbar.make(rootView, R.string.refreshing, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                    loadUsageData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Below API 23 the list always loads. From 23 up it loads only when pref_data_usage_view
        // parses to 0, and a missing preference defaults to "0" here, as in onCreate. A
        // non-numeric stored value throws NumberFormatException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && (Integer.valueOf(prefs.getString("pref_data_usage_view", "0")) == 0)) {
            // On API 23 and above, onCreate reaches setupViews only when viewMode is not 1. A
            // stored value such as 2 therefore leaves the list layout with no initial load and no
            // swipe listener.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        loadUsageData();
                        // The spinner is cleared after the load, and on ParseException too.
                        swipeRefresh.setRefreshing(false);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });
            // The first load runs right after wiring, so the totals show without a swipe.
            try {
                loadUsageData();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is chosen; after any redirect this activity still finishes
        // creating.
        ensureUsageAccess();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference reads as "0". A stored value that is not a whole number makes
        // Integer.valueOf throw NumberFormatException, and creation fails.
        viewMode = Integer.valueOf(prefs.getString("pref_data_usage_view", "0"));

        // The tab branch returns before setupViews, so no list views, floating button, swipe
        // listener or banner ad are set up in that mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (viewMode == 1) {
                setContentView(R.layout.activity_data_usage_23);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }
                ViewPager viewPager = (ViewPager) findViewById(R.id.datUsageViewpager);
                setupViewPager(viewPager);
                TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.selectedTabIndicatorColor, null));
                return;
            } else {
                setContentView(R.layout.activity_data_usage);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
            }
        } else {
            setContentView(R.layout.activity_data_usage);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null whenever the tab layout was used or no connection was present, so the guard avoids
        // a NullPointerException.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        int id = item.getItemId();
        // Chart items open their screens with an Interval extra of 5, but only in list mode.
        // Reload acts only in tab mode: it saves app stats and, on API 23 and above, also saves
        // SIM info before opening HomeActivity.
        if (id == R.id.barChart) {
            if (viewMode == 0) {
                intent = new Intent(getApplicationContext(), StackedBarChartActivity.class);
                intent.putExtra("Interval", 5);
                startActivity(intent);
            }
        } else {
            if (id == R.id.pieChart) {
                if (viewMode == 0) {
                    intent = new Intent(getApplicationContext(), PiChartActivity.class);
                    intent.putExtra("Interval", 5);
                    startActivity(intent);
                }
            } else {
                if (id == R.id.reload && viewMode == 1) {
                    UsageStore.saveAppStats(getApplicationContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        UsageStore.saveSimInfo(getApplicationContext());
                        intent = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }

        // The result is always the superclass's, even when an item was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On API 23 and above, list mode hides resetAllUsage and any other mode shows reload;
        // below 23, resetAllUsage is shown. In every case the chart items are shown and the
        // settings, exit and help items are hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (viewMode == 0) {
                menu.findItem(R.id.resetAllUsage).setVisible(false);
            } else {
                menu.findItem(R.id.reload).setVisible(true);
            }
        } else {
            menu.findItem(R.id.resetAllUsage).setVisible(true);
        }
        menu.findItem(R.id.graph).setVisible(true);
        menu.findItem(R.id.barChart).setVisible(true);
        menu.findItem(R.id.pieChart).setVisible(true);
        menu.findItem(R.id.imageSetting).setVisible(false);
        menu.findItem(R.id.exit).setVisible(false);
        menu.findItem(R.id.help).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Repeated on each resume, so returning from a permission screen without granting opens it
        // again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ensureUsageAccess();

        }

        super.onResume();
    }

    /**
     * Uses the same two-list scheme as the pager adapter in DataLimitActivity: addFragment appends
     * fragment and title together, so index i in each list matches.
     */
    class DataUsagePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public DataUsagePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }
}

/*
 * Shows usage details for one app named by the intent extras Uid, PackageName and AppName.
 * onCreate sets up the toolbar, app name and icon, and gives the uid to five period fragments
 * through one shared argument bundle. It then places the fragments in a ViewPager whose TabLayout
 * shows their titles. A button opens the system settings page for the package. The base context is
 * wrapped by LocaleHelper before creation, so resources follow the locale it applies.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.fragments.CustomRangeFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.MonthFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.TodayFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.WeekFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.YesterdayFragment;
import com.zenneria.datamanagerandinternetspeed.ui.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class AppUsageStatisticsActivity extends AppCompatActivity {

    private ImageView appIconView;
    private TextView appNameView;
    public Button appInfoButton;
    private PackageManager packageManager;
    private String packageName;
    private CustomRangeFragment customFragment;
    private TodayFragment todayFragment;
    private YesterdayFragment yesterdayFragment;
    private WeekFragment weekFragment;
    private MonthFragment monthFragment;
    private int uid;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping has to happen here, before onCreate, for the getString calls below to resolve
        // in the applied locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage_statistics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_usage);
        setSupportActionBar(toolbar);

        // Unlike the tab indicator below, the title color is changed only on API 23 and up; older
        // devices keep the theme's color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.selectedTabIndicatorColor, null));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        packageManager = getPackageManager();

        appNameView = findViewById(R.id.txtAppStatisticAppName);

        // A missing Uid extra yields 0, which is then handed to every fragment.
        uid = getIntent().getIntExtra("Uid", 0);
        packageName = getIntent().getStringExtra("PackageName");

        appNameView.setText(getIntent().getStringExtra("AppName"));
        viewPager = findViewById(R.id.appStatisticViewPager);

        // One bundle instance serves as the arguments of all five fragments, each of which gets
        // the uid under "PackageId".
        Bundle bundle = new Bundle();
        bundle.putInt("PackageId", uid);
        customFragment = new CustomRangeFragment();
        todayFragment = new TodayFragment();
        weekFragment = new WeekFragment();
        monthFragment = new MonthFragment();
        yesterdayFragment = new YesterdayFragment();
        weekFragment.setArguments(bundle);
        monthFragment.setArguments(bundle);
        todayFragment.setArguments(bundle);
        yesterdayFragment.setArguments(bundle);
        customFragment.setArguments(bundle);
        // Runs after every fragment has its arguments, because the adapter hands out these same
        // instances.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.selectedTabIndicatorColor, null));
        } else {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.selectedTabIndicatorColor));

        }

        appIconView = findViewById(R.id.appStatisticAppIcon);


        try {
            // If the package cannot be found the lookup throws; the trace is printed and the view
            // keeps whatever image the layout gave it.
            appIconView.setImageDrawable(packageManager.getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appInfoButton = findViewById(R.id.btnAppStatisticAppInfo);

        appInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The settings screen identifies the app by a package:<name> URI built from the
                // PackageName extra.
                Uri uri = Uri.parse("package:" + packageName);
                intent.setData(uri);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen the same way as the Back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab order follows the addFragment calls: custom at 0, then today, yesterday and week, with
     * month at 4. All five are added before setAdapter, so the count is complete when the pager
     * first asks.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(customFragment, getResources().getString(R.string.custom));
        adapter.addFragment(todayFragment, getResources().getString(R.string.today));
        adapter.addFragment(yesterdayFragment, getResources().getString(R.string.yesterday));
        adapter.addFragment(weekFragment, getResources().getString(R.string.week));
        adapter.addFragment(monthFragment, getResources().getString(R.string.month));
        viewPager.setAdapter(adapter);
    }


    /**
     * Pager adapter backed by two parallel lists, holding a fragment and its tab title at the same
     * index.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // fragment shown at the given tab position
        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }

        /**
         * Adds to both lists together, so they stay the same length and aligned by position.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        // number of tabs
        @Override
        public int getCount() {
            return fragments.size();
        }

        // title of the given tab
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}

/*
 * Hosts a single-page pager holding the speed test fragment under the data limit title. On API 23
 * and above, each resume first checks phone-state permission, then usage access. It hands off to
 * the screen for the first missing grant and closes this one. With both granted, the page shows as
 * set up in onCreate.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.fragments.SpeedTestFragment;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;

import java.util.ArrayList;
import java.util.List;

public class DataLimitActivity extends ToolbarActivity {
    private ViewPager viewPager;

    private void setupViewPager(ViewPager viewPager) {
        DataLimitPagerAdapter adapter = new DataLimitPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SpeedTestFragment(), getResources().getString(R.string.data_limit));
        viewPager.setAdapter(adapter);
    }

    /**
     * Only one screen is opened per call, and the phone-state one takes priority. When both grants
     * are present the method returns before any navigation.
     */
    private void checkUsageAccess() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = null;

            if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                intent = new Intent(DataLimitActivity.this, PhoneStateActivity.class);
            } else if (!UsageAccessHelper.hasUsageAccess(getApplication())) {
                intent = new Intent(DataLimitActivity.this, UsageAccessActivity.class);
            } else {
                return;
            }
            startActivity(intent);
            // Finishing takes this activity off the back stack, so leaving the permission screen
            // does not return to a page that still lacks access.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while inflating or wiring the pager is swallowed, leaving whatever was set
        // up so far.
        try {
            setContentView(R.layout.activity_data_limit);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            setupViewPager(viewPager);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkUsageAccess();
        }
        super.onResume();
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together, so index i of one
     * always matches index i of the other. Positions at or past getCount throw from the list.
     */
    class DataLimitPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        DataLimitPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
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

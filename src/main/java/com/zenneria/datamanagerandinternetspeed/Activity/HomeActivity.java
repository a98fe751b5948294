/*
 * Home screen of a data-usage app. It shows today's traffic for the SIM or Wi-Fi entry chosen in a
 * spinner, and from a navigation drawer, menu and tiles it opens the other screens. On creation it
 * may send the user to permission screens first, then sets one-time flags, binds views, wires
 * listeners, loads ads and remote config, and starts background services. On API 23 and later,
 * usage comes from UsageLoaderTask, which queries NetworkStatsManager on a worker thread and
 * writes the formatted total into the two text views. Older versions read a per-day JSON record
 * from shared preferences instead. Spinner changes and swipe-to-refresh both go through
 * loadDataUsage, and state that lasts between launches is kept in the "AllPermissions",
 * "MultipleSim", "Premium" and default preferences.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.Receiver.AlarmDateChangeReceiver;
import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.InternetSpeedService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.PurchaseHelper;
import com.zenneria.datamanagerandinternetspeed.ui.FormattedUsage;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;
import com.zenneria.datamanagerandinternetspeed.ui.LocaleHelper;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUsageReader;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;
import com.zenneria.datamanagerandinternetspeed.ui.UpdateDialog;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own listener for drawer items and for the clickable tiles and button, so
 * onNavigationItemSelected and onClick receive those events. View fields stay null until bindViews
 * runs in onCreate, so any method that touches a view has to run after it.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    protected DrawerLayout drawerLayout;
    /**
     * Builds the key for today's cached usage record. The format has day, abbreviated month and
     * year, so each calendar day has one key. No locale is passed, so the month abbreviation
     * follows the device's default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Only loadUsageFromCache writes these. They keep the last key read and the JSON found under
     * it.
     */
    private String savedDate, storedUsageJson;
    private TextView dataUsedText;
    private TextView dataUnitText;
    private Button dataLimitButton;
    /**
     * Holds the most recent loader so onDestroy can cancel it. Each refresh or spinner change
     * replaces the reference with a new task.
     */
    private UsageLoaderTask usageLoaderTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner simSpinner;
    private LinearLayout backgroundForegroundLayout, hotspotUsageLayout, headerLayout, dataUsageLayout, appUsageLayout;
    /**
     * multipleSimPrefs is assigned only on API 23 and later, in setupListeners.
     * allPermissionsPrefs is assigned in onCreate and is read later by startServices and by the
     * remote-config callback.
     */
    private SharedPreferences multipleSimPrefs, allPermissionsPrefs;
    private Toolbar toolbar;
    /**
     * A single editor field shared by onCreate, startServices and the remote-config callback. Each
     * use takes a fresh edit() before writing and applies it afterwards.
     */
    private SharedPreferences.Editor prefsEditor;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout nativeAdView;
    private AdView adView;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Copy of the stored "UpdatePopUpCount" value, taken inside the remote-config callback.
     */
    private int updatePopUpCount;
    /**
     * Read in onCreate before startServices runs. It stays true until startServices clears the
     * stored flag.
     */
    private boolean isFirstTimeForMService;

    /**
     * Single entry point for spinner selection and swipe refresh. The index means different things
     * on each path: on the task path it is the usageType, and on the cache path 0 means mobile and
     * anything else means Wi-Fi.
     */
    private void loadDataUsage(int spinnerSelectedIndex) {
        // LOLLIPOP_MR1 is API 22, so this branch runs on API 23 and later, where
        // NetworkStatsManager exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            startUsageTask(spinnerSelectedIndex);
        } else {
            loadUsageFromCache(spinnerSelectedIndex);
        }
    }

    /**
     * Shows today's usage from a Gson-serialized DailyUsage stored in the "DataUsageFragment"
     * preferences under today's date key. If no entry exists, the getString default of "" skips
     * parsing, the text views keep their previous values and only the refresh indicator is
     * stopped. Any exception during parsing or formatting is swallowed.
     */
    private void loadUsageFromCache(int selectedIndex) {
        try {
            Gson gson = new Gson();
            // The key changes at local midnight, so after midnight the lookup goes to the new
            // day's entry.
            savedDate = dateFormat.format(Calendar.getInstance().getTime());
            storedUsageJson = getSharedPreferences("DataUsageFragment", MODE_PRIVATE).getString(savedDate, "");
            if (!storedUsageJson.equals("")) {
                DailyUsage dailyUsage = gson.fromJson(storedUsageJson, DailyUsage.class);
                FormattedUsage formattedUsage;
                // Index 0 shows the mobile bytes; every other index shows the Wi-Fi bytes.
                if (dailyUsage != null && selectedIndex == 0) {
                    formattedUsage = ByteFormatter.formatUsage(dailyUsage.getMobileBytes());
                    dataUsedText.setText(formattedUsage.getValue());
                    dataUnitText.setText(formattedUsage.getUnit());
                } else if (dailyUsage != null) {
                    formattedUsage = ByteFormatter.formatUsage(dailyUsage.getWifiBytes());
                    dataUsedText.setText(formattedUsage.getValue());
                    dataUnitText.setText(formattedUsage.getUnit());
                }
            }
            // Reached whether or not a record was found, so a swipe on a day with no cached entry
            // still ends the refresh animation.
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a task that holds weak references to the refresh layout and text views and carries
     * the subscription-derived DateRange list. Example: on a dual-SIM device the spinner shows SIM
     * one, SIM two, Wi-Fi, so index 2 reaches case 2 and the task reads Wi-Fi usage.
     */
    private void startUsageTask(int selectedIndex) {
        // Indexes above 2 fall back to type 0. Every case passes the same SubscriberInfoProvider
        // list.
        switch (selectedIndex) {
            case 0:
                usageLoaderTask = new UsageLoaderTask(getApplicationContext(), swipeRefreshLayout, dataUsedText, dataUnitText, SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()), 0);
                break;
            case 1:
                usageLoaderTask = new UsageLoaderTask(getApplicationContext(), swipeRefreshLayout, dataUsedText, dataUnitText, SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()), 1);
                break;
            case 2:
                usageLoaderTask = new UsageLoaderTask(getApplicationContext(), swipeRefreshLayout, dataUsedText, dataUnitText, SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()), 2);
                break;
            default:
                usageLoaderTask = new UsageLoaderTask(getApplicationContext(), swipeRefreshLayout, dataUsedText, dataUnitText, SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()), 0);
                break;
        }
        // AsyncTask.execute queues work on the default serial executor, so tasks started in quick
        // succession run one after another, not in parallel.
        usageLoaderTask.execute();
    }

    /**
     * Runs once per install. onCreate guards it with the "IsFirstTime" flag in the default
     * preferences.
     */
    private void initUsageData() {
        UsageStore.setDefaults(getApplicationContext());
        UsageStore.saveAppStats(getApplicationContext());
    }

    /**
     * On API 23 and later, the phone-state permission is checked before usage access, so a user
     * without either permission sees PhoneStateActivity first. When both are granted the method
     * returns and nothing happens. Called from onCreate and from every onResume.
     */
    private void checkUsageAccessPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent intent;
                if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                    intent = new Intent(this, PhoneStateActivity.class);
                } else if (UsageAccessHelper.hasUsageAccess(getApplication())) {
                    return;
                } else {
                    intent = new Intent(this, UsageAccessActivity.class);
                }
                startActivity(intent);
                // finish() does not stop the calling method, so the rest of onCreate still runs
                // after a redirect.
                finish();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing without a connection. When connected, it refreshes the premium state, then
     * reads the "IsPremium" flag to decide on the native ad, and fetches remote config in either
     * case.
     */
    private void initAfterPermission() {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            PurchaseHelper.refreshPremiumStatus(getApplicationContext());
            //Loading Native Ad if not Premium
            if (!getApplicationContext().getSharedPreferences("Premium", MODE_PRIVATE).getBoolean("IsPremium", false)) {
                loadNativeAdIfAllowed();
            }
            fetchRemoteConfig();
        }
    }

    private void startServices() {
        try {
            startService(new Intent(this, InternetSpeedService.class));
            // DataService runs only below API 23 and MDataService only on API 23. From API 24 on,
            // neither data service is started here, only InternetSpeedService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startService(new Intent(getApplicationContext(), DataService.class));
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                startService(new Intent(getApplicationContext(), MDataService.class));
            }
            // The daily alarm is scheduled only on API 23+, and only when UsageAccessHelper.hasUsageAccess
            // passes. It is rescheduled at every onCreate that meets both conditions.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && UsageAccessHelper.hasUsageAccess(getApplicationContext())) {
                scheduleDailyAlarm(getApplicationContext());
            }
            // The flag is cleared only once UsageAccessHelper.hasPhoneStatePermission passes. Until then this step
            // is retried at every onCreate.
            if (isFirstTimeForMService && UsageAccessHelper.hasPhoneStatePermission(this)) {
                // SIM info is saved only on API 23 and later, but the flag below is cleared on any
                // version once the permission check passes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    UsageStore.saveSimInfo(getApplicationContext());
                }
                prefsEditor = allPermissionsPrefs.edit();
                prefsEditor.putBoolean("FirstTimeForMService", false);
                prefsEditor.apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies XML defaults, then fetches asynchronously. Because the listener is registered with
     * this activity, it is scoped to the activity's lifecycle. An unsuccessful fetch leaves the
     * counter and the screen unchanged.
     */
    private void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Makes the fetched values active so the getLong calls below see them, not
                        // only the defaults.
                        remoteConfig.activateFetched();
                        Long lowCode = remoteConfig.getLong("updateLowerVersionCode");
                        Long highCode = remoteConfig.getLong("updateHigherVersionCode");
                        // The check is strict on both sides. Example: low 12 with high 14 passes,
                        // but low 13 or high 13 fails.
                        if (lowCode < 13 && 13 < highCode) {
                            updatePopUpCount = allPermissionsPrefs.getInt("UpdatePopUpCount", 0);
                            // Counter trace over successive qualifying fetches: 0 shows the dialog
                            // and stores 1; 1 through 5 only increment, with 5 stored as 6; 6 is
                            // above 5, so the dialog shows again and the counter is reset to 1.
                            // The dialog therefore appears on the first qualifying fetch and then
                            // on every sixth one.
                            if (updatePopUpCount == 0 || updatePopUpCount > 5) {
                                prefsEditor = allPermissionsPrefs.edit();
                                if (updatePopUpCount > 5) {
                                    prefsEditor.putInt("UpdatePopUpCount", 1);
                                } else {
                                    prefsEditor.putInt("UpdatePopUpCount", updatePopUpCount + 1);
                                }
                                prefsEditor.apply();
                                UpdateDialog.show(HomeActivity.this);
                            } else {
                                prefsEditor = allPermissionsPrefs.edit();
                                prefsEditor.putInt("UpdatePopUpCount", updatePopUpCount + 1);
                                prefsEditor.apply();
                            }
                        }
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * The header, hotspot and background/foreground tiles are looked up only on API 23 and later.
     * On older versions those fields stay null, and setupListeners uses the same version check
     * before touching them. Any lookup failure is swallowed, which leaves the later fields unset.
     */
    private void bindViews() {
        try {
            simSpinner = (Spinner) findViewById(R.id.spinner);
            dataUsedText = (TextView) findViewById(R.id.txtDataUsed);
            dataUnitText = (TextView) findViewById(R.id.txtDataUnit);
            dataLimitButton = (Button) findViewById(R.id.btnSetDataLimit);
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                headerLayout = (LinearLayout) findViewById(R.id.linearLayout3);
                hotspotUsageLayout = (LinearLayout) findViewById(R.id.hotspotUsageLinearLayout);
                backgroundForegroundLayout = (LinearLayout) findViewById(R.id.backgroundForegroundUsageLinearLayout);
                headerLayout.setVisibility(View.VISIBLE);
            }
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Uses the toolbar that onCreate assigns before calling this method, so the drawer
            // icon is attached to that toolbar.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            dataUsageLayout = (LinearLayout) findViewById(R.id.dataUsageLinearLayout);
            appUsageLayout = (LinearLayout) findViewById(R.id.appUsageLinearLayout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs bindViews to have run first, because every listener is set on a field that bindViews
     * fills. The spinner entries are chosen so that their positions match the usageType cases in
     * UsageLoaderTask.
     */
    private void setupListeners() {
        try {
            dataLimitButton.setOnClickListener(this);
            dataUsageLayout.setOnClickListener(this);
            appUsageLayout.setOnClickListener(this);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                hotspotUsageLayout.setOnClickListener(this);
                backgroundForegroundLayout.setOnClickListener(this);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                multipleSimPrefs = getSharedPreferences("MultipleSim", MODE_PRIVATE);
                Boolean isDualSim = multipleSimPrefs.getBoolean("IsDualSim", false);
                String simOne = multipleSimPrefs.getString("SimOneName", null);
                String simTwo = multipleSimPrefs.getString("SimTwoName", null);
                // Dual SIM gives [SIM one, SIM two, Wi-Fi], so positions 0, 1 and 2 match the
                // dual-SIM cases. A single SIM gives [SIM one, Wi-Fi], so Wi-Fi at position 1
                // matches the single-SIM case 1.
                String[] simItems = isDualSim ? new String[]{simOne, simTwo, getString(R.string.wifi)} : new String[]{simOne, getString(R.string.wifi)};
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, simItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                simSpinner.setAdapter(spinnerAdapter);
            } else {
                // Below API 23 the list is [Mobile, Wi-Fi], which matches loadUsageFromCache:
                // index 0 means mobile bytes, anything else means Wi-Fi bytes.
                String[] simItems = {getString(R.string.mobile), getString(R.string.wifi)};
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, simItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                simSpinner.setAdapter(spinnerAdapter);
            }

            simSpinner.setSelection(0);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reads the current position at refresh time, so a swipe reloads whichever
                    // entry is selected.
                    int selectedSpinnerIndex = simSpinner.getSelectedItemPosition();
                    loadDataUsage(selectedSpinnerIndex);
                }
            });
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            simSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex,
                                           long id) {
                    loadDataUsage(selectedIndex);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        } catch (Exception ignored) {

        }
    }

    /**
     * Checks connectivity again even though initAfterPermission has already checked it before
     * calling here.
     */
    private void loadNativeAdIfAllowed() {
        if (NetworkUtils.isConnected(HomeActivity.this)) {
            loadNativeAd();
        }
    }

    /**
     * Called only from the native ad's onError, after adView has been found and made visible
     * there.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Computes a trigger time of 00:00:01 on the next calendar day in local time: one day is
     * added, then hour, minute and second are overwritten. For any time today, the result is one
     * second past the coming midnight.
     */
    public void scheduleDailyAlarm(Context context) {
        // set time of alarm
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 01);
        // create PendingIntent that triggers BroadcastReceiver
        Intent intent = new Intent(HomeActivity.this, AlarmDateChangeReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with the same receiver intent yields an equal PendingIntent on every
        // call, so scheduling again from a later onCreate replaces the existing alarm instead of
        // adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert manager != null;
        // Activate alarm. Repeat every day.
        manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        // AlarmManager drops an earlier alarm set with an equal PendingIntent, so this repeating
        // alarm replaces the one-shot alarm set just above. INTERVAL_DAY is 24 h. RTC alarms do not
        // wake the device; a missed trigger fires when the device is next awake.
        manager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Each branch only builds an intent, and the shared tail starts it and closes the drawer. The
     * premium branch is the only one that returns early: it shows a dialog and starts nothing.
     * Unrecognized ids open a new HomeActivity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.drawerDataUsage) {
            intent = new Intent(this, DataUsageActivity.class);
        } else if (id == R.id.drawerAppUsage) {
            intent = new Intent(this, AppUsageActivity.class);
        } else if (id == R.id.dataUsageSetData) {
            intent = new Intent(this, DataPlanActivity.class);
        } else if (id == R.id.removeAds) {
            // The premium state is refreshed before the stored "IsPremium" flag decides between
            // the purchase screen and the dialog.
            PurchaseHelper.refreshPremiumStatus(getApplicationContext());
            if (!getApplicationContext().getSharedPreferences("Premium", MODE_PRIVATE).getBoolean("IsPremium", false)) {
                intent = new Intent(this, RemoveAds.class);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(R.mipmap.ic_launcher);
                adb.setTitle("Wow!!");
                adb.setMessage("You are Awesome! You already purchased this item");
                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                return true;
            }
        } else if (id == R.id.drawerRateThisApp) {
            // The target URI comes from a string resource, and ACTION_VIEW lets the system pick
            // the app that handles it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.package_name)));
        } else if (id == R.id.drawerShareWithFriends) {
            // A plain-text share intent. The system chooses the receiving app from the apps that
            // accept ACTION_SEND with this type.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Hey,Try This, Its really cool App.\n'Data Manager'");
            intent.putExtra(Intent.EXTRA_TEXT, "Hey,Try This, Its really cool App. 'Data Manager' \n\n " + getResources().getString(R.string.package_name));
        } else if (id == R.id.drawerSuggestion) {
            intent = new Intent(this, ContactUsActivity.class);
            intent.putExtra("Title", getString(R.string.suggestion));
        } else if (id == R.id.drawerContactUs) {
            intent = new Intent(this, ContactUsActivity.class);
            intent.putExtra("Title", getString(R.string.contact_us));
        } else if (id == R.id.drawerFaq) {
            intent = new Intent(this, FAQ.class);
        } else if (id == R.id.drawerSetting) {
            intent = new Intent(this, SettingsActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }

        startActivity(intent);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity reads any resources, so strings and
        // layouts use the locale that LocaleHelper.applyLocale picks.
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    /**
     * Requests a native ad. On success, the banner view is hidden and the custom layout is filled
     * with the ad's fields. On error, the banner is shown and an AdMob request is made instead, so
     * only one of the two ad forms ends up visible. Exceptions during setup are swallowed.
     */
    public void loadNativeAd() {
        try {
            nativeAd = new NativeAd(getApplicationContext(), getString(R.string.facebook_native_ad_home_activity));
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    adView = (AdView) findViewById(R.id.adView);
                    adView.setVisibility(View.GONE);
                    // Clears any earlier view registration of this ad before the new layout is
                    // registered further down.
                    if (nativeAd != null) {
                        nativeAd.unregisterView();
                    }
                    if (getApplicationContext() != null) {
                        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        // Inflated with attachToRoot false and then added explicitly. Each
                        // successful load appends another ad view to the container.
                        nativeAdView = (LinearLayout) inflater.inflate(R.layout.custom_native_ad, nativeAdContainer, false);
                        nativeAdContainer.addView(nativeAdView);

                        // Setting values for AdView by getting inflated view using findViewById
                        ImageView nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
                        MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body);
                        Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);

                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                        nativeAdMedia.setNativeAd(nativeAd);

                        // The AdChoices container is looked up in the activity layout, not inside
                        // the inflated ad view.
                        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                        AdChoicesView adChoicesView = new AdChoicesView(getApplicationContext(), nativeAd,
                                true);
                        adChoicesContainer.addView(adChoicesView);

                        // Adding the Ad to the Native Ad Container and registering view for clicks
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);
                        // The whole container is registered, but only the title and the
                        // call-to-action button respond to clicks.
                        nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
                    }

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    adView = (AdView) findViewById(R.id.adView);
                    adView.setVisibility(View.VISIBLE);
                    loadBannerAd();
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            nativeAd.loadAd();
        } catch (Exception ignored) {
        }
    }

    /**
     * An open drawer is closed first. Otherwise a non-cancelable exit dialog appears, so the user
     * has to pick exit, rate or stay. Any exception while building the dialog is swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.exit_application));
                    alertDialogBuilder
                            .setMessage(getResources().getString(R.string.click_yes_to_exit))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // finishAffinity finishes every activity in this task,
                                            // then System.exit ends the whole process, including
                                            // any services running in it.
                                            HomeActivity.this.finishAffinity();
                                            System.exit(0);
                                            dialog.cancel();
                                        }
                                    })
                            .setNeutralButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.package_name)));
                                    startActivity(intent);
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The hotspot and background/foreground ids can only arrive on API 23 and later, since
     * setupListeners registers those tiles only there.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnSetDataLimit:
                intent = new Intent(HomeActivity.this, DataLimitActivity.class);
                startActivity(intent);
                break;
            case R.id.dataUsageLinearLayout:
                intent = new Intent(HomeActivity.this, DataUsageActivity.class);
                startActivity(intent);
                break;
            case R.id.appUsageLinearLayout:
                intent = new Intent(HomeActivity.this, AppUsageActivity.class);
                startActivity(intent);
                break;
            case R.id.hotspotUsageLinearLayout:
                intent = new Intent(this, HotSpotUsageActivity.class);
                startActivity(intent);
                break;
            case R.id.backgroundForegroundUsageLinearLayout:
                intent = new Intent(this, BackgroundForegroundActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The order matters. The theme is set before setContentView so the layout inflates with it.
     * The toolbar is set before bindViews because the drawer toggle uses it. allPermissionsPrefs
     * is loaded before initAfterPermission and startServices, which read it. bindViews runs before
     * setupListeners, which uses the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        try {
            setContentView(R.layout.activity_home_new);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("Home");
            setSupportActionBar(toolbar);

            //Checking Usage Access Permission and Redirecting to Usage Access Activity.
            checkUsageAccessPermission();

            //Getting or Creating SharedPref AllPermissions
            allPermissionsPrefs = getSharedPreferences("AllPermissions", MODE_PRIVATE);

            //Checking Permission
            boolean thisIsFirstTimeLaunch = allPermissionsPrefs.getBoolean("hasPermissionAndFirstTime", true);
            // Read here so that startServices, later in this method, can decide whether to save
            // SIM info and clear the flag.
            isFirstTimeForMService = allPermissionsPrefs.getBoolean("FirstTimeForMService", true);
            // hasPermissionAndFirstTime is cleared only on API 23+ and only on a launch that has the
            // phone permission (so the SIM info is saved), so on older devices this block runs at
            // every launch. The IsFirstTime flag below keeps initUsageData to a single run.
            if (thisIsFirstTimeLaunch) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                    UsageStore.saveSimInfo(getApplicationContext());
                    prefsEditor = allPermissionsPrefs.edit();
                    prefsEditor.putBoolean("hasPermissionAndFirstTime", false);
                    prefsEditor.apply();
                }

                // first time task
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IsFirstTime", true)) {
                    initUsageData();
                    prefsEditor = PreferenceManager.getDefaultSharedPreferences(
                            this.getApplicationContext()).edit();
                    prefsEditor.putBoolean("IsFirstTime", false);
                    prefsEditor.apply();
                }
            }

            //Binding Views
            bindViews();

            //Setting Up Listeners
            setupListeners();

            //Loading Ads and Purchase
            initAfterPermission();

            //Starting Speed and Data Updater Service
            startServices();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * cancel(true) interrupts the worker, and the loops in the task check isCancelled between
     * ranges. A cancelled AsyncTask does not call onPostExecute, so the views are not updated
     * afterwards.
     */
    @Override
    public void onDestroy() {
        if (usageLoaderTask != null) {
            usageLoaderTask.cancel(true);
            usageLoaderTask = null;
        }
        super.onDestroy();
    }

    /**
     * Every branch falls through to the superclass call, which decides the return value.
     * Exceptions from any branch are swallowed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        try {
            if (id == R.id.imageSetting) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            } else if (id == R.id.exit) {
                finishAffinity();
                System.exit(0);
            } else if (id == R.id.resetAllUsage) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(R.mipmap.ic_launcher);
                adb.setTitle(R.string.are_you_sure);
                // Resets stored usage through UsageStore, sets the "pref_data_usage_view"
                // preference back to "0", and opens a new HomeActivity so the figures load again.
                adb.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //Reset Data
                        UsageStore.setDefaults(getApplicationContext());
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()).edit();
                        editor.putString("pref_data_usage_view", "0");
                        editor.apply();
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    }
                });
                adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
            } else if (id == R.id.help) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the permission check every time the screen returns, so revoking access while away sends
     * the user back to the permission screens.
     */
    @Override
    protected void onResume() {
        checkUsageAccessPermission();
        super.onResume();
    }

    /**
     * A static nested class, so it holds no implicit reference to the activity. The views are held
     * through weak references instead. Lifecycle: onPreExecute loads preferences on the main
     * thread, doInBackground queries usage on a worker thread, and onPostExecute writes the result
     * back on the main thread.
     */
    public static class UsageLoaderTask extends AsyncTask<Integer, Void, TrafficBytes> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<SwipeRefreshLayout> layoutRef;
        private final WeakReference<TextView> dataUsedRef;
        private final WeakReference<TextView> dataUnitRef;
        /**
         * Dual SIM: 0 is SIM one, 1 is SIM two, 2 is Wi-Fi. Single SIM: 0 is SIM one, 1 is Wi-Fi.
         * Any other value reads SIM one.
         */
        private int usageType;
        private List<DateRange> usageItems;
        /**
         * Assigned in onPreExecute on the main thread, before the background method reads it.
         */
        private SharedPreferences multipleSimPrefs;

        UsageLoaderTask(Context context, SwipeRefreshLayout layout, TextView dataUsed,
                        TextView dataUnit, List<DateRange> usageItems, int usageType) {
            this.contextRef = new WeakReference<>(context);
            this.layoutRef = new WeakReference<>(layout);
            this.dataUsedRef = new WeakReference<>(dataUsed);
            this.dataUnitRef = new WeakReference<>(dataUnit);
            this.usageItems = usageItems;
            this.usageType = usageType;
        }

        /**
         * For each DateRange, the mobile or Wi-Fi usage is read, but every iteration overwrites
         * usage, so the result is the reading for the last range reached. Example: with three
         * ranges, the third range's TrafficBytes is returned. An empty list returns null.
         * Cancellation stops at the last completed range, and an exception returns whatever was
         * assigned before it.
         */
        protected TrafficBytes loadUsageInBackground(Integer... args) {
            TrafficBytes usage = null;
            try {
                Boolean isDualSIM = multipleSimPrefs.getBoolean("IsDualSim", false);
                String subscriberOne = multipleSimPrefs.getString("ImsiSimOne", null);
                String subscriberTwo = multipleSimPrefs.getString("ImsiSimTwo", null);
                // If the context reference is empty, this line throws inside the try block and the
                // task returns null.
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) contextRef.get().getSystemService(NETWORK_STATS_SERVICE);
                int count = usageItems.size();
                if (isDualSIM) {
                    switch (usageType) {
                        case 0:
                        default:
                            for (int i = 0; i < count; i++) {
                                // Checked before every query, so a cancel from onDestroy takes
                                // effect after the current read finishes.
                                if (isCancelled()) break;
                                usage = NetworkUsageReader.readMobileUsage(usageItems.get(i).getStart(), usageItems.get(i).getEnd(), subscriberOne, networkStatsManager);
                            }
                            break;
                        case 1:
                            for (int i = 0; i < count; i++) {
                                if (isCancelled()) break;
                                usage = NetworkUsageReader.readMobileUsage(usageItems.get(i).getStart(), usageItems.get(i).getEnd(), subscriberTwo, networkStatsManager);
                            }
                            break;
                        case 2:
                            for (int i = 0; i < count; i++) {
                                if (isCancelled()) break;
                                usage = NetworkUsageReader.readWifiUsage(usageItems.get(i).getStart(), usageItems.get(i).getEnd(), networkStatsManager);
                            }
                            break;
                    }
                } else {
                    switch (usageType) {
                        case 1:
                            for (int i = 0; i < count; i++) {
                                if (isCancelled()) break;
                                usage = NetworkUsageReader.readWifiUsage(usageItems.get(i).getStart(), usageItems.get(i).getEnd(), networkStatsManager);
                            }
                            break;
                        case 0:
                        default:
                            for (int i = 0; i < count; i++) {
                                if (isCancelled()) break;
                                usage = NetworkUsageReader.readMobileUsage(usageItems.get(i).getStart(), usageItems.get(i).getEnd(), subscriberOne, networkStatsManager);
                            }
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
            return usage;
        }

        /**
         * Runs on the main thread before doInBackground starts, so the preferences are ready when
         * the background read begins.
         */
        @Override
        protected void onPreExecute() {
            multipleSimPrefs = contextRef.get().getSharedPreferences("MultipleSim", MODE_PRIVATE);
            super.onPreExecute();
        }

        /**
         * Adds received and transmitted bytes before formatting. Example: 1,000,000 received plus
         * 250,000 sent passes 1,250,000 to ByteFormatter, which returns the value and unit strings
         * shown in the two text views.
         */
        protected void showUsageResult(TrafficBytes usage) {
            boolean hasUsage = usage != null;
            try {
                // A null result leaves both text views as they are, but the spinner stops either
                // way. The views are held weakly, so they may have been collected when the task
                // finishes.
                if (layoutRef.get() != null) layoutRef.get().setRefreshing(false);
                if ((layoutRef.get() != null) & hasUsage) {
                    FormattedUsage formatted = ByteFormatter.formatUsage(usage.getRxBytes() + usage.getTxBytes());
                    dataUsedRef.get().setText(formatted.getValue());
                    dataUnitRef.get().setText(formatted.getUnit());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(usage);
        }

        /**
         * Runs on the worker thread. All the work is delegated so the query logic stays in one
         * method.
         */
        @Override
        protected TrafficBytes doInBackground(Integer... args) {
            return loadUsageInBackground(args);
        }

        /**
         * Called on the main thread, and only when the task was not cancelled.
         */
        @Override
        protected void onPostExecute(TrafficBytes usage) {
            showUsageResult(usage);
        }

    }

}

/*
 * Drives HomeActivity and the screens it leads to under Robolectric, on a device whose usage data
 * comes from the DeviceNetworkStats and DeviceTrafficStats shadows. setUp runs AsyncTasks inline,
 * resets PlayStore, withdraws usage access and drops the FirebaseRemoteConfig instance, so a test
 * has no grants until it calls Host. Each test seeds buckets or SharedPreferences, launches an
 * activity and idles the main looper. It then checks the shown text, the started intents, the
 * latest dialog or the stored preferences. started drains the whole queue of started activities,
 * so tests also call it just to discard intents they do not check.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.*;
import com.zenneria.datamanagerandinternetspeed.Receiver.AlarmDateChangeReceiver;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Subscriber id that Host.grantAllWithSim gives SIM one, and that mobile rows carry so select
     * matches them.
     */
    private static final String IMSI = "310260000000001";
    /**
     * One MiB. Expected texts follow from it, for example MIB + MIB / 2 = 1572864 bytes is
     * expected as "1.50 MB".
     */
    private static final long MIB = 1048576;
    private final Context app = Host.app();

    @Before
    public void setUp() {
        // AsyncTasks then run at once on the calling thread, so idling the main looper is enough
        // before reading their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlayStore.resetForTest();
        // A device starts without usage access (AppOps MODE_DEFAULT); Robolectric answers ALLOWED for unset ops.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Drops the static FirebaseRemoteConfig instance, which a test may have filled through
        // setFetchedValueForTest.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    @After
    public void tearDown() {
        PlayStore.resetForTest();
    }

    /** A moment of today, safe from the day's edges: 00:00:01. */
    private static long today() {
        // Only hour, minute and second are set, so milliseconds keep their current value. The time
        // therefore lands between 00:00:01.000 and 00:00:01.999 of today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        return c.getTimeInMillis();
    }

    private static String todayKey() {
        // Uses the same dd-MMM-yyyy form, in the default locale, as the day keys of the usage
        // preference files these tests read and write.
        return new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime());
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, such as posted UI updates, before the
        // test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T launch(Class<T> type) {
        // setup runs create, start, postCreate, resume and visible, so the layout exists before
        // the looper is idled.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** The first activity started since the last call (Robolectric hands them out latest first). */
    private Intent started() {
        Intent first = null, next;
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null) first = next;
        return first;
    }

    private String startedClass() {
        Intent intent = started();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String shown(Activity a) {
        // Joins the value and unit views with a space, so "1.50" and "MB" give "1.50 MB".
        return ((TextView) a.findViewById(R.id.txtDataUsed)).getText() + " " + ((TextView) a.findViewById(R.id.txtDataUnit)).getText();
    }

    private static void pullToRefresh(Activity a) {
        SwipeRefreshLayout layout = a.findViewById(R.id.swipeRefreshLayout);
        // Sets refreshing by hand and calls the stored listener directly, since setRefreshing from
        // code does not fire onRefresh. The assert then checks that the activity turned the
        // indicator off after reloading.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
        assertFalse(layout.isRefreshing());
    }

    private static void tapDrawer(Activity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // The gate of the six usage screens.
    @Test
    public void gateSendsEachUsageScreenToTheMissingGrant() {
        // With no grant at all, each screen starts PhoneStateActivity. setUp leaves usage access
        // at MODE_DEFAULT.
        List<Class<? extends Activity>> screens = List.of(HomeActivity.class, DataUsageActivity.class, AppUsageActivity.class,
                BackgroundForegroundActivity.class, DataLimitActivity.class, DataPlanActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Robolectric.buildActivity(screen).create().start().resume();
            assertEquals(screen.getSimpleName(), PhoneStateActivity.class.getName(), startedClass());
        }
        // Both granted in Android's settings: Home lays out its SIM spinner at once.
        Host.grantAllWithSim(IMSI);
        // With one SIM the spinner holds the SIM name, then Wi-Fi, so later tests select position
        // 1 for Wi-Fi.
        Spinner spinner = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.spinner);
        assertEquals("SIM 1", spinner.getAdapter().getItem(0));
        assertEquals("Wi-Fi", spinner.getAdapter().getItem(1));
        // Phone state stays granted and only usage access is turned off, so every screen now
        // starts UsageAccessActivity instead.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        for (Class<? extends Activity> screen : screens) {
            Robolectric.buildActivity(screen).create().start().resume();
            assertEquals(screen.getSimpleName(), UsageAccessActivity.class.getName(), startedClass());
        }
    }

    // The grant screens save the SIM and open Home.
    @Test
    public void grantScreensSaveSimInfoAndOpenHome() {
        Host.grantPhoneState();
        // Only phone state is granted here, so this screen is the one waiting for usage access.
        ActivityController<UsageAccessActivity> access = Robolectric.buildActivity(UsageAccessActivity.class).setup();
        access.get().findViewById(R.id.btnOpenUsageAccess).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
        // Pausing, granting and resuming mimics a trip to the system settings and back. On resume
        // the screen starts Home and finishes itself.
        access.pause();
        Host.grantUsageAccess();
        access.resume();
        assertEquals(HomeActivity.class.getName(), startedClass());
        assertTrue(access.get().isFinishing());

        Host.grantAllWithSim(IMSI);
        // Denies phone state after grantAllWithSim, so the screen has something to request while
        // the SIM details stay available.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PhoneStateActivity phone = launch(PhoneStateActivity.class);
        phone.findViewById(R.id.btnGrantPhoneState).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(phone).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Discards the intent recorded for the permission request, so startedClass below sees only
        // Home.
        started(); // the system's permission dialog
        Host.grantPhoneState();
        // Robolectric does not deliver permission results, so the test grants first and then calls
        // the callback itself.
        phone.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        SharedPreferences sim = app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
        assertEquals(IMSI, sim.getString("ImsiSimOne", null));
        assertEquals("SIM 1", sim.getString("SimOneName", null));
        // The read defaults to true, so passing proves that false was stored.
        assertFalse(sim.getBoolean("IsDualSim", true));
        assertEquals(HomeActivity.class.getName(), startedClass());
    }

    // Today's mobile bytes of SIM one, as value and unit.
    @Test
    public void homeShowsTodaysMobileUsage() {
        Host.grantAllWithSim(IMSI);
        // One mobile row on SIM one with 1 MiB received and 0.5 MiB sent: 1048576 + 524288 =
        // 1572864 bytes, expected as 1.50 MB.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, IMSI, 10001, NetworkStats.Bucket.STATE_FOREGROUND, today(), MIB, MIB / 2);
        HomeActivity home = launch(HomeActivity.class);
        assertEquals("1.50 MB", shown(home));
    }

    // The spinner's Wi-Fi choice and pull-to-refresh.
    @Test
    public void wifiChoiceShowsWifiBytesAndRefreshReloads() {
        Host.grantAllWithSim(IMSI);
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, IMSI, 10001, NetworkStats.Bucket.STATE_FOREGROUND, today(), MIB, 0);
        // The Wi-Fi row holds 2 MiB received and 1 MiB sent. With Wi-Fi chosen the mobile row no
        // longer counts, so the expected total is 3.00 MB.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_WIFI, null, 10001, NetworkStats.Bucket.STATE_DEFAULT, today(), 2 * MIB, MIB);
        HomeActivity home = launch(HomeActivity.class);
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        idle();
        assertEquals("3.00 MB", shown(home));
        // Another uid's 1 MiB on Wi-Fi shows only after a reload, raising the total to 4.00 MB.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_WIFI, null, 10002, NetworkStats.Bucket.STATE_DEFAULT, today(), MIB, 0);
        pullToRefresh(home);
        assertEquals("4.00 MB", shown(home));
    }

    // Below API 23: today's DailyUsage record.
    @Test
    public void beforeMarshmallowHomeShowsTodaysDailyUsageRecord() {
        int sdk = Build.VERSION.SDK_INT;
        // Changes the static SDK_INT by reflection and restores it in finally, so a failing assert
        // does not leave API 22 behind for later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            HomeActivity home = launch(HomeActivity.class);
            // No record is stored for today yet, so the screen shows 0 B.
            assertEquals("0 B", shown(home));
            DailyUsage day = new DailyUsage();
            day.setDate(todayKey());
            day.setMobileBytes(3 * MIB / 2);
            day.setWifiBytes(5 * MIB);
            // Stores the record as Gson JSON under today's key in DataUsageFragment. Refresh then
            // shows the mobile 3 / 2 MiB = 1572864 bytes as 1.50 MB.
            app.getSharedPreferences("DataUsageFragment", Context.MODE_PRIVATE).edit().putString(todayKey(), new Gson().toJson(day)).commit();
            pullToRefresh(home);
            assertEquals("1.50 MB", shown(home));
            ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
            idle();
            assertEquals("5.00 MB", shown(home));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // First run seeds once; the daily alarm.
    @Test
    public void firstLaunchSeedsOnceAndSetsDailyAlarm() {
        Host.grantAllWithSim(IMSI);
        launch(HomeActivity.class);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("1", settings.getString("pref_data_usage_view", null));
        assertTrue(settings.getBoolean("pref_update_popup", false));
        SharedPreferences days = app.getSharedPreferences("SimpleViewMDataUsage", Context.MODE_PRIVATE);
        // Thirty day keys are seeded, and today's record among them starts at zero.
        assertEquals(30, days.getAll().size());
        assertEquals(0L, new Gson().fromJson(days.getString(todayKey(), null), UsageRecord.class).getSimOneRx());
        assertTrue(app.getSharedPreferences("NetworkStatForApp", Context.MODE_PRIVATE).contains(app.getPackageName()));
        assertEquals(IMSI, app.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).getString("ImsiSimOne", null));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 1);
        tomorrow.set(Calendar.MILLISECOND, 0);
        long late = alarm.getTriggerAtMs() - tomorrow.getTimeInMillis();
        // Accepts a trigger up to 999 ms past tomorrow's 00:00:01.000, so milliseconds left over
        // from the current time do not fail the check.
        assertTrue("trigger " + late, late >= 0 && late < 1000);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 86400000 ms is one day, so the alarm repeats daily.
        assertEquals(86400000L, alarm.getIntervalMs());
        assertEquals(AlarmDateChangeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Changes the seeded value and launches again, which checks that seeding does not run a
        // second time.
        settings.edit().putString("pref_data_usage_view", "0").commit();
        launch(HomeActivity.class);
        assertEquals("0", settings.getString("pref_data_usage_view", null));
    }

    // Drawer items, buttons and menu open their screens.
    @Test
    public void drawerButtonsAndMenuOpenTheirScreens() {
        Host.grantAllWithSim(IMSI);
        HomeActivity home = launch(HomeActivity.class);
        // Clears the intents started during launch, so each assertion below sees only what its own
        // tap started.
        started();
        int[] drawerIds = {R.id.drawerDataUsage, R.id.drawerAppUsage, R.id.dataUsageSetData, R.id.drawerFaq, R.id.drawerSetting};
        Class<?>[] drawerScreens = {DataUsageActivity.class, AppUsageActivity.class, DataPlanActivity.class, FAQ.class, SettingsActivity.class};
        for (int i = 0; i < drawerIds.length; i++) {
            tapDrawer(home, drawerIds[i]);
            assertEquals(drawerScreens[i].getName(), startedClass());
        }
        tapDrawer(home, R.id.drawerSuggestion);
        assertEquals("Suggestion", started().getStringExtra("Title"));
        tapDrawer(home, R.id.drawerContactUs);
        Intent contact = started();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("Contact Us", contact.getStringExtra("Title"));
        tapDrawer(home, R.id.drawerRateThisApp);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate intent's data is the package_name string itself, and the share text ends with
        // that same string.
        assertEquals(home.getString(R.string.package_name), rate.getDataString());
        tapDrawer(home, R.id.drawerShareWithFriends);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(home.getString(R.string.package_name)));

        int[] buttons = {R.id.btnSetDataLimit, R.id.dataUsageLinearLayout, R.id.appUsageLinearLayout, R.id.hotspotUsageLinearLayout, R.id.backgroundForegroundUsageLinearLayout};
        Class<?>[] buttonScreens = {DataLimitActivity.class, DataUsageActivity.class, AppUsageActivity.class, HotSpotUsageActivity.class, BackgroundForegroundActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(buttonScreens[i].getName(), startedClass());
        }
        shadowOf(home).clickMenuItem(R.id.imageSetting);
        assertEquals(SettingsActivity.class.getName(), startedClass());
        shadowOf(home).clickMenuItem(R.id.help);
        assertEquals(HelpActivity.class.getName(), startedClass());
    }

    // Reset all usage asks, then reseeds and reopens Home.
    @Test
    public void resetAllUsageAsksThenReseedsAndReopensHome() {
        Host.grantAllWithSim(IMSI);
        HomeActivity home = launch(HomeActivity.class);
        started();
        UsageRecord used = new UsageRecord();
        used.setDate(todayKey());
        used.setSimOneRx(MIB);
        SharedPreferences days = app.getSharedPreferences("SimpleViewMDataUsage", Context.MODE_PRIVATE);
        // Puts 1 MiB on today's record, so the reset can be seen to zero it.
        days.edit().putString(todayKey(), new Gson().toJson(used)).commit();
        shadowOf(home).clickMenuItem(R.id.resetAllUsage);
        AlertDialog ask = (AlertDialog) getLatestDialog();
        assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
        // Showing the dialog alone changes nothing stored.
        assertEquals(MIB, new Gson().fromJson(days.getString(todayKey(), null), UsageRecord.class).getSimOneRx());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0L, new Gson().fromJson(days.getString(todayKey(), null), UsageRecord.class).getSimOneRx());
        // Reset leaves pref_data_usage_view at "0", unlike the "1" written on first run.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_data_usage_view", null));
        assertEquals(HomeActivity.class.getName(), startedClass());
    }

    // Back closes an open drawer first, else asks before exiting.
    @Test
    public void backClosesDrawerFirstThenAsksBeforeExit() {
        Host.grantAllWithSim(IMSI);
        HomeActivity home = launch(HomeActivity.class);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.onBackPressed();
        // Closing is animated. Sixty 16 ms frames, about one second, with computeScroll on each
        // frame, let the drawer settle shut.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer and shows no exit dialog yet.
        assertNull(getLatestDialog());
        home.onBackPressed();
        AlertDialog ask = (AlertDialog) getLatestDialog();
        assertEquals("Exit application", shadowOf(ask).getTitle().toString());
        // The negative button dismisses the dialog without finishing the activity.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());
    }

    // The update prompt at the first qualifying fetch, then by the UpdatePopUpCount rule.
    @Test
    public void updatePromptShowsAtFirstQualifyingFetchThenEverySixth() {
        Host.grantAllWithSim(IMSI);
        // With these fetched bounds, a launch shows the prompt, unlike with the shipped 13 and 13.
        FirebaseRemoteConfig.getInstance().setFetchedValueForTest("updateLowerVersionCode", "12");
        FirebaseRemoteConfig.getInstance().setFetchedValueForTest("updateHigherVersionCode", "14");
        SharedPreferences prefs = app.getSharedPreferences("AllPermissions", Context.MODE_PRIVATE);
        launch(HomeActivity.class);
        Dialog first = getLatestDialog();
        assertEquals("Update available", shadowOf(first).getTitle().toString());
        assertEquals(1, prefs.getInt("UpdatePopUpCount", 0));
        launch(HomeActivity.class);
        // At count 2 no new dialog appears, so the latest dialog is still the first one.
        assertSame(first, getLatestDialog());
        assertEquals(2, prefs.getInt("UpdatePopUpCount", 0));
        // From a count of 6, the next launch shows the prompt again and starts the count over at
        // 1.
        prefs.edit().putInt("UpdatePopUpCount", 6).commit();
        launch(HomeActivity.class);
        assertNotSame(first, getLatestDialog());
        assertEquals("Update available", shadowOf(getLatestDialog()).getTitle().toString());
        assertEquals(1, prefs.getInt("UpdatePopUpCount", 0));
        // The settings' "Update popup" switch off: a showing fetch brings no dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_update_popup", false).commit();
        prefs.edit().putInt("UpdatePopUpCount", 6).commit();
        Dialog last = getLatestDialog();
        launch(HomeActivity.class);
        // With the switch off, count 6 brings no dialog, so the latest dialog stays the one shown
        // before.
        assertSame(last, getLatestDialog());
    }

    // The toolbar's up arrow closes each screen that shows it.
    @Test
    public void upArrowClosesEachScreen() {
        Host.grantAllWithSim(IMSI);
        launch(HomeActivity.class);
        for (Class<? extends Activity> type : List.of(DataUsageActivity.class, DataLimitActivity.class,
                AppUsageActivity.class, BackgroundForegroundActivity.class, ContactUsActivity.class)) {
            Activity screen = launch(type);
            // android.R.id.home is the menu id the toolbar's up arrow reports.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }

    // The shipped defaults (13, 13) bring no prompt.
    @Test
    public void shippedRemoteConfigDefaultsShowNoUpdatePrompt() {
        Host.grantAllWithSim(IMSI);
        launch(HomeActivity.class);
        assertNull(getLatestDialog());
        // No UpdatePopUpCount key at all shows the count was never touched.
        assertFalse(app.getSharedPreferences("AllPermissions", Context.MODE_PRIVATE).contains("UpdatePopUpCount"));
    }

    // A non-premium user online gets the banner when the native ad fails; the screen works.
    @Test
    public void nonPremiumUserGetsBannerAfterNativeAdFails() {
        Host.grantAllWithSim(IMSI);
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, IMSI, 10001, NetworkStats.Bucket.STATE_FOREGROUND, today(), MIB, 0);
        HomeActivity home = launch(HomeActivity.class);
        started();
        // The read defaults to true, so passing proves that non-premium was stored as false.
        assertFalse(app.getSharedPreferences("Premium", Context.MODE_PRIVATE).getBoolean("IsPremium", true));
        // The banner adView is visible, with the home screen still showing usage below.
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
        assertEquals("1.00 MB", shown(home));
        tapDrawer(home, R.id.removeAds);
        assertEquals(RemoveAds.class.getName(), startedClass());
    }

    // A purchase made through the store stand-in gives no ads and the "already purchased" dialog.
    @Test
    public void premiumUserGetsNoAdsAndAlreadyPurchasedDialog() {
        Host.grantAllWithSim(IMSI);
        // Marks REMOVE_ADS as owned before launch, so the purchase check at start finds it.
        PlayStore.markPurchasedForTest(PlayStore.REMOVE_ADS);
        HomeActivity home = launch(HomeActivity.class);
        started();
        assertTrue(app.getSharedPreferences("Premium", Context.MODE_PRIVATE).getBoolean("IsPremium", false));
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.native_ad_container)).getChildCount());
        tapDrawer(home, R.id.removeAds);
        // For a premium user, removeAds starts no screen and shows only the dialog.
        assertNull(started());
        assertEquals("Wow!!", shadowOf(getLatestDialog()).getTitle().toString());
    }
}

/*
 * Drives the app's services on Robolectric's paused main looper: each test fills preferences and
 * the device's network counters, starts a service through its lifecycle, moves the looper clock
 * forward to run its timed ticks, then reads back the notifications and the JSON records the
 * services saved in shared preferences. setUp pins the device clock to the moment the test
 * instance was built and clears InternetSpeedService's static tick state, so tick counts and the
 * day's record key start fresh in every test. Counters are raised between idle periods so that a
 * tick sees a known delta, and the expected speeds, totals and plan warnings follow from those
 * deltas.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Application.MainApplication;
import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.InternetSpeedService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Bytes in a mebibyte, 1,048,576; the expected notification totals treat this many bytes as
     * 1.00 MB.
     */
    private static final long MB = 1024 * 1024;
    private static final int STATE = NetworkStats.Bucket.STATE_DEFAULT;
    private final Application app = Host.app();
    private final Gson gson = new Gson();
    /**
     * Read once when the test instance is built and shared by the device clock, the usage buckets
     * and the plan dates, so all of them fall on the same day even if the real clock moves on.
     */
    private final long now = System.currentTimeMillis();
    /**
     * The real SDK level, saved so that restoreSdk can put it back after a test overwrites the
     * static Build.VERSION.SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private NotificationManager nm;

    @Before
    public void setUp() {
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the device stand-ins' counters are not reset between tests by the runner
        // the device clock (DateUtils.isToday) reads the same day as the app's Calendar
        SystemClock.setCurrentTimeMillis(now);
        // InternetSpeedService keeps its tick state in statics that outlive a test.
        for (String flag : new String[]{"initialized", "running", "idleOnlyMode", "deviceIdleMode", "nonInteractiveMode"}) {
            ReflectionHelpers.setStaticField(InternetSpeedService.class, flag, false);
        }
        ReflectionHelpers.setStaticField(InternetSpeedService.class, "prevReceivedBytes", 0L);
        ReflectionHelpers.setStaticField(InternetSpeedService.class, "prevSentBytes", 0L);
        ReflectionHelpers.setStaticField(InternetSpeedService.class, "refreshCount", 0);
        ReflectionHelpers.setStaticField(InternetSpeedService.class, "usageText", " Calculating.....");
        // MDataService's AsyncTask runs inside its tick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void speedNotificationShowsRatesWifiAndTodaysUsage() {
        // With this on, the speed notification is posted as notification 1; the end of the test
        // turns it off and expects it gone.
        defaults().putBoolean("pref_notification_enable_notification", true).commit();
        // The same id is given to the mobile bucket below, which ties that usage to SIM one.
        prefs("MultipleSim").putString("ImsiSimOne", "sim1").commit();
        onWifi("HomeNet", -55);
        // Today's Wi-Fi is 2 MB down and 1 MB up, and mobile is 0.5 MB each way, so the expected
        // text reads 3.00 MB for Wi-Fi and 1.00 MB for mobile.
        DeviceNetworkStats.add(TYPE_WIFI, null, 1000, STATE, now, 2 * MB, MB);
        DeviceNetworkStats.add(TYPE_MOBILE, "sim1", 1000, STATE, now, MB / 2, MB / 2);
        DeviceTrafficStats.totalRx = 100_000;
        DeviceTrafficStats.totalTx = 50_000;
        start(InternetSpeedService.class);
        // first tick takes the baseline; the record is stored at 12 s and read every fourth tick
        idleFor(16_000);
        // Raised after the baseline so the next one-second tick sees 3000 bytes down and 2000 up;
        // the title expects 2 KB/s and 1 KB/s, so a rate is shown in whole kilobytes rounded down
        // (3000 / 1024 ≈ 2.9).
        DeviceTrafficStats.totalRx += 3000;
        DeviceTrafficStats.totalTx += 2000;
        idleFor(1000);

        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Down  2 KB/s   Up  1 KB/s   Wi-Fi : \"HomeNet\" 100%", title(n));
        assertEquals("Mobile : 1.00 MB   Wi-Fi : 3.00 MB", text(n));
        assertEquals(R.drawable.wkb004, n.getSmallIcon().getResId());

        defaults().putBoolean("pref_notification_enable_notification", false).commit();
        // One more tick is enough for the switched-off preference to remove notification 1.
        idleFor(1000);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void taskRemovalNullRestartAndUnlockStartTheSpeedServiceAgain() {
        InternetSpeedService service = start(InternetSpeedService.class);
        // Each trigger in turn is expected to queue a new start of the service; idling for zero
        // runs anything it posted without delay.
        service.onTaskRemoved(new Intent());
        idleFor(0);
        assertStarted(InternetSpeedService.class);
        // A null intent, as Android passes when it recreates a sticky service, here with start id
        // 2.
        service.onStartCommand(null, 0, 2);
        idleFor(0);
        assertStarted(InternetSpeedService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(0);
        assertStarted(InternetSpeedService.class);
    }

    @Test
    public void beforeOreoPlainModeStoresBothSimsAndShowsBits() {
        // Level 24 takes the pre-Oreo path; restoreSdk puts the real level back after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        // The second preference switches the speeds to bits per second, as the expected title
        // shows.
        defaults().putBoolean("pref_notification_enable_notification", true)
                .putBoolean("pref_notification_speed_unit", true).commit();
        prefs("MultipleSim").putBoolean("IsDualSim", true).putString("ImsiSimOne", "sim1").putString("ImsiSimTwo", "sim2").commit();
        DeviceNetworkStats.add(TYPE_WIFI, null, 1000, STATE, now, 1000, 500);
        DeviceNetworkStats.add(TYPE_MOBILE, "sim1", 1000, STATE, now, 300, 200);
        DeviceNetworkStats.add(TYPE_MOBILE, "sim2", 1000, STATE, now, 2000, 1000);
        start(InternetSpeedService.class);
        // 12.5 s passes the 12 s point at which the day's record is stored; Wi-Fi is 1000 + 500 =
        // 1500, and each SIM keeps its own bucket's numbers.
        idleFor(12_500);
        UsageRecord record = gson.fromJson(app.getSharedPreferences("SimpleViewMDataUsage", 0).getString(todayKey(), ""), UsageRecord.class);
        assertEquals(1500, record.getWifiRx() + record.getWifiTx());
        assertEquals(300, record.getSimOneRx());
        assertEquals(1000, record.getSimTwoTx());

        // Set after the baseline tick; the expected title turns 2048 and 1024 bytes in one second
        // into 2048 × 8 / 1024 = 16 Kb/s and 8 Kb/s.
        DeviceTrafficStats.totalRx = 2048;
        DeviceTrafficStats.totalTx = 1024;
        idleFor(1000);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Down 16 Kb/s  Up 8 Kb/s   ", title(n));
        assertEquals(R.drawable.wkb024, n.getSmallIcon().getResId());
    }

    @Test
    public void usageRecorderStoresTodayAndWarnsOnceAtEachPlanLevel() {
        prefs("MultipleSim").putString("ImsiSimOne", "sim1").commit();
        prefs("DataPlanFlag").putBoolean("MobilePlanDefined", true).commit();
        // The limit is 1,000,000 bytes and the plan ends at 23:59:59 today, so expiry warning 5555
        // is due on the first tick.
        prefs("MobileDataPlan").putString("MobilePlan", gson.toJson(plan(1_000_000, endOfToday()))).commit();
        // 950,000 bytes of SIM one use is 95% of the limit, and the first tick is expected to post
        // warning 2222 but not 3333.
        DeviceNetworkStats.add(TYPE_MOBILE, "sim1", 1000, STATE, now, 900_000, 50_000);
        DeviceNetworkStats.add(TYPE_WIFI, null, 1000, STATE, now, 7000, 3000);
        start(MDataService.class);
        idleFor(0);

        UsageRecord record = gson.fromJson(app.getSharedPreferences("SimpleViewMDataUsage", 0).getString(todayKey(), ""), UsageRecord.class);
        assertEquals(950_000, record.getSimOneRx() + record.getSimOneTx());
        assertEquals(10_000, record.getWifiRx() + record.getWifiTx());
        assertEquals("Your data plan will expire today.", text(shadowOf(nm).getNotification(5555)));
        assertNotNull(shadowOf(nm).getNotification(2222));
        assertNull(shadowOf(nm).getNotification(3333));

        // Cleared so the later checks see only what later ticks post; 5555 and 2222 must not come
        // back, so each warning is sent once.
        nm.cancelAll();
        // A second bucket adds 45,000 bytes, taking the total to 995,000 (99.5%), which is
        // expected to post 3333 and be saved as the plan's used data.
        DeviceNetworkStats.add(TYPE_MOBILE, "sim1", 1000, STATE, now, 45_000, 0);
        idleFor(8000);
        assertNull(shadowOf(nm).getNotification(5555));
        assertNull(shadowOf(nm).getNotification(2222));
        assertNotNull(shadowOf(nm).getNotification(3333));
        DataPlan saved = gson.fromJson(app.getSharedPreferences("MobileDataPlan", 0).getString("MobilePlan", ""), DataPlan.class);
        assertEquals(995_000, saved.getUsedData());
    }

    @Test
    public void legacyDataServiceAddsMobileAndWifiDeltasAfterTheBaselineTicks() {
        prefs("DataPlanFlag").putBoolean("MobilePlanDefined", true).commit();
        // The limit is 100,000 bytes and the plan ends three days after now.
        prefs("MobileDataPlan").putString("MobilePlan", gson.toJson(plan(100_000, now + 3 * 86_400_000L))).commit();
        // The starting 1000 bytes only form the baseline; the day's record and the plan count just
        // the 95,000 added later.
        DeviceTrafficStats.mobileRx = DeviceTrafficStats.totalRx = 1000;
        start(DataService.class);
        idleFor(8000);   // a blank record for today, then the baseline
        DeviceTrafficStats.mobileRx += 95_000;
        DeviceTrafficStats.totalRx += 95_000;
        idleFor(8000);

        DailyUsage today = gson.fromJson(app.getSharedPreferences("DataUsageFragment", 0).getString(todayKey(), ""), DailyUsage.class);
        assertEquals(95_000, today.getMobileBytes());
        DataPlan saved = gson.fromJson(app.getSharedPreferences("MobileDataPlan", 0).getString("MobilePlan", ""), DataPlan.class);
        assertEquals(95_000, saved.getUsedData());
        // 95,000 of a 100,000 limit is 95%, which is expected to post 2222 with this title.
        assertEquals("Warning: data limit reached", title(shadowOf(nm).getNotification(2222)));

        // Wi-Fi's first tick takes its own baseline once; the next one adds its delta
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // With Wi-Fi active and the mobile counter still, the later 5000-byte rise in the total
        // counter is expected under Wi-Fi after Wi-Fi's own baseline tick.
        onWifi("HomeNet", -55);
        idleFor(8000);
        DeviceTrafficStats.totalRx += 5000;
        idleFor(8000);
        today = gson.fromJson(app.getSharedPreferences("DataUsageFragment", 0).getString(todayKey(), ""), DailyUsage.class);
        assertEquals(5000, today.getWifiBytes());
    }

    @Test
    public void applicationJoinsAFrenchDeviceInEnglish() {
        // attached as the framework attaches it (Robolectric rewrites its own app's resources
        // to the device qualifiers afterwards, so a fresh instance is attached here)
        Configuration french = new Configuration();
        french.setLocale(Locale.FRENCH);
        MainApplication application = new MainApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.createConfigurationContext(french)));
        application.onCreate();
        assertEquals("en", application.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * A limited plan with the 90% warning on, starting a day before now and ending at the given
     * time.
     */
    private DataPlan plan(long limit, long end) {
        DataPlan plan = new DataPlan();
        plan.setLimited(true);
        plan.setWarnAt90Percent(true);
        plan.setDataLimit(limit);
        plan.setStartDate(now - 86_400_000L);
        plan.setEndDate(end);
        return plan;
    }

    /**
     * Today at 23:59:59 in the default time zone; milliseconds are kept from the current time, so
     * the result lies in the last second of the day.
     */
    private static long endOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTimeInMillis();
    }

    /**
     * Makes Wi-Fi the active, connected network and gives the Wi-Fi manager's connection the SSID
     * and signal level that the speed notification reads.
     */
    private void onWifi(String ssid, int rssi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private <T extends Service> T start(Class<T> service) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the live
        // instance so a test can call further lifecycle methods on it; this start is not recorded
        // as a startService call.
        return Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1).get();
    }

    private void assertStarted(Class<?> service) {
        // getNextStartedService consumes one recorded start, so each check needs a new start of
        // its own; with none left it gives null and the test fails at getComponent.
        assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private SharedPreferences.Editor defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private SharedPreferences.Editor prefs(String name) {
        return app.getSharedPreferences(name, 0).edit();
    }

    private static String todayKey() {
        // Day, then English month abbreviation, then year: the format the tests read the day's
        // record keys under, and Locale.US keeps the month name the same whatever the device
        // locale.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so the
        // assertion reports a plain mismatch.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then; zero runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

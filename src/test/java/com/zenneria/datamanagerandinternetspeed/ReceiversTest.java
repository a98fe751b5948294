/*
 * Exercises the charging and daily-usage broadcast paths end to end on Robolectric's main looper.
 * A power broadcast decides whether ChargingFullService starts; the service reads the sticky
 * battery broadcast and posts notification 22; the date alarm or date-change broadcast reads
 * per-day JSON records in the SimpleViewMDataUsage preferences and posts notification 23. Time
 * moves only through idleFor, so delayed work the service posts runs just when a test lets the
 * clock advance. Preferences are written with commit, so receivers read them at once.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Receiver.AlarmDateChangeReceiver;
import com.zenneria.datamanagerandinternetspeed.Services.ChargingFullService;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final long DAY = 86_400_000L;
    private final Application app = Host.app();
    private final Gson gson = new Gson();
    private NotificationManager nm;

    @Before
    public void setUp() {
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void chargingWithAlertOnPostsBatteryFullAndUnplugCancelsIt() {
        defaults().putBoolean("pref_battery_full_alert", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Zero milliseconds delivers the queued broadcast without moving the clock.
        idleFor(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChargingFullService.class.getName(), started.getComponent().getClassName());

        // Sent sticky so it is still there when the service asks for the current battery state.
        app.sendStickyBroadcast(battery(100, BatteryManager.BATTERY_STATUS_CHARGING));
        // The service is built from the intent the receiver started, with flags 0 and start id 1.
        ServiceController<ChargingFullService> service = Robolectric.buildService(ChargingFullService.class, started).create().startCommand(0, 1);
        idleFor(1000);
        assertEquals("Battery is full. Please unplug the charger.", text(shadowOf(nm).getNotification(22)));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idleFor(0);
        // The disconnect receiver asked for the service to stop; Robolectric does not destroy it
        // on its own, so destroy() runs onDestroy, which must cancel notification 22.
        assertEquals(ChargingFullService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(nm).getNotification(22));

        defaults().putBoolean("pref_battery_full_alert", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idleFor(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void batteryPollWaitsBelowNinetyFiveAndTakesStatusFullAsFull() {
        // At 90 percent the first check must post nothing.
        app.sendStickyBroadcast(battery(90, BatteryManager.BATTERY_STATUS_CHARGING));
        Robolectric.buildService(ChargingFullService.class).create().startCommand(0, 1);
        idleFor(1000);
        assertNull(shadowOf(nm).getNotification(22));
        app.sendStickyBroadcast(battery(96, BatteryManager.BATTERY_STATUS_FULL));
        // Together with the first second this brings the clock to 150 s, still without a notice;
        // the further second crosses the next check, at which the level of 96 with status full is
        // taken as full.
        idleFor(149_000);
        assertNull(shadowOf(nm).getNotification(22));
        idleFor(1000);
        assertNotNull(shadowOf(nm).getNotification(22));
    }

    @Test
    public void alarmPostsYesterdaysTotalsAndRepairsAnUnreadableToday() {
        defaults().putBoolean("pref_daily_usage_notification", true).commit();
        // Both keys use the device's current default zone; today's entry is the literal "null",
        // which Gson reads as no record, standing for an unreadable day.
        String yesterday = key(System.currentTimeMillis() - DAY);
        String today = key(System.currentTimeMillis());
        usage().putString(yesterday, gson.toJson(record(1024, 1024, 512, 512, 1024 * 1024))).putString(today, "null").commit();

        app.sendBroadcast(new Intent(app, AlarmDateChangeReceiver.class));
        idleFor(0);

        Notification n = shadowOf(nm).getNotification(23);
        assertEquals("Total usage on " + yesterday, title(n));
        // Mobile is 1024 + 1024 + 512 + 512 = 3072 B, shown as 3.00 KB; Wi-Fi is 1 MiB received
        // plus 1 MiB sent, shown as 2.00 MB.
        assertEquals("Mobile: 3.00 KB  |  Wi-Fi: 2.00 MB", text(n));
        // After the alarm, today's entry holds a parseable record carrying today's date.
        assertEquals(today, gson.fromJson(app.getSharedPreferences("SimpleViewMDataUsage", 0).getString(today, ""), UsageRecord.class).getDate());
    }

    @Test
    public void dateChangeNoticeComesOnlyBeforeNoon() {
        defaults().putBoolean("pref_daily_usage_notification", true).commit();
        usage().putString(key(System.currentTimeMillis() - DAY), gson.toJson(record(1, 1, 1, 1, 1))).commit();
        TimeZone device = TimeZone.getDefault();
        // The default zone is restored in finally, so tests that follow in the same JVM see the
        // device's zone even if an assertion fails.
        try {
            atLocalHour(18);
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            idleFor(0);
            assertNull(shadowOf(nm).getNotification(23));
            atLocalHour(6);
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            idleFor(0);
            // 1 + 1 + 1 + 1 = 4 B of mobile and 1 + 1 = 2 B of Wi-Fi; below a kilobyte the sizes
            // are shown without decimals.
            assertEquals("Mobile: 4 B  |  Wi-Fi: 2 B", text(shadowOf(nm).getNotification(23)));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** A fixed-offset zone in which it is now about the given hour. */
    private static void atLocalHour(int hour) {
        // Only the current UTC hour is used, and the minutes carry over, so the local time is
        // merely within that hour.
        long hourUtc = System.currentTimeMillis() / 3_600_000L % 24;
        // Java's % can be negative, hence the +24 and second %24; for hour 6 at UTC hour 20, (6 -
        // 20) % 24 is -14, which becomes 10, so the offset is +10 h.
        long offset = ((hour - hourUtc) % 24 + 24) % 24;
        // Offsets above 12 are moved into -11 to -1 so the zone stays within a day's span; for
        // hour 18 at UTC hour 3, 15 becomes -9.
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 3_600_000L), "device"));
    }

    /**
     * The Wi-Fi value is used for both received and sent bytes.
     */
    private static UsageRecord record(long simOneRx, long simOneTx, long simTwoRx, long simTwoTx, long wifiEach) {
        UsageRecord record = new UsageRecord();
        record.setSimOneRx(simOneRx);
        record.setSimOneTx(simOneTx);
        record.setSimTwoRx(simTwoRx);
        record.setSimTwoTx(simTwoTx);
        record.setWifiRx(wifiEach);
        record.setWifiTx(wifiEach);
        return record;
    }

    /**
     * Scale 100 makes the level a plain percentage.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    private SharedPreferences.Editor defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private SharedPreferences.Editor usage() {
        return app.getSharedPreferences("SimpleViewMDataUsage", 0).edit();
    }

    private static String key(long millis) {
        // Locale.US keeps the month abbreviation in English whatever the device's locale, matching
        // the keys the app stores.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(millis));
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void idleFor(long millis) {
        // Runs every task due within the given span while advancing the looper's clock by it; zero
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

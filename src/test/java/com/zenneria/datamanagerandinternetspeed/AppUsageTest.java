/*
 * Robolectric tests that drive the app-usage, background/foreground, details and hotspot screens
 * against traffic added with DeviceNetworkStats.add or DeviceTrafficStats, then compare the texts
 * shown in each list row. setUp replaces the AsyncTask executor with a paused one, so loaders run
 * only when finish drains it together with the main looper. rows then measures and lays out the
 * RecyclerView at a fixed size so its children exist. One timestamp lies inside today and one late
 * yesterday; week and month expectations depend on whether yesterday falls in the current week or
 * month, so the tests hold on any run date.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.DatePickerDialog;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenneria.datamanagerandinternetspeed.Activity.AppUsageActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.AppUsageStatisticsActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.BackgroundForegroundActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.HomeActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.HotSpotUsageActivity;
import com.zenneria.datamanagerandinternetspeed.fragments.CustomRangeFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.MonthFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.TodayFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.WeekFragment;
import com.zenneria.datamanagerandinternetspeed.fragments.YesterdayFragment;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {
    /**
     * Used both as the granted SIM and as the subscriber of the mobile traffic records, so the two
     * line up.
     */
    private static final String SIM = "310260000000001";
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE, WIFI = ConnectivityManager.TYPE_WIFI;
    /**
     * BG is STATE_DEFAULT, which queryTotals files as background because it is not
     * STATE_FOREGROUND.
     */
    private static final int FG = NetworkStats.Bucket.STATE_FOREGROUND, BG = NetworkStats.Bucket.STATE_DEFAULT;
    /**
     * A binary megabyte, matching the "1.00 MB" and "512.00 KB" texts the assertions expect for MB
     * and MB / 2.
     */
    private static final long MB = 1024 * 1024;

    /**
     * AsyncTasks queue here until runAll, so the test decides when background work runs.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Kept so tearDown can restore SDK_INT; one test lowers it by reflection, and the static field
     * would otherwise leak into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private long today, yesterday;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Traffic inside today (between 00:00 and now) and in the last hour of yesterday.
        Calendar start = dayStart();
        // The midpoint between midnight and now always lies inside today, even shortly after
        // midnight; at 06:00 it is 03:00.
        today = (start.getTimeInMillis() + System.currentTimeMillis()) / 2;
        // One hour before midnight, so 23:00 yesterday.
        yesterday = start.getTimeInMillis() - 60 * 60 * 1000;
    }

    @After
    public void tearDown() {
        // shutdownNow drops any tasks a test left queued.
        executor.shutdownNow();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label set here is the name the assertions expect in the rows, such as Maps.
        info.applicationInfo.nonLocalizedLabel = label;
        // The uid ties the package to the traffic records added with the same uid.
        info.applicationInfo.uid = uid;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        // A ColorDrawable per uid gives each app a non-null icon, which the icon assertions check.
        shadowOf(Host.app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(uid));
    }

    /** Runs the started loaders to their end and lays the screen out. */
    private void finish() {
        // Repeated because finished work can queue more work on the other side. Three rounds cover
        // the chains these screens start, and a final idle delivers the last results.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            executor.runAll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of each row of the list: name, then the three value lines. */
    private List<String> rows(View screen) {
        finish();
        RecyclerView list = screen.findViewById(R.id.data_usage_recyclerView);
        // A large exact size lets every row be laid out, so getChildCount counts all the rows and
        // not just the first few visible ones.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows, so an empty screen reads as [].
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The texts of the shown views that have an id, buttons left out. */
    private static String texts(View view) {
        // Buttons are skipped so their labels never enter the expected strings.
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) return "";
        // Only TextViews with ids count, so fixed captions without ids are left out; each text
        // ends with |.
        if (view instanceof TextView) return view.getId() == View.NO_ID ? "" : ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Taps the period of the given index in the material spinner's drop-down (the chosen one is not listed). */
    private static void pickPeriod(View screen, int index) {
        MaterialSpinner spinner = screen.findViewById(R.id.android_material_design_spinner);
        // The drop-down leaves out the selected item, so indexes after it shift down by one. With
        // index 0 selected, picking index 3 clicks position 2.
        int position = index < spinner.getSelectedIndex() ? index : index - 1;
        spinner.getListView().performItemClick(null, position, position);
    }

    private static void pickNetwork(View screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(position);
    }

    @Test
    public void appUsageListsAppsLargestFirstForPeriodAndNetwork() {
        Host.grantAllWithSim(SIM);
        UsageStore.saveSimInfo(Host.app());
        install("com.example.maps", "Maps", 10101);
        install("com.example.chat", "Chat", 10102);
        // Chat has 3 MB on mobile today and Maps 1.5 MB, so Chat is listed first; Maps' Wi-Fi
        // traffic is from yesterday and stays out of today's mobile list.
        DeviceNetworkStats.add(MOBILE, SIM, 10101, BG, today, MB, MB / 2);
        DeviceNetworkStats.add(MOBILE, SIM, 10102, FG, today, 2 * MB, MB);
        DeviceNetworkStats.add(WIFI, null, 10101, FG, yesterday, 3 * MB, 0);
        View screen = Robolectric.buildActivity(AppUsageActivity.class).setup().get().getWindow().getDecorView();

        // Each row adds received and sent bytes whatever the foreground or background state.
        assertEquals("[Chat|Received: 2.00 MB|Sent: 1.00 MB|Total: 3.00 MB|, Maps|Received: 1.00 MB|Sent: 512.00 KB|Total: 1.50 MB|]",
                rows(screen).toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.appUsageIcon)).getDrawable());
        // Maps' only Wi-Fi bytes lie outside today, so this network shows no rows and the no-data
        // layout becomes visible.
        pickNetwork(screen, 1);
        assertEquals("[]", rows(screen).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NoDataUsageRelativeLayout).getVisibility());
        pickPeriod(screen, 3);
        // The period picked here reaches back to yesterday, so Maps' 3 MB of Wi-Fi now appears.
        assertEquals("[Maps|Received: 3.00 MB|Sent: 0 B|Total: 3.00 MB|]", rows(screen).toString());
        // Picking index 7 opens no list: a toast appears and the selection stays at index 3.
        pickPeriod(screen, 7);
        assertEquals(Host.app().getString(R.string.custom_app_usage), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((MaterialSpinner) screen.findViewById(R.id.android_material_design_spinner)).getSelectedIndex());
    }

    @Test
    public void dualSimListsEachSimsOwnTraffic() {
        Host.grantAllWithSim(SIM);
        // What UsageStore.saveSimInfo writes for two ready SIMs.
        Host.app().getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit().putBoolean("IsDualSim", true)
                .putString("ImsiSimOne", SIM).putString("ImsiSimTwo", "310260000000002")
                .putString("SimOneName", "SIM A").putString("SimTwoName", "SIM B").commit();
        install("com.example.maps", "Maps", 10101);
        install("com.example.chat", "Chat", 10102);
        // Each SIM gets traffic from a different app, so a row leaking from one SIM to the other
        // would show both apps.
        DeviceNetworkStats.add(MOBILE, SIM, 10101, BG, today, MB, 0);
        DeviceNetworkStats.add(MOBILE, "310260000000002", 10102, BG, today, 2 * MB, 0);
        View screen = Robolectric.buildActivity(AppUsageActivity.class).setup().get().getWindow().getDecorView();

        assertEquals("[Maps|Received: 1.00 MB|Sent: 0 B|Total: 1.00 MB|]", rows(screen).toString());
        // In dual-SIM mode the second entry is the second SIM, so only Chat's traffic shows.
        pickNetwork(screen, 1);
        assertEquals("[Chat|Received: 2.00 MB|Sent: 0 B|Total: 2.00 MB|]", rows(screen).toString());
    }

    @Test
    public void belowApi23TheListIsTrafficSinceTheSnapshot() {
        // tearDown puts the real value back after this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        install("com.example.maps", "Maps", 10101);
        install("com.example.chat", "Chat", 10102);
        DeviceTrafficStats.uids.put(10101, new long[]{5 * MB, MB});
        // The snapshot is taken here. Maps then grows to 7 MB and 2 MB, so it shows 2 MB received
        // and 1 MB sent, while Chat, with no snapshot, shows its full 1 MB.
        UsageStore.saveAppStats(Host.app());
        DeviceTrafficStats.uids.put(10101, new long[]{7 * MB, 2 * MB});
        DeviceTrafficStats.uids.put(10102, new long[]{MB, 0});
        View screen = Robolectric.buildActivity(AppUsageActivity.class).setup().get().getWindow().getDecorView();

        // No network picker is shown at this SDK level.
        assertEquals(View.GONE, screen.findViewById(R.id.spinner).getVisibility());
        assertEquals("[Maps|Received: 2.00 MB|Sent: 1.00 MB|Total: 3.00 MB|, Chat|Received: 1.00 MB|Sent: 0 B|Total: 1.00 MB|]",
                rows(screen).toString());
    }

    @Test
    public void rowOpensAppDetailsWithItsTabsAndAppInfo() {
        Host.grantAllWithSim(SIM);
        UsageStore.saveSimInfo(Host.app());
        install("com.example.maps", "Maps", 10101);
        DeviceNetworkStats.add(MOBILE, SIM, 10101, BG, today, MB, MB / 2);
        DeviceNetworkStats.add(WIFI, null, 10101, FG, yesterday, 3 * MB, 0);
        // Traffic of uid 10102, which has no installed package, must not appear in Maps' details.
        DeviceNetworkStats.add(MOBILE, SIM, 10102, FG, today, 9 * MB, 0);
        View list = Robolectric.buildActivity(AppUsageActivity.class).setup().get().getWindow().getDecorView();
        rows(list);
        ((RecyclerView) list.findViewById(R.id.data_usage_recyclerView)).getChildAt(0).performClick();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(AppUsageStatisticsActivity.class.getName(), intent.getComponent().getClassName());

        AppUsageStatisticsActivity details = Robolectric.buildActivity(AppUsageStatisticsActivity.class, intent).setup().get();
        assertEquals("Maps", ((TextView) details.findViewById(R.id.txtAppStatisticAppName)).getText().toString());
        assertNotNull(((ImageView) details.findViewById(R.id.appStatisticAppIcon)).getDrawable());
        TabLayout tabs = details.findViewById(R.id.tabs);
        String mobile = "1.00 MB|512.00 KB|1.50 MB|", wifi = "3.00 MB|0 B|3.00 MB|", none = "0 B|0 B|0 B|";
        // Indexed by tab: 0 is the custom range, checked separately, then 1 today, 2 yesterday, 3
        // week and 4 month. Each value is the mobile lines followed by the Wi-Fi lines. Week and
        // month include yesterday's Wi-Fi only when yesterday falls inside them; on the 1st of a
        // month, for example, the month tab shows none for Wi-Fi.
        String[] expected = {null, mobile + none, none + wifi,
                mobile + (yesterday >= weekStart() ? wifi : none), mobile + (yesterday >= monthStart() ? wifi : none)};
        for (int i = 1; i < 5; i++) {
            tabs.getTabAt(i).select();
            // Idling lets the selected tab's fragment create its view before its texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.valueOf(tabs.getTabAt(i).getText()), expected[i], texts(tab(details, i).getView()));
        }
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        View custom = tab(details, 0).getView();
        // A custom range from yesterday to today covers both records, so both mobile and Wi-Fi
        // appear.
        pickDate(custom, R.id.btnStartDate, yesterday);
        pickDate(custom, R.id.btnEndDate, today);
        assertEquals(mobile + wifi, texts(custom));

        details.findViewById(R.id.btnAppStatisticAppInfo).performClick();
        Intent info = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The data is "package:" followed by the package name of the app whose row was opened.
        assertEquals("package:com.example.maps", info.getDataString());
    }

    @Test
    public void backgroundForegroundSplitsEachApp() {
        Host.grantAllWithSim(SIM);
        UsageStore.saveSimInfo(Host.app());
        install("com.example.maps", "Maps", 10101);
        DeviceNetworkStats.add(MOBILE, SIM, 10101, BG, today, MB, MB / 2);
        // One background and one foreground bucket for the same app: 1 MB + 0.5 MB + 2 MB + 1 MB
        // gives the 4.50 MB total.
        DeviceNetworkStats.add(MOBILE, SIM, 10101, FG, today, 2 * MB, MB);
        View screen = Robolectric.buildActivity(BackgroundForegroundActivity.class).setup().get().getWindow().getDecorView();

        assertEquals("[Maps|Background: received 1.00 MB, sent 512.00 KB|Foreground: received 2.00 MB, sent 1.00 MB|Total: 4.50 MB|]",
                rows(screen).toString());
    }

    @Test
    public void hotspotFromHomeShowsTetheredDataTodayWeekMonth() {
        Host.grantAllWithSim(SIM);
        UsageStore.saveSimInfo(Host.app());
        // Records under UID_TETHERING are the hotspot traffic; the 9 MB record of an ordinary uid
        // must stay out of every row.
        int tethering = NetworkStats.Bucket.UID_TETHERING;
        DeviceNetworkStats.add(WIFI, null, tethering, BG, today, MB, MB / 4);
        DeviceNetworkStats.add(MOBILE, SIM, tethering, BG, yesterday, 2 * MB, MB);
        DeviceNetworkStats.add(MOBILE, SIM, 10101, BG, today, 9 * MB, 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.hotspotUsageLinearLayout).performClick();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(HotSpotUsageActivity.class.getName(), intent.getComponent().getClassName());
        View screen = Robolectric.buildActivity(HotSpotUsageActivity.class, intent).setup().get().getWindow().getDecorView();

        String wifi = "Received: 1.00 MB Sent: 256.00 KB Total: 1.25 MB|", none = "Received: 0 B Sent: 0 B Total: 0 B|",
                sim = "Received: 2.00 MB Sent: 1.00 MB Total: 3.00 MB|";
        // Each row shows Wi-Fi and then mobile. Today's tethered Wi-Fi appears in every period,
        // while yesterday's tethered mobile appears only in the week and month rows when yesterday
        // belongs to them.
        assertEquals("[Today|" + wifi + none + ", This week|" + wifi + (yesterday >= weekStart() ? sim : none)
                + ", This month|" + wifi + (yesterday >= monthStart() ? sim : none) + "]", rows(screen).toString());
    }

    private static Fragment tab(AppUsageStatisticsActivity details, int position) {
        // The order matches tab positions 0 to 4, as used by the expected array.
        Class<?>[] kinds = {CustomRangeFragment.class, TodayFragment.class, YesterdayFragment.class, WeekFragment.class, MonthFragment.class};
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == kinds[position]) return fragment;
        }
        throw new AssertionError("tab " + position + " not shown");
    }

    private static void pickDate(View fragment, int button, long time) {
        fragment.findViewById(button).performClick();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the date is set; the positive button then confirms it.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long weekStart() {
        Calendar start = dayStart();
        // Midnight on the locale's first day of the current week; yesterday counts in the week
        // only from this point on.
        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        return start.getTimeInMillis();
    }

    private static long monthStart() {
        Calendar start = dayStart();
        // Midnight on the 1st of this month; a yesterday earlier than this belongs to the previous
        // month.
        start.set(Calendar.DAY_OF_MONTH, 1);
        return start.getTimeInMillis();
    }

    /**
     * Today at 00:00 in the default time zone, the base for the week and month boundaries above.
     */
    private static Calendar dayStart() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }
}

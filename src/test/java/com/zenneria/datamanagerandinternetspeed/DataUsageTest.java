/*
 * Exercises DataUsageActivity, its tabs and its chart screens under Robolectric. Each test sets
 * the view mode through the default preference "pref_data_usage_view": "1" gives the tabs, and no
 * stored value gives the simple view. It also stores single or dual SIM info, adds traffic buckets
 * to DeviceNetworkStats at offsets from today's midnight, and then opens the activity. Tabs are
 * selected through the ViewPager and read from their fragments, and idling the main looper
 * delivers each tab's task result before rows are laid out and read. Byte strings follow the app's
 * format: 4000 bytes shows as "3.91 KB" (4000 / 1024).
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.usage.NetworkStats;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.DataUsageActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.HomeActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.PiChartActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.StackedBarChartActivity;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {
    /**
     * sims() stores these as SIM one and SIM two, and buckets tagged with each one show in that
     * SIM's own row or total.
     */
    private static final String SIM = "310260000000001", SIM2 = "310260000000002";
    /**
     * Traffic mixes foreground and default-state buckets, and the totals count both.
     */
    private static final int FG = NetworkStats.Bucket.STATE_FOREGROUND, BG = NetworkStats.Bucket.STATE_DEFAULT;
    private Application app;
    /**
     * Holds today's local midnight, rebuilt in setUp. Every test date is an offset from it, so
     * traffic lands in the intended day whenever the test runs.
     */
    private Calendar today;

    @Before
    public void setUp() {
        app = Host.app();
        Host.grantAllWithSim(SIM);
        // The usage tasks run at once on execute(); their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
    }

    private void view(String mode) {
        // commit() writes synchronously, so the activity built next reads the mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_data_usage_view", mode).commit();
    }

    private void sims(boolean dual) {
        // Stores the dual flag and both IMSIs; with dual set to false, rows hide the SIM two
        // block.
        app.getSharedPreferences("MultipleSim", 0).edit().putBoolean("IsDualSim", dual)
                .putString("ImsiSimOne", SIM).putString("ImsiSimTwo", SIM2).commit();
    }

    /** Traffic at today 00:00 plus one second, so it lies inside today whenever the test runs. */
    private void todayTraffic() {
        // Wi-Fi totals 3000 + 1000 = 4000 bytes received and 100 sent, which is 4100 bytes or
        // "4.00 KB". SIM one has 500 received and 20 sent (520), and SIM two has 700 received.
        long t = today.getTimeInMillis() + 1000;
        DeviceNetworkStats.add(TYPE_WIFI, null, 10001, FG, t, 3000, 100);
        DeviceNetworkStats.add(TYPE_WIFI, null, 10002, BG, t, 1000, 0);
        DeviceNetworkStats.add(TYPE_MOBILE, SIM, 10001, BG, t, 500, 20);
        DeviceNetworkStats.add(TYPE_MOBILE, SIM2, 10001, FG, t, 700, 0);
    }

    private String day(int daysBack) {
        // Cloning keeps today at midnight; day(1) is yesterday in dd-MMM-yyyy, the format used for
        // both keys and labels.
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        return new SimpleDateFormat("dd-MMM-yyyy").format(c.getTime());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static DataUsageActivity open() {
        DataUsageActivity activity = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Shows the tab and returns its page once its task has finished. */
    private static View tab(DataUsageActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.datUsageViewpager)).setCurrentItem(position);
        // setCurrentItem creates the fragment and starts its task, and idle() delivers the result.
        // The tag has FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form.
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.datUsageViewpager + ":" + position).getView();
    }

    private static View row(View page, int position) {
        RecyclerView list = page.findViewById(R.id.data_usage_recyclerView);
        // The list is measured and laid out by hand because rows are only bound during layout;
        // findViewByPosition returns null for any row not laid out within the 3000 px height.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static int rows(View page) {
        // Counts adapter items, whether or not they are laid out.
        return ((RecyclerView) page.findViewById(R.id.data_usage_recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void simpleViewSumsThirtyDaysAndReloadsWithoutAdding() {
        // No stored view, as on a fresh install: the simple view.
        Gson gson = new Gson();
        // Records are stored per day under SimpleViewMDataUsage. Today has 60 + 40 mobile and 50
        // Wi-Fi, yesterday has 200 mobile, and 30 days back has 5000 Wi-Fi. The list holds 30
        // days, so that last record is left out: mobile 300, Wi-Fi 50, total 350.
        UsageRecord first = new UsageRecord(), second = new UsageRecord(), old = new UsageRecord();
        first.setSimOneRx(60);
        first.setSimTwoTx(40);
        first.setWifiRx(50);
        second.setSimOneTx(200);
        old.setWifiRx(5000);
        app.getSharedPreferences("SimpleViewMDataUsage", 0).edit().putString(day(0), gson.toJson(first))
                .putString(day(1), gson.toJson(second)).putString(day(30), gson.toJson(old)).commit();
        DataUsageActivity activity = open();
        View content = activity.findViewById(R.id.dataUsageRootView);
        // The totals are checked after opening, after the FAB and after a swipe refresh; each
        // reload must leave them at the same values.
        for (int reload = 0; reload < 3; reload++) {
            if (reload == 1) activity.findViewById(R.id.datUsageFab).performClick();
            // The swipe listener is read from a private field and invoked directly, as a pull-down
            // would.
            if (reload == 2) ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                    activity.findViewById(R.id.swipe_refresh_layout), "mListener").onRefresh();
            assertEquals("300 B", text(content, R.id.txtmobileData));
            assertEquals("50 B", text(content, R.id.txtwifiData));
            assertEquals("350 B", text(content, R.id.txtTotalData));
        }
        assertEquals(30, rows(content));
        assertEquals(day(0), text(row(content, 0), R.id.dailyUsageDate));
        // Row 0 is today: 60 + 40 + 50 = 150 B.
        assertEquals("Total: 150 B", text(row(content, 0), R.id.dailyUsageTotal));
    }

    @Test
    public void beforeMarshmallowTheListAlwaysLoadsTheStoredDays() {
        view("1");
        // At SDK 22 the tabbed view shows DailyUsage JSON stored under DataUsageFragment; a day
        // two days back with 100 mobile and 50 Wi-Fi gives 100 B mobile and 150 B total.
        DailyUsage usage = new DailyUsage();
        usage.setMobileBytes(100);
        usage.setWifiBytes(50);
        app.getSharedPreferences("DataUsageFragment", 0).edit().putString(day(2), new Gson().toJson(usage)).commit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            View content = open().findViewById(R.id.dataUsageRootView);
            assertEquals("100 B", text(content, R.id.txtmobileData));
            assertEquals("150 B", text(content, R.id.txtTotalData));
        } finally {
            // Reset in finally, so a failed assertion cannot leave later tests running at 22.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void todayAndTotalTabsShowOneRowForTheirRange() {
        view("1");
        sims(true);
        todayTraffic();
        Calendar old = (Calendar) today.clone();
        old.add(Calendar.DAY_OF_MONTH, -8);
        // Adds 9000 bytes of Wi-Fi eight days back; both today's row and the total row still read
        // 4.00 KB of Wi-Fi, so this bucket is outside both ranges.
        DeviceNetworkStats.add(TYPE_WIFI, null, 10001, FG, old.getTimeInMillis(), 9000, 0);
        DataUsageActivity activity = open();

        View today = row(tab(activity, 0), 0);
        assertEquals(day(0), text(today, R.id.usageRowDate));
        assertEquals("Received: 3.91 KB Sent: 100 B Total: 4.00 KB", text(today, R.id.usageRowWifi));
        assertEquals("Received: 500 B Sent: 20 B Total: 520 B", text(today, R.id.usageRowSimOne));
        assertEquals("Received: 700 B Sent: 0 B Total: 700 B", text(today, R.id.usageRowSimTwo));

        // Switched to a single SIM before the total tab loads, so its row hides the SIM two block.
        sims(false);
        View total = tab(activity, 5);
        assertEquals(1, rows(total));
        View week = row(total, 0);
        assertEquals(SubscriberInfoProvider.getWeeklyItemInfo(app).getLabel(), text(week, R.id.usageRowDate));
        assertEquals("Received: 3.91 KB Sent: 100 B Total: 4.00 KB", text(week, R.id.usageRowWifi));
        assertEquals(View.GONE, week.findViewById(R.id.usageRowSimTwoBlock).getVisibility());

        // Each refresh's native ad, once loaded, takes the place of the one shown before.
        for (int position : new int[]{0, 5}) {
            // For tabs 0 and 5, each of two refreshes gets a loaded ad. The container ends with
            // one ad view, whose AdChoices holder also has one child, so the second ad took the
            // first one's place.
            View page = tab(activity, position);
            Object fragment = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.datUsageViewpager + ":" + position);
            for (int load = 0; load < 2; load++) {
                page.findViewById(R.id.datUsageMFab).performClick();
                // The fragment's current NativeAd and its listener are read by reflection, and
                // onAdLoaded is called directly.
                NativeAd ad = ReflectionHelpers.getField(fragment, "nativeAd");
                ReflectionHelpers.<AdListener>getField(ad, "adListener").onAdLoaded(ad);
            }
            ViewGroup ads = page.findViewById(R.id.native_ad_container);
            assertEquals(1, ads.getChildCount());
            assertEquals(1, ((ViewGroup) ads.findViewById(R.id.ad_choices_container)).getChildCount());
        }
    }

    @Test
    public void periodTabsListNewestFirstAndCacheEachRow() {
        view("1");
        sims(false);
        todayTraffic();
        DataUsageActivity activity = open();
        // These are the cache files for tabs 1 to 4, each keyed by a range label.
        String[] files = {"DailyUsage", "WeeklyUsage", "MonthlyUsage", "YearlyUsage"};
        for (int tab = 1; tab <= 4; tab++) {
            List<DateRange> ranges = tab == 1 ? SubscriberInfoProvider.getDailyInfo(app) : tab == 2 ? SubscriberInfoProvider.getWeeklyInfo(app)
                    : tab == 3 ? SubscriberInfoProvider.getMonthlyInfo(app) : SubscriberInfoProvider.getYearlyInfo(app);
            // The provider's first range contains today's midnight, and the second ends no later
            // than the first begins, so the ranges run newest first; the list must match that
            // count and order.
            assertTrue(ranges.get(0).getStart().compareTo(today) <= 0 && ranges.get(0).getEnd().after(today));
            assertTrue(ranges.get(1).getEnd().compareTo(ranges.get(0).getStart()) <= 0);
            View page = tab(activity, tab);
            assertEquals(ranges.size(), rows(page));
            assertEquals(ranges.get(0).getLabel(), text(row(page, 0), R.id.usageRowDate));
            assertEquals(ranges.get(1).getLabel(), text(row(page, 1), R.id.usageRowDate));
            assertEquals("Received: 500 B Sent: 20 B Total: 520 B", text(row(page, 0), R.id.usageRowSimOne));
            assertEquals(View.GONE, page.findViewById(R.id.dataUsageMProgressBar).getVisibility());
            // Each row's totals are cached as UsageRecord JSON: Wi-Fi received 3000 + 1000 = 4000
            // and SIM one received 500.
            UsageRecord cached = new Gson().fromJson(app.getSharedPreferences(files[tab - 1], 0)
                    .getString(ranges.get(0).getLabel(), null), UsageRecord.class);
            assertEquals(4000, cached.getWifiRx());
            assertEquals(500, cached.getSimOneRx());
        }
    }

    @Test
    public void reloadSavesAppStatsAndSimInfoAndOpensHome() {
        view("1");
        DataUsageActivity activity = open();
        // The reload menu item starts HomeActivity, stores SIM one's IMSI under MultipleSim, and
        // stores an entry under the app's package name in NetworkStatForApp.
        shadowOf(activity).clickMenuItem(R.id.reload);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SIM, app.getSharedPreferences("MultipleSim", 0).getString("ImsiSimOne", null));
        assertTrue(app.getSharedPreferences("NetworkStatForApp", 0).contains(app.getPackageName()));
    }

    @Test
    public void customRangeShowsTheTotalsOfThePickedDays() {
        view("1");
        sims(true);
        todayTraffic();
        View page = tab(open(), 6);
        // A start of today with an end of yesterday is rejected with a toast and leaves the totals
        // empty; picking today as the end then fills them.
        pick(page, R.id.btnStartDate, 0);
        pick(page, R.id.btnEndDate, 1);
        assertEquals("The end date must not be before the start date.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(page, R.id.txtWifiTotal));
        pick(page, R.id.btnEndDate, 0);
        assertEquals(day(0), text(page, R.id.btnEndDate));
        // These are today's traffic figures: Wi-Fi 4100 bytes as "4.00 KB", mobile 520 B, and SIM
        // two's 700 B shown because dual SIM is set.
        assertEquals("4.00 KB", text(page, R.id.txtWifiTotal));
        assertEquals("520 B", text(page, R.id.txtMobileTotal));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rowSimTwo).getVisibility());
        assertEquals("700 B", text(page, R.id.txtSimTwoTotal));
    }

    private void pick(View page, int button, int daysBack) {
        page.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // daysBack counts back from today's midnight, and only the date fields reach the dialog.
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void chartMenusOpenTheirIntervalAndDrawItsRows() throws Exception {
        view("1");
        sims(false);
        // Today has 3000 mobile and 4000 Wi-Fi bytes, while eight days back (8 × 86,400,000 ms)
        // has 1000 and 500, so this week's bar is larger than the older ones.
        DeviceNetworkStats.add(TYPE_MOBILE, SIM, 10001, FG, today.getTimeInMillis() + 1000, 3000, 0);
        DeviceNetworkStats.add(TYPE_WIFI, null, 10001, FG, today.getTimeInMillis() + 1000, 4000, 0);
        DeviceNetworkStats.add(TYPE_MOBILE, SIM, 10001, FG, today.getTimeInMillis() - 8 * 86400000L, 1000, 0);
        DeviceNetworkStats.add(TYPE_WIFI, null, 10001, FG, today.getTimeInMillis() - 8 * 86400000L, 500, 0);
        DataUsageActivity tabs = open();
        tab(tabs, 2);
        // From the weekly tab at position 2 the bar chart menu passes Interval 2; after the mode
        // is set to "0", a fresh activity's pie menu passes 5.
        shadowOf(tabs).clickMenuItem(R.id.barChart);
        Intent bar = shadowOf(app).getNextStartedActivity();
        assertEquals(StackedBarChartActivity.class.getName(), bar.getComponent().getClassName());
        assertEquals(2, bar.getIntExtra("Interval", 0));
        view("0");
        shadowOf(open()).clickMenuItem(R.id.pieChart);
        Intent pie = shadowOf(app).getNextStartedActivity();
        assertEquals(PiChartActivity.class.getName(), pie.getComponent().getClassName());
        assertEquals(5, pie.getIntExtra("Interval", 0));

        // The pie chart built from that intent shows its no-data text.
        AppCompatActivity empty = Robolectric.buildActivity(PiChartActivity.class, pie).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtChartNoData).getVisibility());

        AppCompatActivity chart = Robolectric.buildActivity(StackedBarChartActivity.class, bar).setup().get();
        idle();
        assertEquals(View.GONE, chart.findViewById(R.id.txtChartNoData).getVisibility());
        View screen = chart.getWindow().getDecorView();
        // The whole window is drawn into a bitmap in native graphics mode and also written as a
        // PNG under target/screens.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/weekly-bar-chart.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the chart's pixels count: the toolbar has the mobile colour too.
        int[] chartAt = new int[2];
        chart.findViewById(R.id.usageChartView).getLocationInWindow(chartAt);
        int mobile = 0, wifi = 0, firstBar = -1, firstWideBar = -1;
        // Rows are scanned from the bottom up to the chart's top, counting exact colour matches.
        // Because y decreases, firstBar and firstWideBar end at the topmost mobile pixel in
        // columns 100 and 240.
        for (int y = bitmap.getHeight() - 1; y >= chartAt[1]; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (p == Color.rgb(21, 101, 192)) {
                    mobile++;
                    if (x == 100) firstBar = y;
                    if (x == 240) firstWideBar = y;
                }
                if (p == Color.rgb(255, 143, 0)) wifi++;
            }
        }
        // Bars, not only the two legend squares (about 500 pixels each).
        assertTrue("mobile " + mobile, mobile > 3000);
        assertTrue("wifi " + wifi, wifi > 3000);
        // Newest first: the top bar is this week's, the only one whose mobile part reaches x 240.
        assertEquals(firstBar, firstWideBar);
        assertFalse(png.length() == 0);
    }
}

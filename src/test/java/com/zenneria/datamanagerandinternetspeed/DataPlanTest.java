/*
 * Exercises the data plan screens under Robolectric: DataPlanActivity is the add or update form,
 * and DataLimitActivity shows the current mobile or Wi-Fi plan. Plans are seeded straight into
 * shared preferences as Gson JSON plus a flag, under the same keys the form writes, and traffic
 * comes from DeviceNetworkStats buckets. Each test drives the UI with clicks and date dialogs,
 * then idles the main looper so the usage task's result reaches the views. It then reads text,
 * progress, toasts, started intents or the threshold callbacks kept in
 * DeviceNetworkStats.callbacks. Tests that lower SDK_INT rely on the @After method to put it back.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.DataLimitActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.DataPlanActivity;
import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataPlanTest {
    /**
     * setUp, storePlan and the mobile buckets all use this IMSI, so the plan, the SIM and the
     * traffic name the same subscriber; addLimitedPlanSavesRegistersAndWarns checks that the saved
     * plan carries it.
     */
    private static final String IMSI = "310260000000001";
    /**
     * MB is 1,048,576 bytes and DAY is 86,400,000 ms; because MB is a long, 500 * MB is computed
     * in long as 524,288,000.
     */
    private static final long MB = 1024 * 1024, DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * This is captured when JUnit builds the instance for each test, before any test body lowers
     * SDK_INT, so restoreSdk can put back the runner's own value.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        // Both calls run before every test, so the mobile form has SIM data to save with a plan.
        Host.grantAllWithSim(IMSI);
        UsageStore.saveSimInfo(Host.app());
        // NetworkStatsTask's background part runs at once; idle() then delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreSdk() {
        // Some tests set SDK_INT to 22 to reach the pre-M or pre-N paths. That static field
        // outlives the test, so it is reset after every test, whether the test passed or failed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static SharedPreferences prefs(String name) {
        return Host.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs all queued main-looper work; with the immediate executor set in setUp, this is when
        // the usage task's posted result reaches the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String day(long millis) {
        // Uses the same dd-MMM-yyyy form as the form and the detail views, so tests compare
        // calendar days rather than exact milliseconds.
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date(millis));
    }

    private static int progress(Activity a) {
        // Reads the bar's private progress field by reflection; for example, 100 MB used of a 500
        // MB plan reads 20.
        return (Integer) ReflectionHelpers.getField(a.findViewById(R.id.dataPlanProgress), "progress");
    }

    private static Intent nextStarted() {
        // Pops one intent from the application's queue of started activities, so each call returns
        // the next start in order. A stray start must be popped to keep later checks aligned, as
        // updateLoadsPlanThenDeleteAndRefresh does after saving.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** Saves a plan as DataPlanActivity does and sets its flag. */
    private static DataPlan storePlan(boolean mobile, boolean limited, long limit, long start, long end) {
        // Mobile plans carry IMSI and Wi-Fi plans carry none. The 90% warning is always on, which
        // is why the details read "100%, 90%" and the update form comes up ticked.
        DataPlan plan = new DataPlan();
        plan.setLimited(limited);
        plan.setDataLimit(limit);
        plan.setStartDate(start);
        plan.setEndDate(end);
        plan.setImsi(mobile ? IMSI : null);
        plan.setWarnAt90Percent(true);
        // commit() writes synchronously, so the activity built next already reads the plan; mobile
        // and Wi-Fi plans use separate files and keys.
        prefs(mobile ? "MobileDataPlan" : "WifiDataPlan").edit().putString(mobile ? "MobilePlan" : "WifiPlan", new Gson().toJson(plan)).commit();
        // Sets the same defined flag that addLimitedPlanSavesRegistersAndWarns checks after a save
        // through the form.
        prefs("DataPlanFlag").edit().putBoolean(mobile ? "MobilePlanDefined" : "WifiPlanDefined", true).commit();
        return plan;
    }

    private static DataLimitActivity openLimit() {
        // setup() takes the activity to the resumed state, which starts its usage task; idle()
        // then delivers the result before the caller reads any view.
        DataLimitActivity activity = Robolectric.buildActivity(DataLimitActivity.class).setup().get();
        idle();
        return activity;
    }

    private static DataPlanActivity openForm(int addUpdateValue) {
        // AddUpdateValue selects the form's mode, as the buttons send it: 0 adds a mobile plan, 1
        // loads the stored mobile plan for update, and 2 adds a Wi-Fi plan.
        Intent intent = new Intent(Host.app(), DataPlanActivity.class).putExtra("AddUpdateValue", addUpdateValue);
        return Robolectric.buildActivity(DataPlanActivity.class, intent).setup().get();
    }

    /** Picks a day in the form's date dialog opened by the given view. */
    private static void pick(DataPlanActivity form, int viewId, long dayMillis) {
        form.findViewById(viewId).performClick();
        // The click opens a DatePickerDialog, and the latest dialog is the one just shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayMillis);
        // Only the date fields of dayMillis are passed to the dialog, which is why tests compare
        // the result with day() and not with exact millis.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        // Pressing the positive button fires the form's date listener; idle() then runs anything
        // that listener posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fill(DataPlanActivity form, String limit, long start, long end) {
        ((EditText) form.findViewById(R.id.txtDataLimitInput)).setText(limit);
        // A zero start or end leaves that date unpicked.
        if (start != 0) pick(form, R.id.txtViewSelectStartDate, start);
        if (end != 0) pick(form, R.id.txtViewSelectEndDate, end);
    }

    @Test
    public void noPlanTabsOfferSetPlan() {
        DataLimitActivity activity = openLimit();
        // Both tabs are checked in one activity. With no plan stored, each tab shows only the
        // set-plan card, and that card's button starts the form with 0 for mobile or 2 for Wi-Fi.
        for (int tab : new int[]{R.id.navigation_mobile_data, R.id.navigation_wifi_data}) {
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tab);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.setDataPlanButtonCardView).getVisibility());
            for (int card : new int[]{R.id.progressShowCardView, R.id.buttonCardView, R.id.detailsDataPlanCardView}) {
                assertEquals(View.GONE, activity.findViewById(card).getVisibility());
            }
            activity.findViewById(R.id.btnSetDataPlan).performClick();
            Intent intent = nextStarted();
            assertEquals(DataPlanActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(tab == R.id.navigation_mobile_data ? 0 : 2, intent.getIntExtra("AddUpdateValue", -1));
        }
    }

    @Test
    public void addLimitedPlanSavesRegistersAndWarns() {
        // The warning flags are set to true first, so the save is seen to reset each of them to
        // false.
        prefs("MobileDataPlan").edit().putBoolean("NotifiedAt70", true).putBoolean("NotifiedAt100", true).putBoolean("NotifiedOnLastDay", true).commit();
        long now = System.currentTimeMillis();
        DataPlanActivity form = openForm(0);
        // Enters a limit of 500 MB, a start of today and an end 30 days later.
        fill(form, "500", now, now + 30 * DAY);
        ((CheckBox) form.findViewById(R.id.checkbox90Percentage)).setChecked(true);
        form.findViewById(R.id.saveDataPlan).performClick();

        SharedPreferences planPrefs = prefs("MobileDataPlan");
        DataPlan plan = new Gson().fromJson(planPrefs.getString("MobilePlan", ""), DataPlan.class);
        assertTrue(plan.isLimited());
        // The typed 500 is taken as MB: 500 × 1,048,576 = 524,288,000 bytes.
        assertEquals(500 * MB, plan.getDataLimit());
        assertEquals(IMSI, plan.getImsi());
        assertEquals(day(now), day(plan.getStartDate()));
        assertEquals(30, TimeUnit.MILLISECONDS.toDays(plan.getEndDate() - plan.getStartDate()));
        assertTrue(prefs("DataPlanFlag").getBoolean("MobilePlanDefined", false));
        for (String key : new String[]{"NotifiedAt70", "NotifiedAt100", "NotifiedOnLastDay"}) {
            assertFalse(planPrefs.getBoolean(key, true));
        }
        assertEquals(DataLimitActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Data plan saved", ShadowToast.getTextOfLatestToast());

        // Three usage thresholds are registered for the plan: 262,144,000, 471,859,200 and
        // 524,288,000 bytes, which are 50%, 90% and 100% of the 524,288,000-byte limit. Comparing
        // them as sets ignores the order of registration.
        assertEquals(new HashSet<>(Arrays.asList(262144000L, 471859200L, 524288000L)), new HashSet<>(DeviceNetworkStats.callbacks.values()));
        NetworkStatsManager.UsageCallback at90 = null;
        // Finds the callback registered at the 90% threshold.
        for (NetworkStatsManager.UsageCallback c : DeviceNetworkStats.callbacks.keySet()) {
            if (DeviceNetworkStats.callbacks.get(c) == 471859200L) at90 = c;
        }
        // Firing the callback posts notification 2222, whose text mentions 90% and whose tap opens
        // DataLimitActivity. After firing, that callback is no longer registered.
        at90.onThresholdReached(ConnectivityManager.TYPE_MOBILE, IMSI);
        Notification warning = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2222);
        assertTrue(shadowOf(warning).getContentText().toString().contains("90%"));
        assertEquals(DataLimitActivity.class.getName(), shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(DeviceNetworkStats.callbacks.containsKey(at90));

        // Edited with the 90% warning unticked, then saved as unlimited: its callbacks go.
        form = openForm(1);
        ((CheckBox) form.findViewById(R.id.checkbox90Percentage)).setChecked(false);
        form.findViewById(R.id.saveDataPlan).performClick();
        // Once the 90% box is unticked, saving again leaves only the 50% and 100% thresholds
        // registered.
        assertEquals(new HashSet<>(Arrays.asList(262144000L, 524288000L)), new HashSet<>(DeviceNetworkStats.callbacks.values()));
        form = openForm(1);
        form.findViewById(R.id.radioPlanTypeUnLimited).performClick();
        form.findViewById(R.id.saveDataPlan).performClick();
        // Switching the plan to unlimited unregisters every threshold.
        assertTrue(DeviceNetworkStats.callbacks.isEmpty());
    }

    @Test
    public void addUnlimitedWifiPlanSavesItsDates() {
        long now = System.currentTimeMillis();
        // Mode 2 opens the form for a Wi-Fi plan. The limit is left empty because the unlimited
        // radio is chosen, and no threshold callbacks follow.
        DataPlanActivity form = openForm(2);
        form.findViewById(R.id.radioPlanTypeUnLimited).performClick();
        fill(form, "", now, now + 7 * DAY);
        form.findViewById(R.id.saveDataPlan).performClick();
        DataPlan plan = new Gson().fromJson(prefs("WifiDataPlan").getString("WifiPlan", ""), DataPlan.class);
        assertFalse(plan.isLimited());
        assertEquals(day(now), day(plan.getStartDate()));
        assertEquals(7, TimeUnit.MILLISECONDS.toDays(plan.getEndDate() - plan.getStartDate()));
        assertTrue(prefs("DataPlanFlag").getBoolean("WifiPlanDefined", false));
        assertTrue(DeviceNetworkStats.callbacks.isEmpty());
    }

    @Test
    public void formListsEveryFailedCheck() {
        long now = System.currentTimeMillis();
        DataPlanActivity form = openForm(0);
        // Saving an empty form shows the errors card with all three failures listed together.
        form.findViewById(R.id.saveDataPlan).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorsCardView).getVisibility());
        String errors = text(form, R.id.txtErrors);
        assertTrue(errors, errors.contains("valid data limit") && errors.contains("valid start date") && errors.contains("valid end date"));

        // On the second pass, a limit of 0 is rejected and an end five days before the start
        // reports the order. The start itself is now valid, so its message goes, and the defined
        // flag stays false because nothing was saved.
        fill(form, "0", now + 5 * DAY, now);
        form.findViewById(R.id.saveDataPlan).performClick();
        errors = text(form, R.id.txtErrors);
        assertTrue(errors, errors.contains("valid data limit") && errors.contains("end date should not be before the start date"));
        assertFalse(errors.contains("valid start date"));
        assertFalse(prefs("DataPlanFlag").getBoolean("MobilePlanDefined", false));

        // A stored plan whose start equals its end is loaded by the update form in mode 1, and
        // saving it unchanged reports the equal dates.
        storePlan(true, true, 500 * MB, now, now);
        form = openForm(1);
        form.findViewById(R.id.saveDataPlan).performClick();
        assertTrue(text(form, R.id.txtErrors).contains("start date and end date should not be equal"));
    }

    @Test
    public void consumedDataMustStayBelowLimitBeforeM() {
        // Under SDK 22 the test ticks the already-consumed box, and the consumed amount must be
        // strictly below the limit.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        long now = System.currentTimeMillis();
        DataPlanActivity form = openForm(0);
        form.findViewById(R.id.radioPlanTypeLimited).performClick();
        form.findViewById(R.id.checkboxAlreadyConsumedData).performClick();
        fill(form, "1", now, now + DAY);
        ((ViewGroup) form.findViewById(R.id.radioDataLimitRadioGroup)).getChildAt(1).performClick(); // GB
        ((EditText) form.findViewById(R.id.optionalDataLimitInput)).setText("1024");
        // A 1 GB limit with 1024 MB already consumed is rejected, because 1024 MB equals the limit
        // and is not less than it.
        form.findViewById(R.id.saveDataPlan).performClick();
        assertTrue(text(form, R.id.txtErrors).contains("must be less than the data limit"));

        ((EditText) form.findViewById(R.id.optionalDataLimitInput)).setText("100");
        // With 100 MB consumed the save succeeds: the limit is stored as 1024 MB in bytes and
        // DataService is started.
        form.findViewById(R.id.saveDataPlan).performClick();
        DataPlan plan = new Gson().fromJson(prefs("MobileDataPlan").getString("MobilePlan", ""), DataPlan.class);
        assertEquals(100 * MB, plan.getAlreadyConsumed());
        assertEquals(1024 * MB, plan.getDataLimit());
        assertEquals(DataService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showsPlanProgressDaysAndDetails() {
        // The plan began 10 days ago and spans 30 days.
        long start = System.currentTimeMillis() - 10 * DAY;
        storePlan(true, true, 500 * MB, start, start + 30 * DAY);
        storePlan(false, true, 1000 * MB, start, start + 30 * DAY);
        // This bucket is counted: 80 MB received and 20 MB sent one day into the plan, 100 MB in
        // all.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, IMSI, 10001, NetworkStats.Bucket.STATE_DEFAULT, start + DAY, 80 * MB, 20 * MB);
        // This 300 MB bucket lies a day before the plan's start, and the expected 100 MB shows it
        // is left out.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, IMSI, 10001, NetworkStats.Bucket.STATE_DEFAULT, start - DAY, 300 * MB, 0);
        DeviceNetworkStats.add(ConnectivityManager.TYPE_WIFI, null, 10001, NetworkStats.Bucket.STATE_DEFAULT, start + DAY, 250 * MB, 0);
        DataLimitActivity activity = openLimit();

        assertEquals(View.GONE, activity.findViewById(R.id.setDataPlanButtonCardView).getVisibility());
        // 100 of 500 MB gives a progress of 20.
        assertEquals("100.00 MB / 500.00 MB", text(activity, R.id.txtDataLeft));
        assertEquals(20, progress(activity));
        // The expected text counts 31 days for the 30-day span, with 21 left after 10 have passed.
        assertEquals("21 days / 31 days", text(activity, R.id.daysLeft));
        assertEquals("Limited plan", text(activity, R.id.detailsPlanType));
        assertEquals(day(start), text(activity, R.id.detailsStartDate));
        assertEquals(day(start + 30 * DAY), text(activity, R.id.detailsEndDate));
        assertEquals("500.00 MB", text(activity, R.id.detailsDataLimit));
        assertEquals("100%, 90%", text(activity, R.id.detailsWarning));

        // The Wi-Fi plan's progress comes from Wi-Fi traffic, even with a mobile plan defined.
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_wifi_data);
        // Switching tabs loads the Wi-Fi plan's usage; idle() delivers it. Then 250 of 1000 MB
        // gives 25.
        idle();
        assertEquals("250.00 MB / 1000.00 MB", text(activity, R.id.txtDataLeft));
        assertEquals(25, progress(activity));
    }

    @Test
    public void showsStoredUsageBeforeNAndUnlimitedPlan() {
        // At SDK 22 the shown usage is the plan's used 100 MB plus 50 MB already consumed: 150 of
        // 500 MB, a progress of 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        long start = System.currentTimeMillis() - DAY;
        DataPlan plan = storePlan(true, true, 500 * MB, start, start + 30 * DAY);
        plan.setUsedData(100 * MB);
        plan.setAlreadyConsumed(50 * MB);
        // The plan is rewritten after storePlan so that the stored JSON carries both usage values.
        prefs("MobileDataPlan").edit().putString("MobilePlan", new Gson().toJson(plan)).commit();
        // This stores an unlimited Wi-Fi plan, so that tab shows "Unlimited plan" in place of
        // figures and hides the warning row.
        storePlan(false, false, 0, start, start + 30 * DAY);
        DataLimitActivity activity = openLimit();
        assertEquals("150.00 MB / 500.00 MB", text(activity, R.id.txtDataLeft));
        assertEquals(30, progress(activity));

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_wifi_data);
        assertEquals("Unlimited plan", text(activity, R.id.txtDataLeft));
        assertEquals("Unlimited plan", text(activity, R.id.detailsPlanType));
        assertEquals(View.GONE, activity.findViewById(R.id.detailsDataPlanWarningLayout).getVisibility());
    }

    @Test
    public void updateLoadsPlanThenDeleteAndRefresh() {
        long now = System.currentTimeMillis();
        storePlan(true, true, 500 * MB, now - DAY, now + 29 * DAY);
        DataLimitActivity activity = openLimit();
        // The update button starts the form with AddUpdateValue 1. The form is built from that
        // same intent and fills itself from the stored plan.
        activity.findViewById(R.id.btnUpdateDataPlan).performClick();
        Intent update = nextStarted();
        assertEquals(1, update.getIntExtra("AddUpdateValue", -1));

        DataPlanActivity form = Robolectric.buildActivity(DataPlanActivity.class, update).setup().get();
        assertEquals("500", text(form, R.id.txtDataLimitInput));
        assertTrue(((CheckBox) form.findViewById(R.id.checkbox90Percentage)).isChecked());
        assertEquals(day(now - DAY), text(form, R.id.txtViewSelectStartDate));
        // Saving re-registers all three thresholds.
        form.findViewById(R.id.saveDataPlan).performClick();
        assertEquals(3, DeviceNetworkStats.callbacks.size());
        // Pops the DataLimitActivity start caused by the save, so the check after delete sees the
        // delete's own start.
        nextStarted();

        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        // Deleting asks first. Confirming clears the flag and every threshold, shows a toast and
        // starts DataLimitActivity again.
        activity.findViewById(R.id.btnShowDeletePlan).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs("DataPlanFlag").getBoolean("MobilePlanDefined", true));
        assertTrue(DeviceNetworkStats.callbacks.isEmpty());
        assertEquals("Mobile data plan deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(DataLimitActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void ratingPromptAt15AndPast35() {
        long now = System.currentTimeMillis();
        storePlan(true, true, 500 * MB, now - DAY, now + 29 * DAY);
        // Each case is {count stored before opening, count stored after opening, 1 if a new rating
        // dialog appears}. For example, 15 becomes 16 with a prompt, while 36 prompts and the
        // count becomes 6.
        int[][] cases = {{14, 15, 0}, {15, 16, 1}, {35, 36, 0}, {36, 6, 1}};
        for (int[] c : cases) {
            prefs("DataPlanFlag").edit().putInt("RateUsCount", c[0]).commit();
            // The latest dialog is kept before opening, so assertSame can tell whether opening
            // showed a new one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            openLimit();
            assertEquals(c[1], prefs("DataPlanFlag").getInt("RateUsCount", -1));
            if (c[2] == 1) assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
            else assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}

/*
 * Static helpers write SIM details, first-run defaults and starting per-app traffic values into
 * SharedPreferences. saveSimInfo fills the "MultipleSim" file, whose IsDualSim, ImsiSimOne and
 * ImsiSimTwo keys the usage tasks read before querying network statistics. setDefaults writes
 * default settings and seeds thirty days of empty usage entries keyed by date. saveAppStats seeds
 * one entry per kept installed app across several files. The methods share static fields for SIM
 * values, preferences and editors, so values set in one call stay in those fields until a later
 * call overwrites them.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.AppUsage;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UsageStore {

    /**
     * These fields persist across calls. A branch of saveSimInfo that does not assign one of them
     * writes whatever an earlier call left there.
     */
    private static String simImsiOne, simImsiTwo, simOneName, simTwoName;
    private static SharedPreferences appStatsPrefs, yesterdayPrefs, weekPrefs, monthPrefs, usagePrefs, defaultPrefs;
    private static SharedPreferences.Editor appStatsEditor, yesterdayEditor, weekEditor, monthEditor, usageEditor, defaultEditor;
    private static Gson gson;
    private static String appJson;
    private static DailyUsage dayUsage;

    /**
     * Both seeding paths in setDefaults build their day keys with this pattern.
     */
    private static DateFormat dateFormat = new SimpleDateFormat(
            "dd-MMM-yyyy");


    private static String dayDate;

    /**
     * Writes nothing unless phone-state permission is held. The first IsDualSim value is what the
     * device reports, and the branches below may replace it with whether two SIMs are actually
     * usable. When apply runs, the last put on the editor wins.
     */
    public static void saveSimInfo(Context context) {
        if (UsageAccessHelper.hasPhoneStatePermission(context)) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit();
            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

            boolean isDualSim = deviceInfo.isDualSim();
            boolean isSimOneReady = deviceInfo.isSimOneReady();
            boolean isSimTwoReady = deviceInfo.isSimTwoReady();
            editor.putBoolean("IsDualSim", isDualSim);
            editor.putBoolean("IsSimOneReady", isSimOneReady);
            editor.putBoolean("IsSimTwoReady", isSimTwoReady);
            List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (deviceInfo.isDualSim()) {
                if (subscriptionInfoList != null && subscriptionInfoList.size() > 1) {
                    // The per-subscription subscriber id is looked up by reflection
                    Method subscriberIdMethod = null;
                    try {
                        // Looks up getSubscriberId(int) on the manager's runtime class. If it is
                        // not found, the method stays null and the subscriber ids in the
                        // dual-subscription branches are not assigned.
                        subscriberIdMethod = Class.forName(tm.getClass().getName()).getMethod("getSubscriberId", int.class);
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        // With both SIMs ready, subscription 0 maps to SIM one and subscription 1
                        // to SIM two.
                        if (isSimOneReady && isSimTwoReady) {

                            if (subscriberIdMethod != null) {
                                simImsiOne = (String) subscriberIdMethod.invoke(tm, (subscriptionInfoList.get(0)).getSubscriptionId());
                                simImsiTwo = (String) subscriberIdMethod.invoke(tm, (subscriptionInfoList.get(1)).getSubscriptionId());
                            }
                            simOneName = (String) (subscriptionInfoList.get(0)).getDisplayName();
                            simTwoName = (String) (subscriptionInfoList.get(1)).getDisplayName();
                            editor.putBoolean("IsDualSim", true);
                        } else if (isSimOneReady && !isSimTwoReady) {
                            // Only SIM one is ready, so SIM two gets an empty id and a null name.
                            // IsDualSim becomes false, so the usage tasks skip SIM-two queries.
                            if (subscriberIdMethod != null) {
                                simImsiOne = (String) subscriberIdMethod.invoke(tm, (subscriptionInfoList.get(0)).getSubscriptionId());
                            }
                            simImsiTwo = "";
                            simTwoName = null;
                            simOneName = (String) (subscriptionInfoList.get(0)).getDisplayName();
                            editor.putBoolean("IsDualSim", false);
                        } else if (!isSimOneReady && isSimTwoReady) {
                            // Only SIM two is ready, so subscription 1 is stored under the SIM-one
                            // keys and the SIM-two keys are emptied.
                            if (subscriberIdMethod != null) {
                                simImsiOne = (String) subscriberIdMethod.invoke(tm, (subscriptionInfoList.get(1)).getSubscriptionId());
                            }
                            simImsiTwo = "";
                            simTwoName = null;
                            simOneName = (String) (subscriptionInfoList.get(1)).getDisplayName();
                            editor.putBoolean("IsDualSim", false);
                        } else {
                            // Neither SIM is ready, so both ids are empty and both names show the
                            // n_a string.
                            simImsiOne = "";
                            simImsiTwo = "";
                            editor.putBoolean("IsDualSim", false);
                            simOneName = context.getResources().getString(R.string.n_a);
                            simTwoName = context.getResources().getString(R.string.n_a);
                        }
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // With fewer than two active subscriptions, the default subscriber id
                        // becomes SIM one. The name falls back to the sim_1 string when no
                        // subscription is listed.
                        simImsiOne = tm.getSubscriberId();
                        simImsiTwo = "";
                        simTwoName = null;
                        editor.putBoolean("IsDualSim", false);
                        simOneName = (subscriptionInfoList != null && subscriptionInfoList.size() > 0) ? (String) subscriptionInfoList.get(0).getDisplayName() : context.getResources().getString(R.string.sim_1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                try {
                    simImsiOne = tm.getSubscriberId();
                    simImsiTwo = "";
                    simTwoName = null;
                    simOneName = (subscriptionInfoList != null && subscriptionInfoList.size() > 0) ? (String) subscriptionInfoList.get(0).getDisplayName() : context.getResources().getString(R.string.sim_1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // All four values are written even when an exception cut a branch short, and those
            // keys then hold the static fields' earlier contents.
            editor.putString("ImsiSimOne", simImsiOne);
            editor.putString("ImsiSimTwo", simImsiTwo);
            editor.putString("SimOneName", simOneName);
            editor.putString("SimTwoName", simTwoName);
            editor.apply();

        }
    }

    /**
     * Exceptions are swallowed. The default settings are applied before the seeding loop, so a
     * failure while seeding still leaves them written.
     */
    public static void setDefaults(Context context) {
        try {
            Calendar calendar = Calendar.getInstance();
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            defaultEditor = defaultPrefs.edit();
            defaultEditor.putBoolean("pref_battery_full_alert", true);
            defaultEditor.putBoolean("pref_notification_enable_notification", true);
            defaultEditor.putString("pref_notification_priority", "1");
            // The data-usage view defaults to "1" above LOLLIPOP_MR1 and "0" otherwise.
            defaultEditor.putString("pref_data_usage_view", (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) ? "1" : "0");
            defaultEditor.putBoolean("pref_daily_usage_notification", true);
            defaultEditor.putBoolean("pref_notification_speed_unit", false);
            defaultEditor.putBoolean("pref_lock_screen_notification", true);
            defaultEditor.putBoolean("pref_sleep_mode_screen_notification", true);
            defaultEditor.putBoolean("pref_enable_when_connected_notification", true);
            defaultEditor.putBoolean("pref_update_popup", true);
            defaultEditor.apply();
            // Seeds today and the 29 days before it, each keyed by its formatted date, and
            // putString replaces any entry already stored under that date. Below M the entries are
            // zeroed DailyUsage objects in "DataUsageFragment"; otherwise they are blank
            // UsageRecord objects in "SimpleViewMDataUsage".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                usagePrefs = context.getSharedPreferences("DataUsageFragment", Context.MODE_PRIVATE);
                usageEditor = usagePrefs.edit();
                for (int i = 0; i < 30; i++) {

                    dayDate = dateFormat.format(calendar.getTime());
                    dayUsage = new DailyUsage();
                    dayUsage.setDate(dayDate);
                    dayUsage.setMobileBytes(0L);
                    dayUsage.setWifiBytes(0L);
                    dayUsage.setTotalBytes(0L);
                    String dayJson = new Gson().toJson(dayUsage);
                    usageEditor.putString(dayDate, dayJson);
                    // Steps the calendar back one day per pass, and Calendar carries the change
                    // across month and year boundaries.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {
                usagePrefs = context.getSharedPreferences("SimpleViewMDataUsage", Context.MODE_PRIVATE);
                usageEditor = usagePrefs.edit();
                for (int i = 0; i < 30; i++) {
                    String date = dateFormat.format(calendar.getTime());
                    UsageRecord record = new UsageRecord();
                    record.setDate(date);
                    String dayJson = new Gson().toJson(record);
                    usageEditor.putString(date, dayJson);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
            }
            usageEditor.apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Exceptions are swallowed. Every apply comes after the loop, so a failure before them leaves
     * nothing from this call saved.
     */
    public static void saveAppStats(Context context) {

        try {
            // SDK_INT > LOLLIPOP_MR1 is the same test as >= M below, so these editors exist exactly where
            // they are used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                appStatsPrefs = context.getSharedPreferences("NetworkStatForApp", Context.MODE_PRIVATE);
                yesterdayPrefs = context.getSharedPreferences("NetworkStatForAppYesterday", Context.MODE_PRIVATE);
                weekPrefs = context.getSharedPreferences("NetworkStatForAppWeek", Context.MODE_PRIVATE);
                monthPrefs = context.getSharedPreferences("NetworkStatForAppMonth", Context.MODE_PRIVATE);
                appStatsEditor = appStatsPrefs.edit();
                yesterdayEditor = yesterdayPrefs.edit();
                weekEditor = weekPrefs.edit();
                monthEditor = monthPrefs.edit();
            }

            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> installedList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<ApplicationInfo> appList = new ArrayList<>();
            for (ApplicationInfo appInfo : installedList) {
                // Skips system apps that have not been updated, keeping user apps and updated
                // system apps.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                    continue;
                appList.add(appInfo);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("LollipopAppData", Context.MODE_PRIVATE).edit();
            for (ApplicationInfo appEntry : appList) {
                if (appEntry != null) {
                    AppUsage entry = new AppUsage();
                    int uid = appEntry.uid;
                    String packageName = appEntry.packageName;
                    // Apps whose label loads as null are left out of every file.
                    CharSequence appLabel = appEntry.loadLabel(pm);
                    if (appLabel != null) {
                        entry.setAppName(appLabel.toString());
                        entry.setPackageName(packageName);
                        entry.setUid(uid);
                        // Above LOLLIPOP_MR1, each entry carries zeroed counters. Older versions
                        // instead store each app's current cumulative UID byte counts from
                        // TrafficStats, under the package name plus Rx or Tx.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            entry.setWifiTx(0L);
                            entry.setWifiRx(0L);
                            entry.setSimTwoTx(0L);
                            entry.setSimTwoRx(0L);
                            entry.setSimOneTx(0L);
                            entry.setSimOneRx(0L);
                        } else {
                            editor.putLong(packageName + "Rx", TrafficStats.getUidRxBytes(uid));
                            editor.putLong(packageName + "Tx", TrafficStats.getUidTxBytes(uid));

                        }

                        // The same JSON goes to the current, yesterday, week and month files under
                        // the package name, replacing any earlier entry for that package.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            gson = new Gson();
                            appJson = gson.toJson(entry);

                            appStatsEditor.putString(packageName, appJson);

                            yesterdayEditor.putString(packageName, appJson);

                            weekEditor.putString(packageName, appJson);

                            monthEditor.putString(packageName, appJson);

                        }
                    }
                }

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                appStatsEditor.apply();
                yesterdayEditor.apply();
                weekEditor.apply();
                // From M on, the month editor is applied instead of the legacy one
                editor = monthEditor;
            }
            // Below M this commits the LollipopAppData editor. From M on it commits the month
            // editor, and the LollipopAppData editor, which received no puts on that path, is
            // never applied.
            editor.apply();
        } catch (Exception ignored) {

        }

    }
}

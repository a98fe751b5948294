/*
 * Runs a daily check on the usage store when its alarm broadcast arrives, then may post a summary
 * of the previous day. onReceive picks the SharedPreferences file by API level and reads today's
 * entry, keyed by the formatted date. It rewrites that entry only when it parses to null. If the
 * daily-usage preference is on, it then hands the same store to showDailyUsageNotification with
 * yesterday's key. Entries below Android M are DailyUsage objects and from M on are UsageRecord
 * objects, both stored as Gson JSON strings.
 */
package com.zenneria.datamanagerandinternetspeed.Receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.HomeActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.NotificationChannels;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Runs when its alarm fires: replaces a stored record for today's day key that parses to null
 * with a blank one, then optionally posts yesterday's usage totals.
 */
public class AlarmDateChangeReceiver extends BroadcastReceiver {

    /**
     * Keys in both usage stores are dates in this pattern: two-digit day, short month name,
     * four-digit year, so reads and writes must use the same formatter.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Captured when the receiver object is built, so todayKey reflects that instant rather than a
     * fresh clock read inside onReceive.
     */
    private Calendar calendar = Calendar.getInstance();
    private Gson gson;
    private String todayKey;
    private String todayUsageJson;
    private NotificationManager notificationManager;
    private Notification notification;
    private Notification.Builder builder;

    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            todayKey = dateFormat.format(calendar.getTime());
            gson = new Gson();
            SharedPreferences sharedPreferences;
            // Devices below M keep DailyUsage JSON in one file and later devices keep UsageRecord
            // JSON in another; the parse type below must match the file chosen here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sharedPreferences = context.getSharedPreferences("DataUsageFragment", Context.MODE_PRIVATE);
            } else {
                sharedPreferences = context.getSharedPreferences("SimpleViewMDataUsage", Context.MODE_PRIVATE);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A missing key yields the empty default, and then nothing is written, so this path
            // never creates an entry that does not already exist.
            todayUsageJson = sharedPreferences.getString(todayKey, "");

            if (!todayUsageJson.equals("")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    DailyUsage dailyUsage = gson.fromJson(todayUsageJson, DailyUsage.class);

                    // Gson returns null rather than throwing for some input, such as a stored JSON
                    // null; this replaces that with a fresh record whose date is set to today.
                    // Malformed JSON throws instead, and the outer catch swallows it, which also
                    // skips the notification.
                    if (dailyUsage == null) {
                        dailyUsage = new DailyUsage();
                        dailyUsage.setDate(todayKey);
                        Gson gson = new Gson();
                        String json = gson.toJson(dailyUsage);
                        editor.putString(todayKey, json);
                        editor.apply();
                    }
                } else {
                    UsageRecord usageRecord = gson.fromJson(todayUsageJson, UsageRecord.class);
                    if (usageRecord == null) {
                        usageRecord = new UsageRecord();
                        usageRecord.setDate(todayKey);
                        Gson gson = new Gson();
                        String json = gson.toJson(usageRecord);
                        editor.putString(todayKey, json);
                        editor.apply();
                    }
                }
            }

            // Read from the default preferences, not the usage store; the flag defaults to false,
            // so no notification appears until the user turns it on.
            boolean isDailyUsageNotificationOn =
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_daily_usage_notification", false);
            if (isDailyUsageNotificationOn) {
                Calendar calendar = Calendar.getInstance();
                // Calendar rolls across month and year edges, so on the first of a month this
                // yields the last day of the previous month.
                calendar.add(Calendar.DATE, -1);
                String oneDayBehind = dateFormat.format(calendar.getTime());
                showDailyUsageNotification(oneDayBehind, context, sharedPreferences);
            }


        }catch (Exception ignored){}
    }

    /**
     * Builds the text from the entry stored under date and posts it; when the key is absent or
     * parses to null, contentText stays empty and nothing is shown.
     */
    @SuppressLint("NewApi")
    private void showDailyUsageNotification(String date, Context context, SharedPreferences sharedPreferences) {
        Gson gson = new Gson();
        String contentText = "";
        String json = sharedPreferences.getString(date, "");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!json.equals("")) {
                DailyUsage dailyUsage = gson.fromJson(json, DailyUsage.class);
                if (dailyUsage != null) {
                    contentText = context.getResources().getString(R.string.mobile_with_colon) +
                            ByteFormatter.format(dailyUsage.getMobileBytes()) +
                            "  |  " + context.getResources().getString(R.string.wifi_usage) +
                            ByteFormatter.format(dailyUsage.getWifiBytes());
                }
            }
        } else {
            if (!json.equals("")) {
                UsageRecord usageRecord = gson.fromJson(json, UsageRecord.class);
                if (usageRecord != null) {
                    // Mobile total is SIM one plus SIM two, each received plus sent; for
                    // example 100 + 50 + 20 + 10 gives 180 bytes. Wi-Fi is received plus sent.
                    contentText = context.getResources().getString(R.string.mobile_with_colon) +
                            ByteFormatter.format(usageRecord.getSimOneRx() + usageRecord.getSimOneTx()
                                    + usageRecord.getSimTwoRx() + usageRecord.getSimTwoTx()) +
                            "  |  " + context.getResources().getString(R.string.wifi_usage) +
                            ByteFormatter.format(usageRecord.getWifiRx() + usageRecord.getWifiTx());
                }
            }
        }

        if (!contentText.equals("")) {
            // From Android O on, the builder comes from NotificationChannels so it is tied to a
            // channel; older versions build one directly and set high priority instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels notificationChannels = new NotificationChannels(context);
                builder = notificationChannels.createSecondBuilder(
                        context.getResources().getString(R.string.total_usage_on) + " " + date,
                        contentText
                );
            } else {
                builder = new Notification.Builder(context);
                builder.setContentTitle(context.getResources().getString(R.string.total_usage_on) + " " + date);
                builder.setContentText(contentText);
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setAutoCancel(false);
            Intent intent = new Intent(context, HomeActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
            // HomeActivity when the notification is tapped.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert (notificationManager != null);
            // Id 23 is also used by DateChangedReceiver, so a second summary replaces the first
            // instead of stacking.
            notificationManager.notify(23, notification);
        }

    }

}

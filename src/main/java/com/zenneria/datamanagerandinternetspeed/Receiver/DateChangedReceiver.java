/*
 * Reacts to the system date-change broadcast during the morning hours, repairing today's usage
 * entry and optionally posting yesterday's totals. onReceive first filters by action and hour. It
 * then selects the store by API level and rewrites today's entry only when it parses to null.
 * Finally it passes the same store to showDailyUsageNotification with yesterday's key. The logic
 * mirrors AlarmDateChangeReceiver, and both post under notification id 23, so whichever runs last
 * leaves its summary visible.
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
 * Handles ACTION_DATE_CHANGED: replaces a stored record for today that parses to null with a
 * blank one, then optionally posts yesterday's totals.
 */
public class DateChangedReceiver extends BroadcastReceiver {

    /**
     * Produces the date keys used by both usage stores: two-digit day, short month name,
     * four-digit year.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Set when the receiver is constructed; todayKey is taken from it, while the hour check uses a
     * fresh Calendar.
     */
    private Calendar calendar = Calendar.getInstance();
    private NotificationManager notificationManager;
    private Notification notification;
    private Notification.Builder builder;

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // Only ACTION_DATE_CHANGED passes; other actions or a null intent end here without
            // touching storage.
            if (intent == null || !intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            // Hours run 0 to 23, so the work happens only from midnight through 11:59; at hour 14,
            // for example, the broadcast is ignored.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
                return;
            }
            String todayKey = dateFormat.format(this.calendar.getTime());
            Gson gson = new Gson();
            SharedPreferences sharedPreferences;
            // Below M the store holds DailyUsage JSON, and from M on it holds UsageRecord JSON;
            // the class passed to fromJson below must match this choice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sharedPreferences = context.getSharedPreferences("DataUsageFragment", Context.MODE_PRIVATE);
            } else {
                sharedPreferences = context.getSharedPreferences("SimpleViewMDataUsage", Context.MODE_PRIVATE);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            String todayUsageJson = sharedPreferences.getString(todayKey, "");

            // An absent key leaves the store unchanged; only a present value that Gson turns into
            // null is replaced.
            if (!todayUsageJson.equals("")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    DailyUsage dailyUsage = gson.fromJson(todayUsageJson, DailyUsage.class);

                    // The replacement is a fresh record whose date is set to today. JSON that
                    // cannot be parsed throws instead, and the outer catch then ends the call,
                    // skipping the notification too.
                    if (dailyUsage == null) {
                        dailyUsage = new DailyUsage();
                        dailyUsage.setDate(todayKey);
                        String json = new Gson().toJson(dailyUsage);
                        editor.putString(todayKey, json);
                        editor.apply();
                    }
                } else {
                    UsageRecord usageRecord = gson.fromJson(todayUsageJson, UsageRecord.class);
                    if (usageRecord == null) {
                        usageRecord = new UsageRecord();
                        usageRecord.setDate(todayKey);
                        String json = new Gson().toJson(usageRecord);
                        editor.putString(todayKey, json);
                        editor.apply();
                    }
                }
            }

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The switch lives in the default preferences and is off unless set, so by default the
            // receiver only repairs storage.
            boolean isDailyUsageNotificationOn = defaultSharedPreferences.getBoolean("pref_daily_usage_notification", false);
            if (isDailyUsageNotificationOn) {
                // This moves the local calendar back to yesterday; the field keeps its date.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -1);
                String oneDayBehind = dateFormat.format(calendar.getTime());
                showDailyUsageNotification(oneDayBehind, context, sharedPreferences);
            }
        }catch (Exception ignored){}
    }

    /**
     * Reads the entry under date from the store chosen in onReceive, formats mobile and Wi-Fi
     * totals through ByteFormatter, and posts them; an empty contentText means nothing is posted.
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
                // Unlike the pre-M branch and AlarmDateChangeReceiver, a null M+ record still
                // produces a notification, showing the permission_not_granted text in place of
                // totals.
                if (usageRecord == null) {
                    contentText = context.getResources().getString(R.string.permission_not_granted);
                } else {
                    // Mobile adds both SIMs' received and sent counts, for example 100 + 50 + 20 +
                    // 10 gives 180 bytes; Wi-Fi adds its own received and sent counts.
                    contentText = context.getResources().getString(R.string.mobile_with_colon) +
                            ByteFormatter.format(usageRecord.getSimOneRx() + usageRecord.getSimOneTx()
                                    + usageRecord.getSimTwoRx() + usageRecord.getSimTwoTx()) +
                            "  |  " + context.getResources().getString(R.string.wifi_usage) +
                            ByteFormatter.format(usageRecord.getWifiRx() + usageRecord.getWifiTx());
                }
            }
        }

        if (!contentText.equals("")) {
            // On O and later the builder comes from NotificationChannels, which supplies the
            // channel; earlier versions set high priority on a plain builder.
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
            // Tapping opens HomeActivity; request code 0 with FLAG_UPDATE_CURRENT reuses the same
            // PendingIntent each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert (notificationManager != null);
            // Same id 23 as AlarmDateChangeReceiver, so the newer summary replaces any earlier
            // one.
            notificationManager.notify(23, notification);
        }
    }

}

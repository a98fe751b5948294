/*
 * Watches the battery while the service runs and posts a single "battery full" notification.
 * onCreate queues run on the Handler after one second. Each run reads the sticky battery
 * broadcast, computes the percentage and posts itself again, with the delay shrinking as charge
 * rises: ten minutes below 70%, down to ten seconds at 95% and above. Once the level is exactly
 * 100% or the status reports full, it posts notification 22 and schedules nothing more. onDestroy
 * removes any pending run and cancels that same notification id.
 */
package com.zenneria.datamanagerandinternetspeed.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zenneria.datamanagerandinternetspeed.Activity.HomeActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.NotificationChannels;

public class ChargingFullService extends Service implements Runnable {
    /**
     * Created while the service is constructed, so it is bound to that thread's looper. The same
     * instance both posts run and removes it.
     */
    private Handler handler = new Handler();
    int batteryScale, batteryLevel;
    float batteryPercent;
    private Notification.Builder notificationBuilder;
    private IntentFilter batteryFilter;
    private Intent batteryIntent;
    private Notification notification;
    private NotificationManager notificationManager;
    NotificationChannels notificationHelper;
    public ChargingFullService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(this, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so run cannot fire after the service is gone.
        handler.removeCallbacks(this);
        NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 22 is the one showFullBatteryNotification posts under.
        if (nManager != null) nManager.cancel(22);
    }

    @Override
    public void run() {
        try {
            batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver only fetches the last sticky ACTION_BATTERY_CHANGED intent, so no
            // receiver stays registered.
            batteryIntent = getApplicationContext().registerReceiver(null, batteryFilter);
            if (batteryIntent != null) {
                batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
            // Example: level 45 with scale 50 gives 90.0, which lands in the 2.5-minute branch.
            batteryPercent = (batteryLevel / (float) batteryScale) * 100;
            if (batteryPercent < 70.0F) {
                handler.postDelayed(this, 10 * 60 * 1000);//every 10 minutes
            } else if (batteryPercent < 80.0F) {
                handler.postDelayed(this, 5 * 60 * 1000);//every 5 minutes
            } else if (batteryPercent < 95.0F) {
                handler.postDelayed(this, 150 * 1000);//every 2.5 minutes
            } else {
                assert batteryIntent != null;
                // At 95% or more, the notification fires only at exactly 100.0 or when the status
                // extra says full. For example, 97% while still charging keeps polling every 10
                // seconds.
                if ((batteryPercent == 100.0F) || (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)== BatteryManager.BATTERY_STATUS_FULL)) {
                    showFullBatteryNotification();
                    // This path posts no new run, so polling ends for the life of this service
                    // instance.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this,10 * 1000);//every 10 seconds
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the notification through the channel helper on API 26 and later, or with a plain
     * builder set to high priority on older versions. Both paths then share the icon, the tap
     * intent and the sound and light defaults.
     */
    private void showFullBatteryNotification() {
        //Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationHelper = new NotificationChannels(getApplicationContext());
            notificationBuilder = notificationHelper.createSecondBuilder(
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.battery_is_full_please_unplug_the_charger)
            );
        } else {
            notificationBuilder = new Notification.Builder(getApplicationContext());
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setContentText(getResources().getString(R.string.battery_is_full_please_unplug_the_charger));
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_battery_full);
        notificationBuilder.setAutoCancel(false);

        //perform PendingIntent after notification click
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        //add sound, lights
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        notification = notificationBuilder.build();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(22, notification);
    }
}

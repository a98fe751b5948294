/*
 * Starts ChargingFullService when a charger is connected and stops it when the charger is
 * disconnected, but only while the battery-full alert preference is on.
 */
package com.zenneria.datamanagerandinternetspeed.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenneria.datamanagerandinternetspeed.Services.ChargingFullService;

public class BatteryChargingStatusReceiver extends BroadcastReceiver {

    /**
     * Refilled from the default preferences on every broadcast, so a changed setting takes effect
     * at the next plug or unplug.
     */
    private SharedPreferences preferences;

    public BatteryChargingStatusReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean batteryFullNotification = preferences.getBoolean("pref_battery_full_alert", false);
            if (batteryFullNotification) {
                // Both branches go through the application context; any other action, or the
                // preference being off, leaves an already running service untouched.
                if (intent != null && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    Intent chargingFullServiceIntent = new Intent(context, ChargingFullService.class);
                    context.getApplicationContext().startService(chargingFullServiceIntent);
                } else if (intent != null && intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    Intent chargingFullServiceIntent = new Intent(context, ChargingFullService.class);
                    context.getApplicationContext().stopService(chargingFullServiceIntent);
                }

            }
        }catch (Exception ignored){}
    }
}

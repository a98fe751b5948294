/*
 * Creates notification builders for two channels: a low-importance ongoing speed channel and a
 * high-importance alerts channel. On O and later, each call first registers its channel through
 * NotificationManager and then returns a builder bound to that channel id, so no separate setup
 * call is needed. The Context given to the constructor is kept and used for the channel names, the
 * system service and the builders.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenneria.datamanagerandinternetspeed.R;

/**
 * Hands out notification builders bound to the app's channels. From O on each builder's channel
 * is created first (creating an existing channel again changes nothing); older versions get a
 * plain builder. Callers still set the icon, content intent and auto-cancel themselves.
 */
public class NotificationChannels {

    /**
     * These ids are the ones createChannel registers and the builders are bound to, so both
     * methods must use the same constant for each channel.
     */
    private static final String SPEED_CHANNEL_ID = "speed";
    private static final String ALERTS_CHANNEL_ID = "alerts";

    private final Context context;

    public NotificationChannels(Context context) {
        this.context = context;
    }

    /**
     * Builder for InternetSpeedService's ongoing speed notification, on a low-importance channel
     * so its update on every tick makes no sound.
     */
    public Notification.Builder createBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(SPEED_CHANNEL_ID, context.getString(R.string.channel_speed_name), NotificationManager.IMPORTANCE_LOW);
            // setOngoing keeps the speed notification from being swiped away by the user.
            return new Notification.Builder(context, SPEED_CHANNEL_ID).setOngoing(true);
        }
        return new Notification.Builder(context).setOngoing(true);
    }

    /**
     * Builder for the warnings (data limit, plan validity, full battery, daily usage), on a
     * high-importance channel, with title and text already set.
     */
    public Notification.Builder createSecondBuilder(String title, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(ALERTS_CHANNEL_ID, context.getString(R.string.channel_alerts_name), NotificationManager.IMPORTANCE_HIGH);
            builder = new Notification.Builder(context, ALERTS_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Both branches meet here, so the title and text are set the same way on every version.
        return builder.setContentTitle(title).setContentText(text);
    }

    private void createChannel(String id, String name, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; in that case no channel is registered.
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }
}

/*
 * Two public entry points differ only in the id they pass to show, which builds and posts the
 * notification. Title and text come from the caller unchanged, while ticker, icon, tap target and
 * priority are fixed. No state is kept between calls, and posting again with an id already shown
 * updates that notice rather than adding a second one.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenneria.datamanagerandinternetspeed.Activity.DataLimitActivity;
import com.zenneria.datamanagerandinternetspeed.R;

/**
 * Plan warnings below Android O, where no channel is needed. Both kinds open DataLimitActivity
 * and are dismissed by a tap. Each kind has its own id, so a newer notice replaces only an
 * earlier one of the same kind: 2222 for the data limit (the id the O+ paths use for their
 * first limit warning) and 5555 for the plan's last day.
 */
public class LimitNotifier {

    private static final int DATA_LIMIT_NOTIFICATION_ID = 2222;
    private static final int VALIDITY_NOTIFICATION_ID = 5555;

    public static void showDataLimitNotification(Context context, String text, String title) {
        show(context, text, title, DATA_LIMIT_NOTIFICATION_ID);
    }

    public static void showValidityNotification(Context context, String text, String title) {
        show(context, text, title, VALIDITY_NOTIFICATION_ID);
    }

    private static void show(Context context, String text, String title, int notificationId) {
        // Request code -1 with FLAG_UPDATE_CURRENT, as on the O+ paths, shares one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, -1,
                new Intent(context, DataLimitActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Built without a channel, which is why this path is limited as the class comment states.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(text)
                .setTicker(context.getResources().getString(R.string.data_limit_reached))
                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the manager is null the notice is dropped without any error.
        if (manager != null) {
            // notify with an id already shown replaces that notification in place.
            manager.notify(notificationId, builder.build());
        }
    }
}

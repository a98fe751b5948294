/*
 * Restarts the speed and data-usage services each time the user unlocks the device, which the
 * system signals with ACTION_USER_PRESENT.
 */
package com.zenneria.datamanagerandinternetspeed.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.InternetSpeedService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;

public class UserPresentReceiver extends BroadcastReceiver {

    //Unlock detection
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            assert action != null;
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // Uses the receiver's context, while the data services below use the application
                // context.
                context.startService(new Intent(context, InternetSpeedService.class));
                // Below M this starts DataService, and exactly on M it starts MDataService; later
                // versions start no data service from here. Any exception thrown by a start is
                // swallowed by the catch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.getApplicationContext().startService(new Intent(context, DataService.class));
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    context.getApplicationContext().startService(new Intent(context, MDataService.class));
                }
            }
        } catch (Exception ignored) {
        }
    }

}

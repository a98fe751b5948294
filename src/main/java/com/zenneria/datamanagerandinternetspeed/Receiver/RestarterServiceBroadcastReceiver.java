/*
 * Restarts the background services when the custom restart broadcast arrives: the speed service
 * every time, plus a data-usage service chosen by API level.
 */
package com.zenneria.datamanagerandinternetspeed.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.InternetSpeedService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;

public class RestarterServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if (intent.getAction().equals("com.tecdev.RestartService")) {
                context.getApplicationContext().startService(new Intent(context, InternetSpeedService.class));
                // Below M this starts DataService, and on M alone (at least M but below N) it
                // starts MDataService; from N on no data service is started here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.getApplicationContext().startService(new Intent(context, DataService.class));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    context.getApplicationContext().startService(new Intent(context, MDataService.class));
                }
            }
        }catch (Exception ignored){}
    }
}

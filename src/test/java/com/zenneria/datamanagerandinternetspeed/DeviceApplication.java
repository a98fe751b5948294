package com.zenneria.datamanagerandinternetspeed;

import android.net.INetworkStatsService;

import com.zenneria.datamanagerandinternetspeed.Application.MainApplication;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own MainApplication on a device that publishes the "netstats" system service, which
 * Robolectric does not; DeviceNetworkStats answers its queries.
 */
public class DeviceApplication extends MainApplication {
    @Override
    public void onCreate() {
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        super.onCreate();
    }
}
